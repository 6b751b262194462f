/*
 * Shows a media entry's file name, or, when fileName is null, a localized voice-message or file
 * label chosen by audio.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.model.DecryptedMessage

// Numele fișierului sau, dacă lipsește, eticheta generică a tipului.
internal class MediaFileName(
    private val m: DecryptedMessage,
    private val audio: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Long names are cut to two lines with an ellipsis; a blank but non-null name is still
        // shown as it is.
        Text(
            m.fileName ?: stringResource(if (audio) R.string.voice_message else R.string.file),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
