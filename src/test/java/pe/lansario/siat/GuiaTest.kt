package pe.lansario.siat

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuiaTest {

    @Before fun setUp() = Apoyo.preparar()

    private fun GuideActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun guiaALaZonaMasCercanaYCambioDeZona() {
        Respuestas.recordar(Apoyo.app, "A-90")
        Apoyo.ubicar(-5.93, -79.10)
        val g = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        assertEquals("Loma Santa Rosa", g.texto(R.id.zoneName))
        assertEquals("560 m", g.texto(R.id.distance))
        assertEquals("al norte", g.texto(R.id.direction))
        assertEquals(View.GONE, g.findViewById<View>(R.id.risk).visibility)
        assertEquals(View.VISIBLE, g.findViewById<View>(R.id.respuestas).visibility)
        assertTrue(g.findViewById<MapView>(R.id.guideMap).overlays.any { it is Polyline })

        val opciones = g.findViewById<LinearLayout>(R.id.options)
        assertEquals(3, opciones.childCount)
        (opciones.getChildAt(1) as Button).performClick()
        assertEquals("Colegio El Mirador", g.texto(R.id.zoneName))
        assertTrue((opciones.getChildAt(1) as Button).text.endsWith("✔"))

        g.findViewById<Button>(R.id.btnRuta).performClick()
        val nav = shadowOf(g).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, nav.action)
        assertEquals("google.navigation:q=-5.935,-79.145&mode=w", nav.dataString)

        g.findViewById<Button>(R.id.btnSalvo).performClick()
        assertEquals(1, Respuestas.pendientes(g))
        assertTrue(g.isFinishing)
    }

    @Test
    fun mensajesSinPermisoOSinAlerta() {
        val ctl = Robolectric.buildActivity(GuideActivity::class.java).setup()
        val g = ctl.get()
        assertEquals("Sin permiso de ubicación", g.texto(R.id.zoneName))
        assertEquals(View.GONE, g.findViewById<View>(R.id.respuestas).visibility)
        Apoyo.ubicar(-5.97, -79.10)
        ctl.pause().resume()
        assertEquals(View.VISIBLE, g.findViewById<View>(R.id.risk).visibility)
    }
}
