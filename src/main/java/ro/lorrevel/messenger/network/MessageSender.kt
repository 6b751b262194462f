package ro.lorrevel.messenger.network

import android.content.Context

import ro.lorrevel.messenger.crypto.signal.MultiDeviceSender
import ro.lorrevel.messenger.data.local.MessageEntity
import ro.lorrevel.messenger.ui.chat.ChatViewModel

/**
 * Sends a previously-persisted pending message through [MultiDeviceSender].
 */
object MessageSender {

    /**
     * Encodes the entity's text together with its reply metadata, sends it as a
     * "text" message to the contact via [MultiDeviceSender], and returns the
     * result if it is [MultiDeviceSender.Result.Sent], otherwise null.
     */
    suspend fun sendPendingMessage(
        context: Context,
        entity: MessageEntity,
        clientMessageId: String,
    ): MultiDeviceSender.Result.Sent? {
        // The reply fields are folded into the text itself, so they travel inside the single
        // payload.
        val wrapped = ChatViewModel.encodeOutgoingText(
            entity.text,
            entity.replyToMessageId,
            entity.replyToPreviewText,
            entity.replyToSenderId,
        )
        // clientMessageId is passed through unchanged, so the same pending message keeps one id
        // across retries.
        val result = MultiDeviceSender.send(
            context,
            entity.contactUserId,
            clientMessageId,
            wrapped.toByteArray(Charsets.UTF_8),
            "text",
        )
        // Any result other than Sent becomes null, so callers cannot tell failure kinds apart.
        return result as? MultiDeviceSender.Result.Sent
    }
}
