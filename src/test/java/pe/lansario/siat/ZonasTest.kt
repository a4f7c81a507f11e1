/*
 * Tests SafeZones: parsing GeoJSON meeting points and risk polygons, finding the nearest zones,
 * writing distance and direction text, and ignoring a damaged file.
 */
package pe.lansario.siat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZonasTest {

    /**
     * GeoJSON coordinates go longitude first, then latitude.
     */
    private fun punto(nombre: String, lng: Double, lat: Double) =
        """{"properties":{"tipo":"punto_encuentro","nombre":"$nombre"},"geometry":{"type":"Point","coordinates":[$lng,$lat]}}"""

    @Test
    fun zonasCercanasRiesgoConHuecoYTextos() {
        // The two "A" points sit at latitude 0.01 and 0.002; nearest keeps one per name, the
        // closer 0.002, which is about 220 m north. B at longitude 0.02 is about 2.2 km east,
        // shown with a decimal comma. The risk polygon is a ±1 square with a ±0.1 hole, so 0.5,0.5
        // is at risk while the origin (in the hole) and 2,0 (outside) are not.
        SafeZones.parse("""{"features":[${punto("A", 0.0, 0.01)},${punto("A", 0.0, 0.002)},${punto("B", 0.02, 0.0)},
            {"properties":{"tipo":"riesgo"},"geometry":{"type":"Polygon","coordinates":[
              [[-1,-1],[1,-1],[1,1],[-1,1],[-1,-1]], [[-0.1,-0.1],[0.1,-0.1],[0.1,0.1],[-0.1,0.1],[-0.1,-0.1]]]}}]}""")
        val cerca = SafeZones.nearest(0.0, 0.0)
        assertEquals(listOf("A", "B"), cerca.map { it.zone.name })   // una por nombre, la más próxima
        assertEquals("A · 220 m al norte", SafeZones.describe(cerca[0]))
        assertEquals("B · 2,2 km al este", SafeZones.describe(cerca[1]))
        assertTrue(SafeZones.inRisk(0.5, 0.5))
        assertFalse(SafeZones.inRisk(0.0, 0.0))   // dentro del hueco
        assertFalse(SafeZones.inRisk(2.0, 0.0))
        assertEquals("al noroeste", SafeZones.cardinal(330.0))
        // 350 degrees already counts as north, while 330 is still northwest.
        assertEquals("al norte", SafeZones.cardinal(350.0))

        SafeZones.parse("""{"features":[${punto("C", 0.0, 0.0)},{"geometry":{"type":"Point","coordinates":[1]},"properties":{"tipo":"punto_encuentro"}}]}""")
        // The second point has a single coordinate, so the whole file is rejected and the count
        // stays at the value from the earlier file.
        assertEquals(3, SafeZones.count)   // un archivo dañado no cambia nada
    }
}
