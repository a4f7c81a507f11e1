package pe.lansario.siat

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ContactosTest {

    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun agregarEscritoLlamarYQuitar() {
        val a = Robolectric.buildActivity(ContactosActivity::class.java).setup().get()
        val lista = a.findViewById<LinearLayout>(R.id.lista)
        assertEquals("Aún no tiene contactos de emergencia.", (lista.getChildAt(0) as TextView).text)

        a.findViewById<Button>(R.id.btnManual).performClick()
        val d = dialogo()
        val pad = (d.findViewById<View>(androidx.appcompat.R.id.custom) as android.view.ViewGroup).getChildAt(0) as LinearLayout
        (pad.getChildAt(0) as EditText).setText("Vecino Juan")
        (pad.getChildAt(1) as EditText).setText("+51 987-654-321")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val fila = lista.getChildAt(0) as LinearLayout
        assertEquals("Vecino Juan\n+51987654321", (fila.getChildAt(0) as TextView).text)

        (fila.getChildAt(1) as Button).performClick()
        val llamada = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, llamada.action)
        assertEquals("tel:%2B51987654321", llamada.dataString)

        (fila.getChildAt(2) as Button).performClick()
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, ContactosEmergencia.lista(a).size)
    }

    @Test
    fun reglasDeLaLista() {
        val ctx = Apoyo.app
        assertEquals("Escriba un número de teléfono válido.", ContactosEmergencia.agregar(ctx, "X", "12-34"))
        for (i in 1..5) assertNull(ContactosEmergencia.agregar(ctx, "", "98765432$i"))
        assertEquals("987654321", ContactosEmergencia.lista(ctx)[0].nombre)
        assertEquals("Puede guardar hasta 5 contactos. Quite uno primero.",
            ContactosEmergencia.agregar(ctx, "Otro", "999888777"))
        // The same number replaces its entry, even with the list full, and moves to the end.
        assertNull(ContactosEmergencia.agregar(ctx, "Papá", "987654321"))
        assertEquals(ContactosEmergencia.Contacto("Papá", "987654321"), ContactosEmergencia.lista(ctx).last())
        assertEquals("51987", ContactosEmergencia.limpiarNumero("51+987"))

        val a = Robolectric.buildActivity(ContactosActivity::class.java).setup().get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnManual).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnAgenda).visibility)
    }
}
