package pe.lansario.siat

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ActualizacionTest {

    @Before fun setUp() = Apoyo.preparar()
    @After fun tearDown() = Apoyo.terminar()

    private fun dialogo(titulo: String): AlertDialog {
        Apoyo.esperar {
            val d = ShadowDialog.getLatestDialog()
            d is AlertDialog && d.isShowing &&
                d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == titulo
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun abierta(act: MainActivity, accion: String) =
        generateSequence { shadowOf(act).nextStartedActivity }.first { it.action == accion }

    private fun AlertDialog.mensaje() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun actualizacionVerificadaSeInstalaTrasElPermisoYElTokenSeEnvia() {
        Servidor.iniciar()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = ctl.get()
        val aviso = dialogo("Actualización disponible")
        assertTrue(aviso.mensaje().startsWith("Hay una nueva versión de SAT Presa Limón (0.26-prueba)."))
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        dialogo("Permitir instalación").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Apoyo.esperar { true }
        abierta(act, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        shadowOf(act.packageManager).setCanRequestPackageInstalls(true)
        ctl.pause().resume()
        val instalar = abierta(act, Intent.ACTION_VIEW)
        assertEquals("content://pe.lansario.siat.files/updates/siat-limon-26.apk", instalar.dataString)
        assertEquals("application/vnd.android.package-archive", instalar.type)

        val token = FirebaseMessaging.getInstance().token.result
        Apoyo.esperar { Servidor.estado().optJSONObject("tokens")?.optString(Registro.installId(act)) == token }
    }

    @Test
    fun huellaDistintaNoSeInstala() {
        Servidor.iniciar()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val aviso = dialogo("Actualización disponible")
        // The file changes on the server after version.json published its hash.
        File(Servidor.datos, "siat-limon.apk").appendText("alterado")
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(dialogo("Actualización no completada").mensaje().startsWith(
            "El archivo descargado no coincide con la huella publicada (SHA-256)."))
    }
}
