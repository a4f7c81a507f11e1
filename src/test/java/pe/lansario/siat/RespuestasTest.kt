/*
 * Tests Respuestas, the on-device queue of replies to alerts (acknowledgements and status reports)
 * that waits until the server accepts them. Delivery runs either through procesar directly or
 * through unique work "siat-respuestas", released by the WorkManager test driver. The cases check
 * delivery order and location fields, the cap on queued entries, and which status codes lead to a
 * retry or to dropping an entry.
 */
package pe.lansario.siat

import android.location.Location
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RespuestasTest {

    /**
     * A getter, so each use reads Apoyo.app as set by preparar.
     */
    private val ctx get() = Apoyo.app

    @Before fun setUp() = Apoyo.preparar()
    @After fun tearDown() = Apoyo.terminar()

    @Test
    fun respuestasLleganEnOrdenConLaUbicacionYSeGuardanSinServidor() {
        Respuestas.acuse(ctx, "A-5", "visto")
        val aqui = Location("gps").apply { latitude = -5.93; longitude = -79.1; accuracy = 12f; time = 1_800_000_000_000 }
        Respuestas.estado(ctx, "A-5", "a_salvo", aqui)
        // With no server both entries stay queued.
        assertFalse(Respuestas.procesar(ctx))          // sin servidor: se reintenta
        assertEquals(2, Respuestas.pendientes(ctx))

        Servidor.iniciar()
        val trabajo = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("siat-respuestas").get().single()
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(trabajo.id)
        assertEquals(0, Respuestas.pendientes(ctx))
        val r = Servidor.estado().getJSONArray("reportes")
        assertEquals(2, r.length())
        assertEquals("acuse", r.getJSONObject(0).getString("ruta"))
        val estado = r.getJSONObject(1)
        assertEquals("a_salvo", estado.getString("estado"))
        assertEquals(-5.93, estado.getDouble("lat"), 0.0)
        assertEquals(12.0, estado.getDouble("precision"), 0.0)
        // The fix time, given in epoch milliseconds, is sent as an ISO-8601 UTC string, and
        // accuracy 12f comes back as precision 12.0.
        assertEquals("2027-01-15T08:00:00Z", estado.getString("ubicacion_en"))
        assertEquals(Registro.installId(ctx), estado.getString("install_id"))
    }

    @Test
    fun colaAcotadaConservaLoMasReciente() {
        // The queue holds 200 entries, so of 205 reports the oldest five (A-1 to A-5) are dropped:
        // delivery starts at A-6 and index 199 is A-205.
        for (i in 1..205) Respuestas.estado(ctx, "A-$i", "a_salvo", null)
        assertEquals(200, Respuestas.pendientes(ctx))
        Servidor.iniciar()
        assertTrue(Respuestas.procesar(ctx))
        val r = Servidor.estado().getJSONArray("reportes")
        assertEquals("A-6", r.getJSONObject(0).getString("alert_id"))
        assertEquals("A-205", r.getJSONObject(199).getString("alert_id"))
    }

    @Test
    fun erroresDelServidorSeReintentanYLosDemasSeDescartan() {
        for (id in listOf("A-1", "A-2")) Respuestas.estado(ctx, id, "ayuda", null)
        // 503 and 429 keep both entries; 404 drops A-1 with no retry, and 200 then delivers A-2 in
        // the same call, which returns true. f.rutas records all four requests.
        Fallas(503, 429, 404, 200).use { f ->
            assertFalse(Respuestas.procesar(ctx))   // 503
            assertFalse(Respuestas.procesar(ctx))   // 429
            assertEquals(2, Respuestas.pendientes(ctx))
            assertTrue(Respuestas.procesar(ctx))    // 404 descarta A-1, 200 entrega A-2
            assertEquals(0, Respuestas.pendientes(ctx))
            assertEquals(4, f.rutas.size)
        }
    }
}
