package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.lorrevel.messenger.call.GroupCalls
import ro.lorrevel.messenger.data.DisappearingMessages
import ro.lorrevel.messenger.data.Notice
import ro.lorrevel.messenger.data.Poll
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.toDecrypted
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.network.optStringOrNull

object GroupsV2 {
    /**
     * Group messages changed by a control op, emitted as `(groupId, message)` after they are persisted.
     */
    private val _incoming = MutableSharedFlow<Pair<String, DecryptedMessage>>(extraBufferCapacity = 64)

    /**
     * Apply a read-ack / delete / pin / edit / vote / reaction op to an existing group message,
     * found by the message id in `"t"`. Deletes are allowed to the sender or an admin, edits only
     * to the sender.
     */
    private suspend fun onControl(context: Context, senderId: String, isMine: Boolean, groupId: String, o: JSONObject, createdAt: String) {
        // An op arriving before its group record is available waits for it; with no record either
        // way it is dropped.
        val record = get(context, groupId) ?: awaitRecord(context, groupId) ?: return
        if (record.left) return
        val me = myId(context) ?: return
        val memberIds = record.members.map { it.userId }
        // A roster-scoped op must come from a roster member; our own echo only if it's us.
        if (!isMine && senderId !in memberIds) return
        if (isMine && senderId != me) return
        val ref = o.optStringOrNull("t") ?: return

        val dao = FirDatabase.getInstance(context).messageDao()
        // The id lookup is not scoped to a group, so the target must belong to this group; timer
        // rows never take ops.
        val target = withContext(Dispatchers.IO) { dao.findByMessageId(ref) }
            ?.takeIf { it.contactUserId == groupId && it.messageType != "timer" } ?: return
        val dm0 = target.toDecrypted() ?: return

        val dm = when (o.optString("k")) {
            "ack" -> {
                // Record the acking member on the notice; the notice's own sender is ignored.
                val sender = dm0.senderId
                if (dm0.messageType != "notice" || dm0.isDeleted || sender == senderId) return
                val n = Notice.parse(dm0.text) ?: return
                // Falls back to the device clock when createdAt cannot be parsed.
                val at = DisappearingMessages.serverMillis(createdAt) ?: System.currentTimeMillis()
                val updated = n.withAck(senderId, at).toJson()
                dm0.copy(text = updated)
            }
            "del" -> {
                // Role 1 is an admin.
                val isAdmin = record.members.any { it.userId == senderId && it.role == 1 }
                if (dm0.senderId != senderId && !isAdmin) return
                // Clearing reactions, pin and attachment fields leaves no content behind on a
                // deleted row.
                dm0.copy(
                    text = "",
                    isDeleted = true,
                    reactions = emptyMap(),
                    pinnedAtMillis = null,
                    attachmentId = null,
                    attachmentKey = null,
                    attachmentName = null,
                    attachmentMime = null,
                )
            }
            "pin" -> {
                // `"p" == 1` pins at the sender's createdAt, anything else unpins.
                if (dm0.isDeleted) return
                dm0.copy(pinnedAtMillis = if (o.optInt("p") == 1) DisappearingMessages.serverMillis(createdAt) ?: System.currentTimeMillis() else null)
            }
            "edit" -> {
                val nt = o.optString("b")
                if (dm0.senderId != senderId || dm0.isDeleted) return
                if (dm0.messageType != "text") return
                // optString yields "" for a missing `"b"`, so this also rejects edits without a
                // body.
                if (nt.isBlank()) return
                dm0.copy(text = nt, isEdited = true)
            }
            "vote" -> {
                if (dm0.messageType != "poll" || dm0.isDeleted) return
                val poll = Poll.parse(dm0.text) ?: return
                val arr = o.optJSONArray("o")
                // A missing `"o"` gives an empty option list; entries that are not integers become
                // -1.
                val options = if (arr == null) emptyList() else (0 until arr.length()).map { arr.optInt(it, -1) }
                dm0.copy(text = poll.withVote(senderId, options).toJson())
            }
            "react" -> {
                // A blank or over-long emoji removes the sender's reaction.
                val e = o.optString("e").takeIf { !it.isBlank() && it.length <= 16 }
                val reactions = dm0.reactions.toMutableMap()
                if (e == null) reactions.remove(senderId) else reactions[senderId] = e
                dm0.copy(reactions = reactions)
            }
            else -> return
        }
        persist(context, groupId, dm)
        // tryEmit never suspends; if a subscriber lags and the 64-slot buffer is full, the row is
        // still persisted but this emission is dropped.
        _incoming.tryEmit(groupId to dm)
    }

    /**
     * Forward a group call signal to [GroupCalls]. Ignored from ourselves, a non-member, when we
     * are not a member, or once we've left.
     */
    private suspend fun onCallSignal(context: Context, senderId: String, isMine: Boolean, groupId: String, o: JSONObject, createdAt: String) {
        if (isMine) return
        // Unlike onControl there is no wait for the record, so a signal arriving before it is
        // dropped.
        val record = get(context, groupId) ?: return
        if (record.left) return
        if (record.members.none { it.userId == senderId }) return
        val me = myId(context) ?: return
        if (record.members.none { it.userId == me }) return
        // The timestamp may be null when createdAt cannot be parsed.
        GroupCalls.onSignal(context, me, senderId, groupId, o, DisappearingMessages.serverMillis(createdAt))
    }

}
