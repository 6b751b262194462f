package ro.lorrevel.messenger.notifications

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.MessageDao
import ro.lorrevel.messenger.data.local.MessageEntity
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.ui.chat.ChatViewModel

/**
 * Builds the preview text shown in a chat-message notification.
 *
 * The preview is resolved on-device from a message the app has already decrypted and stored
 * in Room:
 *
 *  - [forMessage] — a specific message, resolved by its server message id.
 *  - [forLatestIncoming] — the most recent incoming message in a conversation.
 *
 * Before reading, both let a [ChatViewModel] sync the conversation's history.
 *
 * A null result means there is no preview to show.
 */
internal object NotificationPreview {

    /** Longest preview text; longer text is cut and ends with an ellipsis. */
    private const val MAX_LENGTH: Int = 300

    /** Upper bound for a whole lookup: the history sync plus the Room read. */
    private const val TIMEOUT_MS: Long = 10_000

    /** One mutex per conversation, so lookups for the same chat run one at a time. */
    internal val locks = ConcurrentHashMap<String, Mutex>()

    /** Server message ids that were skipped as old; kept for the life of the process. */
    private val skippedOldMessageIds = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    fun markSkippedAsOld(serverMessageId: String) { skippedOldMessageIds.add(serverMessageId) }
    fun wasSkippedAsOld(serverMessageId: String): Boolean = skippedOldMessageIds.contains(serverMessageId)

    /** The preview for the message with [serverMessageId], or null. */
    suspend fun forMessage(context: Context, contact: Contact, serverMessageId: String): String? = syncAndRead(context, contact, "live") { dao ->
        dao.getById(serverMessageId)?.let { null to it }
            ?: if (GroupsV2.routedInfo(serverMessageId) != null) ROUTED_GROUP to null else "not_found(id)" to null
    }?.second

    /** Reason used when a missing message is one that [GroupsV2] routes elsewhere;
     *  no empty-preview report is made for it. */
    private const val ROUTED_GROUP = "routed_group"

    /**
     * (message id, preview) for the most recent incoming message in [contact]'s chat, or null.
     * A message five minutes old or older gives no preview.
     */
    suspend fun forLatestIncoming(context: Context, contact: Contact): Pair<String?, String?>? = syncAndRead(context, contact, "fcm") { dao ->
        val all = dao.getConversation(contact.userId)
        // Takes the last incoming entry in whatever order getConversation returns.
        val last = all.findLast { !it.isMine }
        when {
            last == null -> "not_found(total=${all.size})" to null
            // 5 * 60_000 = 300_000 ms; a message exactly five minutes old already counts as stale.
            // The clock is read twice, so the reported age can differ slightly from the one
            // tested.
            System.currentTimeMillis() - last.timestampMillis >= 5 * 60_000L -> "stale(ageMs=${System.currentTimeMillis() - last.timestampMillis})" to null
            else -> null to last
        }
    }

    /** Preview for an already decrypted message. No lock, sync, or database lookup. */
    fun previewFor(context: Context, message: DecryptedMessage): String? =
        preview(context, message.messageType, message.mimeType, message.text, message.isDeleted)

    /**
     * Under the conversation's lock and within [TIMEOUT_MS], lets a [ChatViewModel] sync
     * history, then runs [read] on the message DAO.
     *
     * [read] returns `Pair(reason, message)`; the result is `Pair(message id, preview)` or null.
     * An empty result is reported with [path], the reason and the elapsed time, except for
     * [ROUTED_GROUP]. Failures are reported and give null.
     */
    private suspend fun syncAndRead(
        context: Context, contact: Contact, path: String,
        read: suspend (MessageDao) -> Pair<String?, MessageEntity?>,
    ): Pair<String?, String?>? {
        val startedAt = System.currentTimeMillis()
        // Each phase overwrites this before it starts, so on timeout it tells where time ran out:
        // "timeout" while waiting for the lock, "timeout(sync)" during the history sync,
        // "timeout(db)" during the Room read.
        var reason = "timeout"
        val preview = try {
            withTimeoutOrNull(TIMEOUT_MS) {
                // The ConcurrentMap getOrPut keeps only one Mutex per userId, even when two
                // callers race.
                val mutex = locks.getOrPut(contact.userId) { Mutex() }
                mutex.withLock {
                    reason = "timeout(sync)"
                    val appContext = context.applicationContext
                    // The view model is only used for its history sync; dispose it afterwards.
                    val vm = withContext(Dispatchers.Main) {
                        ChatViewModel(appContext, contact, false)
                    }
                    try {
                        // Leaves part of TIMEOUT_MS for the Room read below.
                        vm.awaitHistorySynced(9_000L)
                    } finally {
                        // Also when the timeout cancelled the wait: a cancelled withContext would not run it.
                        withContext(NonCancellable + Dispatchers.Main) { vm.dispose() }
                    }

                    reason = "timeout(db)"
                    val pair = withContext(Dispatchers.IO) {
                        read(FirDatabase.getInstance(appContext).messageDao())
                    }
                    // A found row gets "empty_preview", which is reported only when preview() then
                    // returns null, for example for a deleted or blank message.
                    reason = pair.first ?: "empty_preview"
                    pair.second?.let { row ->
                        row.id to preview(appContext, row.messageType, row.mimeType, row.text, row.isDeleted)
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorReporter.report("notification_preview_failed", e)
            return null
        }
        // Reports both a missing row and a row that yields no preview text.
        if (preview?.second == null && reason != ROUTED_GROUP) {
            ErrorReporter.report(
                "notification_preview_empty",
                IllegalStateException("path=$path reason=$reason elapsedMs=${System.currentTimeMillis() - startedAt}"),
            )
        }
        return preview
    }

    /**
     * Order matters: deleted messages never preview, and files and calls are checked before the
     * blank test, so an attachment with empty text still gets a label. Call text is neither
     * blank-checked nor cut.
     */
    internal fun preview(context: Context, type: String, mimeType: String?, text: String, isDeleted: Boolean): String? = when {
        isDeleted -> null
        type == "file" -> when {
            // A null mimeType falls through to the generic file label.
            mimeType?.startsWith("image/") == true -> "📷 ${context.applicationContext.getString(R.string.photo)}"
            mimeType?.startsWith("audio/") == true -> "🎤 ${context.applicationContext.getString(R.string.voice_message)}"
            mimeType?.startsWith("video/") == true -> "🎥 ${context.applicationContext.getString(R.string.video)}"
            else -> "📎 ${context.applicationContext.getString(R.string.file)}"
        }
        type == "call" -> "📞 $text"
        text.isBlank() -> null
        // For example, 301 characters become the first 300 plus "…", 301 in all.
        text.length > MAX_LENGTH -> text.take(MAX_LENGTH) + "…"
        else -> text
    }
}
