package ro.lorrevel.messenger.ui.chat

import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Set a message as the reply-to target. */
internal class ReplyToMessageAction(
    private val message: DecryptedMessage,
    private val replyingToDelegate: MutableState<DecryptedMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Only the target is set; unlike editing, the composer text is left as it is.
        replyingToDelegate.value = message
    }
}
