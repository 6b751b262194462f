/*
 * Shows a modal dialog with one radio row for each disappearing-message option. It keeps no
 * selection state of its own: tapping a row reports that option's seconds through onSelect, and
 * the checked radio follows whatever currentSeconds the caller passes back in.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.DisappearingMessages

/**
 * Disappearing-message picker. Reports the chosen value in seconds via [onSelect].
 */
@Composable
fun DisappearingTimerDialog(
    currentSeconds: Int,
    isGroup: Boolean,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The only button just calls onDismiss, and picking an option does not close the dialog, so
    // the caller decides whether to dismiss after onSelect.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_close)) } },
        title = { Text(stringResource(R.string.dm_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Group chats get their own explanatory text.
                Text(
                    stringResource(
                        if (isGroup) R.string.dm_dialog_text_group else R.string.dm_dialog_text
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Rows appear in the enum's declaration order, so adding an Option constant adds a
                // row without changes here.
                DisappearingMessages.Option.values().forEach { opt ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(opt.seconds) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A radio is checked only on an exact seconds match, so a currentSeconds
                        // equal to no option leaves every radio unchecked.
                        RadioButton(
                            selected = currentSeconds == opt.seconds,
                            onClick = { onSelect(opt.seconds) },
                        )
                        Text(stringResource(opt.label))
                    }
                }
                // The warning sits below all options, in the muted onSurfaceVariant colour.
                Text(
                    stringResource(R.string.dm_warning),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
