/*
 * Renders the chats list. For each ChatSummary, the list extension works out the muted and
 * archived state from the shared ConversationPrefs state. It then gives a ChatSummaryRow those
 * flags plus remembered callbacks built by ChatSummaryClick, ArchiveToggle and MuteChange. Each
 * row shows avatar, name, time, delivery mark, preview and unread badge, and it holds its own menu
 * and mute-dialog state. A long press opens the menu, whose mute entry either clears the mute at
 * once or opens MuteDialog first. chatListTime formats timestamps for both this list and the
 * search results.
 */
package ro.lorrevel.messenger.ui.home

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ConversationPrefs
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.ui.common.ContactAvatar
import ro.lorrevel.messenger.ui.common.MuteDialog

/**
 * This extension is not itself composable; it registers one lazy item per summary. The item lambda
 * is the composable scope where remember and the reads of prefsDelegate run, so a prefs change
 * recomposes the visible rows.
 */
internal fun LazyListScope.ChatSummaryItemContent(
    items: List<ChatSummary>,
    onGroupSelected: (Group) -> Unit,
    onChatSelected: (Contact) -> Unit,
    context: Context,
    prefsDelegate: State<ConversationPrefs.State>
) {
    // There is no key, so each row's remembered state is tied to its position in the list rather
    // than to its conversation.
    items(items) { summary ->
        val isMuted = (prefsDelegate.value.mutedUntil[summary.conversationId] ?: 0L) > System.currentTimeMillis()
        // Archived status is only the key's presence in archivedAt; the stored value is not read
        // here.
        val isArchived = summary.conversationId in prefsDelegate.value.archivedAt

        ChatSummaryRow(
            summary = summary,
            isMuted = isMuted,
            isArchived = isArchived,
            onClick = remember(summary, onGroupSelected, onChatSelected) {
                ChatSummaryClick(summary, onGroupSelected, onChatSelected)
            },
            onToggleArchive = remember(context, summary) {
                ArchiveToggle(context, summary)
            },
            onSetMute = remember(context, summary) {
                MuteChange(context, summary)
            }
        )
    }
}

/**
 * One conversation in the chats list: avatar, name, time, preview and unread count. A long press
 * opens the archive and mute menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatSummaryRow(
    summary: ChatSummary,
    isMuted: Boolean,
    isArchived: Boolean,
    onClick: () -> Unit,
    onToggleArchive: (Boolean) -> Unit,
    onSetMute: (Long?) -> Unit,
) {
    // chatListTime needs this context to look up the "yesterday" string.
    val context = LocalContext.current
    // The menu and dialog flags are local to the row, so they reset when the row leaves
    // composition.
    var menuOpen by remember { mutableStateOf(false) }
    var showMute by remember { mutableStateOf(false) }
    // The Box gives the DropdownMenu the row as its anchor.
    Box {
        // A tap goes to onClick, which opens the group or chat; a long press only opens the menu.
        Row(
            Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = onClick, onLongClick = { menuOpen = true })
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The conversation id is passed as the userId, so group rows get an avatar too.
            ContactAvatar(userId = summary.conversationId, username = summary.displayName, size = 48.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width that the avatar and spacer leave.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name takes the rest of its row and ends in an ellipsis, so the mute icon
                    // and the time keep their space.
                    Text(
                        summary.displayName,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (isMuted) {
                        Icon(
                            Icons.Filled.NotificationsOff,
                            stringResource(R.string.muted_always),
                            Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Spacer(Modifier.width(4.dp))
                    // The time uses the primary colour while the count is positive, matching the
                    // badge below.
                    Text(
                        chatListTime(context, summary.lastMessageTimestamp),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (summary.unreadCount > 0) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Own messages carry their delivery mark in front of the preview.
                    val mark = when (summary.lastMessageStatus) {
                        "PENDING" -> "○ "
                        "SENT" -> "✓ "
                        "DELIVERED", "SEEN" -> "✓✓ "
                        "FAILED" -> "! "
                        else -> ""
                    }
                    // Any status other than the listed ones adds no mark. For example, DELIVERED
                    // with the preview "ok" shows "✓✓ ok".
                    Text(
                        mark + summary.lastMessagePreview,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The badge and its spacer appear only for a positive count, so zero or a
                    // negative count shows nothing.
                    if (summary.unreadCount > 0) {
                        Spacer(Modifier.width(8.dp))
                        Badge { Text(summary.unreadCount.toString()) }
                    }
                }
            }
        }
        // The labels and actions of both entries flip on the current isArchived and isMuted
        // values.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Closes the menu, then asks for the opposite of the current archived state.
            DropdownMenuItem(
                text = { Text(stringResource(if (isArchived) R.string.unarchive else R.string.archive)) },
                onClick = { menuOpen = false; onToggleArchive(!isArchived) },
            )
            // Unmuting acts at once by passing null. Muting first opens MuteDialog to pick a
            // duration.
            DropdownMenuItem(
                text = { Text(stringResource(if (isMuted) R.string.unmute_notifications else R.string.mute_notifications)) },
                onClick = {
                    menuOpen = false
                    if (isMuted) onSetMute(null) else showMute = true
                },
            )
        }
    }
    // Picking a value closes the dialog before the chosen time is passed to onSetMute; dismissing
    // only closes it.
    if (showMute) {
        MuteDialog(onPick = { until -> showMute = false; onSetMute(until) }, onDismiss = { showMute = false })
    }
}

/** Time of day for today's messages, "yesterday", otherwise the date. */
internal fun chatListTime(context: Context, millis: Long): String = when {
    // Formats in the default locale and time zone; for example, a message at 14:05 today gives
    // "14:05".
    DateUtils.isToday(millis) -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(millis)
    // Adding one day moves a timestamp from yesterday into today, so isToday matches it; for
    // example, 23:50 yesterday plus 24 h is 23:50 today. Older times fall through to a day and
    // month such as "3 Mar", with no year.
    DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS) -> context.getString(R.string.yesterday)
    else -> SimpleDateFormat("d MMM", Locale.getDefault()).format(millis)
}
