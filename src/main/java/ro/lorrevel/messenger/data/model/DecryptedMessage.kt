/*
 * Holds one chat message together with its delivery status, attachment details, reply preview,
 * reactions, voice extras, pin time and view-once flag. Any argument left out falls back to a
 * plain, unedited, undeleted text message with no attachment downloaded.
 */
package ro.lorrevel.messenger.data.model

/**
 * As a data class, instances compare by value and are changed through copy. When timestampMillis
 * is left out, it is read from the system clock as each instance is built.
 */
data class DecryptedMessage(
    val id: String,
    val senderId: String,
    val text: String,
    val isMine: Boolean,
    val timestamp: String,
    val status: MessageStatus = MessageStatus.SENT,
    val serverId: String? = null,
    val messageType: String = "text",
    val attachmentPath: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null,
    val symmetricKeyBase64: String? = null,
    val fileNonce: String? = null,
    val attachmentState: AttachmentState = AttachmentState.NOT_DOWNLOADED,
    val localFileUri: String? = null,
    val timestampMillis: Long = System.currentTimeMillis(),
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    // Reply-to metadata
    val replyToMessageId: String? = null,
    val replyToPreviewText: String? = null,
    val replyToSenderId: String? = null,
    // Reactions
    val reactions: Map<String, String> = emptyMap(),
    // Voice attachment extras
    val voiceDurationMs: Long? = null,
    val voiceWaveform: List<Int>? = null,
    // Pin time, null when not pinned
    val pinnedAt: Long? = null,
    // View-once flag
    val viewOnce: Boolean = false
)
