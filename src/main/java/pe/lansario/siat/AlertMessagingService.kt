package pe.lansario.siat

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Recibe las alertas del centro por el tema FCM y las entrega a AlertService. */
class AlertMessagingService : FirebaseMessagingService() {

    enum class Suscripcion { CONFIRMADA, PENDIENTE, FALLIDA }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        AlertService.trigger(this, d["level"], d["text"], d["kind"],
            alertId = d["alert_id"], orderedBy = d["ordered_by"], issuedAt = d["issued_at"])
    }

    companion object {
        const val TOPIC = "presa_limon"
        private const val PREFS = "canal_alertas"

        private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun state(ctx: Context): Suscripcion = runCatching {
            Suscripcion.valueOf(prefs(ctx).getString("estado", "")!!)
        }.getOrDefault(Suscripcion.PENDIENTE)

        /**
         * Se suscribe al tema de alertas; [onChange] se llama cuando cambia el estado.
         * false si el servicio de mensajería no está disponible.
         */
        fun subscribe(ctx: Context, onChange: () -> Unit): Boolean {
            val app = ctx.applicationContext
            return try {
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC).addOnCompleteListener { t ->
                    val nuevo = if (t.isSuccessful) Suscripcion.CONFIRMADA else Suscripcion.FALLIDA
                    if (nuevo != state(app)) {
                        prefs(app).edit().putString("estado", nuevo.name).apply()
                        onChange()
                    }
                }
                true
            } catch (_: Exception) { false }
        }
    }
}
