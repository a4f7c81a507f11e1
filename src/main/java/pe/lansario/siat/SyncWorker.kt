/*
 * Runs Registro.procesar in background work, reporting success when it returns true and asking for
 * a retry otherwise.
 */
package pe.lansario.siat

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result =
        if (Registro.procesar(applicationContext)) Result.success() else Result.retry()
}
