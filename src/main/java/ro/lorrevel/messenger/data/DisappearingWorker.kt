/*
 * Runs the disappearing-message cleanup as WorkManager periodic work, enqueued once under a unique
 * name.
 */
package ro.lorrevel.messenger.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodically scrubs expired disappearing messages even when the app is closed,
 * and clears any leftover notifications for messages that just vanished.
 */
class DisappearingWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val touched = DisappearingMessages.purgeExpired(applicationContext)
        // Notifications are cleared only when the purge reported touched items; the run reports
        // success either way.
        if (touched.isNotEmpty()) {
            DisappearingMessages.cancelNotificationsForExpired(applicationContext)
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "disappearing_messages"
        fun schedule(context: Context) {
            // Fifteen minutes is the shortest period WorkManager allows for periodic work.
            val request = PeriodicWorkRequest.Builder(DisappearingWorker::class.java, 15L, TimeUnit.MINUTES).build()
            // KEEP leaves an already enqueued request in place, so calling schedule repeatedly
            // does not restart its period.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
