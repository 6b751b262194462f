/*
 * Draws one cell of a media grid for the message at the given index, as a square tile with rounded
 * corners. A downloaded image shows a thumbnail and opens through onOpenImage with its local URI.
 * Every other message shows an icon and is handed whole to onOpenMedia.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.model.AttachmentState
import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class MediaGridItemContent(
    private val items: List<DecryptedMessage>,
    private val onOpenImage: (String) -> Unit,
    private val onOpenMedia: (DecryptedMessage) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val message = items[index]
        // The local URI is used only when the attachment state is DOWNLOADED. In any other state
        // it counts as absent, so the tile falls back to the icon and onOpenMedia.
        val uri = message.localFileUri?.takeIf { message.attachmentState == AttachmentState.DOWNLOADED }
        // A null MIME type compares as false, so it is treated as not an image. For example,
        // "image/jpeg" is an image, while null or "video/mp4" is not.
        val isImage = message.mimeType?.startsWith("image/") == true

        // aspectRatio(1f) makes the tile's height equal to the width the grid gives it. The click
        // test repeats the branch below, so a tap always leads where the tile's content suggests.
        Box(
            modifier =
                Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { if (isImage && uri != null) onOpenImage(uri) else onOpenMedia(message) },
            contentAlignment = Alignment.Center,
        ) {
            if (isImage && uri != null) {
                // The thumbnail gets its own click handler, which opens the same URI as the tile.
                PhotoThumb(uri, null) { onOpenImage(uri) }
            } else {
                // An image with no downloaded file shows a download icon, and any non-image shows
                // a play icon labelled as video.
                Icon(
                    if (isImage) Icons.Filled.Download else Icons.Filled.PlayCircle,
                    contentDescription = stringResource(if (isImage) R.string.download_photo else R.string.video),
                    modifier = Modifier.size(36.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
