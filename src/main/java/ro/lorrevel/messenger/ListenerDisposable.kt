package ro.lorrevel.messenger

import androidx.compose.runtime.DisposableEffectResult
import ro.lorrevel.messenger.network.ActiveChatRegistry
import ro.lorrevel.messenger.network.SocketManager

/** Payload of the socket "incomingCall" event. */
typealias SignalingMessage = org.json.JSONObject

// Unregisters the incoming call listener when the effect leaves composition.
class ListenerDisposable(
    private val listener: (SignalingMessage) -> Unit
) : DisposableEffectResult {
    // Also clears the hint that MainActivity is handling calls live.
    override fun dispose() {
        SocketManager.removeIncomingCallListener(listener)
        // Cleared after the listener is removed, so the hint does not stay true once this listener
        // is gone.
        ActiveChatRegistry.setMainActivityHandlesCallsLive(false)
    }
}
