/*
 * Converts between DecryptedMessage and the Room MessageEntity in both directions, copying most
 * fields one to one and flattening the rest into columns Room can store. Enum fields are stored by
 * their name and parsed back with fixed fallbacks. Reactions go through JSON and the voice
 * waveform through CSV, using the helper functions below. The conversation id and group flag come
 * from the caller in toEntity, and toDecrypted does not pass them back.
 */
package ro.lorrevel.messenger.data.local

import org.json.JSONObject
import ro.lorrevel.messenger.data.model.AttachmentState
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.data.model.MessageStatus

/**
 * Conversii message <-> entitate Room. Reactiile (Map<String,String>) se
 * serializeaza ca obiect JSON; waveform-ul (List<Int>) ca CSV.
 */

fun DecryptedMessage.toEntity(conversationId: String, isGroup: Boolean = false) = MessageEntity(
    id = id,
    contactUserId = conversationId,
    senderId = senderId,
    text = text,
    isMine = isMine,
    timestampMillis = timestampMillis,
    timestampDisplay = timestamp,
    status = status.name,
    serverId = serverId,
    messageType = messageType,
    attachmentPath = attachmentPath,
    fileName = fileName,
    mimeType = mimeType,
    fileSize = fileSize,
    symmetricKeyBase64 = symmetricKeyBase64,
    fileNonce = fileNonce,
    attachmentState = attachmentState.name,
    localFileUri = localFileUri,
    isEdited = isEdited,
    isDeleted = isDeleted,
    replyToMessageId = replyToMessageId,
    replyToPreviewText = replyToPreviewText,
    replyToSenderId = replyToSenderId,
    reactionsJson = encodeReactions(reactions),
    voiceDurationMs = voiceDurationMs,
    voiceWaveformCsv = encodeWaveform(voiceWaveform),
    isGroupMessage = isGroup,
    pinnedAt = pinnedAt,
    viewOnce = viewOnce,
)

/**
 * A stored status or attachment state that no longer names an enum constant falls back to SENT or
 * NOT_DOWNLOADED, so the row still loads instead of throwing.
 */
fun MessageEntity.toDecrypted() = DecryptedMessage(
    id = id,
    senderId = senderId,
    text = text,
    isMine = isMine,
    timestamp = timestampDisplay,
    status = runCatching { MessageStatus.valueOf(status) }.getOrDefault(MessageStatus.SENT),
    serverId = serverId,
    messageType = messageType,
    attachmentPath = attachmentPath,
    fileName = fileName,
    mimeType = mimeType,
    fileSize = fileSize,
    symmetricKeyBase64 = symmetricKeyBase64,
    fileNonce = fileNonce,
    attachmentState = runCatching { AttachmentState.valueOf(attachmentState) }
        .getOrDefault(AttachmentState.NOT_DOWNLOADED),
    localFileUri = localFileUri,
    timestampMillis = timestampMillis,
    isEdited = isEdited,
    isDeleted = isDeleted,
    replyToMessageId = replyToMessageId,
    replyToPreviewText = replyToPreviewText,
    replyToSenderId = replyToSenderId,
    reactions = decodeReactions(reactionsJson),
    voiceDurationMs = voiceDurationMs,
    voiceWaveform = decodeWaveform(voiceWaveformCsv),
    pinnedAt = pinnedAt,
    viewOnce = viewOnce,
)

/**
 * An empty map is stored as null, not "{}", and decodeReactions turns null back into an empty map.
 * For example, {"a" to "x"} becomes {"a":"x"}.
 */
fun encodeReactions(reactions: Map<String, String>): String? =
    if (reactions.isEmpty()) null else JSONObject().apply { reactions.forEach { (k, v) -> put(k, v) } }.toString()

fun decodeReactions(json: String?): Map<String, String> {
    if (json.isNullOrBlank()) return emptyMap()
    return try {
        val obj = JSONObject(json)
        // Any parse failure drops every reaction and returns an empty map, never a partial one.
        obj.keys().asSequence().associateWith { obj.getString(it) }
    } catch (e: Exception) { emptyMap() }
}

/**
 * Both a null and an empty list are stored as null. For example, [3, 10, 7] becomes "3,10,7".
 */
fun encodeWaveform(waveform: List<Int>?): String? =
    if (waveform.isNullOrEmpty()) null else waveform.joinToString(",")

fun decodeWaveform(csv: String?): List<Int>? {
    if (csv.isNullOrBlank()) return null
    // Spaces around tokens are tolerated by trim(). A single bad token, as in "3,,7", makes the
    // whole waveform null.
    return try { csv.split(",").map { it.trim().toInt() } } catch (e: Exception) { null }
}
