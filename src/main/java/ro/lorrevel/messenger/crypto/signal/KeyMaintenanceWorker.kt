/*
 * Runs a once-a-day background job, allowed only while a network connection is available, that
 * makes sure keys are uploaded for the stored account. schedule registers a uniquely named
 * periodic request with WorkManager. WorkManager later creates the worker and calls doWork, which
 * reads the auth token and user id from SecureKeyStorage and passes them to
 * SignalKeyManager.ensureKeysUploaded.
 */
package ro.lorrevel.messenger.crypto.signal

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import ro.lorrevel.messenger.crypto.SecureKeyStorage

class KeyMaintenanceWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val storage = SecureKeyStorage(applicationContext)
        // If the token or the user id is missing, the run still ends as success, so WorkManager
        // keeps the daily schedule instead of retrying.
        val jwt = storage.getAuthToken() ?: return Result.success()
        val userId = storage.getUserId() ?: return Result.success()

        SignalKeyManager.ensureKeysUploaded(applicationContext, jwt, userId)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "signal_key_maintenance"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(
                KeyMaintenanceWorker::class.java,
                1L, TimeUnit.DAYS,
            ).setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            ).build()

            // With KEEP, an already enqueued request under this name is left untouched, so
            // repeated calls to schedule neither add duplicates nor restart the one-day period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
