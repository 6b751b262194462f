/*
 * Draws one row of the media list for the message at the given index, and every tap hands that
 * message to onOpenMedia.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class MediaListItemContent(
    private val items: List<DecryptedMessage>,
    private val onOpenMedia: (DecryptedMessage) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        // Only an "audio/" MIME prefix counts as audio, while null or any other type does not. The
        // headline and the leading content share this flag.
        val isAudio = message.mimeType?.startsWith("audio/") == true

        ListItem(
            modifier = Modifier.clickable { onOpenMedia(message) },
            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
            headlineContent = { MediaListHeadline(message, isAudio) },
            supportingContent = { MediaListSupporting(message) },
            leadingContent = { MediaListLeading(isAudio) },
        )
    }
}
