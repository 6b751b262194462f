/*
 * A no-argument callback that writes one message into shared Compose state as the message being
 * forwarded, replacing any earlier value.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class ForwardMessageAction(
    private val message: DecryptedMessage,
    private val forwardingMessage: MutableState<DecryptedMessage?>
) : () -> Unit {
    override fun invoke() {
        forwardingMessage.value = message
    }
}
