/*
 * Shows one dialog with two switches and reports the choices through onConfirm as SendOptions, or
 * calls onDismiss when it closes without sending. Both switches start off each time the dialog
 * enters composition, because their state is remembered only while it is shown. The view-once
 * switch is drawn only when viewOnceAvailable is true.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ro.lorrevel.messenger.R

/** Send options for a picked photo: HD quality and, when supported, view-once. */
@Composable
fun PhotoSendDialog(
    viewOnceAvailable: Boolean,
    onConfirm: (SendOptions) -> Unit,
    onDismiss: () -> Unit,
) {
    var hd by remember { mutableStateOf(false) }
    var viewOnce by remember { mutableStateOf(false) }
    // The confirm button ANDs the view-once switch with viewOnceAvailable. SendOptions.viewOnce is
    // true only when both hold, even if the switch was turned on earlier while the option was
    // still offered.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(SendOptions(hd, viewOnce && viewOnceAvailable)) }, content = viewOnceSendLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = viewOnceCancelLabel) },
        title = viewOnceTitle,
        text = {
            Column {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.photo_hd), Modifier.weight(1f))
                    Switch(checked = hd, onCheckedChange = { hd = it })
                }
                // Weight 1f on each label pushes its switch to the end of the row.
                if (viewOnceAvailable) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.view_once_photo), Modifier.weight(1f))
                    Switch(checked = viewOnce, onCheckedChange = { viewOnce = it })
                }
            }
        },
    )
}
