package pe.lansario.siat

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the host's part of starting the app, waiting for its threads, and the server. */
object Apoyo {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** What the manifest's startup provider does on a device: WorkManager, here run in place. */
    fun preparar() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The phone lies locked; Robolectric's keyguard fails a dismiss request with no callback
        // when it is unlocked, which a device allows.
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    /** Ends a test: its dialogs close, as the app's process keeps state such as the update prompt. */
    fun terminar() {
        org.robolectric.shadows.ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        Servidor.detener()
    }

    /** Runs the main looper until [cond] holds, as background threads post their results. */
    fun esperar(cond: () -> Boolean) {
        val hasta = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("timed out", System.currentTimeMillis() < hasta)
            Thread.sleep(50)
        }
    }

    /** Grants location and puts the phone at [lat], [lng]. */
    fun ubicar(lat: Double, lng: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }
}

/** The servers' stand-in (stubs/backend), on 127.0.0.2 as src/test/resources/hosts says. */
object Servidor {
    val raiz = File("target/backend-test").absoluteFile
    val datos = File(raiz, "datos")
    private var proceso: Process? = null

    init { Runtime.getRuntime().addShutdownHook(Thread { detener() }) }

    /** Starts it with no state and a fresh copy of its data, which [editar] may change. */
    fun iniciar(editar: (File) -> Unit = {}) {
        detener()
        File(raiz, "estado.json").delete()
        datos.deleteRecursively()
        File("stubs/backend/datos").copyRecursively(datos)
        editar(datos)
        val p = ProcessBuilder("python3", "stubs/backend/servidor.py", "--ip", "127.0.0.2",
            "--estado", raiz.path, "--datos", datos.path).redirectErrorStream(true).start()
        proceso = p
        val linea = p.inputStream.bufferedReader().readLine()
        assertTrue("server did not start: $linea", linea?.startsWith("Servidor") == true)
    }

    fun detener() {
        proceso?.let { it.destroy(); it.waitFor() }
        proceso = null
    }

    fun estado(): JSONObject = JSONObject(File(raiz, "estado.json").readText())
}

/**
 * In the stand-in's place, a server that answers each request with the next of [codigos] and
 * records what it was sent: the server errors the stand-in never makes.
 */
class Fallas(vararg codigos: Int) : AutoCloseable {
    private val pendientes = ArrayDeque(codigos.toList())
    val rutas = mutableListOf<String>()
    private val srv = HttpsServer.create(InetSocketAddress("127.0.0.2", 443), 0)

    init {
        val dir = Servidor.raiz
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(File(dir, "cert.pem").inputStream())
        val pem = File(dir, "key.pem").readText().lines().filter { !it.startsWith("-----") }.joinToString("")
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        val ks = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("k", key, CharArray(0), arrayOf(cert)) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, CharArray(0)) }
        srv.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        srv.createContext("/") { ex ->
            synchronized(rutas) { rutas += ex.requestURI.path }
            ex.requestBody.readBytes()
            val codigo = synchronized(pendientes) { pendientes.removeFirst() }
            val body = """{"error":"Falla $codigo"}""".toByteArray()
            ex.sendResponseHeaders(codigo, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        srv.start()
    }

    override fun close() = srv.stop(0)
}
