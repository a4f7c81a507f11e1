/*
 * Lists six permissions or system settings, each of which can report whether it is in effect and
 * start the user's path to granting it. isGranted reads the current state on every call and treats
 * steps that don't apply to older Android versions as granted. request either shows the runtime
 * permission dialog (request codes 10 and 11) or opens the matching settings screen for this app.
 */
package pe.lansario.siat

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

// Los permisos y ajustes que la app necesita, uno por uno.
enum class SetupStep(val label: String) {
    NOTIFICATIONS("Notificaciones"),
    LOCATION("Ubicación (solo con la app abierta)"),
    OVERLAY("Mostrar sobre otras apps"),
    FULL_SCREEN("Alertas a pantalla completa"),
    DND("Acceso a No molestar"),
    BATTERY("Sin optimización de batería");

    fun isGranted(ctx: Context): Boolean = when (this) {
        // Below Android 13 there is no runtime notification permission, so this step reports
        // granted.
        NOTIFICATIONS -> Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        LOCATION -> LocationTracker.hasPermission(ctx)
        OVERLAY -> Settings.canDrawOverlays(ctx)
        // Below Android 14 full-screen intents need no user grant, so this step reports granted.
        FULL_SCREEN -> Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
        DND -> ctx.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted
        BATTERY -> ctx.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    }

    // Solicita el permiso: en diálogo nativo cuando se puede; si Android ya no
    // muestra el diálogo, abre los ajustes de la app como respaldo.
    fun request(act: Activity) {
        // The package: URI points each settings screen at this app.
        val appUri = Uri.parse("package:${act.packageName}")
        when (this) {
            NOTIFICATIONS -> ActivityCompat.requestPermissions(
                act, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 10)
            LOCATION -> {
                val prefs = act.getSharedPreferences("permisos", Context.MODE_PRIVATE)
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after a permanent denial. This stored flag tells those two cases apart.
                val yaPedido = prefs.getBoolean("ubicacion_pedida", false)
                val sugerirRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    act, Manifest.permission.ACCESS_FINE_LOCATION)
                // Android ya no muestra el diálogo: llevar a los ajustes de la app
                if (yaPedido && !sugerirRationale) act.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri)) else {
                    // The flag is set before the dialog appears, so the next call counts the
                    // permission as asked even if the dialog was dismissed.
                    prefs.edit().putBoolean("ubicacion_pedida", true).apply()
                    // Fine and coarse location are requested together, so the user can grant only
                    // approximate location.
                    ActivityCompat.requestPermissions(
                        act, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION), 11)
                }
            }
            OVERLAY -> act.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, appUri))
            FULL_SCREEN -> act.startActivity(
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, appUri))
            // This settings screen takes no package URI and opens the general access list.
            DND -> act.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
            // Asks the system to exempt this app from battery optimization.
            BATTERY -> act.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, appUri))
        }
    }
}
