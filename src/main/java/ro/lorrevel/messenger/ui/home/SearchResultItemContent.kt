/*
 * Renders message search hits in a lazy list. Each SearchResultItem becomes a SearchResultRow plus
 * a divider, and a tap reports the hit's contact and message id through a remembered
 * SearchResultClick handler. The row shows the contact's avatar and name, the send time via
 * chatListTime, and the message text, with a prefix when the message is the user's own.
 */
package ro.lorrevel.messenger.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.ui.common.ContactAvatar

/**
 * Every search hit becomes its own row, followed by a divider.
 */
internal fun LazyListScope.SearchResultItemContent(
    items: List<SearchResultItem>,
    onSearchResultSelected: (Contact, String) -> Unit
) {
    // There is no key, so rows are identified by position, and the divider follows every row,
    // including the last.
    items(items) { result ->
        SearchResultRow(
            result = result,
            onClick = remember(onSearchResultSelected, result) {
                // Rebuilt only when the callback or the hit changes, so the row gets the same
                // lambda across recompositions.
                SearchResultClick(onSearchResultSelected, result)
            }
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}

/** One search hit: who it is with, the matching message and when it was sent. */
@Composable
internal fun SearchResultRow(result: SearchResultItem, onClick: () -> Unit) {
    val context = LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses a 40 dp avatar, smaller than the chats list's 48 dp, keyed by the contact's own
        // userId.
        ContactAvatar(userId = result.contact.userId, username = result.contact.username, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    result.contact.username,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shares chatListTime with the chats list, so a hit shows a time of day,
                // "yesterday" or a date.
                Text(
                    chatListTime(context, result.message.timestampMillis),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // For the user's own messages, the short label and a colon go in front; with label L
            // and text "hi", the line reads "L: hi".
            val prefix = if (result.message.isMine) stringResource(R.string.you_short) + ": " else ""
            // Allows two lines instead of the chats list's one, so more of the matching text is
            // visible.
            Text(
                prefix + result.message.text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
