package ro.lorrevel.messenger

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.ContactsRepository

// Populate the peer name on the call screen: resolve it from the local
// contacts first, fall back to asking the server, and swap it in if the
// call screen still shows this caller.
internal suspend fun updateCallerName(
    secureStorage: SecureKeyStorage,
    fromUserId: String,
    ctx: Context,
    currentScreen: MutableState<Screen>,
) {
    val username: String? = withContext(Dispatchers.IO) {
        // Contacts are read off the main thread; an unknown caller gives null and falls through to
        // the server lookup.
        ContactsRepository(ctx).getAllContacts().find { it.userId == fromUserId }?.username
    }
    // Login required: without a token nothing is updated.
    val token = secureStorage.getAuthToken() ?: return
    val resolved = username ?: fetchUsernameForUserId(token, fromUserId)
    if (resolved != null) {
        val screen = currentScreen.value
        // Re-read after the suspending lookups: if the call ended or another caller is shown, the
        // name is dropped.
        if (screen is Screen.Call && screen.contactUserId == fromUserId) {
            currentScreen.value = screen.copy(contactUsername = resolved)
        }
    }
}
