/*
 * A no-argument callback, bound to one message, that asks ChatViewModel to download that message's
 * attachment.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class DownloadAttachmentAction(
    private val viewModel: ChatViewModel,
    private val message: DecryptedMessage
) : () -> Unit {
    override fun invoke() =
        viewModel.downloadAttachment(message)
}
