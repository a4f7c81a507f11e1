package pe.lansario.siat

import android.content.Context
import android.location.Location
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reporte del ciudadano al Centro de Comando: acuse de la alerta y estado
 * (más la ubicación del CIUDADANO, no la de la alerta).
 *
 * Cola FIFO persistida + reintento con WorkManager. Los errores de red, 5xx y 429
 * se reintentan; cualquier otra respuesta se descarta de la cola.
 */
object Respuestas {

    private const val PREFS = "respuestas"
    private const val API = "/siat/admin/api/app"
    private const val MAX_COLA = 200
    private const val MAX_ESPERA_ACUSE_S = 60L
    private val lock = Any()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The pattern has a literal Z, so the zone must be UTC. A new formatter is made on each call
     * so no SimpleDateFormat is shared across threads.
     */
    private fun ahora(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())

    /** Último alert_id recibido. */
    fun ultimaAlerta(ctx: Context): String? = prefs(ctx).getString("ultima_alerta", null)

    fun recordar(ctx: Context, alertId: String?) {
        // A null or blank id is ignored, so a stored id is never overwritten with nothing.
        if (alertId.isNullOrBlank()) return
        prefs(ctx).edit().putString("ultima_alerta", alertId).apply()
    }

    /** Acuse automático, enviado tras una espera aleatoria. */
    fun acuse(ctx: Context, alertId: String?, tipo: String) {
        if (alertId.isNullOrBlank()) return
        val body = JSONObject()
            .put("alert_id", alertId)
            .put("tipo", tipo)
            .put("en", ahora())
        // The delay is 0 to 60 seconds inclusive because the upper bound is exclusive. A draw of 0
        // sends at once under REPLACE.
        encolar(ctx, "acuse", body, delaySeg = Random.nextLong(0, MAX_ESPERA_ACUSE_S + 1))
    }

    /** Reporte de estado del ciudadano. `loc` = posición del CIUDADANO. */
    fun estado(ctx: Context, alertId: String?, estado: String, loc: Location?) {
        val body = JSONObject()
            .put("estado", estado)
            .put("en", ahora())
        // A status without an alert id is still sent; only the alert_id field is left out.
        if (alertId != null) body.put("alert_id", alertId)
        if (loc != null) {
            body.put("lat", loc.latitude).put("lng", loc.longitude)
            if (loc.hasAccuracy()) body.put("precision", loc.accuracy.toDouble())
            // loc.time is epoch milliseconds, so this stamps when the fix was taken, not when the
            // report is sent.
            body.put("ubicacion_en", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(loc.time)))
        }
        encolar(ctx, "estado", body)
    }

    private fun encolar(ctx: Context, ruta: String, body: JSONObject, delaySeg: Long = 0) {
        // This is added to every body outside the lock, before the item is visible in the queue.
        body.put("install_id", Registro.installId(ctx))
        synchronized(lock) {
            val q = cola(ctx)
            q.put(JSONObject().put("ruta", ruta).put("body", body))
            // Cola acotada: si el teléfono pasó días sin red, se conserva lo más reciente.
            val acotada = if (q.length() > MAX_COLA)
                // For example, 201 items keep indexes 1..200, so only the oldest is dropped.
                JSONArray(((q.length() - MAX_COLA) until q.length()).map { q[it] })
            else q
            prefs(ctx).edit().putString("cola", acotada.toString()).apply()
        }
        programar(ctx, delaySeg)
    }

    fun pendientes(ctx: Context): Int = cola(ctx).length()

    /**
     * An unreadable stored value is treated as an empty queue, and the next write replaces it.
     */
    private fun cola(ctx: Context): JSONArray =
        runCatching { JSONArray(prefs(ctx).getString("cola", "[]")) }.getOrElse { JSONArray() }

    /** Reprograma el envío si quedan respuestas pendientes. */
    fun reintentar(ctx: Context) {
        // With no delay this uses REPLACE, so a pending delayed send starts without its remaining
        // wait.
        if (pendientes(ctx) > 0) programar(ctx)
    }

    private fun programar(ctx: Context, delaySeg: Long = 0) {
        val req = OneTimeWorkRequest.Builder(RespuestasWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .apply { if (delaySeg > 0) setInitialDelay(delaySeg, TimeUnit.SECONDS) }
            .build()
        // KEEP: la primera espera cuenta; las respuestas siguientes solo se encolan.
        val policy = if (delaySeg > 0) ExistingWorkPolicy.KEEP else ExistingWorkPolicy.REPLACE
        // The queue, not the request, holds the items, so replacing the job loses no queued
        // report.
        WorkManager.getInstance(ctx).enqueueUniqueWork("siat-respuestas", policy, req)
    }

    /** Worker: vacía la cola. true = terminar; false = reintentar (error de red o del servidor). */
    internal fun procesar(ctx: Context): Boolean {
        // Items are sent one at a time from the head, which keeps FIFO order. The lock is not held
        // during the network call.
        while (true) {
            val item: JSONObject
            synchronized(lock) {
                val q = cola(ctx)
                if (q.length() == 0) return true
                item = q.getJSONObject(0)
            }
            val code = try {
                post(item.getString("ruta"), item.getJSONObject("body").toString())
            } catch (e: Exception) {
                // Any exception, such as a timeout or no route, leaves the item at the head for
                // the retry, which waits 15 s and then doubles (30 s, 60 s, ...).
                return false // red caída → reintento programado
            }
            when {
                // Every other code, including 2xx and other 4xx, is final and removes the item.
                code in 500..599 || code == 429 -> return false
                else -> synchronized(lock) {
                    // The queue may have changed during the post, for example trimmed past
                    // MAX_COLA, so it is read again.
                    val q = cola(ctx)
                    // Solo se quita si la cabeza sigue siendo el elemento enviado.
                    if (q.length() > 0 && q.getJSONObject(0).toString() == item.toString()) {
                        val nueva = JSONArray((1 until q.length()).map { q[it] })
                        prefs(ctx).edit().putString("cola", nueva.toString()).apply()
                    }
                }
            }
        }
    }

    private fun post(ruta: String, json: String): Int {
        val conn = URL("https://siat.example$API/$ruta").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.doOutput = true
        conn.setRequestProperty("X-SIAT", "1")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        try {
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            return conn.responseCode
        } finally {
            conn.disconnect()
        }
    }
}
