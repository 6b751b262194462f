/*
 * Callback that takes a reaction string and sends it for the bound message through the view model.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class SendReactionAction(private val viewModel: GroupChatViewModel, private val message: DecryptedMessage) : (String) -> Unit {
    override fun invoke(reaction: String) {
        viewModel.sendReaction(message, reaction)
    }
}
