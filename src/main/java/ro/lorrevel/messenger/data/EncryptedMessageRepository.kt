package ro.lorrevel.messenger.data

import android.content.Context
import ro.lorrevel.messenger.data.local.FirDatabase

/**
 * Local store of the decrypted 1:1 messages, kept in the account's encrypted database.
 */
class EncryptedMessageRepository(context: Context) {
    private val dao = FirDatabase.getInstance(context).messageDao()

    /** Deletes every message of the conversation with [contactUserId] from this device. */
    suspend fun wipeConversation(contactUserId: String) = dao.deleteAllForContact(contactUserId)
}
