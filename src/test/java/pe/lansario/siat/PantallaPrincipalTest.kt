package pe.lansario.siat

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PantallaPrincipalTest {

    private lateinit var ctl: ActivityController<MainActivity>
    private val act get() = ctl.get()

    @Before fun setUp() = Apoyo.preparar()
    @After fun tearDown() = Apoyo.terminar()

    private fun abrir(): MainActivity {
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        Apoyo.esperar { texto(R.id.mapStatus) != "Cargando mapa…" }
        return act
    }

    private fun texto(id: Int) = act.findViewById<TextView>(id).text.toString()

    @Test
    fun mapaConZonasIncluidasSinServidor() {
        abrir()
        assertEquals("3 zonas seguras (incluidas en la app) · datos del 20/11/2026", texto(R.id.mapStatus))
        val capas = act.findViewById<MapView>(R.id.map).overlays
        assertEquals(3, capas.count { it is Marker })
        assertTrue(capas.any { it is Polyline })
    }

    @Test
    fun mapaDelServidorQuedaEnCacheYSeUsaSinRed() {
        Servidor.iniciar()
        abrir()
        assertEquals("4 zonas seguras (servidor) · datos del 10/12/2026", texto(R.id.mapStatus))
        Servidor.detener()
        ctl.newIntent(Intent().putExtra(MainActivity.EXTRA_FOCUS_ROUTES, true))
        Apoyo.esperar { texto(R.id.mapStatus) != "Cargando mapa…" }
        assertEquals("4 zonas seguras (caché) · datos del 10/12/2026", texto(R.id.mapStatus))
    }

    @Test
    fun zonaSeguraMasCercanaConUbicacion() {
        abrir()
        assertEquals("Active la ubicación en \"Configurar permisos\" para ver la zona segura más cercana.",
            texto(R.id.nearestMain))
        Apoyo.ubicar(-5.96, -79.10)   // dentro del cauce
        ctl.pause().resume()
        val t = texto(R.id.nearestMain)
        assertTrue(t, t.startsWith("⚠ USTED ESTÁ EN ZONA DE RIESGO\nZona segura más cercana: Loma Santa Rosa · 3,9 km al norte (en línea recta)"))
        val capas = act.findViewById<MapView>(R.id.map).overlays
        assertTrue(capas.any { it is Marker && it.title == "Usted está aquí" })
        assertTrue(capas.any { it is Polyline && it.title == "En línea recta a Loma Santa Rosa" })
    }

    @Test
    fun permisosSePidenDeUnoEnUnoYElPanelListaLoQueFalta() {
        abrir()
        assertEquals("Configurar permisos (6 pendientes)", texto(R.id.btnSetup))
        act.findViewById<Button>(R.id.btnSetup).performClick()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(act).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(Apoyo.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        act.findViewById<Button>(R.id.btnSetup).performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(act).lastRequestedPermission.requestedPermissions[0])

        Apoyo.ubicar(-5.9, -79.1)
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        val nm = act.getSystemService(android.app.NotificationManager::class.java)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        shadowOf(act.getSystemService(android.os.PowerManager::class.java))
            .setIgnoringBatteryOptimizations(act.packageName, true)
        ctl.pause().resume()
        // Robolectric's notification service never grants full-screen intents on SDK 35.
        assertEquals("✘ Alertas a pantalla completa", texto(R.id.permStatus))
        assertEquals(act.getColor(R.color.naranja_txt), act.findViewById<TextView>(R.id.permStatus).currentTextColor)
        assertEquals("Configurar permisos (1 pendientes)", texto(R.id.btnSetup))
    }

    @Test
    fun canalDeAlertasConfirmado() {
        abrir()
        assertEquals("✔ Sistema conectado · canal de alertas (presa_limon)", texto(R.id.canalEstado))
        assertEquals(AlertMessagingService.Suscripcion.CONFIRMADA, AlertMessagingService.state(act))
    }

    @Test
    fun pruebaLocalPidePermisoYLuegoSuenaYAbreLaAlertaLocal() {
        abrir()
        act.findViewById<View>(R.id.versionInfo).performLongClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.testRow).visibility)
        act.findViewById<Button>(R.id.testRoja).performClick()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).lastRequestedPermission.requestedPermissions[0])
        assertEquals(null, shadowOf(Apoyo.app).nextStartedService)

        shadowOf(Apoyo.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        act.findViewById<Button>(R.id.testRoja).performClick()
        val servicio = shadowOf(Apoyo.app).nextStartedService
        val s = Robolectric.buildService(AlertService::class.java, servicio).create().startCommand(0, 1).get()
        assertEquals("PRUEBA: ALERTA ROJA – EVACUACIÓN INMEDIATA",
            shadowOf(s).lastForegroundNotification.extras.getString("android.title"))
        val vib = act.getSystemService(android.os.VibratorManager::class.java).defaultVibrator
        assertTrue(shadowOf(vib).isVibrating)
        val alerta = shadowOf(Apoyo.app).nextStartedActivity
        assertEquals(AlertActivity::class.java.name, alerta.component!!.className)
        assertTrue(alerta.getBooleanExtra("local", false))
        AlertService.stop(act)
        assertTrue(!shadowOf(vib).isVibrating)
    }

    @Test
    fun irAMiZonaSeguraSinUbicacionAbreLaGuia() {
        abrir()
        act.findViewById<Button>(R.id.btnGuide).performClick()
        assertEquals(GuideActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun botonesDeRegistroYContactos() {
        abrir()
        assertEquals("Registrar mi hogar", texto(R.id.btnRegistro))
        act.findViewById<Button>(R.id.btnRegistro).performClick()
        assertEquals(RegistroActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        act.findViewById<Button>(R.id.btnContactos).performClick()
        assertEquals(ContactosActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }
}
