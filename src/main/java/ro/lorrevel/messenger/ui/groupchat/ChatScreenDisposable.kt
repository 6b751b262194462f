/*
 * Compose calls dispose once the effect leaves; it clears the registered active group, halts voice
 * playback, then releases the view model, in that order.
 */
package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.runtime.DisposableEffectResult

import ro.lorrevel.messenger.media.VoicePlaybackController
import ro.lorrevel.messenger.network.ActiveChatRegistry

// Teardown when the group chat screen leaves composition.
class ChatScreenDisposable(
    private val viewModel: GroupChatViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        ActiveChatRegistry.setActiveGroup(null)
        VoicePlaybackController.stop()
        viewModel.dispose()
    }
}
