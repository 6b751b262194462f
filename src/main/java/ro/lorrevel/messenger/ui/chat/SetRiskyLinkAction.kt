/*
 * Writes each link string it receives into shared Compose state.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.runtime.MutableState

internal class SetRiskyLinkAction(
    private val riskyLink: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        riskyLink.value = it
    }
}
