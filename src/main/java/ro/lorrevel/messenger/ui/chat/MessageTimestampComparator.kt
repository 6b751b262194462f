/*
 * Orders decrypted messages by their timestampMillis values, so sorting puts the oldest first.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class MessageTimestampComparator : Comparator<DecryptedMessage> {
    override fun compare(a: DecryptedMessage, b: DecryptedMessage): Int =
        compareValues(a.timestampMillis, b.timestampMillis)
}
