/*
 * Builds a callback that saves a conversation's archived flag through ConversationPrefs. It shows
 * a short confirmation toast only when archiving; unarchiving stays silent.
 */
package ro.lorrevel.messenger.ui.home

import android.content.Context
import android.widget.Toast
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.ConversationPrefs

internal fun ArchiveToggle(
    context: Context,
    summary: ChatSummary
): (Boolean) -> Unit = { archived ->
    ConversationPrefs.setArchived(context, summary.conversationId, archived)
    if (archived) {
        Toast.makeText(
            context,
            context.getString(R.string.archived_toast),
            Toast.LENGTH_SHORT
        ).show()
    }
}
