/*
 * Guides the user toward a safe zone and keeps the screen on while doing so. LocationTracker
 * supplies positions, and SafeZones ranks the zones by distance. The nearest zone, or the one the
 * user tapped, is shown as a name, a distance, a cardinal direction, a compass arrow and a map
 * drawn with osmdroid. The fields here, fresh, target, heading, declination and calibrar are
 * shared state. render() redraws everything from them and is called by location updates, sensor
 * events, clicks and lifecycle callbacks. Sensors and the tracker are started in onResume and
 * released in onPause.
 */
package pe.lansario.siat

import android.graphics.Color
import android.graphics.DashPathEffect
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import kotlin.math.abs

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

class GuideActivity : AppCompatActivity(), SensorEventListener {

    private lateinit var map: MapView
    private lateinit var arrow: ImageView
    private lateinit var zoneName: TextView
    private lateinit var distance: TextView
    private lateinit var direction: TextView
    private lateinit var status: TextView
    private lateinit var risk: TextView
    private lateinit var options: LinearLayout
    private lateinit var tracker: LocationTracker

    /**
     * Name of the zone the user picked. Null, or a name missing from the current list, means the
     * nearest zone is used.
     */
    private var target: String? = null
    private var here: Location? = null
    /**
     * False when here comes from a cached last-known position rather than a live callback; the
     * status line shows the difference.
     */
    private var fresh = false
    /**
     * Zone last shown by render, used by the route button; it stays null until render gets past
     * its early returns.
     */
    private var destino: SafeZones.Nearby? = null
    private var encuadre: String? = null   // zona que el mapa ya encuadró

    // Capas dibujadas por la app (para limpiarlas sin tocar las demás)
    private val capas = mutableListOf<Overlay>()

    private lateinit var sensors: SensorManager
    private var rotation: Sensor? = null
    private var accel: Sensor? = null
    private var magnet: Sensor? = null
    /**
     * Low-pass filtered accelerometer and magnetometer readings; the has flags mark whether a
     * first sample has been stored.
     */
    private val gravity = FloatArray(3)
    private val geomag = FloatArray(3)
    private var hasGravity = false
    private var hasGeomag = false
    /**
     * NaN until the first compass reading; render and rotateArrow both check this.
     */
    private var heading = Float.NaN
    private var calibrar = false
    /**
     * Added to the magnetic azimuth to point to true north; it stays 0 until the first location
     * fix.
     */
    private var declination = 0f
    private val hasCompass get() = rotation != null || (accel != null && magnet != null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pantalla encendida mientras se usa la guía.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Set before setContentView, so the MapView inflated from the layout uses this user agent
        // and these cache paths.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = cacheDir
            osmdroidTileCache = cacheDir.resolve("tiles")
        }
        setContentView(R.layout.activity_guide)
        map = findViewById(R.id.guideMap)
        // Evita que el contenedor padre robe el gesto al mapa
        map.setOnTouchListener { v, e ->
            if (e.action == android.view.MotionEvent.ACTION_DOWN ||
                e.action == android.view.MotionEvent.ACTION_MOVE) {
                v.parent.requestDisallowInterceptTouchEvent(true)
            }
            false
        }
        // OpenStreetMap
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.controller.setZoom(12.0)
        // Starting view at zoom 12 until dibujarMapa frames a chosen zone.
        map.controller.setCenter(GeoPoint(-5.96, -79.1))
        // Que el padre no robe los gestos al arrastrar/hacer zoom
        map.setOnTouchListener { v, _ ->
            v.parent.requestDisallowInterceptTouchEvent(true); false
        }
        findViewById<Button>(R.id.btnRuta).setOnClickListener { abrirRuta() }
        arrow = findViewById(R.id.arrow)
        zoneName = findViewById(R.id.zoneName)
        distance = findViewById(R.id.distance)
        direction = findViewById(R.id.direction)
        status = findViewById(R.id.status)
        risk = findViewById(R.id.risk)
        options = findViewById(R.id.options)
        findViewById<Button>(R.id.btnClose).setOnClickListener { finish() }

        // Respuestas rápidas a la última alerta (solo si hay una).
        val alerta = Respuestas.ultimaAlerta(this)
        findViewById<View>(R.id.respuestas).visibility =
            if (alerta == null) View.GONE else View.VISIBLE
        // Both reply buttons read here when clicked, so they pass the latest location, which may
        // still be null.
        findViewById<Button>(R.id.btnSalvo).setOnClickListener {
            BotonesRespuesta.aSalvo(this, alerta, here) { finish() }
        }
        findViewById<Button>(R.id.btnAyuda).setOnClickListener {
            BotonesRespuesta.ayuda(this, alerta, here) { }
        }

        // Loaded before the first render, which checks SafeZones.count.
        SafeZones.loadLocal(this)

        sensors = getSystemService(SensorManager::class.java)
        rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rotation == null) {   // respaldo: acelerómetro + magnetómetro
            accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            magnet = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        }

        // Each update stores the position and its freshness, then onLocation recomputes
        // declination and redraws.
        tracker = LocationTracker(this) { location, isFresh ->
            here = location
            fresh = isFresh
            onLocation(location)
        }

        // Runs before any location exists, so the permission and GPS messages appear immediately.
        render()
    }

    override fun onResume() {
        super.onResume()
        // Seeds a cached position marked not fresh, so guidance can show before the first live
        // fix; lastKnown may return null.
        if (here == null) {
            LocationTracker.lastKnown(this)?.let { here = it; fresh = false }
        }
        tracker.start()
        // Registers only sensors that exist: with a rotation vector only that one, otherwise the
        // accelerometer and magnetometer if present.
        listOfNotNull(rotation, accel, magnet).forEach {
            sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        map.onResume()
        render()
    }

    override fun onPause() {
        map.onPause()
        tracker.stop()
        sensors.unregisterListener(this)
        super.onPause()
    }

    private fun onLocation(loc: Location) {
        // Declination depends on position, altitude and time, so it is recomputed on every fix.
        declination = GeomagneticField(
            loc.latitude.toFloat(), loc.longitude.toFloat(), loc.altitude.toFloat(), System.currentTimeMillis()
        ).declination
        render()
    }

    /**
     * The early returns run in a fixed order: permission, then GPS off only when no position is
     * known, then no zones, then waiting for a fix. Each one shows a message instead of guidance.
     */
    private fun render() {
        val loc = here
        if (!LocationTracker.hasPermission(this)) {
            message("Sin permiso de ubicación", "Actívelo en \"Configurar permisos\" de la app."); return
        }
        if (!LocationTracker.isEnabled(this) && loc == null) {
            message("Ubicación apagada", "Active la ubicación (GPS) del celular."); return
        }
        if (SafeZones.count == 0) {
            message("Sin zonas seguras", "La app no tiene datos de zonas seguras."); return
        }
        if (loc == null) {
            message("Buscando su ubicación…", "Salga a un lugar abierto para captar mejor el GPS."); return
        }

        val sorted = SafeZones.nearest(loc.latitude, loc.longitude)
        // If target is "A" but no zone named "A" is in the list, the first, nearest entry is used.
        val near = sorted.firstOrNull { it.zone.name == target } ?: sorted.first()

        zoneName.text = near.zone.name
        // A menos de 30 m se da por llegado.
        distance.text = if (near.meters < 30.0) "Llegó" else SafeZones.distance(near.meters)
        direction.text = SafeZones.cardinal(near.bearing)
        risk.visibility = if (SafeZones.inRisk(loc.latitude, loc.longitude)) View.VISIBLE else View.GONE

        // An accuracy of 12.7 m is shown as ±12 m, because toInt truncates.
        val precision = if (loc.hasAccuracy()) " · precisión ±${loc.accuracy.toInt()} m" else ""
        // Only one compass hint is shown, in this priority: no compass, still starting, then needs
        // calibration.
        val brujula = when {
            !hasCompass -> "\nEste celular no tiene brújula: guíese por la dirección escrita (N, S, E, O)."
            heading.isNaN() -> "\nIniciando la brújula…"
            calibrar -> "\nBrújula poco precisa: mueva el celular en forma de 8."
            else -> ""
        }
        status.text = (if (fresh) "Ubicación actual" else "Última ubicación conocida (${LocationTracker.age(loc)})") +
                precision + brujula

        // While heading is NaN, rotateArrow does nothing and the arrow keeps its previous
        // rotation.
        arrow.visibility = if (hasCompass) View.VISIBLE else View.INVISIBLE
        rotateArrow(near.bearing)

        // Guarda el destino para el botón de ruta y pinta el mapa (aislado: un fallo
        // del mapa no debe tirar abajo la guía)
        destino = near
        try { dibujarMapa(loc, sorted, near) } catch (_: Exception) { }
        // Option buttons are rebuilt on every render. Tapping one sets target and redraws, which
        // moves the check mark and the navy style to that zone.
        options.removeAllViews()
        for (n in sorted) {
            val btn = Button(this).apply {
                text = SafeZones.describe(n) + if (n == near) "  ✔" else ""
                setOnClickListener { target = n.zone.name; render() }
            }
            Estilo.pildora(btn, if (n == near) R.color.navy else R.color.claro,
                if (n == near) android.R.color.white else R.color.navy, 15f)
            options.addView(btn, Estilo.fila(btn))
        }
    }

    /** Traza una línea hasta la zona segura elegida y ubica al usuario: línea azul
     *  punteada + marcadores clicables de las zonas cercanas. */
    private fun dibujarMapa(loc: Location, near: List<SafeZones.Nearby>, sel: SafeZones.Nearby) {
        // Only overlays listed in capas are removed, so other map overlays survive each redraw.
        map.overlays.removeAll(capas); capas.clear()
        val yo = GeoPoint(loc.latitude, loc.longitude)
        val dest = GeoPoint(sel.zone.lat, sel.zone.lng)

        val linea = Polyline(map).apply {
            setPoints(listOf(yo, dest))
            outlinePaint.color = Color.parseColor("#1565C0")
            outlinePaint.strokeWidth = 8f
            outlinePaint.pathEffect = DashPathEffect(floatArrayOf(22f, 14f), 0f)
        }
        capas.add(linea)

        for (n in near) {
            capas.add(Marker(map).apply {
                position = GeoPoint(n.zone.lat, n.zone.lng)
                title = "Zona segura: ${n.zone.name}"
                snippet = SafeZones.describe(n)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                // Zones other than the selected one are drawn semi-transparent.
                if (n != sel) alpha = 0.55f
                // Returns true so osmdroid treats the tap as handled after the selection changes.
                setOnMarkerClickListener { _, _ -> target = n.zone.name; render(); true }
            })
        }
        capas.add(Marker(map).apply {
            position = yo
            title = "Usted está aquí"
            icon = ContextCompat.getDrawable(this@GuideActivity, R.drawable.ic_my_location)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        })
        map.overlays.addAll(capas)

        // Encuadra solo al elegir otra zona, no cada vez que cambia la ubicación
        if (encuadre != sel.zone.name) {
            encuadre = sel.zone.name
            // The box is grown by 1.4 so both points have a margin. It is posted so it runs once
            // the map has been laid out. Zoom is capped at 17 so a zone a few metres away does not
            // zoom in too far.
            val caja = BoundingBox.fromGeoPointsSafe(listOf(yo, dest)).increaseByScale(1.4f)
            map.post {
                map.zoomToBoundingBox(caja, false)
                if (map.zoomLevelDouble > 17.0) map.controller.setZoom(17.0)
            }
        }
        // Forces a redraw with the new overlays.
        map.invalidate()
    }

    /** Abre la ruta hasta la zona segura elegida en la app de mapas del celular. */
    private fun abrirRuta() {
        val n = destino
        if (n == null) {
            Toast.makeText(this, "Aún se busca su ubicación.", Toast.LENGTH_LONG).show(); return
        }
        // abrirDestino returns false when no maps app can open the destination.
        if (!RutaZonaSegura.abrirDestino(this, n.zone.lat, n.zone.lng)) {
            Toast.makeText(this, "No hay una app de mapas en este celular.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Clears the guidance fields, hides the arrow and empties the options; the map and the risk
     * label are left as they were.
     */
    private fun message(zone: String, detail: String) {
        zoneName.text = zone; distance.text = ""; direction.text = ""; status.text = detail
        arrow.visibility = View.INVISIBLE; options.removeAllViews()
    }

    private fun rotateArrow(bearing: Double) {
        if (heading.isNaN()) return
        // Bearing relative to the phone's heading, normalized to 0–360. For example, bearing 90
        // with heading 350 gives (90 − 350 + 360) % 360 = 100.
        arrow.rotation = ((bearing - heading + 360.0) % 360.0).toFloat()
    }

    // --- Brújula ---
    override fun onSensorChanged(event: SensorEvent) {
        // A var, because the matrix may be replaced by its remapped copy below.
        var r = FloatArray(9)
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> SensorManager.getRotationMatrixFromVector(r, event.values)
            Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD -> {
                val store = if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity else geomag
                val primero = if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) !hasGravity else !hasGeomag
                // The first sample is copied as is. Later ones move the stored value 25% toward
                // the new one: stored 10 with reading 14 gives 11.
                for (i in 0..2) store[i] = if (primero) event.values[i] else store[i] + 0.25f * (event.values[i] - store[i])
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) hasGravity = true else hasGeomag = true
                // Exits until both vectors have data and getRotationMatrix succeeds.
                if (!hasGravity || !hasGeomag || !SensorManager.getRotationMatrix(r, null, gravity, geomag)) return
            }
            else -> return
        }
        // r[8] is the vertical part of the device's z axis. Below 0.5 the phone is held more
        // upright than flat, so the axes are remapped to X,Z and the azimuth follows the way the
        // back of the phone points.
        if (abs(r[8]) < 0.5f) {
            val fix = FloatArray(9)
            SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, fix); r = fix
        }
        val o = FloatArray(3)
        SensorManager.getOrientation(r, o)
        // Azimuth in radians becomes degrees, plus declination, wrapped to 0–360. For example, −30
        // plus a declination of 5 plus 360 gives 335.
        val deg = (Math.toDegrees(o[0].toDouble()).toFloat() + declination + 360f) % 360f

        val primeraLectura = heading.isNaN()
        if (heading.isNaN()) heading = deg
        else {
            // The difference is wrapped to −180..180 so smoothing turns the short way. Heading 350
            // with a reading of 10 gives dd 20, and the new heading is (350 + 4 + 360) % 360 =
            // 354.
            var dd = deg - heading
            if (dd > 180f) dd -= 360f; if (dd < -180f) dd += 360f
            heading = (heading + 0.20f * dd + 360f) % 360f
        }
        // The first reading triggers a full render to replace the starting message. Later readings
        // only rotate the arrow, so the map and buttons are not rebuilt on every sensor event.
        if (primeraLectura) { render(); return }

        val loc = here
        if (loc != null) {
            val sorted = SafeZones.nearest(loc.latitude, loc.longitude)
            // Returns when no zones are available.
            val near = sorted.firstOrNull { it.zone.name == target } ?: sorted.firstOrNull() ?: return
            rotateArrow(near.bearing)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Only magnetometer and rotation-vector accuracy matter. Low, unreliable or no-contact
        // levels all count as needing calibration, and render runs only when that state changes.
        if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD || sensor?.type == Sensor.TYPE_ROTATION_VECTOR) {
            // Precisión baja o nula: se pide calibrar la brújula.
            val aviso = accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW
            if (calibrar != aviso) { calibrar = aviso; render() }
        }
    }
}
