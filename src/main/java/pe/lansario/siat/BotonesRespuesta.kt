package pe.lansario.siat

import android.app.Activity
import android.location.Location
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** Respuestas rápidas del ciudadano a una alerta: "Estoy a salvo" y "Necesito ayuda". */
object BotonesRespuesta {

    fun aSalvo(act: Activity, alertId: String?, loc: Location?, onDone: () -> Unit) =
        enviar(act, alertId, "a_salvo", loc, "Se avisó al centro que usted está a salvo.", onDone)

    /** Pide confirmación antes de pedir ayuda. */
    fun ayuda(act: Activity, alertId: String?, loc: Location?, onDone: () -> Unit) {
        AlertDialog.Builder(act)
            .setTitle("¿Necesita ayuda?")
            .setMessage("Se enviará su ubicación al centro de comando para que lo ayuden.")
            .setPositiveButton("Pedir ayuda") { _, _ ->
                enviar(act, alertId, "ayuda", loc, "Pedido de ayuda enviado. Manténgase en un lugar seguro.", onDone)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun enviar(act: Activity, alertId: String?, estado: String, loc: Location?, msg: String, onDone: () -> Unit) {
        Respuestas.estado(act, alertId, estado, loc)
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show()
        onDone()
    }
}
