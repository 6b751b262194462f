package ro.lorrevel.messenger.crypto.signal

import android.content.Context

import ro.lorrevel.messenger.data.ViewOnce
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.toEntity
import ro.lorrevel.messenger.data.model.DecryptedMessage

/**
 * Stores a decrypted message of group [groupId].
 */
suspend fun persistMessage(context: Context, m: DecryptedMessage, groupId: String) {
    val dao = FirDatabase.getInstance(context).messageDao()
    // Any type other than the known special ones is stored as plain text.
    val type = m.messageType
    val storedType = if (type != "timer" && type != "file" && type != "poll" && type != "notice") "text" else type
    // ViewOnce.guard sees the entity after type normalisation, and whatever it returns is what
    // gets stored.
    val entity = m.copy(messageType = storedType)
        .toEntity(groupId, true)
        .let { ViewOnce.guard(context, it) }
    dao.upsert(entity)
}
