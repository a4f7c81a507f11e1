/*
 * Exercises the household registration screen under Robolectric against a local test server. It
 * covers a full register, deliver and delete cycle, the staff and locador paths, every validation
 * message in order, and how delivery reacts to each kind of server answer. Each test starts with
 * Apoyo.preparar and ends with Apoyo.terminar. The UI tests never deliver directly: REGISTRAR
 * queues unique work named "siat-registro", and the WorkManager test driver releases its
 * constraints so the worker runs before the next assertion.
 */
package pe.lansario.siat

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistroTest {

    /**
     * Set only by abrir, so any view helper called before abrir throws because the property is
     * lateinit.
     */
    private lateinit var a: RegistroActivity

    @Before fun setUp() = Apoyo.preparar()
    @After fun tearDown() = Apoyo.terminar()

    private fun abrir() {
        a = Robolectric.buildActivity(RegistroActivity::class.java).setup().get()
        // Blocks until the form is visible, so later helpers never act on a screen that is still
        // loading.
        Apoyo.esperar { a.findViewById<View>(R.id.form).visibility == View.VISIBLE }
    }

    private fun escribir(id: Int, t: String) = a.findViewById<EditText>(id).setText(t)
    private fun marcar(id: Int) { a.findViewById<RadioButton>(id).isChecked = true }
    private fun texto(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun visible(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun pulsar(id: Int) = a.findViewById<Button>(id).performClick()

    /**
     * Waiting for btnDni to be enabled again marks the end of the DNI check, so dniMsg and the
     * blocks it reveals can be read right after.
     */
    private fun continuar(dni: String) {
        escribir(R.id.dni, dni)
        pulsar(R.id.btnDni)
        Apoyo.esperar { a.findViewById<Button>(R.id.btnDni).isEnabled }
    }

    /** REGISTRAR, then the delivery worker runs as WorkManager would once there is network. */
    private fun registrarYEntregar() {
        pulsar(R.id.btnEnviar)
        assertEquals(Registro.Estado.EN_COLA, Registro.estado(a))
        val wm = WorkManager.getInstance(a)
        // single() fails if the unique name holds no work or more than one item, so this also
        // checks that REGISTRAR queued exactly one delivery.
        val trabajo = wm.getWorkInfosForUniqueWork("siat-registro").get().single()
        WorkManagerTestInitHelper.getTestDriver(a)!!.setAllConstraintsMet(trabajo.id)
    }

    /**
     * Fills every field the validation checks, as a citizen who heads the household; the counts 1
     * and 2 stay within 0 to 4 members.
     */
    private fun jefeDeFamilia(dni: String) {
        continuar(dni)
        marcar(R.id.tipoCiudadano); marcar(R.id.jefeSi)
        escribir(R.id.apPaterno, "Quispe"); escribir(R.id.apMaterno, "Mamani Flores"); escribir(R.id.nombres, "Rosa")
        a.findViewById<Spinner>(R.id.caserio).setSelection(2)   // Limón de Porcuya
        escribir(R.id.miembros, "4"); escribir(R.id.mayores, "1"); escribir(R.id.ninos, "2")
        a.findViewById<CheckBox>(R.id.acepto).isChecked = true
    }

    @Test
    fun hogarRegistradoConElServidorYBorrado() {
        Servidor.iniciar()
        abrir()
        assertTrue(texto(R.id.consentimiento).contains("Responsable: Titular del banco de datos (datos de prueba)"))
        jefeDeFamilia("12345678")
        assertTrue(visible(R.id.bloqueCantidades))
        registrarYEntregar()
        assertEquals(Registro.Estado.REGISTRADO, Registro.estado(a))
        // Only the last four digits are kept: "12345678" gives "5678", which the main screen shows
        // masked as ****5678.
        assertEquals("5678", Registro.dniUlt4(a))
        // The server keeps each record under the app's installId, with the submitted fields under
        // "form".
        val form = Servidor.estado().getJSONObject("registros").getJSONObject(Registro.installId(a)).getJSONObject("form")
        assertEquals("Limón de Porcuya", form.getString("caserio"))
        assertEquals(4, form.getInt("miembros"))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("✔ Hogar registrado (DNI ****5678) · ver o actualizar",
            main.findViewById<TextView>(R.id.btnRegistro).text.toString())

        Registro.borrar(a)
        val wm = WorkManager.getInstance(a)
        // After borrar the unique name can also list the finished registration work, so the new
        // run is picked by its ENQUEUED state instead of with single().
        val trabajo = wm.getWorkInfosForUniqueWork("siat-registro").get().first { it.state == WorkInfo.State.ENQUEUED }
        WorkManagerTestInitHelper.getTestDriver(a)!!.setAllConstraintsMet(trabajo.id)
        assertEquals(0, Servidor.estado().getJSONObject("registros").length())
        assertEquals(Registro.Estado.SIN_REGISTRO, Registro.estado(a))
    }

    @Test
    fun personalYLocador() {
        Servidor.iniciar()
        abrir()
        // With this DNI the screen shows the staff block and hides the type choice, and the same
        // activity then accepts another DNI without being reopened.
        continuar("40000001")
        assertTrue(visible(R.id.bloqueTrabajador))
        assertFalse(visible(R.id.bloqueTipo))

        continuar("12345678")
        marcar(R.id.tipoLocador)
        assertTrue(visible(R.id.bloqueLocador))
        escribir(R.id.apPaterno, "Soto"); escribir(R.id.apMaterno, "Ruiz"); escribir(R.id.nombres, "Ana")
        escribir(R.id.codigoLocador, "loc-2026-009"); escribir(R.id.celularLocador, "987 654 321")
        escribir(R.id.areaLocador, "Operaciones")
        a.findViewById<CheckBox>(R.id.acepto).isChecked = true
        pulsar(R.id.btnEnviar)
        // Waiting for btnEnviar to be enabled again marks the end of the rejected attempt; the
        // server refuses the first code, and the second one reaches the queue.
        Apoyo.esperar { a.findViewById<Button>(R.id.btnEnviar).isEnabled }
        assertEquals("El código de registro no es válido o ya venció. Pídalo en su área.", texto(R.id.error))
        escribir(R.id.codigoLocador, "loc-2026-001")
        pulsar(R.id.btnEnviar)
        Apoyo.esperar { Registro.estado(a) == Registro.Estado.EN_COLA }
    }

    @Test
    fun mensajesDeValidacion() {
        Servidor.iniciar()
        abrir()
        // DNI verification now fails, yet the type block still appears, so registration can go on
        // without a verified DNI.
        Servidor.detener()   // sin internet: la configuración ya está guardada
        pulsar(R.id.btnEnviar)
        assertEquals("Escriba su DNI y pulse CONTINUAR.", texto(R.id.error))
        escribir(R.id.dni, "1234"); pulsar(R.id.btnDni)
        assertEquals("Escriba su DNI de 8 dígitos.", texto(R.id.dniMsg))
        continuar("12345678")
        assertTrue(texto(R.id.dniMsg).startsWith("No se pudo verificar su DNI (sin internet)"))
        assertTrue(visible(R.id.bloqueTipo))

        // The steps add up: each one keeps earlier input and fixes only the field the previous
        // message named, so each message is the first failing check. For example, 31 members
        // breaks the 1 to 30 range; then 3 members with 4 children breaks the 0 to 3 limit on
        // counts; clearing children leaves only consent. Reordering the list changes which message
        // appears.
        val casos = listOf<Pair<() -> Unit, String>>(
            {} to "Indique si es ciudadano(a) o personal locador del PEOT.",
            { marcar(R.id.tipoCiudadano); escribir(R.id.apPaterno, "Q") } to "Escriba su apellido paterno (solo letras).",
            { escribir(R.id.apPaterno, "Quispe"); escribir(R.id.apMaterno, "Mamani"); escribir(R.id.nombres, "R0sa") }
                to "Escriba sus nombres (solo letras).",
            { escribir(R.id.nombres, "Rosa") } to "Indique si es el jefe de familia.",
            { marcar(R.id.jefeNo); escribir(R.id.jefeDni, "12345678") } to "El DNI del jefe de familia no puede ser el suyo.",
            { marcar(R.id.jefeSi) } to "Elija su caserío.",
            { a.findViewById<Spinner>(R.id.caserio).setSelection(1); escribir(R.id.miembros, "31") }
                to "Indique cuántas personas viven en su hogar (1 a 30).",
            { escribir(R.id.miembros, "3"); escribir(R.id.ninos, "4") } to "Revise las cantidades: van de 0 hasta 3.",
            { escribir(R.id.ninos, "") } to "Debe marcar la casilla de consentimiento.",
        )
        for ((paso, mensaje) in casos) {
            paso(); pulsar(R.id.btnEnviar)
            assertEquals(mensaje, texto(R.id.error))
        }
    }

    @Test
    fun entregaSegunLaRespuestaDelServidor() {
        // Calls Registro without the UI; procesar returns false when the record stays queued for
        // retry and true when the server gave a final answer.
        val ctx = Apoyo.app
        // A lambda, so each enviar gets its own fresh JSONObject.
        val hogar = { JSONObject("""{"dni":"12345678","es_jefe":true,"caserio":"Tapal","miembros":1}""") }
        // Sin red: queda en cola.
        Registro.enviar(ctx, hogar())
        assertFalse(Registro.procesar(ctx))
        assertEquals(Registro.Estado.EN_COLA, Registro.estado(ctx))
        // Versión del consentimiento que el servidor no tiene: error con su mensaje, sin reintento.
        Servidor.iniciar()
        assertTrue(Registro.procesar(ctx))
        assertEquals(Registro.Estado.ERROR, Registro.estado(ctx))
        assertEquals("Acepte la versión vigente del consentimiento", Registro.mensaje(ctx))
        // A rejected record leaves nothing pending, so no retry follows.
        assertFalse(Registro.hayPendiente(ctx))
        // Servidor con fallas: 5xx y 429 se reintentan con el registro en cola.
        Servidor.detener()
        Registro.enviar(ctx, hogar())
        // Each procesar meets the next queued failure, 500 and then 429; both return false and the
        // record stays EN_COLA.
        Fallas(500, 429).use {
            assertFalse(Registro.procesar(ctx))
            assertFalse(Registro.procesar(ctx))
        }
        assertEquals(Registro.Estado.EN_COLA, Registro.estado(ctx))
        // Registro no habilitado: 409, queda pendiente.
        Servidor.iniciar { d -> File(d, "config.json").let { it.writeText(it.readText().replace("\"activo\": true", "\"activo\": false")) } }
        Registro.refreshConfig(ctx)
        Registro.enviar(ctx, hogar())
        assertTrue(Registro.procesar(ctx))
        assertEquals(Registro.Estado.NO_HABILITADO, Registro.estado(ctx))
        assertTrue(Registro.hayPendiente(ctx))
    }
}
