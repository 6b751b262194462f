/*
 * Stops the active-chat marker, voice playback and the view model together when the chat screen
 * leaves composition.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import ro.lorrevel.messenger.media.VoicePlaybackController
import ro.lorrevel.messenger.network.ActiveChatRegistry

class ChatDisposeEffect(private val viewModel: ChatViewModel) : DisposableEffectResult {
    override fun dispose() {
        ActiveChatRegistry.setActive(null)
        VoicePlaybackController.stop()
        viewModel.dispose()
    }
}
