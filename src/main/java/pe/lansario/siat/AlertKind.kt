package pe.lansario.siat

/**
 * ¿Qué TIPO de alerta es? Es ortogonal al nivel (color): cualquier nivel puede ser simulacro,
 * "Fin de alerta", etc. Controla el banner, la voz, los botones y el texto.
 * Valor por defecto: ALERTA (real de verdad).
 */
enum class AlertKind(
    val banner: String?,   // banner grande "– NO ES REAL". null = sin banner (alerta real o FIN)
    val prefix: String?,   // prefijo de texto a limpiar ("SIMULACRO:", "FIN DE ALERTA:")
    val spoken: String?    // frase TTS antepuesta
) {
    /**
     * ALERTA uses an empty spoken phrase rather than null, so nothing is prepended.
     */
    ALERTA(null, null, ""),
    SIMULACRO("SIMULACRO – NO ES REAL", "SIMULACRO:", "Simulacro. "),
    PRUEBA("PRUEBA – NO ES REAL", "PRUEBA:", "Prueba. "),
    FIN(null, "FIN DE ALERTA:", "Fin de alerta. ");

    /** Limpia el prefijo del texto para mostrarlo/leerlo sin el rotulo duplicado. */
    fun clean(text: String): String {
        // Kinds without a prefix only trim the text.
        val p = prefix ?: return text.trim()
        val t = text.trim()
        // Example: "  simulacro: evacuar" gives "evacuar". The match ignores case, and substring
        // cuts exactly the prefix length.
        return if (t.startsWith(p, ignoreCase = true)) t.substring(p.length).trim() else t
    }

    /**
     * Input is trimmed and lowercased first, so " FIN " maps to FIN.
     */
    companion object {
        /** Desconocido/nulo = ALERTA. */
        fun from(raw: String?): AlertKind = when (raw?.trim()?.lowercase()) {
            "simulacro" -> SIMULACRO
            "prueba" -> PRUEBA
            "fin" -> FIN
            else -> ALERTA
        }
    }
}
