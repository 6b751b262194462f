package ro.lorrevel.messenger.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ConversationPrefs
import ro.lorrevel.messenger.data.Group

internal fun LazyListScope.ChatSummaryItemContent(
    items: List<ChatSummary>,
    onGroupSelected: (Group) -> Unit,
    onChatSelected: (Contact) -> Unit,
    context: Context,
    prefsDelegate: State<ConversationPrefs.Snapshot>
) {
    // Muted only while mutedUntil is later than now, and a missing entry counts as 0. Expiry shows
    // on the next recomposition.
    items(items) { summary ->
        val isMuted = (prefsDelegate.value.mutedUntil[summary.conversationId] ?: 0L) > System.currentTimeMillis()
        // Any key in archivedAt counts as archived, whatever its value.
        val isArchived = summary.conversationId in prefsDelegate.value.archivedAt

        ChatSummaryRow(
            summary = summary,
            isMuted = isMuted,
            isArchived = isArchived,
            onClick = remember(summary, onGroupSelected, onChatSelected) {
                ChatSummaryClick(summary, onGroupSelected, onChatSelected)
            },
            onToggleArchive = remember(context, summary) {
                // Keyed on context and summary, the only inputs the handlers capture.
                ArchiveToggle(context, summary)
            },
            onSetMute = remember(context, summary) {
                MuteChange(context, summary)
            }
        )
    }
}
