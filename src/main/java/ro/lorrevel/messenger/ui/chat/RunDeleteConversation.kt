/*
 * Clears the local history off the main thread, then calls onDone.
 */
package ro.lorrevel.messenger.ui.chat

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.runDeleteConversation(onDone: () -> Unit) {
    try {
        withContext(Dispatchers.IO) {
            deleteStoredMessages()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Log.e("ChatViewModel", "Eroare la ștergerea istoricului local", t)
    }
    // Runs after success or a logged failure, but not after cancellation.
    onDone()
}
