/*
 * A no-argument callback that opens a view-once message by storing it in shared Compose state.
 */
package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Sets the view-once target message. */
class ViewOnceOpenAction(
    private val message: DecryptedMessage,
    private val viewOnceTarget: MutableState<DecryptedMessage?>,
) : () -> Unit {
    /**
     * Replaces any message already held in viewOnceTarget with this one.
     */
    override fun invoke() { viewOnceTarget.value = message }
}
