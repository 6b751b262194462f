/*
 * A one-argument callback that stores the given link in shared state.
 */
package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.runtime.MutableState

/** Sets the risky link state. */
class RiskyLinkSetter(
    private val riskyLink: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Replaces any link already held there.
        riskyLink.value = it
    }
}
