package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Send an emoji reaction on a message. */
internal class SendReactionAction(
    private val viewModel: ChatViewModel,
    private val message: DecryptedMessage,
) : (String) -> Unit {
    override fun invoke(reaction: String) {
        // The reaction string is passed through unchanged, with the message captured at
        // construction.
        viewModel.sendReaction(message, reaction)
    }
}
