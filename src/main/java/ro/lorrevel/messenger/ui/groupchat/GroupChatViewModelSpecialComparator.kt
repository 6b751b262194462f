/*
 * Orders messages by pinnedAt, newest first. compareValues ranks null lowest, so unpinned messages
 * sort last.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Orders messages by pin time, most recently pinned first. */
internal class GroupChatViewModelSpecialComparator<T> : Comparator<DecryptedMessage> {
    override fun compare(a: DecryptedMessage, b: DecryptedMessage): Int {
        return compareValues(b.pinnedAt, a.pinnedAt)
    }
}
