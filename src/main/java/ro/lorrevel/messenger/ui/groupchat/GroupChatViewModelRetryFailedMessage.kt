/*
 * Rebuilds the upload description of a failed file message from its stored path, size, key and
 * nonce and sends it to the group again. It then marks the message SENT or FAILED under the same
 * id.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.data.AttachmentTransfer
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.data.model.MessageStatus

/** Re-sends a failed file message under its shared id and updates its status. */
internal suspend fun resendFailedMessage(message: DecryptedMessage, model: GroupChatViewModel, id: String) {
    // The first argument is passed as null. A missing size becomes 0, and a missing MIME type or
    // name falls back to the fixed defaults.
    val prepared = AttachmentTransfer.Prepared(
        null,
        message.attachmentPath!!,
        message.fileSize ?: 0L,
        message.symmetricKeyBase64!!,
        message.fileNonce!!,
        message.mimeType ?: "application/octet-stream",
        message.fileName ?: "fisier"
    )
    val metadataJson = prepared.metadataJson(message.voiceDurationMs, message.voiceWaveform)
    
    val sent = try {
        // Only the first element of the returned pair is used, as the success flag.
        GroupsV2.sendFile(
            model.context, model.group.groupId, GroupsV2.sharedId(id),
            metadataJson, prepared.attachmentPath, message.fileSize ?: 0L
        ).first
    } catch (e: Exception) {
        false
    }
    
    model.updateMessageStatus(id, if (sent) MessageStatus.SENT else MessageStatus.FAILED, null)
}
