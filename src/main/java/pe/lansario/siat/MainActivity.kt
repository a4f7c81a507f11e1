package pe.lansario.siat

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.concurrent.thread
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Pantalla principal: mapa de zonas seguras, estado del sistema de alertas,
 * permisos pendientes y registro del hogar.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var mapStatus: TextView
    private lateinit var status: TextView
    private lateinit var btnSetup: Button
    private lateinit var versionInfo: TextView
    private lateinit var map: MapView
    private lateinit var tracker: LocationTracker
    private lateinit var nearestMain: TextView
    private var here: Location? = null
    private var hereFresh = false
    private var userMarker: Marker? = null
    private var lineToZone: Polyline? = null
    private var focusRoutes = false
    private var firebaseOk = false
    private var permLines = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The osmdroid configuration is set before setContentView, so the MapView inflated from
        // the layout already sees it. Tile servers get the package name as user agent, and the
        // tile cache lives in the app's cache directory.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = cacheDir
            osmdroidTileCache = File(cacheDir, "tiles")
        }
        setContentView(R.layout.activity_main)

        status = findViewById(R.id.permStatus)
        mapStatus = findViewById(R.id.mapStatus)
        btnSetup = findViewById(R.id.btnSetup)
        versionInfo = findViewById(R.id.versionInfo)
        // Los botones de prueba (blanca/amarilla/roja) están ocultos por defecto;
        // una pulsación larga sobre la versión los muestra u oculta.
        versionInfo.setOnLongClickListener { toggleTestRow(); true }

        map = findViewById(R.id.map)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        // While the finger is down or moving on the map, the parent is told not to intercept, so
        // an enclosing scroll container cannot take over a pan. Returning false still lets the map
        // handle the event itself.
        map.setOnTouchListener { v, ev ->
            if (ev.action == android.view.MotionEvent.ACTION_DOWN ||
                ev.action == android.view.MotionEvent.ACTION_MOVE)
                v.parent.requestDisallowInterceptTouchEvent(true)
            false
        }
        map.controller.setZoom(10.0)
        map.controller.setCenter(GeoPoint(-5.96, -79.10))

        // Crear el canal de notificaciones cuanto antes.
        AlertService.ensureChannel(this)

        // Sin auto-alertar al abrir: el usuario decide cuándo configurar (botón).
        btnSetup.setOnClickListener {
            // Each tap requests only the first step not yet granted. Later steps need further
            // taps.
            val pending = SetupStep.entries.firstOrNull { !it.isGranted(this) }
            pending?.request(this)
        }

        findViewById<Button>(R.id.testBlanca).setOnClickListener { test(AlertLevel.BLANCA) }
        findViewById<Button>(R.id.testAmarilla).setOnClickListener { test(AlertLevel.AMARILLA) }
        findViewById<Button>(R.id.testRoja).setOnClickListener { test(AlertLevel.ROJA) }

        focusRoutes = intent.getBooleanExtra(EXTRA_FOCUS_ROUTES, false)

        // Ruta a la zona segura más cercana.
        nearestMain = findViewById(R.id.nearestMain)
        findViewById<Button>(R.id.btnGuide).setOnClickListener { RutaZonaSegura.ir(this, here) }

        // Cargar las zonas guardadas localmente.
        SafeZones.loadLocal(this)
        // Each location update stores the position and whether it is fresh, then redraws the text
        // and the map overlays.
        tracker = LocationTracker(this) { loc, fresh ->
            here = loc; hereFresh = fresh; showNearest()
        }

        loadMap()

        // Registro de emergencia del hogar.
        btnRegistro = findViewById(R.id.btnRegistro)
        btnRegistro.setOnClickListener {
            startActivity(Intent(this, RegistroActivity::class.java))
        }
        findViewById<Button>(R.id.btnContactos).setOnClickListener {
            startActivity(Intent(this, ContactosActivity::class.java))
        }
        thread {
            val cfg = Registro.refreshConfig(this)
            runOnUiThread {
                // Renderizar solo si la Activity sigue viva.
                if (isFinishing || isDestroyed) return@runOnUiThread
                renderRegistro()
                // Si el registro está habilitado y esta instalación nunca se registró,
                // invitar UNA vez por proceso (no en cada onCreate) a abrir el formulario.
                val nunca = Registro.estado(this) == Registro.Estado.SIN_REGISTRO &&
                        Registro.dniUlt4(this).isEmpty()
                // registroOfrecido lives in the companion object, so it survives Activity
                // recreation and the form opens at most once per process.
                if (cfg.optBoolean("activo") && nunca && !registroOfrecido) {
                    registroOfrecido = true
                    startActivity(Intent(this, RegistroActivity::class.java))
                }
            }
        }
    }

    private lateinit var btnRegistro: Button

    private fun renderRegistro() {
        btnRegistro.text = when (Registro.estado(this)) {
            Registro.Estado.REGISTRADO ->
                "✔ Hogar registrado (DNI ****${Registro.dniUlt4(this)}) · ver o actualizar"
            Registro.Estado.EN_COLA ->
                "⏳ Registro guardado: se enviará con internet"
            Registro.Estado.NO_HABILITADO ->
                "⏳ Registro pendiente: el sistema aún no lo habilita"
            Registro.Estado.ERROR ->
                "✘ Registro con errores: toque para revisar"
            Registro.Estado.SIN_REGISTRO ->
                "Registrar mi hogar"
        }
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
        refreshStatus()
        // Comprobar si hay una actualización disponible.
        UpdateChecker.onResume(this)
        // Dibuja al instante con la última ubicación conocida.
        if (here == null) {
            // A last-known fix is marked not fresh, so showNearest adds its age to the text until
            // the tracker delivers a live one.
            LocationTracker.lastKnown(this)?.let { here = it; hereFresh = false }
        }
        tracker.start()
        showNearest()
        Registro.reintentar(this)
        Respuestas.reintentar(this)
        renderRegistro()
    }

    /**
     * This undoes what onResume starts: the tracker stops before the map pauses.
     */
    override fun onPause() { tracker.stop(); map.onPause(); super.onPause() }

    /** Zona segura más cercana en línea recta. */
    private fun showNearest() {
        val loc = here
        nearestMain.text = when {
            !LocationTracker.hasPermission(this) ->
                "Active la ubicación en \"Configurar permisos\" para ver la zona segura más cercana."
            SafeZones.count == 0 -> "No hay datos de zonas seguras."
            loc == null -> if (LocationTracker.isEnabled(this))
                "Buscando su ubicación…" else "Active la ubicación (GPS) del celular."
            else -> {
                // first() does not fail here because the branch above returns early when
                // SafeZones.count is zero.
                val best = SafeZones.nearest(loc.latitude, loc.longitude).first()
                val risk = if (SafeZones.inRisk(loc.latitude, loc.longitude))
                    "⚠ USTED ESTÁ EN ZONA DE RIESGO\n" else ""
                risk + "Zona segura más cercana: ${SafeZones.describe(best)} (en línea recta)" +
                    if (!hereFresh) " · ubicación ${LocationTracker.age(loc)}" else ""
            }
        }
        drawUser()
    }

    /** Marca al usuario y tiende la línea recta a la zona segura más cercana. */
    private fun drawUser() {
        // The previous marker and line are removed first, so each call leaves at most one of each
        // on the map.
        userMarker?.let { map.overlays.remove(it) }
        lineToZone?.let { map.overlays.remove(it) }
        // With no position, the map is still invalidated so the removed overlays disappear from
        // screen.
        val loc = here ?: run { map.invalidate(); return }
        val me = GeoPoint(loc.latitude, loc.longitude)
        // firstOrNull means no line is drawn when there is no zone, but the user marker is still
        // added.
        SafeZones.nearest(loc.latitude, loc.longitude, 1).firstOrNull()?.let { n ->
            val line = Polyline(map).apply {
                setPoints(listOf(me, GeoPoint(n.zone.lat, n.zone.lng)))
                outlinePaint.color = android.graphics.Color.parseColor("#1565C0")
                outlinePaint.strokeWidth = 6f
                outlinePaint.pathEffect = android.graphics.DashPathEffect(floatArrayOf(20f, 14f), 0f)
                title = "En línea recta a ${n.zone.name}"
            }
            map.overlays.add(line)
            lineToZone = line
        }
        val m = Marker(map).apply {
            position = me
            title = "Usted está aquí"
            icon = ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_my_location)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER) // el dibujo centra el punto
        }
        map.overlays.add(m)
        userMarker = m
        map.invalidate()
    }

    private fun test(level: AlertLevel) {
        // Sin permiso de notificaciones no habría nada qué mostrar: ir a pedirlo.
        if (!SetupStep.NOTIFICATIONS.isGranted(this)) {
            // The test alert is not sent in this case. The user must tap again after granting the
            // permission.
            SetupStep.NOTIFICATIONS.request(this); return
        }
        AlertService.trigger(this, level.name,
            "Prueba local del sistema de alertas. No es una emergencia real.", "prueba", demo = true)
    }

    private fun refreshStatus() {
        val pendientes = SetupStep.entries.count { !it.isGranted(this) }
        permLines = if (pendientes == 0) "✔ Todos los permisos concedidos"
        else SetupStep.entries.filter { !it.isGranted(this) }
            .joinToString("\n") { "✘ ${it.label}" }

        // Firebase: si falla no abortamos los permisos; marcamos en rojo y seguimos.
        firebaseOk = AlertMessagingService.subscribe(this) {
            if (!isFinishing && !isDestroyed) renderStatus()
        }
        // The panel is drawn at once with the current state. The callback redraws it when the
        // subscription state changes.
        renderStatus()

        btnSetup.text = "Configurar permisos ($pendientes pendientes)"
        // The setup button is hidden once every step is granted.
        btnSetup.visibility = if (pendientes == 0) View.GONE else View.VISIBLE

        OperatorMode.sync(this)

        // Línea discreta de versión para referencia.
        versionInfo.text = "Versión ${BuildConfig.VERSION_NAME}"

        // Sincronizar el token; cualquier error se ignora.
        try { TokenFcm.sincronizar(this) }
        catch (_: Exception) {}
    }

    /** Pinta el panel de estado: conexión al canal de alertas y permisos pendientes. */
    private fun renderStatus() {
        val (cloudTxt, cloudColor) = when {
            !firebaseOk -> "✘ Firebase sin configurar (modo prueba local)" to R.color.rojo
            else -> when (AlertMessagingService.state(this)) {
                AlertMessagingService.Suscripcion.CONFIRMADA ->
                    "✔ Sistema conectado · canal de alertas (presa_limon)" to R.color.verde_osc
                AlertMessagingService.Suscripcion.PENDIENTE ->
                    "⏳ Conectando al canal de alertas… (necesita internet)" to R.color.naranja_txt
                AlertMessagingService.Suscripcion.FALLIDA ->
                    "✘ No se pudo conectar al canal de alertas. Revise internet y Google Play " +
                    "Services; vuelva a abrir la app." to R.color.rojo
            }
        }
        val statusView = findViewById<TextView>(R.id.canalEstado)
        statusView.text = cloudTxt
        statusView.setTextColor(ContextCompat.getColor(this, cloudColor))
        // Permisos: verde si están todos, naranja si faltan.
        status.text = permLines
        // The colour depends on permLines starting with "✔", which matches only the all-granted
        // text built in refreshStatus.
        status.setTextColor(ContextCompat.getColor(this,
            if (permLines.startsWith("✔")) R.color.verde_osc else R.color.naranja_txt))
    }

    /** Muestra/oculta la fila de botones de prueba (pulsación larga en la versión). */
    private fun toggleTestRow() {
        val row = findViewById<View>(R.id.testRow)
        row.visibility = if (row.visibility == View.VISIBLE)
            View.GONE else View.VISIBLE
    }

    /** Carga el mapa de zonas en segundo plano y lo dibuja. */
    private fun loadMap() {
        mapStatus.text = "Cargando mapa…"
        thread {
            val res = GeoJsonLoader.fetch(this)
            runOnUiThread {
                val r = GeoJsonLoader.draw(map, res.second, res.first)
                // Zones are parsed only after the download, so showNearest is called again to
                // replace the earlier "no data" text.
                SafeZones.parse(res.second)   // zonas → búsqueda de la más cercana
                showNearest()
                // Only a date with exactly three dash-separated parts is shown, in reversed order.
                // Anything else shows no date text.
                val fechaTxt = r.fecha.split('-').takeIf { it.size == 3 }
                    ?.let { " · datos del ${it[2]}/${it[1]}/${it[0]}" } ?: ""
                mapStatus.text = "${r.zonas} zonas seguras (${res.first})$fechaTxt"
                val bb = r.bounds
                // The zoom is posted so it runs after layout, when the map has a size. Scaling the
                // box by 1.3 leaves a margin around the zones.
                if (bb != null) map.post { map.zoomToBoundingBox(bb.increaseByScale(1.3f), false) }
            }
        }
    }

    /** Si el intent pide enfocar las rutas, recargar el mapa. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_FOCUS_ROUTES, false)) {
            loadMap()
        }
    }

    companion object {
        const val EXTRA_FOCUS_ROUTES = "focus_routes"
        /** Invitar UNA vez por proceso a registrar el hogar (no en cada onCreate). */
        private var registroOfrecido = false
    }
}
