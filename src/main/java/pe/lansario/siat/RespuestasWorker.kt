/*
 * Drains the persisted response queue in the background and maps the outcome to a WorkManager
 * success or retry.
 */
package pe.lansario.siat

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Vacía la cola de respuestas del ciudadano. */
class RespuestasWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * procesar returns false after a network error, 5xx or 429, leaving the item queued for an
     * exponential-backoff retry.
     */
    override fun doWork(): Result =
        if (Respuestas.procesar(applicationContext)) Result.success() else Result.retry()
}
