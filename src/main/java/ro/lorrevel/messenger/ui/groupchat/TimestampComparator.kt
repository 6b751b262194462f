/*
 * Orders messages by timestampMillis, ascending. Equal timestamps compare as 0, so a stable sort
 * keeps their existing order.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Sortare după `timestampMillis`. */
class TimestampComparator : Comparator<DecryptedMessage> {
    override fun compare(x: DecryptedMessage, y: DecryptedMessage): Int =
        compareValues(x.timestampMillis, y.timestampMillis)
}
