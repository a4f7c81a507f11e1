package pe.lansario.siat

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri

/**
 * "Ir a mi zona segura": abre la RUTA con Google Maps desde el usuario hasta la zona
 * más próxima. Sin internet o lista vacía → guía offline local (GuideActivity).
 * Usa solo el intent de navegación de Google — sin SDK de Maps (sin API key).
 */
object RutaZonaSegura {

    fun ir(act: Activity, loc: Location?) {
        // Any reason Maps can't be opened, including no location or no network, ends in the
        // offline guide.
        if (!abrirMaps(act, loc)) {
            act.startActivity(
                Intent(act, GuideActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Intenta la navegación a la zona más cercana. false si cae a la guía offline. */
    fun abrirMaps(act: Activity, loc: Location?): Boolean {
        if (loc == null || !conInternet(act) || SafeZones.count == 0) return false
        // Only one zone is asked for. An empty result also falls back to the guide.
        val z = SafeZones.nearest(loc.latitude, loc.longitude, 1).firstOrNull()?.zone
            ?: return false
        return abrirDestino(act, z.lat, z.lng)
    }

    /** Abre la ruta a pie hasta un destino.
     *  false si no hay app de mapas. */
    fun abrirDestino(act: Activity, lat: Double, lng: Double): Boolean {
        // Sobre la pantalla bloqueada Maps puede no quedar a la vista: se pide
        // descartar el bloqueo antes de abrirlo.
        runCatching {
            // Failures here are ignored so navigation still starts.
            act.getSystemService(KeyguardManager::class.java)
                ?.requestDismissKeyguard(act, null)
        }
        // Navegación a pie en la app de Google Maps.
        val nav = Intent(Intent.ACTION_VIEW,
            Uri.parse("google.navigation:q=$lat,$lng&mode=w"))
            .setPackage("com.google.android.apps.maps")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Plan B: la misma ruta a pie como enlace web, para cualquier app que lo abra.
        val map = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.google.com/maps/dir/?api=1" +
                "&destination=$lat,$lng&travelmode=walking"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The first intent that starts wins. If no app handles one, startActivity throws and the
        // next intent is tried.
        for (i in listOf(nav, map)) {
            runCatching {
                act.startActivity(i)
                // runCatching is inline, so this returns from abrirDestino itself.
                return true
            }
        }
        return false
    }

    private fun conInternet(act: Activity): Boolean = runCatching {
        val cm = act.getSystemService(ConnectivityManager::class.java)!!
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // VALIDATED means the network actually reached the internet, so a captive portal counts as
        // offline. Any error also gives false.
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)
}
