package pe.lansario.siat

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/**
 * Carga el `zonas.geojson` sincronizado del servidor y lo vuelve overlays de
 * osmdroid.
 *
 * Estrategia "la más actualizada disponible":
 *   1) intentar la versión fresca del servidor (y cachearla en disco);
 *   2) si no hay red, usar la última copia cacheada;
 *   3) si tampoco hay caché, usar el asset empaquetado en el APK.
 * Junto al GeoJSON se devuelve el nombre del origen.
 *
 * Geometrías soportadas: zonas de riesgo (Polygon/MultiPolygon, con color según
 * `nivel`), puntos (Point; con `tipo=punto_encuentro` son zonas seguras con el
 * ícono [R.drawable.ic_zona_segura]) y rutas (LineString).
 */
object GeoJsonLoader {

    private const val PATH = "/api/sat/zonas.geojson"

    data class Result(
        val source: String,
        val bounds: BoundingBox?,
        val zonas: Int = 0,
        val fecha: String = ""
    )

    /**
     * Descarga la versión fresca del servidor (y la cachea), con fallback a caché
     * → asset. Es bloqueante. Devuelve etiqueta de origen + GeoJSON.
     */
    fun fetch(ctx: Context): Pair<String, String> {
        val cache = File(ctx.filesDir, "zonas.geojson")
        var conn: HttpURLConnection? = null
        try {
            val url = URL("https://servidor.example$PATH")
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
            }
            // A non-200 response throws nothing and falls through to the cache or the asset.
            if (conn.responseCode == 200) {
                val gj = conn.inputStream.bufferedReader().use { it.readText() }
                // Throws on an invalid body, so a bad response never overwrites the last good
                // cache.
                JSONObject(gj) // valida que sea JSON antes de cachear
                cache.writeText(gj)
                return "servidor" to gj
            }
        } catch (e: Exception) { /* sin red → caché/asset */ } finally { conn?.disconnect() }
        /**
         * The cache exists only after an earlier successful download.
         */
        if (cache.exists()) return "caché" to cache.readText()
        /**
         * This step is outside the try, so a missing asset throws to the caller.
         */
        return "incluidas en la app" to
            ctx.assets.open("zonas.geojson").bufferedReader().use { it.readText() }
    }

    fun draw(map: MapView, geojson: String, source: String): Result {
        // Removes every overlay on the map, including ones not added here.
        map.overlays.clear()
        val pts = mutableListOf<GeoPoint>()
        // Throws on invalid JSON. A missing "features" array draws nothing.
        val json = JSONObject(geojson)
        val features = json.optJSONArray("features") ?: JSONArray()

        // Cuenta solo los puntos de encuentro (zonas seguras).
        var zonas = 0
        for (i in 0 until features.length()) {
            val f = features.getJSONObject(i)
            val p = f.optJSONObject("properties") ?: JSONObject()
            // Features without a geometry or coordinates are skipped silently.
            val g = f.optJSONObject("geometry") ?: continue
            val name = p.optString("nombre", "")
            // When tipo is absent it is treated as "riesgo". Only "punto_encuentro" counts toward
            // zonas.
            val tipo = p.optString("tipo", "riesgo")
            val coords = g.optJSONArray("coordinates") ?: continue
            when (g.optString("type")) {
                "MultiPolygon" -> {
                    // Each MultiPolygon member becomes a separate polygon with the same
                    // properties.
                    for (j in 0 until coords.length()) addPolygon(map, coords.getJSONArray(j), p, name, pts)
                }
                "Polygon" -> { addPolygon(map, coords, p, name, pts) }
                "LineString" -> {
                    val line = Polyline(map)
                    val ls = ring(coords); pts.addAll(ls)
                    line.setPoints(ls)
                    line.outlinePaint.color = Color.parseColor("#2E7D32")
                    line.outlinePaint.strokeWidth = 9f
                    line.outlinePaint.strokeCap = Paint.Cap.ROUND
                    line.title = name
                    map.overlays.add(line)
                }
                "Point" -> {
                    // GeoJSON stores positions as [lon, lat].
                    val lat = coords.getDouble(1); val lon = coords.getDouble(0)
                    val gp = GeoPoint(lat, lon); pts.add(gp)
                    if (tipo == "punto_encuentro") zonas++
                    val m = Marker(map)
                    m.position = gp
                    m.title = if (tipo == "punto_encuentro") "Zona segura: $name" else name
                    // optString returns "" when the key is missing, so the snippet is set only for
                    // a non-blank value.
                    val senal = p.optString("senal")?.takeIf { it.isNotBlank() }
                    if (senal != null) m.snippet = "Señal $senal"
                    if (tipo == "punto_encuentro") {
                        // Zona segura: ícono propio anclado al centro; el resto, anclado en la punta.
                        m.icon = ContextCompat.getDrawable(map.context, R.drawable.ic_zona_segura)
                        m.setAnchor(0.5f, 0.5f)
                    } else {
                        m.setAnchor(0.5f, 1f)
                    }
                    map.overlays.add(m)
                }
            }
        }
        map.invalidate()
        // Bounds need at least two points. With zero or one point the result is null.
        val bb = if (pts.size > 1) BoundingBox.fromGeoPoints(pts) else null
        // "generado" is returned as "" when absent.
        return Result(source, bb, zonas, json.optString("generado"))
    }

    private fun addPolygon(map: MapView, rings: JSONArray, p: JSONObject, name: String, pts: MutableList<GeoPoint>) {
        val nivel = p.optString("nivel")
        // A missing or unknown nivel falls back to yellow.
        val col = when (nivel) {
            "alto" -> Color.parseColor("#D50000")
            "medio" -> Color.parseColor("#FF9100")
            else -> Color.parseColor("#FFD600")
        }
        val poly = Polygon(map)
        // Only the outer ring at index 0 is drawn, so holes are ignored.
        val ring = ring(rings.getJSONArray(0))
        pts.addAll(ring)
        poly.setPoints(ring)
        // An alpha of 90 out of 255 gives roughly 35% opacity, so the map shows through.
        poly.fillPaint.color = Color.argb(90, Color.red(col), Color.green(col), Color.blue(col))
        poly.outlinePaint.color = col
        poly.outlinePaint.strokeWidth = 4f
        poly.title = if (name.isEmpty()) "Zona de riesgo" else "Riesgo ${p.optString("nivel", "")}: $name"
        map.overlays.add(poly)
    }

    private fun ring(a: JSONArray): List<GeoPoint> {
        val out = mutableListOf<GeoPoint>()
        for (i in 0 until a.length()) {
            val c = a.getJSONArray(i); out.add(GeoPoint(c.getDouble(1), c.getDouble(0))) // [lon,lat]→[lat,lon]
        }
        return out
    }
}
