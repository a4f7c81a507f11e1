/*
 * Fetches a remote JSON version descriptor from onResume at most once every six hours, caches the
 * raw body, and prompts when its versionCode exceeds 25. Accepting downloads the APK on a worker
 * thread into cacheDir/updates while hashing it with SHA-256. Only a digest equal to the published
 * one reaches install. install either launches the system installer through a FileProvider URI or,
 * lacking the install-unknown-apps permission, parks the file in pendingApk and opens the settings
 * screen, and the next onResume resumes it. The dialog field holds whichever dialog is current,
 * and show uses it to avoid stacking prompts.
 */
package pe.lansario.siat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Actualización semiautomática.
 *
 * Qué hace: al volver a la app mira version.json (a lo más cada 6 h).
 * Si hay una versión mayor y usted acepta, baja el APK, verifica que su huella SHA-256
 * coincida con la publicada en ese json, y recién ahí abre el instalador del sistema.
 *
 * Solo se aceptan enlaces de descarga https:// del mismo servidor de actualizaciones.
 */
object UpdateChecker {

    private const val VERSION_URL = "https://actualizaciones.example/siat/version.json"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val CHECK_EVERY_MS = 6L * 60 * 60 * 1000   // 6 horas
    private const val PREFS = "update"
    /**
     * Used as both connect and read timeout for the descriptor fetch, but only as connect timeout
     * for the APK download, whose read timeout is 30,000 ms.
     */
    private const val TIMEOUT_MS = 8000

    /**
     * Shared by show, download and fail; show refuses to open while this dialog is showing.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set only by install when permission is missing, and cleared by onResume just before it
     * retries.
     */
    private var pendingApk: File? = null   // APK ya descargado y verificado, esperando permiso para instalarlo

    /** Llámalo desde onResume: también se retoma la instalación pendiente (al volver del ajuste
     *  de "permitir de esta fuente"). */
    fun onResume(activity: Activity) {
        // Checked first, so a return from the settings screen goes straight to installation and
        // skips the version check on that resume; if permission is still missing, the file stays
        // pending.
        pendingApk?.let { if (canInstall(activity)) { pendingApk = null; install(activity, it); return } }
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Si ya conocíamos una actualización OBLIGATORIA que no se instaló, se re-muestra al
        // volver a la app.
        parse(prefs.getString("last_json", null))?.let { saved ->
            if (saved.mandatory && isNewer(saved)) show(activity, saved)
        }
        // ¿Ya toca revisar? (no fastidiar si revisamos hace poco)
        if (System.currentTimeMillis() - prefs.getLong("last_check", 0L) < CHECK_EVERY_MS) return
        // last_check advances only after a body parses, so a failed fetch or bad JSON lets the
        // next resume try again. Example: with last_check 1,000 and now 21,600,999, the difference
        // 21,599,999 is below 21,600,000, so no fetch happens.
        Thread {
            val raw = runCatching { get(VERSION_URL) }.getOrElse { return@Thread }  // sin red → silencio
            val info = parse(raw) ?: return@Thread
            prefs.edit().putLong("last_check", System.currentTimeMillis())
                .putString("last_json", raw).apply()   // se guarda tras parsear: no fija basura
            // show must run on the UI thread, and it rechecks that the activity is still alive,
            // since the fetch may end after the activity is gone.
            if (isNewer(info)) activity.runOnUiThread { show(activity, info) }
        }.start()
    }

    /** versionCode mayor al de esta versión instalada (25). */
    private fun isNewer(info: Info): Boolean = info.code > BuildConfig.VERSION_CODE

    /**
     * Built only by parse, so url always has the update server's https prefix and sha256 is always
     * 64 lowercase hex characters.
     */
    private data class Info(
        val code: Int, val name: String, val url: String,
        val sha256: String, val notes: String, val mandatory: Boolean
    )

    // ---- Lee version.json y exige https://actualizaciones.example/ ----
    private fun parse(body: String?): Info? {
        /**
         * Null or empty input, such as no saved last_json yet, yields null without touching the
         * JSON parser.
         */
        if (body.isNullOrEmpty()) return null
        /**
         * A missing url, sha256 or versionCode, or malformed JSON, throws inside runCatching and
         * becomes null; versionName, notas and obligatoria fall back to defaults when absent.
         */
        return runCatching {
            val j = JSONObject(body)
            val url = j.getString("url")
            // Trimmed and lowercased so that a published hash in uppercase or with surrounding
            // spaces still equals the lowercase hex digest computed during download.
            val sha = j.getString("sha256").trim().lowercase()
            // Because runCatching is inline, this return leaves parse itself, not just the lambda.
            if (!url.startsWith("https://actualizaciones.example/")) return null        // anti-secuestro
            if (!sha.matches(Regex("[0-9a-f]{64}"))) return null
            Info(
                code = j.getInt("versionCode"),
                name = j.optString("versionName", ""),
                url = url,
                sha256 = sha,
                notes = j.optString("notas", ""),
                mandatory = j.optBoolean("obligatoria", false)   // sin la clave = voluntaria
            )
        }.getOrNull()
    }

    /**
     * Returns the whole body as text; any status other than 200 throws, and the caller's
     * runCatching turns that into a silent skip.
     */
    private fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS; conn.readTimeout = TIMEOUT_MS
        conn.useCaches = false; conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    // ---- UI ----
    private fun alive(a: Activity) = !a.isFinishing && !a.isDestroyed

    private fun show(activity: Activity, info: Info) {
        // Stops a second prompt, for example when the saved mandatory update and the fresh fetch
        // both call show.
        if (!alive(activity) || dialog?.isShowing == true) return
        val msg = buildString {
            append("Hay una nueva versión de SAT Presa Limón")
            if (info.name.isNotBlank()) append(" (${info.name})")
            append(".\nUsted tiene la ${BuildConfig.VERSION_NAME}.")
            if (info.notes.isNotBlank()) append("\n\n${info.notes}")
            if (info.mandatory) append(
                "\n\nEsta actualización es OBLIGATORIA para seguir " +
                    "recibiendo bien las alertas."
            )
        }
        val b = AlertDialog.Builder(activity)
            .setTitle("Actualización disponible")
            .setMessage(msg)
            .setCancelable(!info.mandatory)
            .setPositiveButton("Actualizar") { _, _ -> download(activity, info) }
        if (!info.mandatory) b.setNegativeButton("Más tarde", null)
        dialog = b.show()
    }

    private fun download(activity: Activity, info: Info) {
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            .apply { max = 100; setPadding(48, 24, 48, 24) }
        // This non-cancellable progress dialog replaces the prompt in dialog, so show stays
        // blocked while the download runs.
        val prog = AlertDialog.Builder(activity)
            .setTitle("Descargando actualización…").setView(bar).setCancelable(false).show()
        dialog = prog

        Thread {
            // Mensaje de error, o null si el APK se descargó y su huella coincide.
            val failure: String? = runCatching {
                // Every earlier file in the folder is deleted first, so at most one APK sits
                // there.
                val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                dir.listFiles()?.forEach { it.delete() }   // limpia descargas viejas
                // The name depends only on versionCode, so the same path can be rebuilt after the
                // worker block finishes.
                val out = File(dir, "siat-limon-${info.code}.apk")
                val md = MessageDigest.getInstance("SHA-256")
                val conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = TIMEOUT_MS; readTimeout = 30000; useCaches = false
                }
                try {
                    if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
                    // contentLengthLong is -1 when no length is sent; the bar then stays at 0
                    // while the download still completes.
                    val total = conn.contentLengthLong; var done = 0L
                    conn.inputStream.use { input ->
                        FileOutputStream(out).use { fos ->
                            val buf = ByteArray(65536); var n: Int
                            // Each chunk is written and hashed in the same pass, so the file is
                            // never read back.
                            while (input.read(buf).also { n = it } >= 0) {
                                fos.write(buf, 0, n); md.update(buf, 0, n); done += n
                                // Example: done 5,000,000 of total 20,000,000 gives 5,000,000 ×
                                // 100 / 20,000,000 = 25.
                                if (total > 0) activity.runOnUiThread { bar.progress = (done * 100 / total).toInt() }
                            }
                        }
                    }
                    // Verificación de integridad: hash debe coincidir con el publicado.
                    val got = md.digest().joinToString("") { "%02x".format(it) }
                    // got is lowercase hex with two digits per byte, the same form parse enforces
                    // on sha256.
                    if (got != info.sha256) {
                        "El archivo descargado no coincide con la huella publicada (SHA-256). " +
                        "Por seguridad no se instalará."
                    } else null
                } finally { conn.disconnect() }
            }.getOrElse {
                "No se pudo descargar la actualización. Revise su conexión e inténtelo de nuevo."
            }
            // failure is null only when the download finished and the digest matched; any
            // exception becomes the connection message.
            val apkFile = File(File(activity.cacheDir, "updates"), "siat-limon-${info.code}.apk")
            activity.runOnUiThread {
                // The progress dialog is always dismissed; install or fail runs only while the
                // activity is alive, and on failure the file is deleted so no partial or
                // mismatched APK stays cached.
                prog.dismiss(); dialog = null
                if (!alive(activity)) return@runOnUiThread
                if (failure == null) install(activity, apkFile)
                else { apkFile.delete(); fail(activity, info, failure) }
            }
        }.start()
    }

    /**
     * Retry calls download with the same Info, which clears the folder and starts over; like the
     * prompt, this dialog can't be cancelled when the update is mandatory.
     */
    private fun fail(activity: Activity, info: Info, msg: String) {
        dialog = AlertDialog.Builder(activity)
            .setTitle("Actualización no completada")
            .setMessage("$msg\n\nTambién puede descargarla desde actualizaciones.example/sat-presalimon")
            .setCancelable(!info.mandatory)
            .setPositiveButton("Reintentar") { _, _ -> download(activity, info) }
            .setNegativeButton("Abrir la web") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://actualizaciones.example/sat-presalimon/descarga.html")))
            }
            .show()
    }

    /**
     * True once the user has allowed this app to install unknown apps.
     */
    private fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    private fun install(activity: Activity, apk: File) {
        if (!apk.exists()) return
        // Without permission the APK waits in pendingApk, and onResume calls install again when
        // the user comes back with permission granted.
        if (!canInstall(activity)) {
            // Falta el permiso "instalar apps desconocidas": se guarda el APK y se abre el ajuste.
            pendingApk = apk
            AlertDialog.Builder(activity)
                .setTitle("Permitir instalación")
                .setMessage("Para actualizar, active \"Permitir de esta fuente\" para " +
                    "SAT Presa Limón y vuelva con la flecha atrás.")
                .setCancelable(false)
                .setPositiveButton("Abrir ajustes") { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")))
                }
                .show()
            return
        }
        // getUriForFile throws if no provider with authority packageName.files covers this file.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk)
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK starts it in its
            // own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(i)
    }
}
