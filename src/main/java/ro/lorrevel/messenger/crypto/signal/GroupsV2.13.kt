package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import org.json.JSONObject
import ro.lorrevel.messenger.network.ErrorReporter

/// Groups v2: resending keys, broadcasting group updates to members, and routing
/// incoming group messages by their control kind.
object GroupsV2 {

    // sender id -> (time seen, group id, null) of the last group envelope routed from that sender
    private val routedBySender = ConcurrentHashMap<String, Triple<Long, String, String?>>()

    /** (re)sends the group update with the master key to the given members */
    suspend fun resendKey(context: Context, groupId: String, userIds: List<String>) {
        val record = get(context, groupId) ?: return
        // Once the group is left, no key is resent.
        if (record.left) return
        // only for current members (a request from outside the group is ignored)
        val members = record.members.map { it.userId }.toSet()
        broadcastUpdate(context, record, userIds.filter { it in members })
    }

    private suspend fun broadcastUpdate(context: Context, record: Record, userIds: List<String>, newEntry: GroupRoster.Entry? = null) {
        val myId = myId(context) ?: return
        val env = JSONObject().put("fir_g2", 1).put("k", "update")
            .put("g", record.id).put("v", record.version).put("mk", record.masterKey)
        if (newEntry != null) env.put("ros", entryJson(newEntry))
        val bytes = env.toString().toByteArray(Charsets.UTF_8)
        // only the first recipient gets withSync=true (a single sync to our devices)
        userIds.filter { it != myId }.forEachIndexed { index, uid -> sendOne(context, uid, bytes, withSync = index == 0) }
    }

    // ==================== Incoming ====================

    /**
     * Processes an already-decrypted incoming message. Returns true if it was
     * a groups v2 envelope.
     */
    suspend fun tryHandleIncoming(context: Context, senderId: String, isMine: Boolean, plaintext: String, serverMessageId: String, createdAt: String): Boolean {
        // Cheap text check before JSON parsing; anything else returns false for the normal chat
        // path.
        if (!plaintext.startsWith("{") || !plaintext.contains("\"fir_g2\"")) return false
        val o = runCatching { JSONObject(plaintext) }.getOrNull() ?: return false
        if (!o.has("fir_g2")) return false
        // A blank group id still counts as handled: the envelope is dropped, not shown.
        val groupId = o.optString("g").ifBlank { return true }
        // Recorded before dispatch, so the mapping stays even if handling fails.
        synchronized(routed) { routed[serverMessageId] = groupId to null }
        // Our own messages never update the per-sender record.
        if (!isMine) routedBySender[senderId] = Triple(System.currentTimeMillis(), groupId, null)
        try {
            // Unknown kinds match no branch and are ignored, yet still count as handled.
            when (o.optString("k")) {
                "update" -> onUpdate(context, senderId, groupId, o)
                "gc" -> onCallSignal(context, senderId, isMine, groupId, o, createdAt)
                // Polls and timer changes are persisted like chat; votes go
                // through the control path below.
                "notice", "msg", "file", "poll", "timer" -> onMessage(context, senderId, isMine, groupId, o, serverMessageId, createdAt)
                "ack", "del", "pin", "edit",
                "vote", "react" -> onControl(context, senderId, isMine, groupId, o, createdAt)
            }
        } catch (e: Exception) {
            ErrorReporter.report("groups2_incoming_failed", e)
        }
        // Returns true even when a handler threw, so a failed group envelope is never passed on as
        // plain chat.
        return true
    }

}
