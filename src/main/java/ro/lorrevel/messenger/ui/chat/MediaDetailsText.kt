/*
 * Renders one line of media details by joining the size, date and sent/received labels with a
 * middle-dot separator.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.model.DecryptedMessage

// Mărime, dată și direcție, fără părțile goale.
internal class MediaDetailsText(
    private val m: DecryptedMessage,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Blank labels are filtered out before joining, so an empty size label leaves only the
        // date and direction, with a single separator between them.
        Text(
            listOf(
                sizeLabel(m.fileSize),
                shortDate(m.timestampMillis),
                stringResource(if (m.isMine) R.string.sent else R.string.received)
            ).filter { it.isNotBlank() }.joinToString(" · ")
        )
    }
}
