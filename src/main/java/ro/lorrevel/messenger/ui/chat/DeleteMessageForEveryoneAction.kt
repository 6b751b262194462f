package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Delete the message for everyone in the chat. */
internal class DeleteMessageForEveryoneAction(
    private val viewModel: ChatViewModel,
    private val message: DecryptedMessage,
) : () -> Unit {
    override fun invoke() {
        // Acts on the message captured when the action was built.
        viewModel.deleteMessageForEveryone(message)
    }
}
