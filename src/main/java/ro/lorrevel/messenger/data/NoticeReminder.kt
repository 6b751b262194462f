/*
 * Schedules one delayed WorkManager job per group notice. When the job runs, it shows a reminder
 * only if the message is still an undeleted notice in that group and the signed-in user has not
 * acknowledged it. Jobs are unique per group and message id with REPLACE, so scheduling the same
 * notice again replaces the earlier request.
 */
package ro.lorrevel.messenger.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.notifications.MessageNotifier

/**
 * Reminds the user of a group notice they have not acknowledged, some time before its deadline.
 */
object NoticeReminder {
    /**
     * The lead time is two hours before the deadline.
     */
    private const val BEFORE_MS = 2L * 60 * 60 * 1000
    private const val KEY_GROUP = "group"
    private const val KEY_ID = "id"

    fun schedule(context: Context, groupId: String, messageId: String, deadline: Long) {
        // A deadline already passed gets no reminder; one closer than the lead time fires now.
        if (deadline <= System.currentTimeMillis()) return
        // For example, a deadline 3 h away gives a 1 h delay, and one 30 min away gives a negative
        // value clamped to 0.
        val delay = (deadline - BEFORE_MS - System.currentTimeMillis()).coerceAtLeast(0)
        val request = OneTimeWorkRequest.Builder(Work::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(Data.Builder().putString(KEY_GROUP, groupId).putString(KEY_ID, messageId).build())
            .build()
        // REPLACE makes a new deadline for the same notice supersede the earlier one.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("notice_${groupId}_$messageId", ExistingWorkPolicy.REPLACE, request)
    }

    class Work(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
        override suspend fun doWork(): Result {
            // Every early exit returns success, so WorkManager neither retries nor records a
            // failure for a notice that no longer qualifies.
            val groupId = inputData.getString(KEY_GROUP) ?: return Result.success()
            val id = inputData.getString(KEY_ID) ?: return Result.success()
            val me = SecureKeyStorage(applicationContext).getUserId() ?: return Result.success()
            // The row must still be a notice, not deleted, and filed under this group; otherwise
            // no reminder is shown.
            val row = FirDatabase.getInstance(applicationContext).messageDao().getById(id)
                ?.takeIf { it.messageType == "notice" && !it.isDeleted && it.contactUserId == groupId }
                ?: return Result.success()
            val notice = Notice.parse(row.text) ?: return Result.success()
            // Already acknowledged: nothing to remind of.
            if (notice.acks.containsKey(me)) return Result.success()
            // If the group is not found, the first 8 characters of its id stand in for the name.
            val name = GroupsRepository(applicationContext).getGroup(groupId)?.name ?: groupId.take(8)
            MessageNotifier.showNoticeReminder(applicationContext, groupId, name, notice)
            return Result.success()
        }
    }
}
