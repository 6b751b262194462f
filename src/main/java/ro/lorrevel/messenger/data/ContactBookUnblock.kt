package ro.lorrevel.messenger.data

import android.content.Context

import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

/** Removes the block locally and, while the server list is active, on the server too. */
internal suspend fun ContactBook.unblockAndRefresh(context: Context, userId: String) {
    // The block is cleared locally first, so it is gone even if the server call fails or the
    // server list is inactive.
    setBlocked(context, userId, null)
    if (serverListActive()) {
        try {
            RetrofitClient.api.unblockContact(
                userId,
                "Bearer ${SecureKeyStorage(context).getAuthToken().orEmpty()}"
            )
        } catch (e: Exception) {
            // Best effort: the local block is already gone.
        }
    }
    // This runs whether or not the server call succeeded.
    ContactBook.onChanged(context)
}
