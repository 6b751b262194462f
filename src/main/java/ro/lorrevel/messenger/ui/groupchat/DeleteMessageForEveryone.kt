/*
 * Binds a message to a no-argument callback that forwards it to the view model's
 * delete-for-everyone.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class DeleteMessageForEveryone(private val viewModel: GroupChatViewModel, private val message: DecryptedMessage) : () -> Unit {
    override fun invoke() {
        viewModel.deleteMessageForEveryone(message)
    }
}
