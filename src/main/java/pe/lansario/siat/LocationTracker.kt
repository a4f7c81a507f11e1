package pe.lansario.siat

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

/**
 * Obtiene la posicion combinando dos fuentes:
 *
 * 1) lecturas frescas: escucha GPS + red mientras este activo y
 *    entrega cada lectura que mejora a la anterior.
 * 2) ultima-conocida: si en 15 s no llego ninguna lectura fresca,
 *    se entrega la ultima posicion conocida del sistema.
 */
class LocationTracker(
    ctx: Context,
    private val onUpdate: (Location, fresh: Boolean) -> Unit
) {
    /**
     * Keeping the application context means the tracker does not hold on to an Activity that
     * created it.
     */
    private val app = ctx.applicationContext
    private val lm = app.getSystemService(LocationManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private var best: Location? = null
    private var running = false

    /**
     * Updates arrive on the main looper, the same thread as the 15 s fallback, so best is read and
     * written on one thread.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            if (isBetter(loc, best)) {
                best = loc
                onUpdate(loc, true)
            }
        }
        @Deprecated("API antigua") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Calling start twice does nothing. Without location permission there is no callback at
        // all, not even the last-known fallback.
        if (running || !hasPermission(app)) return
        running = true
        // Clearing best makes the first reading after a restart always count as better.
        best = null
        // Each provider is tried on its own: one that is disabled or throws is skipped and the
        // other still registers. Updates come every 2 s with no minimum distance.
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (lm.isProviderEnabled(p))
                    lm.requestLocationUpdates(p, 2_000L, 0f, listener, Looper.getMainLooper())
            } catch (_: Exception) {}
        }
        // Si en 15 s no llego nada, la ultima conocida es la mejor
        // respuesta posible.
        main.postDelayed({
            // The fallback reports fresh = false, and only when no fresh reading has arrived. If
            // the system has no last-known position, nothing is delivered.
            if (running && best == null) lastKnown(app)?.let { onUpdate(it, false) }
        }, FRESH_TIMEOUT_MS)
    }

    fun stop() {
        if (!running) return
        running = false
        // This drops the pending fallback so it cannot fire after stop.
        main.removeCallbacksAndMessages(null)
        try { lm.removeUpdates(listener) } catch (_: Exception) {}
    }

    /** Mejor que la anterior: mas de 30 s mas nueva, igual o mas
     *  precisa, o del mismo proveedor. */
    private fun isBetter(new: Location, old: Location?): Boolean {
        // Times are in nanoseconds, so 30 s is 30_000_000_000. Example: GPS at 5 m, then network
        // at 50 m 10 s later, is rejected. Network at 50 m, then network at 80 m, is accepted.
        if (old == null) return true
        val dt = new.elapsedRealtimeNanos - old.elapsedRealtimeNanos
        if (dt > 30_000_000_000L) return true            // mas de 30 s mas nueva
        if (new.accuracy <= old.accuracy) return true    // mas precisa
        return new.provider == old.provider              // mismo proveedor
    }

    companion object {
        private const val FRESH_TIMEOUT_MS = 15_000L

        /**
         * Either fine or coarse permission is enough.
         */
        fun hasPermission(ctx: Context): Boolean =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        /** GPS o red activado. */
        fun isEnabled(ctx: Context): Boolean = try {
            val lm = ctx.getSystemService(LocationManager::class.java)
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (_: Exception) { false }

        /** Ultima posicion conocida del sistema, la mas reciente entre
         *  los proveedores activos. */
        @SuppressLint("MissingPermission")
        fun lastKnown(ctx: Context): Location? {
            if (!hasPermission(ctx)) return null
            val lm = ctx.getSystemService(LocationManager::class.java)
            return try {
                // Only enabled providers are checked. The result is the newest reading, or null if
                // none has one.
                lm.getProviders(true)
                    .mapNotNull { lm.getLastKnownLocation(it) }
                    .maxByOrNull { it.elapsedRealtimeNanos }
            } catch (_: SecurityException) { null }
        }

        /** Antiguedad legible de una lectura: "ahora" / "hace N min" / "hace N h". */
        fun age(loc: Location): String {
            // Integer division truncates: 59 s gives 0, shown as "ahora". 125 min shows "hace 2
            // h".
            val min = (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 60_000_000_000L
            return when {
                min < 1 -> "ahora"
                min < 60 -> "hace $min min"
                else -> "hace ${min / 60} h"
            }
        }
    }
}
