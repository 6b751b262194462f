package ro.lorrevel.messenger.ui.chat

import androidx.compose.runtime.MutableState

/** Open a shared photo full-screen. */
internal class SetFullScreenImageAction(
    private val fullScreenImageUriDelegate: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(uri: String) {
        // Replaces any image already shown; the uri is not checked here.
        fullScreenImageUriDelegate.value = uri
    }
}
