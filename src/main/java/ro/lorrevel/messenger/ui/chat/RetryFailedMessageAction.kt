/*
 * A no-argument callback that asks ChatViewModel to retry one message, passing only its id.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class RetryFailedMessageAction(
    private val viewModel: ChatViewModel,
    private val message: DecryptedMessage
) : () -> Unit {
    override fun invoke() =
        viewModel.retryFailedMessage(message.id)
}
