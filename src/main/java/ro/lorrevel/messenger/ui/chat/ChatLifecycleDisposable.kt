package ro.lorrevel.messenger.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Detach the lifecycle observer when the chat leaves composition. */
internal class ChatLifecycleDisposable(
    private val chatLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer would stay registered on the owner after the chat is gone.
        chatLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
