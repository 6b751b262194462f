/*
 * A no-argument callback bound to one message and one view model.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Downloads the attachment of a message. */
class DownloadAttachmentAction(
    private val viewModel: GroupChatViewModel, private val message: DecryptedMessage,
) : () -> Unit {
    /**
     * Each invocation calls downloadAttachment with the same captured message.
     */
    override fun invoke() { viewModel.downloadAttachment(message) }
}
