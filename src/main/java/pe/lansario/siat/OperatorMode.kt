package pe.lansario.siat

import android.content.Context

import com.google.firebase.messaging.FirebaseMessaging

/**
 * Canal operador retirado: solo se conserva la interfaz mínima.
 */
object OperatorMode {
    /** Tema FCM previo, conservado solo para desuscribir instalaciones
     *  que todavía lo tengan activo. */
    const val TOPIC = "presa_limon_operadores"

    /**
     * This always returns false.
     */
    fun isOn(context: Context): Boolean = false

    /** Solo desuscribe el tema del canal retirado. No activa ningún
     *  comportamiento. */
    fun sync(context: Context): Boolean {
        return try {
            // The returned Task is not awaited, so true only means the request was issued.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC)
            true
        } catch (_: Exception) { false }
    }
}
