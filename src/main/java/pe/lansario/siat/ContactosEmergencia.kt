/*
 * Keeps up to MAX contacts as one JSON array string in a private SharedPreferences file, and lets
 * the user dial or text them. lista reparses the stored string on every read, and guardar replaces
 * the whole array on every write, so callers never share a live list. agregar normalizes and
 * checks a number before saving it. llamar and avisar hand their intents to abrir, which turns
 * launch failures into a toast or nothing.
 */
package pe.lansario.siat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Contactos de emergencia propios del usuario (familia, vecino).
 * La lista vive solo en este celular.
 */
object ContactosEmergencia {

    private const val PREFS = "contactos_emergencia"
    /**
     * The limit is enforced twice: agregar rejects a new contact beyond it, and guardar truncates
     * to it.
     */
    const val MAX = 5

    data class Contacto(val nombre: String, val numero: String)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Corrupt JSON or a non-object element makes the whole result empty through getOrDefault.
     * Missing fields read as empty strings, and entries with a blank number are dropped.
     */
    fun lista(ctx: Context): List<Contacto> = runCatching {
        val arr = JSONArray(prefs(ctx).getString("lista", "[]"))
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Contacto(o.optString("nombre"), o.optString("numero"))
        }.filter { it.numero.isNotBlank() }
    }.getOrDefault(emptyList())

    private fun guardar(ctx: Context, l: List<Contacto>) {
        val arr = JSONArray()
        // take(MAX) keeps the first MAX contacts and silently drops any beyond them.
        l.take(MAX).forEach { arr.put(JSONObject().put("nombre", it.nombre).put("numero", it.numero)) }
        prefs(ctx).edit().putString("lista", arr.toString()).apply()
    }

    /** Agrega un contacto. Devuelve null si quedó guardado, o el motivo si no. */
    fun agregar(ctx: Context, nombre: String, numero: String): String? {
        val num = limpiarNumero(numero)
        if (num.length < 6) return "Escriba un número de teléfono válido."
        // Any entry with the same number is removed first. Re-adding a number therefore replaces
        // it with the new name and moves it to the end, and this still succeeds when the list is
        // full.
        val l = lista(ctx).filterNot { it.numero == num }
        if (l.size >= MAX) return "Puede guardar hasta $MAX contactos. Quite uno primero."
        // A blank name becomes the number itself, and names are cut to 40 characters.
        val nom = nombre.trim().ifEmpty { num }.take(40)
        guardar(ctx, l + listOf(Contacto(nom, num)))
        return null
    }

    fun quitar(ctx: Context, numero: String) =
        guardar(ctx, lista(ctx).filterNot { it.numero == numero })

    /** Deja solo el + inicial y los dígitos. */
    fun limpiarNumero(s: String): String {
        // A plus sign is kept only when it leads the trimmed text. For example, "+51 987-654-321"
        // becomes "+51987654321"; a plus anywhere else is dropped.
        val mas = if (s.trim().startsWith("+")) "+" else ""
        return mas + s.filter { it.isDigit() }
    }

    /** "Avisar a mis contactos": menú para llamar o mandar SMS a un contacto elegido. */
    fun avisar(act: Activity, aviso: String) {
        val todos = lista(act)
        if (todos.isEmpty()) {
            AlertDialog.Builder(act)
                .setMessage("No tiene contactos de emergencia. Agréguelos desde la pantalla principal de la app.")
                .setPositiveButton("OK", null).show()
            return
        }
        // Each contact yields two items, call then SMS, so the item positions interleave contacts.
        val items = todos.flatMap {
            listOf("📞 Llamar a ${it.nombre}", "✉ SMS a ${it.nombre}")
        }.toTypedArray()
        AlertDialog.Builder(act)
            .setTitle("Avisar a mis contactos")
            .setItems(items) { _, which ->
                val c = todos[which / 2]
                // For example, which = 3 picks contact 1 (3 / 2) and, being odd, sends it an SMS.
                if (which % 2 == 0) llamar(act, c.numero) else sms(act, c.numero, aviso)
            }
            .setNegativeButton("Cerrar", null).show()
    }

    /** Abre la marcación. No la lanza sola: muestra la pantalla de llamada. */
    fun llamar(act: Activity, numero: String) =
        abrir(act, Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(numero)}")))

    /**
     * This opens a messaging app with the number and a prefilled body, and the user still sends
     * the message.
     */
    private fun sms(act: Activity, numero: String, texto: String) =
        abrir(
            act,
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(numero)}"))
                .putExtra("sms_body", texto)
        )

    /** Lanza una acción externa SIN romperse si el celular no la entiende. */
    private fun abrir(act: Activity, i: Intent) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is added to every intent before it is started.
            act.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // This catch is reached when no installed app handles the intent.
            Toast.makeText(act, "Este celular no tiene una app para eso.", Toast.LENGTH_LONG).show()
        } catch (_: Exception) { /* que nunca cierre la app */ }
    }
}
