package ro.lorrevel.messenger.ui.chat

import android.content.Context
import ro.lorrevel.messenger.crypto.signal.SecurityCode
import ro.lorrevel.messenger.data.Contact

/** Flip the verified mark of the current security code. */
internal fun toggleVerified(
    context: Context,
    contact: Contact,
    current: SecurityCode.Result,
): Boolean = SecurityCode.setVerified(context, contact.userId, current, !current.verified)
