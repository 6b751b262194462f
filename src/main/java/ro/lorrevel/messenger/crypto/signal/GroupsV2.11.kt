package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import android.net.Uri
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ro.lorrevel.messenger.data.AttachmentTransfer
import ro.lorrevel.messenger.data.Notice
import ro.lorrevel.messenger.data.Poll
import ro.lorrevel.messenger.data.model.AttachmentState
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.data.model.MessageStatus

object GroupsV2 {

    /**
     * Posts a file the local user picked to the group. The message is stored as pending
     * first, then the file is prepared and uploaded and its metadata sent. The stored
     * message ends up SENT or FAILED. Returns whether it was delivered.
     */
    suspend fun postOwnFile(
        context: Context,
        groupId: String,
        uri: Uri,
        mimeType: String?,
        fileName: String?,
        voiceDurationMs: Long? = null,
        voiceWaveform: List<Int>? = null,
    ): Boolean {
        // Without a local id, nothing is stored or sent.
        val myId = myId(context) ?: return false
        // The same id goes out to the group, while the stored copy carries it with a "local-"
        // prefix.
        val messageId = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()
        val optimistic = DecryptedMessage(
            id = "local-$messageId", fromId = myId, body = "", outgoing = true, sent = clock(timestamp),
            status = MessageStatus.PENDING, kind = "file", fileName = fileName, fileKind = mimeType,
            attachmentState = AttachmentState.DOWNLOADED, localFileUri = uri.toString(), receivedAt = timestamp,
            voiceDurationMs = voiceDurationMs, voiceWaveform = voiceWaveform,
        )
        // The message is stored as PENDING before the slower preparation and upload. Every later
        // persist is a copy of this message, so it keeps the same "local-" id.
        persist(context, groupId, optimistic)
        val prepared = AttachmentTransfer.prepare(
            context, uri, mimeType, fileName, allMetaV2(context, groupId),
        )
        // When preparation fails, nothing is uploaded or sent, and the pending entry is marked
        // FAILED.
        if (prepared == null) {
            persist(context, groupId, optimistic.copy(status = MessageStatus.FAILED))
            return false
        }
        // If there is no own copy, the message keeps the URI the user picked.
        val uploaded = optimistic.copy(
            attachmentPath = prepared.attachmentPath, fileSize = prepared.size, attachmentKey = prepared.keyBase64,
            attachmentNonce = prepared.nonce, fileKind = prepared.mimeType, localFileUri = prepared.ownCopyUri ?: optimistic.localFileUri,
        )
        persist(context, groupId, uploaded)
        // Any exception from building the metadata or sending counts as not delivered. Only the
        // first element of sendFile's result is used.
        val delivered = try {
            val json = prepared.metadataJson(voiceDurationMs, voiceWaveform)
            sendFile(context, groupId, messageId, json, prepared.attachmentPath, prepared.size).first
        } catch (e: Exception) { false }
        // From here the stored status is always SENT or FAILED, never left PENDING.
        persist(context, groupId, uploaded.copy(status = if (delivered) MessageStatus.SENT else MessageStatus.FAILED))
        return delivered
    }

    /** A text message to the group, optionally replying to a message, tagging members or marked urgent. */
    suspend fun sendText(
        context: Context,
        groupId: String,
        messageId: String,
        text: String,
        reply: ReplyRef? = null,
        /** The people this message tags; at most 64 are sent. */
        mentions: List<String> = emptyList(),
        /** Marks the message as urgent. */
        urgent: Boolean = false,
    ): Pair<Boolean, String?> {
        val json = JSONObject().put("k", "msg").put("id", messageId).put("b", text)
        // "u" is only present for urgent messages.
        if (urgent) json.put("u", 1)
        if (reply != null) {
            json.put("r", JSONObject()
                .put("i", reply.targetId)
                .put("p", reply.preview.take(200)) // a preview, never the whole quoted body
                .put("s", reply.senderId))
        }
        // The "m" key is left out when nobody is tagged. Mentions after the 64th are dropped.
        if (mentions.isNotEmpty()) json.put("m", JSONArray(mentions.take(64)))
        return send(context, groupId, json)
    }

    /**
     * The sender's notice to the group: its text plus its deadline,
     * or JSON null when there is no deadline.
     */
    suspend fun sendNotice(
        context: Context,
        groupId: String,
        messageId: String,
        notice: Notice,
    ): Pair<Boolean, String?> = send(
        context,
        groupId,
        JSONObject()
            .put("k", "notice")
            .put("id", messageId)
            .put("b", notice.text)
            .put("d", notice.deadline ?: JSONObject.NULL),
    )

    /**
     * A poll to the whole group: its question, its options and whether
     * more than one option may be chosen.
     */
    suspend fun sendPoll(context: Context, groupId: String, messageId: String, poll: Poll): Pair<Boolean, String?> =
        send(
            context, groupId,
            JSONObject()
                .put("k", "poll")
                .put("id", messageId)
                .put("q", poll.question)
                .put("o", org.json.JSONArray(poll.options))
                .put("mu", poll.multi),
        )

}
