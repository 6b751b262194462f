/*
 * Pairs a lifecycle owner with the observer registered on it, so Compose's effect cleanup can
 * unregister it.
 */
package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Detaches the lifecycle observer when the effect leaves composition.
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal the owner keeps the observer and still delivers lifecycle events to
        // it after the screen is gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
