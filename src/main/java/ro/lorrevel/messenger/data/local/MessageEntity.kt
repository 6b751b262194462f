/*
 * Holds one stored chat message as a flat record: text and delivery fields, optional attachment
 * and encryption details, plus reply, reaction, voice and pin data.
 */
package ro.lorrevel.messenger.data.local

/**
 * Only the fields from isEdited onward have defaults, so callers must pass every earlier field,
 * nullable ones included.
 */
data class MessageEntity(
    val id: String,
    val contactUserId: String,
    val senderId: String,
    val text: String,
    val isMine: Boolean,
    val timestampMillis: Long,
    val timestampDisplay: String,
    val status: String,
    val serverId: String?,
    val messageType: String,
    val attachmentPath: String?,
    val fileName: String?,
    val mimeType: String?,
    val fileSize: Long?,
    val symmetricKeyBase64: String?,
    val fileNonce: String?,
    val attachmentState: String,
    val localFileUri: String?,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val replyToMessageId: String? = null,
    val replyToPreviewText: String? = null,
    val replyToSenderId: String? = null,
    val reactionsJson: String? = null,
    val voiceDurationMs: Long? = null,
    val voiceWaveformCsv: String? = null,
    val isGroupMessage: Boolean = false,
    val pinnedAt: Long? = null,
    val viewOnce: Boolean = false
)
