/*
 * Callback that writes a given image URI into the shared full-screen state holder.
 */
package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.runtime.MutableState

internal class OpenFullScreenImage(private val fullScreenImageUri: MutableState<String?>) : (String) -> Unit {
    override fun invoke(uri: String) {
        fullScreenImageUri.value = uri
    }
}
