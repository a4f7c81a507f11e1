package pe.lansario.siat

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Salida de alerta del SIAT: tono del nivel por el canal de ALARMA (suena
 * incluso en silencio), vibración, linterna intermitente y voz opcional.
 * Fuerza el volumen de alarma y de multimedia al máximo mientras dura y
 * restaura el volumen original al detener.
 */
object AlarmController {
    // Streams forzados al máximo: alarma (suena en silencio) y multimedia.
    private val streams = intArrayOf(AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC)
    private val saved = mutableMapOf<Int, Int>()
    private var wakeLock: PowerManager.WakeLock? = null
    // Reproductor del tono del nivel.
    private var player: MediaPlayer? = null
    // Handler del hilo principal para la voz y su tope de espera.
    private val main = Handler(Looper.getMainLooper())
    // Voz en español (TTS) opcional.
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var speech: String? = null
    private var utterance: String? = null
    private var speaking = false
    // Tipo de alerta en curso: FIN suena una sola vez.
    private var kind = AlertKind.ALERTA
    // Vueltas completas del tono, para alternar sirena y voz.
    private var cycles = 0
    // Último tono de nivel, para relanzar la sirena si el reproductor muere.
    private var lastLevelSound: Int? = null
    // Sirenas más cortas que LONG_SIREN_MS narran cada CYCLES_BETWEEN_SPEECH
    // vueltas; las más largas, en cada vuelta.
    private const val LONG_SIREN_MS = 8000
    private const val CYCLES_BETWEEN_SPEECH = 2
    private var cyclesBetweenSpeech = CYCLES_BETWEEN_SPEECH
    // Linterna LED intermitente.
    private object Torch {
        private val handler = Handler(Looper.getMainLooper())
        private var cameraId: String? = null
        private var running = false
        private var on = false
        private const val PERIOD_MS = 500L

        fun start(app: Context) {
            if (running) return
            val cm = app.getSystemService(CameraManager::class.java) ?: return
            val id = try {
                // The first camera that reports a flash is used; without one there is no blinking.
                cm.cameraIdList.firstOrNull { id ->
                    val c = cm.getCameraCharacteristics(id)
                    c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
            } catch (e: Exception) { null }
            if (id == null) return
            cameraId = id
            running = true
            on = false
            tick(cm)
        }

        private fun tick(cm: CameraManager) {
            if (!running) return
            // Toggling every PERIOD_MS gives 500 ms on, 500 ms off: one blink per second.
            on = !on
            try {
                val id = cameraId ?: return
                cm.setTorchMode(id, on)
            } catch (_: Exception) {
            }
            // Rescheduling happens even when setTorchMode threw, so a passing failure doesn't end
            // the blinking.
            handler.postDelayed({ tick(cm) }, PERIOD_MS)
        }

        fun stop(app: Context) {
            if (!running) return
            running = false
            // Removes the pending tick so the torch isn't switched back on after being turned off.
            handler.removeCallbacksAndMessages(null)
            cameraId?.let {
                try {
                    app.getSystemService(CameraManager::class.java)?.setTorchMode(it, false)
                } catch (_: Exception) {
                }
            }
        }
    }
    // Token de sesión: start() y stop() lo incrementan. Los callbacks (fin de
    // vuelta del reproductor, voz) capturan el token y quedan inertes cuando
    // cambia.
    private var session = 0
    // Canal de ALARMA: sigue sonando aunque el teléfono esté en silencio, igual
    // que la alarma del despertador.
    private val alarmAttrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
        .build()

    /**
     * Enciende el tono, la vibración y la linterna del nivel [level].
     *
     * Modos (parámetro [kind]):
     *  - ALERTA (default): tono del nivel repetido (en loop, o alternando con
     *    la voz), vibración en bucle y linterna intermitente.
     *  - FIN: tono de cierre una sola vez, vibración única y sin linterna;
     *    al terminar el tono se lee la voz, si hay.
     *
     * [speech] (opcional): texto español para TTS. Si la voz no carga, el tono
     * sigue siendo el aviso.
     */
    fun start(
        ctx: Context,
        level: AlertLevel,
        kind: AlertKind = AlertKind.ALERTA,
        speech: String? = null,
    ) {
        val app = ctx.applicationContext
        // Each start() gets a new token; the completion and voice callbacks of the previous alert
        // carry the old value and are ignored from here on.
        val s = ++session
        // Drops pending speech timeouts of the previous alert so they can't restart its siren.
        main.removeCallbacksAndMessages(null)

        try {
            tts?.stop()
        } catch (_: Exception) {
        }
        releasePlayer()
        Torch.stop(app)
        this.kind = kind
        // A blank text counts as no voice, so the tone loops on its own.
        this.speech = speech?.takeIf { it.isNotBlank() }
        // Reset del estado de la alerta anterior.
        lastLevelSound = level.sound
        cycles = 0
        speaking = false
        utterance = null
        val am = app.getSystemService(AudioManager::class.java)

        // A lock still held from an earlier alert is reused, so a restart doesn't stack a second
        // one.
        if (wakeLock == null || wakeLock?.isHeld == false) {
            val pm = app.getSystemService(PowerManager::class.java)
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "siat:alert",
            ).apply { acquire(10 * 60 * 1000L) } // 10 min de respaldo
        }

        // Guarda el volumen original de cada stream y lo sube al máximo.
        val isFin = kind == AlertKind.FIN
        for (stream in streams) {
            // Only the first start() after a stop() records a volume. A second alert would
            // otherwise save the maximum set here and stop() would leave the phone at full volume.
            if (stream !in saved) saved[stream] = am.getStreamVolume(stream)
            try {
                // A SecurityException is swallowed so the alert still sounds at the current
                // volume.
                am.setStreamVolume(stream, am.getStreamMaxVolume(stream), 0)
            } catch (_: SecurityException) {
            }
        }

        if (this.speech != null) initTts(app)

        // FIN reproduce el tono de cierre; el resto, el tono del nivel.
        val sound = if (isFin) R.raw.tono_fin else level.sound
        startPlayer(app, sound, s)
        // FIN: vibración única. El resto repite el patrón indefinidamente.
        val wave = VibrationEffect.createWaveform(level.vibe, if (isFin) -1 else 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vibrator(app).vibrate(
                wave,
                VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_ALARM)
                    .build(),
            )
        } else {
            @Suppress("DEPRECATION")
            vibrator(app).vibrate(
                wave,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build(),
            )
        }

        if (!isFin) Torch.start(app)
    }

    /** Apaga todo y restaura los volúmenes guardados. Incrementa el token de
     *  sesión para que los callbacks pendientes queden inertes. */
    fun stop(ctx: Context) {
        val app = ctx.applicationContext
        ++session
        main.removeCallbacksAndMessages(null)
        speaking = false
        utterance = null
        try {
            tts?.stop()
        } catch (_: Exception) {
        }
        Torch.stop(app)
        releasePlayer()
        vibrator(app).cancel()
        val am = app.getSystemService(AudioManager::class.java)
        for ((stream, volume) in saved) {
            try {
                am.setStreamVolume(stream, volume, 0)
            } catch (_: Exception) {
            }
        }
        // Emptying the map lets the next start() capture the volumes in effect at that time.
        saved.clear()
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
    }

    // Dos rutas:
    //  - Sin voz y fuera de FIN: tono en looping para que repita solo.
    //  - Con voz o en FIN: una pasada; al terminar, onCycleEnd decide.
    private fun startPlayer(app: Context, sound: Int, s: Int) {
        val isFin = kind == AlertKind.FIN
        // A looping player never fires its completion listener, so onCycleEnd only runs when there
        // is voice or in FIN.
        val loop = speech == null && !isFin
        try {
            val mp = MediaPlayer()
            mp.setAudioAttributes(alarmAttrs)
            app.resources.openRawResourceFd(sound).use {
                mp.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            mp.isLooping = loop
            mp.setVolume(1.0f, 1.0f)
            if (!loop) mp.setOnCompletionListener { onCycleEnd(app, s) }
            mp.prepare()
            // Sirena corta: narrar cada CYCLES_BETWEEN_SPEECH vueltas.
            // Sirena larga: narrar en cada vuelta.
            cyclesBetweenSpeech =
                if (mp.duration < LONG_SIREN_MS) CYCLES_BETWEEN_SPEECH else 1
            mp.start()
            player = mp
        } catch (_: Exception) {
            // With no voice, speak() falls back to restartSiren(). That clears the speech and
            // retries as a looping player, whose own failure does not call speak() again.
            releasePlayer()
            // Sin reproductor, pasar directo a la voz.
            if (!loop) speak(app, s)
        }
    }

    // Fin de una pasada del tono. Fuera de FIN alterna sirena y voz cada
    // cyclesBetweenSpeech vueltas; en FIN lee la voz tras la primera pasada.
    private fun onCycleEnd(app: Context, s: Int) {
        if (s != session) return
        cycles++
        if (kind == AlertKind.FIN) {
            // Primera pasada del FIN: leer el mensaje completo.
            if (cycles == 1) speak(app, s)
            return
        }
        // With a short siren the passes go siren, voice, siren, voice. Until the engine is ready
        // (or if it never loads), the siren just repeats.
        if (cycles % cyclesBetweenSpeech == 0) {
            if (!ttsReady) restartSiren(app, s)
            else speak(app, s) // reanuda siren al terminar la vuelta hablada
        } else {
            restartSiren(app, s)
        }
    }

    // Vuelve a sonar la sirena desde el principio (o con un reproductor nuevo
    // si el anterior murió). NO se resetea cycles; eso ocurre en start().
    private fun restartSiren(app: Context, s: Int) {
        if (s != session || kind == AlertKind.FIN) return
        val p = player
        if (p != null) {
            try {
                p.start()
                return
            } catch (_: Exception) {
                // El MediaPlayer murió: relanzar con uno nuevo.
            }
        }
        releasePlayer()
        // Relanzar con el tono de este nivel y sin voz.
        speech = null
        lastLevelSound?.let { startPlayer(app, it, s) }
    }

    private fun initTts(app: Context) {
        if (tts != null) return
        tts = try {
            TextToSpeech(app) { status ->
                val engine = tts ?: return@TextToSpeech
                if (status != TextToSpeech.SUCCESS) return@TextToSpeech
                // Preferir español Perú; caer a España o a genérico si no hay
                // datos de voz instalados para la variante regional.
                val langs = listOf(Locale("es", "PE"), Locale("es", "ES"), Locale("es"))
                for (lang in langs) {
                    // Values ≥ LANG_AVAILABLE mean the language, or also its country or variant,
                    // has data; negative values mean missing or unsupported.
                    if (engine.setLanguage(lang) >= TextToSpeech.LANG_AVAILABLE) {
                        engine.setAudioAttributes(alarmAttrs)
                        engine.setSpeechRate(0.9f)
                        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) = Unit
                            override fun onDone(utteranceId: String?) {
                                // Progress callbacks arrive off the main thread; posting keeps
                                // speaking and utterance touched only on main.
                                main.post { afterSpeech(app, utteranceId) }
                            }

                            @Deprecated("API antigua")
                            override fun onError(utteranceId: String?) {
                                main.post { afterSpeech(app, utteranceId) }
                            }

                            override fun onError(utteranceId: String?, errorCode: Int) {
                                main.post { afterSpeech(app, utteranceId) }
                            }
                        })
                        ttsReady = true
                        return@TextToSpeech
                    }
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun speak(app: Context, s: Int) {
        val engine = tts
        val text = speech
        if (s != session || engine == null || !ttsReady || text == null) {
            restartSiren(app, s)
            return
        }
        speaking = true
        // Session plus pass count makes each id unique, so a late onDone from an earlier utterance
        // doesn't match utterance.
        val id = "siat-$s-$cycles"
        utterance = id
        var result = -1
        try {
            result = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
        } catch (_: Exception) {
        }
        if (result != TextToSpeech.SUCCESS) {
            speaking = false
            utterance = null
            restartSiren(app, s)
        } else {
            // Whichever comes first, onDone or this timeout, clears speaking; the other is then
            // dropped by the check in afterSpeech.
            main.postDelayed({ afterSpeech(app, id) }, SPEECH_TIMEOUT_MS)
        }
    }

    // Tope de espera de la narración: si no llega el fin de la voz, se
    // retoma la sirena igual.
    private const val SPEECH_TIMEOUT_MS = 30_000L

    private fun afterSpeech(app: Context, id: String?) {
        if (id == null || id != utterance || !speaking) return
        speaking = false
        utterance = null
        // In FIN, restartSiren() returns at once, so the alert ends quietly after the voice.
        restartSiren(app, session)
    }

    private fun releasePlayer() {
        player?.let {
            try {
                // isPlaying may throw on a broken player; release() still runs.
                if (it.isPlaying) it.stop()
            } catch (_: Exception) {
            }
            it.release()
        }
        player = null
    }

    private fun vibrator(ctx: Context): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Vibrator::class.java)
        }
}
