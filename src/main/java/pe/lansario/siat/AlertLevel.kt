/*
 * Defines the three dam alert levels, each with ARGB background and text colors, a siren sound, a
 * vibration timing array and its title, label and definition texts; AlertActivity paints its
 * screen with bg and fg and shows the label and definition.
 */
package pe.lansario.siat

/**
 * Niveles de alerta de la presa: colores, sonido, vibración y textos.
 *   amarilla #FFD600, blanca #FFFFFF, roja #D50000.
 */
enum class AlertLevel(
    val bg: Int, val fg: Int, val sound: Int, val vibe: LongArray,
    val title: String, val label: String, val definition: String
) {
    AMARILLA(
        0xFFFFD600.toInt(), 0xFF111111.toInt(), R.raw.sirena_amarilla, longArrayOf(0, 400, 800),
        "ALERTA AMARILLA – SIN EVACUACIÓN", "Amarilla",
        "Caudales mayores a 40 m³/s o una situación potencialmente peligrosa en la presa, que no implica evacuación."
    ),
    BLANCA(
        0xFFFFFFFF.toInt(), 0xFF111111.toInt(), R.raw.sirena_blanca, longArrayOf(0, 700, 300, 700, 300),
        "ALERTA BLANCA – EVACUACIÓN CONTROLADA", "Blanca",
        "Descargas mayores a 200 m³/s, implica evacuación controlada."
    ),
    ROJA(
        0xFFD50000.toInt(), 0xFFFFFFFF.toInt(), R.raw.sirena_roja, longArrayOf(0, 1000, 150, 1000, 150, 300, 150),
        "ALERTA ROJA – EVACUACIÓN INMEDIATA", "Roja",
        "Descargas que superan los 1000 m³/s, implica evacuación inmediata."
    );

    companion object {
        /**
         * Matching trims and lowercases, so " ROJO " yields ROJA; null, blank or unknown text such
         * as "verde" falls back to BLANCA, not AMARILLA.
         */
        fun from(raw: String?): AlertLevel = when (raw?.trim()?.lowercase()) {
            "red", "roja", "rojo" -> ROJA
            "amarilla", "yellow", "amarillo" -> AMARILLA
            // Nulo o cualquier otro valor => BLANCA.
            else -> BLANCA
        }
    }
}
