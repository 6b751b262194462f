package ro.lorrevel.messenger.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.model.PurgeMessagesBody
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.notifications.MessageNotifier

/**
 * Disappearing messages as boundaries in a chat's timeline.
 *
 * There is no per-message state. A timer change places a **boundary** in the
 * chat's timeline: "disappearing is on (N s) from T onwards". Every message is
 * judged against the boundary that was active at *its own* timestamp:
 *
 *  - expiry = timestamp + N.
 *  - messages from before a boundary are not affected by it.
 *
 * Segments live on the phone in SharedPreferences: `conversationId ->
 * [[since, seconds], ...]`.
 *
 * `seconds == 0` is itself a segment ("off from T on"), so turning the
 * feature off after a timer was on is recorded as well.
 */
object DisappearingMessages {

    /**
     * The fixed timer durations, each with its own label resource.
     * A duration that matches none of these is formatted by [label].
     */
    enum class Option(val seconds: Int, val label: Int) {
        OFF(0, R.string.dm_off),
        FIVE_MINUTES(5 * 60, R.string.dm_5m),
        ONE_HOUR(60 * 60, R.string.dm_1h),
        ONE_DAY(24 * 60 * 60, R.string.dm_1d),
        ONE_WEEK(7 * 24 * 60 * 60, R.string.dm_1w),
        FOUR_WEEKS(4 * 7 * 24 * 60 * 60, R.string.dm_4w);

        companion object {
            fun of(seconds: Int): Option? = entries.firstOrNull { it.seconds == seconds }
        }
    }

    /**
     * One segment of the timeline: from [since] (millis since epoch) on,
     * messages expire [seconds] after they were sent.
     */
    data class Segment(val since: Long, val seconds: Int)

    private const val PREFS = "fir_disappearing"

    /** Readable duration: the option's own label, or else a plurals
     *  resource in days, hours or minutes. */
    fun label(context: Context, seconds: Int): String {
        // Options are checked first, so 604_800 reads as the week label, not "7 days".
        Option.of(seconds)?.let { return context.getString(it.label) }
        val res = context.resources
        return when {
            // 172_800 gives 2 days and 7_200 gives 2 hours. Otherwise minutes are rounded down: 90
            // gives 1, and 30 is raised to 1. Zero never gets here because OFF matches.
            seconds % 86_400 == 0 -> (seconds / 86_400).let { res.getQuantityString(R.plurals.dm_days, it, it) }
            seconds % 3_600 == 0 -> (seconds / 3_600).let { res.getQuantityString(R.plurals.dm_hours, it, it) }
            else -> (seconds / 60).coerceAtLeast(1)
                .let { res.getQuantityString(R.plurals.dm_minutes, it, it) }
        }
    }

    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The conversation's timeline, oldest first. Empty = always off. */
    fun segments(context: Context, conversationId: String): List<Segment> {
        val stored = prefs(context).getString(conversationId, null) ?: return emptyList()
        return try {
            val array = JSONArray(stored)
            (0 until array.length()).map { i ->
                val pair = array.getJSONArray(i)
                Segment(pair.getLong(0), pair.getInt(1))
            }
        } catch (e: Exception) {
            // A corrupt blob reads as no timeline, meaning always off.
            emptyList()
        }
    }

    /** The timer of the latest segment. 0 = off. */
    fun current(context: Context, conversationId: String): Int =
        segments(context, conversationId).lastOrNull()?.seconds ?: 0

    /** Upper bound on stored segments per conversation, so the prefs blob
     *  cannot grow without bound. */
    private const val MAX_SEGMENTS = 50

    /**
     * Parses an ISO-8601 timestamp into millis. Absent or unparseable → null.
     */
    fun serverMillis(createdAt: String?): Long? =
        createdAt?.let {
            try {
                Instant.parse(it).toEpochMilli()
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Moves the latest segment stamped [localSince] to [serverSince], but only
     * if that stays strictly after the segment before it.
     */
    fun rebase(context: Context, conversationId: String, localSince: Long, serverSince: Long) {
        val segments = segments(context, conversationId).toMutableList()
        val at = segments.indexOfLast { it.since == localSince }
        if (at < 0) return
        // Keeps the timeline strictly increasing. With no earlier segment the bound is
        // Long.MIN_VALUE, so any server time is accepted.
        if (serverSince <= (segments.getOrNull(at - 1)?.since ?: Long.MIN_VALUE)) return
        segments[at] = segments[at].copy(since = serverSince)
        val array = JSONArray()
        for (segment in segments) {
            array.put(JSONArray().put(segment.since).put(segment.seconds))
        }
        // apply() writes asynchronously. A read right after this sees the new value through the
        // same SharedPreferences instance.
        prefs(context).edit().putString(conversationId, array.toString()).apply()
    }

    /**
     * Appends a segment to the conversation's timeline and persists it.
     * Repeating the current state changes nothing. Returns whether anything
     * changed.
     */
    fun apply(context: Context, conversationId: String, seconds: Int, since: Long): Boolean {
        // A negative timer is refused and leaves the timeline unchanged.
        if (seconds < 0) return false
        val segments = segments(context, conversationId)
        val last = segments.lastOrNull()
        // Only strictly later boundaries are accepted.
        if (last != null && since <= last.since) return false
        // With no timeline, "off" is already the state, so nothing is stored.
        if (last == null && seconds == 0) return false
        // The same timer as the latest segment would add a boundary that changes no message's
        // deadline.
        if (last?.seconds == seconds) return false

        // Dropping the oldest segments means messages older than the first kept one are then
        // judged as having no timer.
        val updated = (segments + Segment(since, seconds)).takeLast(MAX_SEGMENTS)
        val array = JSONArray()
        for (segment in updated) {
            array.put(JSONArray().put(segment.since).put(segment.seconds))
        }
        prefs(context).edit().putString(conversationId, array.toString()).apply()
        return true
    }

    /** The deadline of a message under the segment covering its timestamp;
     *  null when no timer applies to it. */
    fun expiresAt(segments: List<Segment>, timestampMillis: Long): Long? {
        // Relies on oldest-first order. A message stamped exactly at a segment's since falls under
        // that segment, and a message older than the first segment gets no timer.
        val covering = segments.lastOrNull { segment ->
            segment.since <= timestampMillis
        } ?: return null
        return if (covering.seconds > 0) timestampMillis + covering.seconds * 1000L else null
    }

    fun expiresAt(context: Context, conversationId: String, timestampMillis: Long): Long? =
        expiresAt(segments(context, conversationId), timestampMillis)

    /** Is this message due for purging as of [now]? */
    fun isExpired(context: Context, conversationId: String, timestampMillis: Long,
                  now: Long = System.currentTimeMillis()): Boolean {
        val deadline = expiresAt(context, conversationId, timestampMillis)
        // A message is already expired at exactly its deadline.
        return deadline != null && now >= deadline
    }

    /** Wire payload for a timer change: the conversation switches to
     *  [seconds] from [since]. */
    fun controlPayload(seconds: Int, since: Long): String =
        JSONObject().put("seconds", seconds).put("since", since).toString()

    /**
     * A received payload; null for anything that is not a well-formed
     * timer. Negative seconds and `since <= 0` are refused.
     */
    fun parseControl(payload: String): Segment? {
        return try {
            val json = JSONObject(payload)
            val segment = Segment(json.getLong("since"), json.getInt("seconds"))
            // Zero seconds is valid and means off. since must be a positive epoch time.
            if (segment.seconds >= 0 && segment.since > 0) segment else null
        } catch (e: Exception) {
            null
        }
    }

    fun systemText(context: Context, seconds: Int, byMe: Boolean, name: String): String =
        when {
            seconds == 0 && byMe -> context.getString(R.string.dm_you_off)
            seconds == 0 -> context.getString(R.string.dm_other_off, name)
            byMe -> context.getString(R.string.dm_you_set, label(context, seconds))
            else -> context.getString(R.string.dm_other_set, name, label(context, seconds))
        }

    /**
     * Purge every message that is past its deadline under the current
     * timeline — local first, server copies after. Returns the purged ids.
     *
     * Each query is bounded to the range of one segment, the one a row's own
     * timestamp is judged against.
     */
    suspend fun purgeExpired(context: Context): Set<String> = withContext(Dispatchers.IO) {
        val dao = FirDatabase.getInstance(context).messageDao()
        val now = System.currentTimeMillis()
        val purgedIds = mutableSetOf<String>()
        val serverIds = mutableListOf<String>()

        // Every key in this prefs file is a conversation id.
        for (conversationId in prefs(context).all.keys) {
            val segments = segments(context, conversationId)
            segments.forEachIndexed { index, segment ->
                if (segment.seconds <= 0) return@forEachIndexed
                // The last segment has no following boundary, so its range
                // is open-ended.
                val until = segments.getOrNull(index + 1)?.since ?: Long.MAX_VALUE
                // Multiplying by 1000L keeps this in Long. FOUR_WEEKS is 2_419_200 s, which is
                // 2_419_200_000 ms and past Int.MAX_VALUE. For a one-hour timer at now =
                // 10_000_000, cutoff is 6_400_000.
                val cutoff = now - segment.seconds * 1000L
                val expired = try {
                    dao.expiredInRange(conversationId, segment.since, until, cutoff)
                } catch (e: Throwable) {
                    // A failing query must not abort the other conversations.
                    emptyList()
                }
                if (expired.isEmpty()) return@forEachIndexed

                for (msg in expired) {
                    msg.localFileUri?.let { deleteOwnFile(context, it) }
                    // Ids starting with "local-" never reached the server, so there is nothing to
                    // delete there.
                    msg.serverId?.takeUnless { it.startsWith("local-") }?.let { serverIds.add(it) }
                }
                // Files are deleted before the rows, while their URIs are still at hand.
                dao.deleteByIds(expired.map { it.id })
                purgedIds.addAll(expired.map { it.id })

                // Both local and server ids of what was deleted.
                rememberPurged(context, conversationId,
                    expired.flatMap { listOfNotNull(it.id, it.serverId) })
            }
        }

        // The server purge runs once, after local deletion in every conversation, so a network
        // failure cannot leave local copies behind.
        if (serverIds.isNotEmpty()) purgeOnServer(context, serverIds)
        return@withContext purgedIds
    }

    /**
     * Records what a purge just deleted (minus local-only ids) in the current
     * user's failed-ratchet set for this conversation.
     */
    internal fun rememberPurged(context: Context, conversationId: String, ids: List<String>) {
        val user = SecureKeyStorage(context).userId ?: return
        val prefs = context.getSharedPreferences("fir_ratchet_failed", Context.MODE_PRIVATE)
        val key = "${user}_$conversationId"
        val pending = prefs.getStringSet(key, emptySet()).orEmpty()
        // A new HashSet is written instead of changing the set getStringSet returned, which must
        // not be modified in place.
        prefs.edit().putStringSet(key, HashSet(pending + ids.filter { !it.startsWith("local-") })).apply()
    }

    /**
     * Cancels the notifications of every conversation whose timeline has a
     * timer in it.
     */
    fun cancelNotificationsForExpired(context: Context) {
        val conversations = prefs(context).all.keys
        conversations.forEach { id ->
            if (segments(context, id).any { it.seconds > 0 }) {
                // This cancels the conversation's notifications whether or not any message has
                // actually expired yet.
                MessageNotifier.cancel(context, id)
            }
        }
    }

    /** Deletes the file only if it belongs to this app's FileProvider. */
    fun deleteOwnFile(context: Context, uriString: String) {
        try {
            val uri = Uri.parse(uriString)
            // Only URIs under this app's own FileProvider authority are deleted. Any other URI is
            // left untouched.
            if (uri.authority == "${context.packageName}.fileprovider") {
                context.contentResolver.delete(uri, null, null)
            }
        } catch (_: Exception) {
            // Best-effort.
        }
    }

    /** Best-effort: deletes the server copies in batches of 200. */
    internal suspend fun purgeOnServer(context: Context, ids: List<String>) {
        try {
            val token = SecureKeyStorage(context).authToken ?: return
            // For example, 450 ids go out as 200, 200 and 50. An exception stops the remaining
            // batches.
            for (chunk in ids.chunked(200)) {
                RetrofitClient.api
                    .purgeMessages(PurgeMessagesBody(chunk), "Bearer $token")
            }
        } catch (_: Exception) {
            // The messages are gone locally; a leftover server copy is not retried.
        }
    }
}
