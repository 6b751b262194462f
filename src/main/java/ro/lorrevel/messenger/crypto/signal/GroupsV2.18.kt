package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.data.model.MessageStatus

object GroupsV2 {

    /**
     * With no replay, an emission made while nobody collects is lost. tryEmit drops it when the 64
     * extra slots are full.
     */
    private val _incoming = MutableSharedFlow<Pair<String, DecryptedMessage>>(extraBufferCapacity = 64)

    // ── GROUP CALL signalling ───────────────────────────────────────────────

    /**
     * Fans a v2-group call signal out to every other member (or only to [to],
     * when given), one multi-device send per recipient.
     * Returns true only if there was at least one recipient and every send succeeded.
     */
    suspend fun sendCallSignal(
        context: Context,
        groupId: String,
        content: JSONObject,
        to: String?,
    ): Boolean {
        val rec = get(context, groupId) ?: return false
        if (rec.left) return false
        val myId = myId(context) ?: return false
        // Mutates the caller's JSONObject in place and overwrites any existing keys with these
        // names. Each call gets a fresh id, even when resending the same signal.
        content.put("fir_g2", 1).put("k", "gc").put("id", UUID.randomUUID().toString())
        content.put("g", groupId).put("v", rec.version)
        val body = content.toString().toByteArray(Charsets.UTF_8)
        val recipients = rec.members.map { it.userId }
            .filter { it != myId && (to == null || it == to) }
        // Starts false when no one matches, so a group with only us, or a [to] that is not a
        // member, reports failure.
        var ok = recipients.isNotEmpty()
        for (member in recipients) {
            // A throwing send counts as a failure but does not stop the loop, so the remaining
            // members are still tried.
            val result = try {
                val ourRef = UUID.randomUUID().toString()
                MultiDeviceSender.send(
                    context, member, ourRef, body, "text",
                    broadcast = false,
                )
            } catch (_: Exception) {
                MultiDeviceSender.Result.Failed
            }
            if (result !is MultiDeviceSender.Result.Sent) ok = false
        }
        return ok
    }

    /**
     * Records a group-call timeline line when a member (or the local user)
     * starts a call.
     */
    suspend fun addCallLine(context: Context, groupId: String, senderId: String, isMine: Boolean, video: Boolean) {
        val rec = get(context, groupId) ?: return
        // Falls back to the first 8 characters of the id when no name is known.
        val name = rec.names[senderId] ?: senderId.take(8)
        val text = when {
            isMine -> context.getString(if (video) R.string.group_call_started_me_video else R.string.group_call_started_me)
            else -> context.getString(if (video) R.string.group_call_started_video else R.string.group_call_started, name)
        }
        addSystemLine(context, groupId, senderId, text, isMine)
    }

    /**
     * Appends a "timer"-kind system line to the group, persists it and emits it
     * to the incoming flow.
     */
    private suspend fun addSystemLine(context: Context, groupId: String, senderId: String, text: String, isMine: Boolean) {
        val now = System.currentTimeMillis()
        val m = DecryptedMessage(
            id = "g2sys-" + UUID.randomUUID(),
            senderId = senderId, text = text, isMe = isMine,
            timestamp = clock(now), status = MessageStatus.DELIVERED,
            noticeKind = "timer",
            receivedAtMs = now,
        )
        // If the append throws, nothing is emitted.
        persist(context, groupId, m)
        _incoming.tryEmit(groupId to m)
    }

    private suspend fun persist(context: Context, groupId: String, m: DecryptedMessage) {
        withContext(Dispatchers.IO) {
            GroupMessageStore.get(context).append(groupId, m)
        }
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not safe to share across threads. Uses
     * the default locale and time zone.
     */
    private fun clock(ms: Long): String = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ms))

    // ── Wipe ────────────────────────────────────────────────────────────────

    /** Drops every stored credential entry (keys starting with "cred_"). */
    fun clearCredentials(context: Context) {
        val sp = prefs(context)
        val edit = sp.edit()
        for (k in sp.all.keys) if (k.startsWith("cred_")) edit.remove(k)
        edit.apply()
    }

    data class Member(
        val userId: String,
        val role: Int,
    )
}
