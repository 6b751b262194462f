/*
 * A no-argument callback that asks the view model to retry one message, identified only by its id.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Retries a failed message. */
class RetryMessageAction(
    private val viewModel: GroupChatViewModel, private val message: DecryptedMessage,
) : () -> Unit {
    override fun invoke() { viewModel.retryFailedMessage(message.id) }
}
