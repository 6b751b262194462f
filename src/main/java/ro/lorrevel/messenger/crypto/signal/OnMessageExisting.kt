package ro.lorrevel.messenger.crypto.signal

import android.content.Context

import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.MessageEntity

/** The message already stored under [id], if any. */
suspend fun onMessageExisting(context: Context, id: String): MessageEntity? =
    FirDatabase.getInstance(context).messageDao().getById(id)
