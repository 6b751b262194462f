package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.DisappearingMessages
import ro.lorrevel.messenger.data.Notice
import ro.lorrevel.messenger.data.NoticeReminder
import ro.lorrevel.messenger.data.Poll
import ro.lorrevel.messenger.data.School
import ro.lorrevel.messenger.data.ViewOnce
import ro.lorrevel.messenger.data.local.decodeWaveform
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.network.optStringOrNull

object GroupsV2 {

    /**
     * tryEmit only fills this buffer and never suspends. The row is persisted before the emit, so
     * a dropped emission loses only the live update, not the message.
     */
    private val _incoming = MutableSharedFlow<Pair<String, DecryptedMessage>>(extraBufferCapacity = 64)

    private val routedBySender = ConcurrentHashMap<String, Triple<Long, String, String>>()
    private val mentionedAt = ConcurrentHashMap<String, Long>()

    private val urgentAt = ConcurrentHashMap<String, Long>()

    private suspend fun onMessage(
        context: Context,
        senderId: String,
        isMine: Boolean,
        groupId: String,
        p: JSONObject,
        serverId: String,
        createdAt: String,
    ) {
        var rec = get(context, groupId) ?: awaitRecord(context, groupId) ?: return // unknown group → ignore

        if (rec.left) return

        // A sender missing from the cached member list triggers one refresh, because the cached
        // list may be stale. Senders already marked unverified skip the refresh.
        if (!isMine && rec.members.none { it.userId == senderId }) {
            if (senderId in rec.unverified) return // sender is known to be unverified
            rec = refresh(context, groupId) ?: return
            if (rec.members.none { it.userId == senderId }) return
        }
        // announcements: only the admins of the group can post in it (timer changes excepted)
        if (rec.adminsOnly && p.optString("k") != "timer") {
            if (rec.members.none { it.userId == senderId && it.role == 1 }) return
        }
        // A blank payload id falls back to the server id. The duplicate check relies on this id,
        // so a resend carrying the same payload id is dropped.
        val contentId = "g2-${p.optString("id").ifBlank { serverId }}"
        val existing = withContext(Dispatchers.IO) { MessagingDb.get(context).messages().byId(contentId) }
        if (existing != null) return // duplicates

        val body = p.optString("b")
        // Server time is used when it parses, otherwise the device clock. Expiry checks and row
        // timestamps both use this value.
        val eventTs = DisappearingMessages.serverMillis(createdAt) ?: System.currentTimeMillis()
        val message = if (p.optString("k") == "timer") {
            // Timer messages are never expiry-checked. They change the setting before their system
            // row is built.
            val ctl = DisappearingMessages.parseControl(body) ?: return
            DisappearingMessages.apply(context, groupId, ctl.seconds, eventTs)
            DecryptedMessage(
                id = contentId, sender = senderId,
                text = DisappearingMessages.systemText(
                    context, ctl.seconds, isMine, rec.names[senderId] ?: context.getString(R.string.someone),
                ),
                isFromMe = isMine, time = clock(eventTs), status = ro.lorrevel.messenger.data.model.MessageStatus.DELIVERED,
                serverId = serverId, messageType = "timer", timestamp = eventTs,
            )
        } else if (p.optString("k") == "file") {
            if (DisappearingMessages.isExpired(context, groupId, eventTs)) return
            val f = runCatching { JSONObject(body) }.getOrNull() ?: return
            // org.json returns the text "null" for a JSON null, so that text is rejected here
            // along with blanks.
            val key = p.optString("ap").takeIf { it.isNotBlank() && it != "null" } ?: return

            val row = DecryptedMessage(
                id = contentId, sender = senderId,
                text = "",
                isFromMe = isMine, time = clock(eventTs),
                status = if (isMine) ro.lorrevel.messenger.data.model.MessageStatus.SENT
                         else ro.lorrevel.messenger.data.model.MessageStatus.DELIVERED,
                serverId = serverId, messageType = "file",
                replySerial = key,
                attachmentName = f.optString("fileName").takeIf { it.isNotBlank() },
                attachmentMime = f.optString("mimeType").takeIf { it.isNotBlank() },
                attachmentSize = if (p.isNull("as")) null else p.optLong("as"),
                attachmentKey = f.optString("symmetricKeyBase64").takeIf { it.isNotBlank() },
                attachmentNonce = f.optString("fileNonce").takeIf { it.isNotBlank() },
                attachmentState = ro.lorrevel.messenger.data.model.AttachmentState.NOT_DOWNLOADED,
                timestamp = eventTs,
                voiceMs = f.takeIf { it.has("durationMs") }?.optLong("durationMs")?.takeIf { it > 0 },
                voiceWave = decodeWaveform(f.optStringOrNull("waveform")),
                viewOnce = f.opt("viewOnce") == true,
            )

            // Our own view-once file is stored already consumed.
            if (row.viewOnce && isMine) ViewOnce.consumed(row) else row
        } else if (p.optString("k") == "notice") {
            // notices: only admins of the group, or an announcer
            val isStaff = rec.members.any { it.userId == senderId && it.role == 1 }
            // Role 1 marks a group admin. Non-admins pass only when they are an announcer.
            if (!isStaff && !School.isAnnouncerOffline(context, senderId)) return
            if (DisappearingMessages.isExpired(context, groupId, eventTs)) return
            val notice = Notice.fromWire(p) ?: return
            // Reminders are scheduled only for other people's notices that have a deadline.
            if (!isMine) notice.deadline?.let {
                NoticeReminder.schedule(context, groupId, contentId, it)
            }
            DecryptedMessage(
                id = contentId, sender = senderId, text = notice.toJson(),
                isFromMe = isMine, time = clock(eventTs),
                status = if (isMine) ro.lorrevel.messenger.data.model.MessageStatus.SENT
                         else ro.lorrevel.messenger.data.model.MessageStatus.DELIVERED,
                serverId = serverId, messageType = "notice", timestamp = eventTs,
            )
        } else if (p.optString("k") == "poll") {
            if (DisappearingMessages.isExpired(context, groupId, eventTs)) return
            val poll = Poll.fromWire(p) ?: return
            DecryptedMessage(
                id = contentId, sender = senderId, text = poll.toJson(),
                isFromMe = isMine, time = clock(eventTs),
                status = if (isMine) ro.lorrevel.messenger.data.model.MessageStatus.SENT
                         else ro.lorrevel.messenger.data.model.MessageStatus.DELIVERED,
                serverId = serverId, messageType = "poll", timestamp = eventTs,
            )
        } else {
            if (DisappearingMessages.isExpired(context, groupId, eventTs)) return
            // mentions: who was named, and is it me
            val isStaffSender = rec.members.any { it.userId == senderId && it.role == 1 }
            if (!isMine) {
                val me = myId(context)
                val mentions = p.optJSONArray("m")?.let { ja ->
                    (0 until ja.length()).map { ja.optString(it) }
                }.orEmpty()
                // "*" mentions everyone, but only when a role 1 member sends it.
                if (me in mentions || ("*" in mentions && isStaffSender)) {
                    mentionedAt[groupId] = System.currentTimeMillis()
                }
                // the urgent flag: only from an admin who is also a manager
                if (p.optInt("u") == 1 && isStaffSender && School.isManagerOffline(context, senderId)) {
                    urgentAt[groupId] = System.currentTimeMillis()
                }
            }
            val r = p.optJSONObject("r")
            DecryptedMessage(
                id = contentId, sender = senderId, text = body,
                isFromMe = isMine, time = clock(eventTs),
                status = if (isMine) ro.lorrevel.messenger.data.model.MessageStatus.SENT
                         else ro.lorrevel.messenger.data.model.MessageStatus.DELIVERED,
                serverId = serverId,
                timestamp = eventTs,
                replyToId = r?.optStringOrNull("i"),
                replyToText = r?.optStringOrNull("p")?.take(200),
                replyToSender = r?.optStringOrNull("s"),
            )
        }
        persist(context, groupId, message)
        // remember which group the sender's message was routed to
        if (!isMine && message.messageType != "timer") {
            val text = when (message.messageType) {
                "file", "poll", "notice" -> ro.lorrevel.messenger.ui.chat.replyLabel(context, message)
                else -> body
            }
            synchronized(routed) { routed[serverId] = groupId to text }
            routedBySender[senderId] = Triple(System.currentTimeMillis(), groupId, text)
        }
        // The emit comes after persist, so collectors can already find the row.
        _incoming.tryEmit(groupId to message)
    }
}
