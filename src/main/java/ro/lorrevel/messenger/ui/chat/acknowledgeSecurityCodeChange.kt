/*
 * Records that the user acknowledged a contact's security code change, passing SecurityCode only
 * the contact's userId.
 */
package ro.lorrevel.messenger.ui.chat

import android.content.Context
import ro.lorrevel.messenger.crypto.signal.SecurityCode
import ro.lorrevel.messenger.data.Contact

internal fun acknowledgeSecurityCodeChange(context: Context, contact: Contact) {
    SecurityCode.acknowledgeChange(context, contact.userId)
}
