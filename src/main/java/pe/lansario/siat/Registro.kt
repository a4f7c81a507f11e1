package pe.lansario.siat

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Cliente del registro del SIAT. La solicitud queda en cola y se
 * entrega en segundo plano cuando hay red; el servidor entrega un
 * token que se envía en las llamadas siguientes.
 */
object Registro {

    /**
     * States are stored by name. A renamed constant turns stored values into SIN_REGISTRO.
     */
    enum class Estado { SIN_REGISTRO, EN_COLA, REGISTRADO, NO_HABILITADO, ERROR }

    /** Ruta base de la API. */
    private const val API = "/siat/admin/api/app"
    private const val PREFS = "registro"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** UUID de instalación, asignado al primer uso y estable. */
    fun installId(ctx: Context): String =
        prefs(ctx).getString("install_id", null) ?: UUID.randomUUID().toString()
            .also { prefs(ctx).edit().putString("install_id", it).apply() }

    /** Configuración guardada del servidor; si nunca se obtuvo, valores
     *  por defecto (inactivo, versión "0"). */
    fun config(ctx: Context): JSONObject =
        prefs(ctx).getString("config", null)?.let {
            // A stored config that does not parse falls back to the defaults.
            runCatching { JSONObject(it) }.getOrNull()
        } ?: JSONObject().put("activo", false).put("version", "0")

    fun estado(ctx: Context): Estado = runCatching {
        // A missing or unknown value fails valueOf and becomes SIN_REGISTRO.
        Estado.valueOf(prefs(ctx).getString("estado", "")!!)
    }.getOrDefault(Estado.SIN_REGISTRO)

    /** Mensaje para el pescador cuando el estado es ERROR o NO_HABILITADO. */
    fun mensaje(ctx: Context): String = prefs(ctx).getString("mensaje", "") ?: ""

    fun dniUlt4(ctx: Context): String = prefs(ctx).getString("dni_ult4", "") ?: ""

    /** Últimos datos aceptados por el servidor (sin dni, install_id,
     *  acepto ni codigo). */
    fun ultimo(ctx: Context): JSONObject? =
        prefs(ctx).getString("ultimo", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Descarga y guarda la configuración del servidor; devuelve la
     *  configuración vigente. */
    fun refreshConfig(ctx: Context): JSONObject {
        try {
            // A non-200 response or a network failure keeps the previously saved config.
            val (code, body) = http("GET", "$API/config", null, null)
            if (code == 200) {
                // Parsing first means an invalid body throws and is never stored.
                JSONObject(body) // validar
                prefs(ctx).edit().putString("config", body).apply()
            }
        } catch (_: Exception) {}
        return config(ctx)
    }

    /**
     * Pre-check: el DNI figura como trabajador.
     * true/false; null si no hay red o el servidor no respondió.
     * No se usa como autorización: el registro lo valida el servidor igual.
     */
    fun esPersonal(ctx: Context, dni: String): Boolean? {
        try {
            val body = JSONObject().put("install_id", installId(ctx)).put("dni", dni)
            val (code, resp) = http("POST", "$API/consulta", body.toString(), null)
            // optBoolean gives false when the key is missing.
            if (code == 200) return JSONObject(resp).optBoolean("trabajador")
        } catch (_: Exception) {}
        return null
    }

    /**
     * Verifica en línea el código del locador. true/false; null si no hay
     * red o el servidor no respondió.
     */
    fun codigoLocadorValido(ctx: Context, codigo: String): Boolean? {
        try {
            val body = JSONObject()
                .put("install_id", installId(ctx))
                .put("codigo", codigo)
            val (code, resp) = http("POST", "$API/codigo-locador", body.toString(), null)
            if (code == 200) return JSONObject(resp).optBoolean("valido")
        } catch (_: Exception) {}
        return null
    }

    /** Envía el token de mensajería al servidor; true si fue aceptado. */
    internal fun enviarToken(ctx: Context, token: String): Boolean {
        try {
            val body = JSONObject()
                .put("install_id", installId(ctx))
                .put("token", token)
                .put("version_app", BuildConfig.VERSION_NAME)
            if (http("POST", "$API/token", body.toString(), null).first == 200) return true
        } catch (_: Exception) {}
        return false
    }

    /**
     * Deja el registro en cola y programa su entrega en segundo plano
     * cuando haya red.
     */
    fun enviar(ctx: Context, form: JSONObject) {
        // This adds fields to the caller's form. The consent version is "0" if the config was
        // never fetched.
        val cfg = config(ctx)
        form.put("install_id", installId(ctx))
            .put("acepto", true)
            .put("consentimiento_version", cfg.optString("version"))
            .put("version_app", BuildConfig.VERSION_NAME)
        // A new registration replaces any earlier pending one and cancels a pending deletion.
        prefs(ctx).edit()
            .putString("pendiente", form.toString())
            .remove("borrar")
            .putString("estado", Estado.EN_COLA.name)
            .putString("mensaje", "")
            .apply()
        programar(ctx)
    }

    /** Solicita el borrado del registro en el servidor. */
    fun borrar(ctx: Context) {
        prefs(ctx).edit()
            .remove("pendiente").putBoolean("borrar", true).apply()
        // Without a token the server never accepted a registration, so clearing local data is
        // enough.
        if (prefs(ctx).getString("token", null) == null) {
            limpiar(ctx) // nunca estuvo registrado ante el servidor
        } else {
            programar(ctx)
        }
    }

    fun hayPendiente(ctx: Context): Boolean =
        prefs(ctx).contains("pendiente") ||
            prefs(ctx).getBoolean("borrar", false)

    /** Reprograma la entrega si queda algo pendiente. */
    fun reintentar(ctx: Context) {
        if (hayPendiente(ctx)) programar(ctx)
    }

    private fun programar(ctx: Context) {
        // The work waits for a connected network. Retries back off exponentially from 30 s.
        val req = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // With REPLACE, a new call cancels any queued or running delivery with this name and
        // enqueues this one.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "siat-registro", ExistingWorkPolicy.REPLACE, req
        )
    }

    /** Deja el prefs como recién instalado (conserva install_id). */
    private fun limpiar(ctx: Context) {
        // The id is read before clear so that it survives.
        val id = installId(ctx)
        prefs(ctx).edit().clear().putString("install_id", id).apply()
    }

    /**
     * Un intento de entrega (lo llama SyncWorker).
     * @return true = trabajo terminado (entregado o error definitivo),
     *         false = reintentar después (sin red / servidor caído).
     */
    internal fun procesar(ctx: Context): Boolean {
        val p = prefs(ctx)
        val token = p.getString("token", null)
        try {
            // A pending deletion is handled before any pending registration.
            if (p.getBoolean("borrar", false)) {
                val (code, resp) = http(
                    "POST", "$API/borrar",
                    JSONObject().put("install_id", installId(ctx)).toString(), token
                )
                return when {
                    code == 200 -> { limpiar(ctx); true }
                    // On 5xx or 429 the worker retries. For other codes the borrar flag stays set,
                    // so hayPendiente stays true.
                    code in 500..599 || code == 429 -> false
                    else -> { error(ctx, resp); true }
                }
            }
            // If nothing is pending, the work is finished.
            val pendiente = p.getString("pendiente", null) ?: return true
            val (code, resp) = http("POST", "$API/registro", pendiente, token)
            // A body that is not JSON becomes an empty object, so the checks below see no keys.
            val json = runCatching { JSONObject(resp) }.getOrElse { JSONObject() }
            if (code == 200) {
                // Guardar lo enviado sin dni, install_id, acepto ni codigo.
                val ultimo = JSONObject(pendiente).apply {
                    remove("dni"); remove("install_id"); remove("acepto")
                    remove("codigo")
                }
                val e = p.edit()
                // An absent or empty token in the response keeps the stored one.
                json.optString("token").takeIf { it.isNotEmpty() }
                    ?.let { e.putString("token", it) }
                // If the response has no dni_ult4, an empty string is stored.
                e.putString("dni_ult4", json.optString("dni_ult4"))
                    .putString("ultimo", ultimo.toString())
                    .remove("pendiente")
                    .putString("estado", Estado.REGISTRADO.name)
                    .putString("mensaje", "")
                    .apply()
                return true
            }
            // Here pendiente is kept, so hayPendiente stays true.
            if (code == 409 && json.optBoolean("no_habilitado")) {
                p.edit().putString("estado", Estado.NO_HABILITADO.name).apply()
                return true
            }
            return when {
                // Other 4xx responses drop the pending registration and record the error.
                code in 500..599 || code == 429 -> false
                else -> { p.edit().remove("pendiente").apply(); error(ctx, resp); true }
            }
        } catch (_: Exception) {
            // Any exception counts as retryable, including a parse failure of pendiente.
            return false // sin red: queda en cola
        }
    }

    private fun error(ctx: Context, body: String) {
        // If the body has no "error" text, a generic message is used.
        val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
            .orEmpty().ifEmpty { "No se pudo registrar" }
        prefs(ctx).edit()
            .putString("estado", Estado.ERROR.name)
            .putString("mensaje", msg)
            .apply()
    }

    /** @return par (código HTTP, cuerpo). Lanza excepción si no hay red. */
    private fun http(
        method: String, path: String, json: String?, token: String?
    ): Pair<Int, String> {
        val conn = (URL("https://registro.example" + path).openConnection() as HttpURLConnection)
            .apply {
                requestMethod = method
                // In the worst case a call can wait about 25 s before it fails.
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("X-SIAT", "1")
                setRequestProperty("Accept", "application/json")
                token?.let { setRequestProperty("X-SIAT-Token", it) }
                if (json != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
        // The body is written before the response code is read. toByteArray uses UTF-8, which
        // matches the header.
        try {
            json?.let { conn.outputStream.use { o -> o.write(it.toByteArray()) } }
            val code = conn.responseCode
            // For codes of 400 and above the error stream is read. It can be null, which gives an
            // empty body.
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return code to body
        } finally {
            conn.disconnect()
        }
    }
}
