/*
 * Draws the leading icon for a media entry: a microphone when audio is true, otherwise a document
 * icon.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class MediaTypeIcon(
    private val audio: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // contentDescription is null, so accessibility services skip the icon; the tint follows
        // the theme's primary color.
        Icon(
            if (audio) Icons.Filled.Mic
                else Icons.Filled.Description,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
