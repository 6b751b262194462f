package ro.lorrevel.messenger.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.network.SocketManager

/**
 * Stop watching this peer's presence when the chat leaves composition, and clear any typing we
 * showed.
 */
internal class ContactPresenceDisposable(
    private val contact: Contact,
) : DisposableEffectResult {
    override fun dispose() {
        SocketManager.unsubscribePresence(contact.userId)
        // Sends typing false so the peer is not left seeing us typing after we leave.
        SocketManager.sendTyping(contact.userId, false)
    }
}
