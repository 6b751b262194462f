package ro.lorrevel.messenger.call

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.optStringOrNull
import ro.lorrevel.messenger.notifications.MessageNotifier

/**
 * Group call signalling. Tracks the ongoing call of each group from the
 * group's callSignal traffic and forwards the signals of the active call.
 *
 *   • [ongoing]: per group id, the current call and its participants
 *     (ring / join / here add the sender, leave removes them). Expires.
 *   • [signals]: signals for the active call.
 */
object GroupCalls {

    /** Maximum number of participants in a group call. */
    const val MAX_PARTICIPANTS = 6

    data class Ongoing(
        val callId: String,
        val callType: String,
        val participants: Set<String>,
        val lastSeen: Long,
    )

    /** A signal for the active call. */
    data class Signal(
        val groupId: String,
        val callId: String,
        val op: String,
        val from: String,
        val sdp: String?,
    )

    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms.
     */
    private const val ONGOING_TTL_MS = 3 * 60 * 60 * 1000L    // 3h

    private val OPS = setOf("ring", "join", "here", "offer", "answer", "leave")
    /**
     * The whole id must be 8 to 64 letters, digits or hyphens.
     */
    private val CALL_ID = Regex("^[A-Za-z0-9-]{8,64}\$")

    /** Signals older than this (by server time) are dropped. */
    private const val FRESH_MS = 120_000L

    /** The active call as (groupId, callId), or null when there is none. */
    @Volatile
    var active: Pair<String, String>? = null

    // Updates to _ongoing and lastRing are synchronized.
    private val _ongoing = MutableStateFlow<Map<String, Ongoing>>(emptyMap())
    val ongoing: StateFlow<Map<String, Ongoing>> = _ongoing

    private val _signals = MutableSharedFlow<Signal>(extraBufferCapacity = 64)
    val signals: SharedFlow<Signal> = _signals

    /** Ongoing beacon for a group, or null when absent/expired/empty. */
    fun ongoingFor(groupId: String): Ongoing? =
        _ongoing.value[groupId]?.takeIf {
            System.currentTimeMillis() - it.lastSeen < ONGOING_TTL_MS &&
                it.participants.isNotEmpty()
        }

    private fun track(
        groupId: String,
        callId: String,
        callType: String,
        userId: String,
        joined: Boolean,
    ) {
        synchronized(this) {
            val now = System.currentTimeMillis()
            // Builds a new map instead of mutating the current one, so the StateFlow sees a
            // different value and emits it.
            val map = _ongoing.value.toMutableMap()
            // A beacon with another callId, or one older than the TTL, counts as absent: a join
            // starts a fresh beacon for the new call.
            val cur = map[groupId]?.takeIf {
                it.callId == callId && now - it.lastSeen < ONGOING_TTL_MS
            }
            // A leave for an unknown or expired call changes nothing.
            if (!joined && cur == null) return
            val parts = (cur?.participants ?: emptySet()).let {
                if (joined) it + userId else it - userId
            }
            // The last participant leaving removes the group entry.
            if (parts.isEmpty()) map.remove(groupId)
            else map[groupId] = Ongoing(callId, cur?.callType ?: callType, parts, now)
            _ongoing.value = map
        }
    }

    /** Records the local user joining or leaving a call. */
    fun trackSelf(
        groupId: String,
        callId: String,
        callType: String,
        me: String,
        joined: Boolean,
    ) = track(groupId, callId, callType, me, joined)

    /** Handles an incoming group call signal. */
    suspend fun onSignal(
        context: Context,
        me: String,
        senderId: String,
        groupId: String,
        o: JSONObject,
        serverMillis: Long?,
    ) {
        // An unknown op or a malformed call id drops the signal before any tracking happens.
        val op = o.optString("op").takeIf { it in OPS } ?: return
        val callId = o.optString("c").takeIf { CALL_ID.matches(it) } ?: return
        // Any ct other than "video", including a missing one, is treated as audio.
        val callType = if (o.optString("ct") == "video") "video" else "audio"
        // Drop stale signals, judged by server time.
        if (serverMillis != null &&
            System.currentTimeMillis() - serverMillis > FRESH_MS
        ) return

        // Track participants: ring, join and here add the sender, leave removes them.
        when (op) {
            "ring", "here" -> track(groupId, callId, callType, senderId, true)
            "join" -> track(groupId, callId, callType, senderId, true)
            "leave" -> track(groupId, callId, callType, senderId, false)
        }

        // here / offer / answer are only handled when addressed to us.
        if (op in setOf("here", "offer", "answer") && o.optStringOrNull("to") != me) return

        // An empty sdp or one over 64,000 chars becomes null, but the signal is still forwarded.
        val sdp = o.optStringOrNull("sdp")?.takeIf { it.length in 1..64_000 }

        // Signals for the active call go to [signals].
        val cur = active
        // Reads active once into cur so both checks use the same snapshot.
        if (cur != null && cur == Pair(groupId, callId)) {
            // The tryEmit result is ignored. With no collector the signal is lost, and with 64
            // buffered signals and a slow collector it is dropped.
            _signals.tryEmit(Signal(groupId, callId, op, senderId, sdp))
            return
        }
        if (op != "ring") return            // no live call → only rings matter

        // Throttle rings per group and sender.
        val lastKey = "$groupId:$senderId"
        val now = System.currentTimeMillis()
        synchronized(lastRing) {
            // A key with no entry compares against 0 and always passes. For example, rings at t
            // and t+15s keep only the first, while t+20s rings again.
            if (now - (lastRing[lastKey] ?: 0L) < RING_SPAM_MS) return
            lastRing[lastKey] = now
        }

        // Add a call line to the group.
        GroupsV2.addCallLine(context, groupId, senderId, isMine = false, video = callType == "video")

        // The call line is already added, so a busy or blocked ring still appears in the group,
        // just without a banner.
        if (active != null || CallBridge.listener != null) return    // busy → logged only
        if (ContactBook.isBlocked(context, senderId)) return         // blocastă → tot fără banner
        ring(context, groupId, callId, callType, senderId)
    }

    private fun ring(context: Context, groupId: String, callId: String, callType: String, fromUserId: String) {
        val g = GroupsV2.get(context, groupId) ?: return
        val gname = g.title.ifBlank { context.getString(R.string.group) }
        // An unknown sender is shown by the first 8 chars of their id.
        val fname = g.names[fromUserId] ?: fromUserId.take(8)
        // Ring through the incoming call service.
        val fs = Intent(context, IncomingCallService::class.java).apply {
            putExtra("from_user_id", fromUserId)
            putExtra("from_username", fname)
            putExtra("call_type", callType)
            putExtra("group_call_group_id", groupId)
            putExtra("group_call_id", callId)
            putExtra("group_call_group_name", gname)
        }
        try {
            ContextCompat.startForegroundService(context, fs)
        } catch (e: Exception) {
            // The service could not be started → show a plain notification instead.
            ErrorReporter.report("group_call_ring_fgs_failed", e)
            MessageNotifier.showNewMessageNotification(
                context, groupId, gname,
                context.getString(R.string.group_call_incoming, fname),
            )
        }
    }

    /** Sends one call signal to a group through [GroupsV2.sendCallSignal]. */
    suspend fun send(
        context: Context,
        groupId: String,
        callId: String,
        callType: String,
        op: String,
        to: String? = null,
        sdp: String? = null,
    ): Boolean =
        GroupsV2.sendCallSignal(
            context,
            groupId,
            JSONObject().apply {
                put("op", op)
                put("c", callId)
                put("ct", callType)
                // to and sdp are omitted when null, so receivers read them as absent.
                to?.let { put("to", it) }
                sdp?.let { put("sdp", it) }
            },
            to = to,
        )

    private const val RING_SPAM_MS = 20_000L                 // min gap between rings per group and sender
    private val lastRing = HashMap<String, Long>()
}
