/*
 * Parses an ISO-8601 instant and formats it in the given zone as HH:mm, adding dd/MM only when its
 * local date differs from today's. It marks the emission late when the whole minutes elapsed fall
 * between 3 and 1440 inclusive. Blank or unparseable input yields null.
 */
package pe.lansario.siat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Normaliza la hora de una emisión (issued_at, ISO-8601 UTC) a texto local legible
 * y detecta si está ATRASADA respecto de [ahoraMs] (entre 3 minutos y 24 horas).
 */
object Emision {

    data class Texto(val texto: String, val atrasada: Boolean)

    fun texto(issuedAt: String?, ahoraMs: Long = System.currentTimeMillis(), zona: ZoneId = ZoneId.systemDefault()): Texto? {
        if (issuedAt.isNullOrBlank()) return null
        val t = try { Instant.parse(issuedAt.trim()) } catch (e: Exception) { return null }
        val zt = t.atZone(zona)
        val hora = zt.format(DateTimeFormatter.ofPattern("HH:mm"))
        val hoy = Instant.ofEpochMilli(ahoraMs).atZone(zona).toLocalDate()
        val fecha = if (zt.toLocalDate() == hoy) "a las $hora"
        else "el ${zt.format(DateTimeFormatter.ofPattern("dd/MM"))} a las $hora"
        /**
         * floorDiv rounds down, so future times stay negative and below 3; for example, 179,999 ms
         * gives 2, which is not late.
         */
        val minutos = Math.floorDiv(ahoraMs - t.toEpochMilli(), 60_000L)
        return if (minutos in 3..1440) {
            Texto("EMITIDA HACE ${minutosTexto(minutos)} ($fecha)", true)
        } else {
            Texto("Emitida $fecha", false)
        }
    }

    private fun minutosTexto(m: Long): String {
        var mm = m
        // For example, 125 minutes becomes "2 H 5 MIN", while 45 minutes stays "45 MIN".
        val horas = if (mm < 60) "" else { val h = mm / 60; mm %= 60; "$h H " }
        return horas + "$mm MIN"
    }
}
