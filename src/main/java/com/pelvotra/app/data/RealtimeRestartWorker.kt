/*
 * A WorkManager coroutine job that starts the realtime service only when a user is logged in and
 * notifications are enabled.
 */
package com.pelvotra.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelvotra.app.PelvotraApplication

/** Restarts the realtime service when the user is logged in and notifications are enabled. */
class RealtimeRestartWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // If the application context is not a PelvotraApplication, the job returns success without
        // doing anything.
        val app = applicationContext as? PelvotraApplication ?: return Result.success()
        if (!app.container.authStore.isLoggedIn) return Result.success()
        if (!NotificationPrefs.enabled(applicationContext)) return Result.success()
        // runCatching swallows any exception thrown by start, so the job still reports success.
        runCatching { RealtimeService.start(applicationContext) }
        return Result.success()
    }
}
