package pe.lansario.siat

import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Pantalla de alerta sobre la pantalla bloqueada.
 *
 * Indica si la ubicación actual del usuario (o la última conocida) está
 * DENTRO de la zona de riesgo, y vuelve a pintar la hora de emisión cada 30 s.
 */
class AlertActivity : AppCompatActivity() {

    private var tracker: LocationTracker? = null
    private var ultimaUbicacion: Location? = null

    // Hora emitida: se vuelve a calcular periódicamente (cada 30 s).
    private val reloj = Handler(Looper.getMainLooper())
    private val tic = object : Runnable {
        // The runnable reschedules itself, so it runs every 30 s until onPause removes it.
        override fun run() { mostrarEmision(); reloj.postDelayed(this, 30_000L) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        getSystemService(KeyguardManager::class.java).requestDismissKeyguard(this, null)

        val level = AlertLevel.from(intent.getStringExtra("level"))
        val kind = AlertKind.from(intent.getStringExtra("kind")?.lowercase())
        val isFin = kind == AlertKind.FIN

        setContentView(R.layout.activity_alert)

        // A FIN screen always uses green with white text, whatever level arrives with it.
        val bg = if (isFin) 0xFF1B5E20.toInt() else level.bg
        val fg = if (isFin) 0xFFFFFFFF.toInt() else level.fg
        findViewById<View>(R.id.root).setBackgroundColor(bg)

        // Insets: padding según las barras del sistema; el color de los iconos de
        // la barra/navegación sigue la luminancia del fondo real.
        try {
            val rootView = findViewById<View>(R.id.root)
            ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
                val sb = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                )
                v.setPadding(sb.left, sb.top, sb.right, sb.bottom)
                // The insets are consumed here so child views do not add the same bar padding
                // again.
                WindowInsetsCompat.CONSUMED
            }
            // Example: yellow #FFD600 and white give luminance above 0.5, so system bar icons turn
            // dark. Red #D50000 and the FIN green stay below 0.5, so icons stay light.
            val fondoClaro = ColorUtils.calculateLuminance(bg) > 0.5
            val ctrl = WindowCompat.getInsetsController(window, rootView)
            ctrl.isAppearanceLightStatusBars = fondoClaro
            ctrl.isAppearanceLightNavigationBars = fondoClaro
        } catch (_: Exception) { }

        // Icono + título + (banner prueba/simulacro) + cuerpo + definición.
        findViewById<ImageView>(R.id.icon).setColorFilter(fg)
        findViewById<TextView>(R.id.title).apply {
            text = AlertService.titleOf(level, kind); setTextColor(fg)
        }
        findViewById<TextView>(R.id.body).apply {
            text = intent.getStringExtra("text") ?: ""; setTextColor(fg)
        }
        // Definición del nivel emitido; se rellena pero queda oculta.
        val fullBody = intent.getStringExtra("text") ?: ""
        val yaViene = normalize(fullBody).contains(normalize(level.definition))
        findViewById<TextView>(R.id.definition).apply {
            visibility = View.GONE
            text = "Nivel ${level.label}: ${level.definition}"
            setTextColor(fg)
        }
        kind.banner?.let {
            findViewById<TextView>(R.id.banner).apply { text = it; visibility = View.VISIBLE }
        }
        // Hora de emisión y operador que ordenó la alerta.
        mostrarEmision()
        intent.getStringExtra("ordered_by")?.takeIf { it.isNotBlank() }?.let {
            findViewById<TextView>(R.id.orderedBy).apply {
                text = "Ordenada por: $it"; setTextColor(fg); visibility = View.VISIBLE
            }
        }

        if (isFin) {
            findViewById<Button>(R.id.btnOk).text = "ENTENDIDO"
            findViewById<Button>(R.id.btnRoute).visibility = View.GONE
            // Sin respuestas rápidas en un FIN (no aplica pedir ayuda).
            findViewById<View>(R.id.respuestas).visibility = View.GONE
        }

        findViewById<Button>(R.id.btnOk).setOnClickListener {
            AlertService.stop(this)
            finishAndRemoveTask()
        }

        // Acuse de lectura: la alerta se marca como vista al abrirse.
        val alertId = intent.getStringExtra("alert_id")
        try { Respuestas.acuse(this, alertId, "visto") } catch (_: Exception) {}
        // Respuestas rápidas: BotonesRespuesta avisa al centro con la ubicación.
        // En una alerta local (prueba) no se envía nada.
        val local = intent.getBooleanExtra("local", false)
        findViewById<Button>(R.id.btnSalvo).setOnClickListener {
            AlertService.stop(this)
            // Local alerts still stop the alarm but never reach BotonesRespuesta, so nothing goes
            // to the centre.
            if (local) {
                Toast.makeText(this, "Era una prueba: no se envió nada.", Toast.LENGTH_LONG).show()
                finishAndRemoveTask(); return@setOnClickListener
            }
            // The alarm has already stopped. The screen closes only when aSalvo invokes the
            // callback.
            BotonesRespuesta.aSalvo(this, alertId, ubicacion()) {
                finishAndRemoveTask()
            }
        }
        findViewById<Button>(R.id.btnAyuda).setOnClickListener {
            if (local) {
                AlertService.stop(this)
                Toast.makeText(this, "Era una prueba: no se envió nada.", Toast.LENGTH_LONG).show()
                finishAndRemoveTask(); return@setOnClickListener
            }
            // La alarma se apaga al confirmar el pedido de ayuda.
            BotonesRespuesta.ayuda(this, alertId, ubicacion()) {
                AlertService.stop(this)
                finishAndRemoveTask()
            }
        }
        // Contactos de emergencia: se OCULTA si no hay contactos. Tampoco en un FIN.
        if (!isFin) try {
            if (ContactosEmergencia.lista(this).isNotEmpty()) {
                findViewById<Button>(R.id.btnContactos).apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        AlertService.stop(this@AlertActivity)
                        val msg = "SAT Presa Limón – ${AlertService.titleOf(level, kind)}: $fullBody"
                            .take(300)
                        ContactosEmergencia.avisar(this@AlertActivity, msg)
                    }
                }
            }
        } catch (_: Exception) { }

        findViewById<Button>(R.id.btnRoute).setOnClickListener {
            AlertService.stop(this)
            // If the route cannot open, the guide opens instead. The screen finishes in both
            // cases.
            try { RutaZonaSegura.ir(this, ubicacion()) } catch (_: Exception) {
                startActivity(Intent(this, GuideActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            finishAndRemoveTask()
        }

        // Durante la alerta NO se puede salir con "atrás"; solo se apaga la alarma
        // con un botón de la propia pantalla.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The empty handler consumes the back press, so back never closes this screen.
            override fun handleOnBackPressed() { /* bloqueado durante la alerta */ }
        })

        // Rastreo continuo de ubicación mientras está abierta. En FIN no se enciende GPS.
        if (!isFin) try {
            // Zones are loaded before the first showNearest call, which queries SafeZones.inRisk.
            SafeZones.loadLocal(this)
            tracker = LocationTracker(this) { loc, fromGps ->
                ultimaUbicacion = loc
                showNearest(loc, fromGps)
            }
            // Mostrar la última conocida de inmediato mientras llega el primer fix GPS.
            showNearest(LocationTracker.lastKnown(this), fromGps = false)
        } catch (_: Exception) { }
    }

    override fun onResume() {
        super.onResume()
        try { tracker?.start() } catch (_: Exception) { }
        // Removing first keeps repeated onResume calls from stacking several ticks. The first
        // repaint comes 30 s later because onCreate already painted the time once.
        reloj.removeCallbacks(tic); reloj.postDelayed(tic, 30_000L)   // reloj vivo
    }
    override fun onPause() {
        try { tracker?.stop() } catch (_: Exception) { }
        reloj.removeCallbacks(tic)
        super.onPause()
    }

    // Pinta la hora de emisión de la alerta.
    private fun mostrarEmision() {
        try {
            val tv = findViewById<TextView>(R.id.emitida)
            val r = Emision.texto(intent.getStringExtra("issued_at"))
            if (r != null) {
                tv.text = r.texto
                // Size and bold are reapplied on every tick, which is harmless because the values
                // never change.
                tv.textSize = 34f
                tv.setTypeface(null, Typeface.BOLD)
                if (r.atrasada) {
                    // Emisión atrasada: amarillo sobre fondo oscuro.
                    tv.setBackgroundColor(0xFF111111.toInt())
                    tv.setTextColor(0xFFFFD600.toInt())
                } else {
                    tv.background = null
                    // The colour is copied from the title, which onCreate set to the alert's
                    // foreground colour.
                    tv.setTextColor(findViewById<TextView>(R.id.title).currentTextColor)
                }
                tv.visibility = View.VISIBLE
            }
        } catch (_: Exception) { }
    }

    /**
     * This prefers the newest tracker fix, falls back to the last known location, and yields null
     * if that lookup throws.
     */
    private fun ubicacion(): Location? = ultimaUbicacion ?: try { LocationTracker.lastKnown(this) } catch (_: Exception) { null }

    private fun showNearest(loc: Location?, fromGps: Boolean) {
        try {
            // The nearest view is hidden on every update. The risk view is set on every fix, so
            // leaving the zone hides it again.
            findViewById<TextView>(R.id.nearest).visibility = View.GONE
            if (loc == null) return
            val inside = SafeZones.inRisk(loc.latitude, loc.longitude)
            // Solo se indica si la ubicación está DENTRO de la zona de riesgo.
            findViewById<TextView>(R.id.risk).apply {
                visibility = if (inside) View.VISIBLE else View.GONE
            }
        } catch (_: Exception) { }
    }

    /** Recrear para re-leer nivel/tipo/estado del nuevo intent y evitar texto desactualizado. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // setIntent comes first so the recreated onCreate reads level, kind, text and alert_id
        // from the new intent, not the old one.
        recreate()
    }

    /** Para detectar si el texto del centro YA trae el rótulo del nivel. */
    private fun normalize(s: String) =
        s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
}
