/*
 * Builds a click handler that passes the summary's group, then its contact, to their callbacks. A
 * null one is skipped, so both callbacks can fire.
 */
package ro.lorrevel.messenger.ui.home

import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.Group

internal fun ChatSummaryClick(
    summary: ChatSummary,
    onGroupSelected: (Group) -> Unit,
    onChatSelected: (Contact) -> Unit
): () -> Unit = {
    summary.group?.let { onGroupSelected(it) }
    summary.contact?.let { onChatSelected(it) }
}
