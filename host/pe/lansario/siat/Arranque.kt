/*
 * The start command's host (see README): launches the manifest's launcher activity under
 * Robolectric, as Android would, doing only the host's part (the manifest's startup provider,
 * the main looper), then prints the texts the main screen shows and writes a screenshot.
 */
package pe.lansario.siat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {

    @Test
    fun abrir() {
        val ctx = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${ctx.packageName}.androidx-startup")
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The screen loads its zones and the registration config on background threads.
        val hasta = System.currentTimeMillis() + ESPERA_MS
        while (System.currentTimeMillis() < hasta) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        textos(root).forEach { println(it) }
        val png = File("target/pantalla-principal.png").absoluteFile
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        png.parentFile.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: $png")
        // What Android would show next: a dialog over the screen, or the activity it opened.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
            println("Diálogo: " + textos(d.window!!.decorView).joinToString(" · "))
        }
        shadowOf(activity).nextStartedActivity?.component?.let { println("Abre: ${it.shortClassName}") }
    }

    private fun textos(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    companion object {
        private const val ESPERA_MS = 3000L

        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(Arranque::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
