/*
 * Suspends for 60 seconds, then disposes the given ChatViewModel; if the coroutine is cancelled
 * during the wait, disposal is skipped.
 */
package ro.lorrevel.messenger.ui.groupchat

import kotlinx.coroutines.delay
import ro.lorrevel.messenger.ui.chat.ChatViewModel

/** Dispose amânat ChatViewModel-ului de forward. */
internal class DelayedDispose(
    private val vm: ChatViewModel,
) {
    suspend fun run() {
        delay(60_000)
        vm.dispose()
    }
}
