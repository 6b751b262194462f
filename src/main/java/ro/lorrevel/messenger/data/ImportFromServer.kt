package ro.lorrevel.messenger.data

import android.content.Context

import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Seed the local contact list from the server while the server list is
 * active. Server friends that are neither saved nor blocked become saved
 * contacts; server-blocked users are recorded as blocks.
 */
internal suspend fun importFromServer(context: Context) {
    if (!ContactBook.serverListActive()) return
    val token = SecureKeyStorage(context).getAuthToken() ?: return
    val auth = "Bearer $token"
    // An exception stops the import and keeps whatever was saved before it.
    try {
        val repo = ContactsRepository(context)
        val known = repo.getAllContacts().map { it.userId }.toHashSet()
        var changed = false
        val friends = RetrofitClient.api.getAllFriends(auth)
            .let { if (it.isSuccessful) it.body() else null }
        friends?.forEach { f ->
            if (f.id !in known && !ContactBook.isBlocked(context, f.id)) {
                repo.saveContact(Contact(f.id, f.username, f.public_key))
                changed = true
            }
        }
        // Runs even if the friends call failed; an unsuccessful response skips only that part.
        val blocked = RetrofitClient.api.getBlockedContacts(auth)
            .let { if (it.isSuccessful) it.body() else null }
        blocked?.forEach { b ->
            if (!ContactBook.isBlocked(context, b.id)) {
                ContactBook.setBlocked(context, b.id, b.username)
            }
        }
        // Only saved contacts set changed; recording blocks does not.
        if (changed) ContactBook.onChanged(context)
    } catch (e: Exception) { /* best effort */ }
}
