/*
 * A no-argument callback that enters edit mode by writing one message into two shared Compose
 * states.
 */
package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Enters edit mode for a message. */
class EditMessageAction(
    private val message: DecryptedMessage,
    private val editingMessage: MutableState<DecryptedMessage?>,
    private val editingText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editingMessage.value = message
        // Overwrites any earlier contents of editingText with this message's text.
        editingText.value = message.text
    }
}
