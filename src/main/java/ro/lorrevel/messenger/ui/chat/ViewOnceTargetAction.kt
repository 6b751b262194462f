/*
 * A no-argument callback that writes one message into shared Compose state as the view-once
 * target, replacing any earlier value.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class ViewOnceTargetAction(
    private val message: DecryptedMessage,
    private val viewOnceTarget: MutableState<DecryptedMessage?>
) : () -> Unit {
    override fun invoke() {
        viewOnceTarget.value = message
    }
}
