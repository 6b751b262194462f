package ro.lorrevel.messenger.data

import android.content.Context
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage

/** The conversation with oneself: personal notes, kept under the account's own user id. */
object NotesToSelf {
    /** The notes conversation as a contact, or null when nobody is signed in. */
    fun contact(context: Context): Contact? {
        val storage = SecureKeyStorage(context)
        val me = storage.getUserId()?.takeIf { it.isNotBlank() } ?: return null
        return Contact(me, context.getString(R.string.notes_to_self), storage.getPublicKey().orEmpty())
    }
}
