package ro.lorrevel.messenger.data

import android.content.Context

import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.MultiDeviceSender
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Block a user: drop them from contacts and pending requests, record the
 * block and forget their access key. While the server list is active the
 * server is told too, through the block endpoint when the metadata message
 * was not sent.
 */
internal suspend fun blockUser(context: Context, userId: String, username: String) {
    ContactsRepository(context).removeContact(userId)
    ContactBook.removeIncoming(context, userId)
    ContactBook.removeOutgoing(context, userId)
    // Local state changes first, so the block holds even if the server is never told.
    ContactBook.setBlocked(context, userId, username)
    SealedSender.forgetContactAccessKey(context, userId)
    // The endpoint is called only when metaV2 returns false, and its errors are swallowed so the
    // local block still completes.
    if (ContactBook.serverListActive() && !MultiDeviceSender.metaV2(context, userId)) {
        try {
            RetrofitClient.api.blockContact(
                userId,
                "Bearer ${SecureKeyStorage(context).getAuthToken() ?: ""}"
            )
        } catch (e: Exception) { /* best effort */ }
    }
    SealedSender.onBlocked(context)
    ContactBook.onChanged(context)
}
