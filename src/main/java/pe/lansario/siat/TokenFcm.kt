/*
 * Gets the current FCM registration token and, when it differs from the one recorded as delivered,
 * hands it to Registro.enviarToken on a background thread, recording it under enviado only when
 * that call returns true.
 */
package pe.lansario.siat

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Envía el token FCM al servidor. El token se guarda como «enviado» solo después de un
 * envío correcto; si el envío falla, se vuelve a intentar en la siguiente apertura.
 */
object TokenFcm {

    private const val PREFS = "token_fcm"

    fun sincronizar(ctx: Context) {
        // The listener runs after sincronizar returns, so it keeps the application context rather
        // than ctx.
        val app = ctx.applicationContext
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token: String? ->
            if (token.isNullOrBlank()) return@addOnSuccessListener
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (prefs.getString("enviado", null) == token) return@addOnSuccessListener  // ya en servidor
            // Task success listeners run on the main thread by default, so the send moves to its
            // own thread; a false result or an exception leaves enviado unchanged.
            Thread {
                try {
                    if (Registro.enviarToken(app, token)) {
                        prefs.edit().putString("enviado", token).apply()               // SOLO tras envío OK
                    }
                } catch (e: Exception) {
                    // No se persiste: se reintentará en la siguiente apertura.
                }
            }.start()
        }
    }
}
