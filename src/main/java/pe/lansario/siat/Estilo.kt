package pe.lansario.siat

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Ayudantes de estilo para vistas construidas en código: formas "píldora"
 * (esquinas completamente redondeadas) reutilizables para los botones, con
 * color de fondo, color de texto y tamaño personalizables.
 */
object Estilo {

    /**
     * Converts dp to pixels and truncates. For example, 44dp at density 2.75 gives 121px.
     */
    fun dp(b: View, v: Int) = (v * b.resources.displayMetrics.density).toInt()

    /** LayoutParams de ancho completo y alto ajustado, con margen superior en dp. */
    fun fila(b: View, margenSuperior: Int = 8) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).also { it.topMargin = dp(b, margenSuperior) }

    /**
     * Convierte el [Button] en una píldora: altura mínima 44dp, fuente media
     * (15sp por defecto) en texto normal, sin elevación ni padding vertical.
     * [fondo]/[texto] son recursos de color (R.color.*).
     */
    fun pildora(b: Button, @ColorRes fondo: Int, @ColorRes texto: Int = android.R.color.white, tamano: Float = 15f) {
        val ctx: Context = b.context
        b.setBackgroundResource(R.drawable.bg_pill)
        // Tinting the shared bg_pill drawable gives each button its own colour from a single shape
        // resource.
        b.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, fondo))
        b.setTextColor(ContextCompat.getColor(ctx, texto))
        // Keeps the label exactly as written instead of upper-casing it.
        b.isAllCaps = false
        b.textSize = tamano
        b.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        b.stateListAnimator = null // sin elevación en la pulsación
        // Sets the height through minHeight, which is why the vertical padding below is zero.
        b.minHeight = dp(b, 44)
        b.setPadding(dp(b, 16), 0, dp(b, 16), 0) // el alto ya lo da minHeight; sin padding vertical
    }
}
