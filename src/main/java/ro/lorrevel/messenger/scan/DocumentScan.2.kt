package ro.lorrevel.messenger.scan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import ro.lorrevel.messenger.R

/**
 * Shown once a scan is ready: lets the user name it (prefilled with
 * [DocumentScan.defaultName]) and pick the primary or optional secondary
 * action, each of which receives the entered name.
 */
@Composable
fun ScanReadyDialog(
    pages: Int,
    primaryLabel: String,
    onPrimary: (String) -> Unit,
    onDismiss: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: ((String) -> Unit)? = null,
) {
    // remember keeps the user's edits across recompositions, and defaultName() is called again
    // only when the dialog re-enters composition.
    var name by remember { mutableStateOf(DocumentScan.defaultName()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row {
                // The secondary action is only offered when both its label and handler are given.
                if (secondaryLabel != null && onSecondary != null) {
                    TextButton(onClick = { onSecondary(name) }) { Text(secondaryLabel) }
                }
                // The primary action sits last in the row, to the right of the secondary one.
                // Neither button closes the dialog itself.
                TextButton(onClick = { onPrimary(name) }) { Text(primaryLabel) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Save scan") },
        text = {
            Column {
                // pages is passed twice: once to pick the plural form and once as the format
                // argument that fills the count into the text.
                Text(
                    pluralStringResource(R.plurals.scan_pages, pages, pages),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                // The ".pdf" suffix is display-only. The callbacks receive the typed name without
                // it.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    suffix = { Text(".pdf") },
                    singleLine = true,
                )
            }
        },
    )
}
