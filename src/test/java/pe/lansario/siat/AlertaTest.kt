package pe.lansario.siat

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlertaTest {

    @Before fun setUp() = Apoyo.preparar()

    /** Delivers a push message as the push service would, and returns the alert screen it opens. */
    private fun recibir(vararg datos: Pair<String, String>): AlertActivity {
        val msg = RemoteMessage(Bundle().apply { datos.forEach { (k, v) -> putString(k, v) } })
        Robolectric.buildService(AlertMessagingService::class.java).create().get().onMessageReceived(msg)
        val servicio = shadowOf(Apoyo.app).nextStartedService
        Robolectric.buildService(AlertService::class.java, servicio).create().startCommand(0, 1)
        val pantalla = shadowOf(Apoyo.app).nextStartedActivity
        return Robolectric.buildActivity(AlertActivity::class.java, pantalla).setup().get()
    }

    private fun AlertActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun alertaRecibidaAbreLaPantallaYEstoyASalvoQuedaEnCola() {
        val emitida = Instant.now().minusSeconds(600).toString()
        val a = recibir("level" to "roja", "kind" to "simulacro", "text" to "SIMULACRO: Evacúe a la zona alta.",
            "alert_id" to "A-77", "ordered_by" to "Centro de Operaciones", "issued_at" to emitida)
        assertEquals("SIMULACRO: ALERTA ROJA – EVACUACIÓN INMEDIATA", a.texto(R.id.title))
        assertEquals("SIMULACRO – NO ES REAL", a.texto(R.id.banner))
        assertEquals("SIMULACRO: Evacúe a la zona alta.", a.texto(R.id.body))
        assertEquals("Ordenada por: Centro de Operaciones", a.texto(R.id.orderedBy))
        assertTrue(a.texto(R.id.emitida), a.texto(R.id.emitida).startsWith("EMITIDA HACE 10 MIN"))
        assertEquals(0xFFD50000.toInt(), (a.findViewById<View>(R.id.root).background as ColorDrawable).color)
        assertEquals("A-77", Respuestas.ultimaAlerta(a))
        assertEquals(1, Respuestas.pendientes(a))   // acuse "visto"

        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)
        a.findViewById<Button>(R.id.btnSalvo).performClick()
        assertEquals(2, Respuestas.pendientes(a))
        assertTrue(a.isFinishing)
    }

    @Test
    fun necesitoAyudaPideConfirmacion() {
        val a = recibir("level" to "amarilla", "text" to "Caudal en aumento.", "alert_id" to "A-78")
        a.findViewById<Button>(R.id.btnAyuda).performClick()
        assertEquals(1, Respuestas.pendientes(a))
        val d = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, Respuestas.pendientes(a))
        assertTrue(a.isFinishing)
    }

    @Test
    fun finEsVerdeSinRutaNiRespuestas() {
        val a = recibir("level" to "roja", "kind" to "fin", "text" to "FIN DE ALERTA: Puede volver a casa.")
        assertEquals("FIN DE LA ALERTA ROJA", a.texto(R.id.title))
        assertEquals(0xFF1B5E20.toInt(), (a.findViewById<View>(R.id.root).background as ColorDrawable).color)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnRoute).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.respuestas).visibility)
        assertEquals("ENTENDIDO", a.texto(R.id.btnOk))
    }

    @Test
    fun alertaLocalNoEnviaNada() {
        val a = Robolectric.buildActivity(AlertActivity::class.java, Intent(Apoyo.app, AlertActivity::class.java)
            .putExtra("level", "BLANCA").putExtra("kind", "prueba").putExtra("local", true)).setup().get()
        a.findViewById<Button>(R.id.btnSalvo).performClick()
        assertEquals(0, Respuestas.pendientes(a))
        assertTrue(a.isFinishing)
    }

    @Test
    fun contactosYRiesgoEnLaPantallaDeAlerta() {
        ContactosEmergencia.agregar(Apoyo.app, "Mamá", "987 654 321")
        Apoyo.ubicar(-5.97, -79.10)
        val a = recibir("level" to "blanca", "text" to "Evacuación controlada.")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.risk).visibility)
        a.findViewById<Button>(R.id.btnContactos).performClick()
        val d = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        d.listView.performItemClick(null, 1, 1)   // SMS a Mamá
        val sms = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:987654321", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.startsWith("SAT Presa Limón – ALERTA BLANCA"))
    }

    @Test
    fun nivelesTiposYHoraDeEmision() {
        assertEquals(AlertLevel.ROJA, AlertLevel.from(" Red "))
        assertEquals(AlertLevel.AMARILLA, AlertLevel.from("amarillo"))
        assertEquals(AlertLevel.BLANCA, AlertLevel.from(null))
        assertEquals(AlertKind.FIN, AlertKind.from(" FIN "))
        assertEquals(AlertKind.ALERTA, AlertKind.from("otra"))
        assertEquals("evacuar", AlertKind.SIMULACRO.clean("  simulacro: evacuar"))
        assertEquals("PRUEBA: sin cambios", AlertKind.SIMULACRO.clean("PRUEBA: sin cambios"))

        val utc = ZoneId.of("UTC")
        val ahora = Instant.parse("2026-12-16T12:00:00Z").toEpochMilli()
        assertEquals(Emision.Texto("Emitida a las 11:58", false), Emision.texto("2026-12-16T11:58:00.001Z", ahora, utc))
        assertEquals(Emision.Texto("EMITIDA HACE 2 H 5 MIN (a las 09:55)", true), Emision.texto("2026-12-16T09:55:00Z", ahora, utc))
        assertEquals(Emision.Texto("Emitida el 14/12 a las 12:00", false), Emision.texto("2026-12-14T12:00:00Z", ahora, utc))
        assertNull(Emision.texto("ayer", ahora, utc))
    }
}
