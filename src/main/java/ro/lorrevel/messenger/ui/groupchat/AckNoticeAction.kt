/*
 * A no-argument callback that, when invoked, hands its captured notice message to the view model's
 * ackNotice.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Acknowledges a notice message. */
class AckNoticeAction(
    private val viewModel: GroupChatViewModel, private val message: DecryptedMessage,
) : () -> Unit {
    override fun invoke() { viewModel.ackNotice(message) }
}
