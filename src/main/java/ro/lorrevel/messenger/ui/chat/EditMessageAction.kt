package ro.lorrevel.messenger.ui.chat

import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Start editing the message: fill the composer with its text. */
internal class EditMessageAction(
    private val message: DecryptedMessage,
    private val editingMessageDelegate: MutableState<DecryptedMessage?>,
    private val editingTextDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Points the composer at this message and replaces any draft it held with the message text.
     */
    override fun invoke() {
        editingMessageDelegate.value = message
        editingTextDelegate.value = message.text
    }
}
