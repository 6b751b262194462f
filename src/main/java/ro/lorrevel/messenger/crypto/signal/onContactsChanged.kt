package ro.lorrevel.messenger.crypto.signal

import android.content.Context

suspend fun onContactsChanged(context: Context) {
    // Passes the application context, never the caller's own Activity or Service context.
    SealedSender.maintain(context.applicationContext)
}
