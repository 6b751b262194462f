package ro.lorrevel.messenger.ui.chat

import android.content.Context
import ro.lorrevel.messenger.crypto.signal.SecurityCode
import ro.lorrevel.messenger.data.Contact

/** Mark the current security code as verified after a scan. */
internal fun markVerified(
    context: Context,
    contact: Contact,
    current: SecurityCode.Result,
): Boolean = SecurityCode.setVerified(context, contact.userId, current, true)
