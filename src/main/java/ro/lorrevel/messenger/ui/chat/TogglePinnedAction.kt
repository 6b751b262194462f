/*
 * A no-argument callback that flips one message's pinned state through ChatViewModel.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class TogglePinnedAction(
    private val viewModel: ChatViewModel,
    private val message: DecryptedMessage
) : () -> Unit {
    /**
     * A null pinnedAt on the captured message means unpinned, so this pins; any non-null value
     * unpins.
     */
    override fun invoke() =
       viewModel.setPinned(message, message.pinnedAt == null)
}
