/*
 * Calls dispose on the given ChatsViewModel when a DisposableEffect leaves composition.
 */
package ro.lorrevel.messenger.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class ViewModelDisposable(
    private val viewModel: ChatsViewModel
) : DisposableEffectResult {
    override fun dispose() = viewModel.dispose()
}
