/*
 * A no-argument callback that toggles a message's pin through the view model.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Toggle pin state on a message. */
class TogglePinAction(
    private val viewModel: GroupChatViewModel, private val message: DecryptedMessage,
) : () -> Unit {
    override fun invoke() {
        // Passes true when pinnedAt is null and false when it is set.
        viewModel.setPinned(message, message.pinnedAt == null)
    }
}
