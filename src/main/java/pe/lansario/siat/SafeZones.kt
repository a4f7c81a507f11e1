/*
 * Loads meeting points and risk polygons from a GeoJSON text into two lists, and answers location
 * queries offline from them. loadLocal picks the downloaded copy in app files over the bundled
 * asset and hands its text to parse. parse replaces both lists at once, only after the whole
 * document has been read, so a failed read or parse leaves the previous data in place. nearest
 * ranks zones by haversine distance and adds a bearing, inRisk tests a point against the polygons,
 * and the formatting helpers turn distance and bearing into Spanish text.
 */
package pe.lansario.siat

import android.content.Context
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

// Zonas seguras y polígonos de riesgo leídos de zonas.geojson (descargado o empaquetado). Funciona sin red.
object SafeZones {

    /**
     * lat and lng are in degrees, taken from the GeoJSON coordinates.
     */
    data class Zone(val name: String, val senal: String, val lat: Double, val lng: Double)

    /**
     * Mean Earth radius in metres, used by meters().
     */
    private val RADIUS_M = 6_371_000.0

    @Volatile private var zones: List<Zone> = emptyList()

    // Polígonos de riesgo: anillos [lng, lat]; primer anillo = contorno, el resto = huecos
    private class RiskPolygon(val rings: List<List<DoubleArray>>)
    @Volatile private var risk: List<RiskPolygon> = emptyList()

    // Datos dinámicos: zonas.geojson descargado (si existe); si no, el empaquetado
    fun loadLocal(ctx: Context) {
        // A downloaded file, when present, takes precedence over the packaged asset.
        val f = File(ctx.filesDir, "zonas.geojson")
        val text = try {
            if (f.exists()) f.readText()
            else ctx.assets.open("zonas.geojson").bufferedReader().use { it.readText() }
        } catch (e: Exception) { return }  // si falla, conservar los datos en memoria
        parse(text)
    }

    fun parse(geojson: String) {
        val pts = ArrayList<Zone>()
        val polys = ArrayList<RiskPolygon>()
        try {
            // Valid JSON without a features array parses to empty lists, which clears both zones
            // and risk.
            val feats = JSONObject(geojson).optJSONArray("features") ?: JSONArray()
            for (i in 0 until feats.length()) {
                // Features lacking geometry or coordinates are skipped. Missing properties become
                // an empty object, so tipo matches no case and the feature is ignored.
                val f = feats.optJSONObject(i) ?: continue
                val p = f.optJSONObject("properties") ?: JSONObject()
                val g = f.optJSONObject("geometry") ?: continue
                val c = g.optJSONArray("coordinates") ?: continue
                when (p.optString("tipo")) {
                    "punto_encuentro" -> if (g.optString("type") == "Point")
                        // GeoJSON stores positions as [lng, lat], so index 1 is the latitude.
                        pts += Zone(p.optString("nombre", "Zona segura"), p.optString("senal"), c.getDouble(1), c.getDouble(0))
                    "riesgo" -> when (g.optString("type")) {
                        "Polygon" -> polys += polygon(c)
                        "MultiPolygon" -> for (j in 0 until c.length()) polys += polygon(c.getJSONArray(j))
                    }
                }
            }
        } catch (e: Exception) { return }  // no tocar nada si el JSON está corrupto
        // Assigned only after the loop ends, so an exception from any feature keeps the old data.
        zones = pts; risk = polys
    }

    /**
     * Copies each ring's positions into [lng, lat] pairs. A malformed entry throws, and parse
     * catches it.
     */
    private fun polygon(c: JSONArray): RiskPolygon {
        val rings = ArrayList<List<DoubleArray>>()
        for (r in 0 until c.length()) {
            val a = c.getJSONArray(r); val ring = ArrayList<DoubleArray>()
            for (k in 0 until a.length()) { val v = a.getJSONArray(k); ring += doubleArrayOf(v.getDouble(0), v.getDouble(1)) }
            rings += ring
        }
        return RiskPolygon(rings)
    }

    /**
     * Counts every point, including several points with the same name.
     */
    val count: Int get() = zones.size
    val hasRiskData: Boolean get() = risk.isNotEmpty()

    // Zona cercana con su distancia en metros y rumbo en grados
    data class Nearby(val zone: Zone, val meters: Double, val bearing: Double)

    // Las n zonas más cercanas, una por nombre (la más próxima de cada una).
    fun nearest(lat: Double, lng: Double, n: Int = 3): List<Nearby> =
        zones.map { z -> Nearby(z, meters(lat, lng, z.lat, z.lng), bearing(lat, lng, z.lat, z.lng)) }
            .groupBy { it.zone.name }
            .map { (_, dupes) -> dupes.minBy { it.meters } }
            .sortedBy { it.meters }
            .take(n)

    // Point-in-polygon (ray casting) sobre el anillo exterior y descartando huecos
    fun inRisk(lat: Double, lng: Double): Boolean = risk.any { poly ->
        if (poly.rings.isEmpty()) return@any false
        // A point counts as at risk when it is inside the outer ring and outside every hole ring.
        contains(poly.rings[0], lng, lat) && poly.rings.drop(1).none { contains(it, lng, lat) }
    }

    /**
     * Ray casting: j trails i, so every edge is visited, including the closing edge from the last
     * point to the first. Example: square (0,0),(2,0),(2,2),(0,2) with point (1,1) crosses only
     * the right edge, giving one toggle and so inside.
     */
    private fun contains(ring: List<DoubleArray>, x: Double, y: Double): Boolean {
        var inside = false; var j = ring.size - 1
        for (i in ring.indices) {
            val (xi, yi) = ring[i]; val (xj, yj) = ring[j]
            // The straddle test skips horizontal edges, so yj - yi is never zero in the division.
            // A repeated closing point forms a zero-length edge and is skipped the same way.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Haversine great-circle distance. One degree of latitude gives about 111,195 m.
     */
    fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLng / 2) * Math.sin(dLng / 2)
        return RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    /**
     * Initial great-circle bearing, with 0 meaning north and angles growing clockwise. Adding 360
     * before the modulo maps atan2's range onto [0, 360). For example, due west gives -90, which
     * becomes 270.
     */
    fun bearing(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lng2 - lng1)
        val y = Math.sin(dl) * Math.cos(p2)
        val x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
    }

    /**
     * Eight 45° sectors, each centred on its direction. Example: 350 gives (372.5 / 45) = 8, and 8
     * % 8 = 0, which is "al norte". 100 gives 2, which is "al este".
     */
    fun cardinal(bearing: Double): String {
        val dirs = arrayOf("al norte", "al noreste", "al este", "al sureste",
            "al sur", "al suroeste", "al oeste", "al noroeste")
        return dirs[(((bearing + 22.5) / 45.0).toInt()) % 8]
    }

    // "230 m" / "1,4 km" (coma decimal)
    fun distance(m: Double): String {
        // Rounds to the nearest 10 m. Example: 234 becomes 23.4, then 23, and the result is "230
        // m".
        if (m < 1000) return "${(m / 10.0).roundToInt() * 10} m"
        // Locale.ROOT fixes the decimal point before it is swapped for a comma. Example: 1449
        // becomes "1.4 km", then "1,4 km".
        return String.format(Locale.ROOT, "%.1f km", m / 1000.0).replace('.', ',')
    }

    // "Parque Miraflores · 230 m al norte"
    fun describe(n: Nearby) = "${n.zone.name} · ${distance(n.meters)} ${cardinal(n.bearing)}"
}
