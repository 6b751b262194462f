/*
 * Wraps a lifecycle observer as a DisposableEffect result, so leaving composition removes the
 * observer from its owner's lifecycle.
 */
package ro.lorrevel.messenger.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
