package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Marks a message as the one being forwarded. */
class ForwardMessageAction(
    private val message: DecryptedMessage,
    private val forwardingMessage: MutableState<DecryptedMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any message already marked for forwarding, so one is held at a time.
        forwardingMessage.value = message
    }
}
