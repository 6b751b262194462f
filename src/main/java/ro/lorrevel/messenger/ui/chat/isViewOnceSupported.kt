/*
 * Suspending pass-through that asks ChatViewModel whether view-once is supported.
 */
package ro.lorrevel.messenger.ui.chat

internal suspend fun isViewOnceSupported(viewModel: ChatViewModel): Boolean = viewModel.viewOnceSupported()
