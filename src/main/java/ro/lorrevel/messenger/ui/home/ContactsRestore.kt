/*
 * Decides on first composition which of two dialogs to show. Once the shared checked flag is set,
 * later compositions in the process skip the check. A remote backup with no local code opens a
 * dialog that asks for the backup code. It marks a restore as pending and either restores from the
 * typed code or discards the backup and uploads a new one. If that case does not apply, a reminder
 * dialog opens when there are contacts and a reminder is due, and it can send the user to
 * settings.
 */
package ro.lorrevel.messenger.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.ContactBackup
import ro.lorrevel.messenger.data.ContactsRepository

/**
 * Composable slot lambdas that show one string resource each; those with a RowScope receiver fit
 * button content slots.
 */
val noCodeButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.rcode_no_code))
}

val restoreButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.rcode_restore))
}

val restoreTitleContent: @Composable () -> Unit = {
    Text(stringResource(R.string.rcode_restore_title))
}

val codeTitleContent: @Composable () -> Unit = {
    Text(stringResource(R.string.rcode_code))
}

val remindTextContent: @Composable () -> Unit = {
    Text(stringResource(R.string.rcode_remind_text))
}

val codeDisplayContent: @Composable () -> Unit = {
    Text(stringResource(R.string.rcode_code))
}

val laterButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.later))
}

val settingsButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings))
}

// Două plase de siguranță: (1) podul — pornire pe un dispozitiv fără codul local, dar cu o
// copie criptată la distanță → cere codul scris de utilizator; (2) memento — există contacte
// și a venit momentul să verifice copia.

// Verificarea se face o singură dată pe proces (ContactsRestoreState).

@Composable
fun ContactsRestoreHost(onOpenSettings: () -> Unit) {
    val ctx = LocalContext.current
    // Coroutines started from this scope are cancelled when the host leaves composition, including
    // a restore or upload still running.
    val scope = rememberCoroutineScope()

    // At most one of these becomes true per check, because the restore branch returns before the
    // reminder is evaluated.
    var askCode by remember { mutableStateOf(false) }
    var remind by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        if (ContactsRestoreState.checked) return@LaunchedEffect
        // The flag is set before any suspending call, so even if this effect is cancelled partway
        // the check is not repeated in this process.
        ContactsRestoreState.checked = true
        // Cod local lipsă, dar există o copie la distanță → podul.
        if (!ContactBackup.hasLocalCode(ctx) && ContactBackup.remoteBlob(ctx) != null) {
            // The pending flag is set before the dialog opens; in this file it is cleared only by
            // the start-fresh button.
            ContactBackup.setRestorePending(ctx, true)
            askCode = true
            return@LaunchedEffect
        }
        // The contacts check comes first, so remindDue is not consulted when there are no
        // contacts.
        remind = !ContactsRepository(ctx).getAllContacts().isEmpty() &&
            ContactBackup.remindDue(ctx)
    }

    if (askCode) {
        // These states live inside the if block, so the typed code and any error are discarded
        // when the dialog closes.
        var code by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        var busy by remember { mutableStateOf(false) }
        // The message is resolved here because the coroutine below cannot call a composable.
        val wrong = stringResource(R.string.rcode_code_wrong)
        AlertDialog(
            // Dialogul nu se închide din afară; se iese doar prin cod sau prin pornire de la zero.
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    enabled = !busy && ContactBackup.normalize(code).length >= 24,
                    onClick = {
                        busy = true
                        scope.launch {
                            // A false result keeps the dialog open and shows the error; busy is
                            // cleared in both cases so the buttons work again.
                            if (ContactBackup.restore(ctx, code)) askCode = false
                            else error = wrong
                            busy = false
                        }
                    },
                ) { Text(stringResource(R.string.rcode_restore_keychain)) }
            },
            dismissButton = {
                // Pornire de la zero: se renunță la copie și se urcă una nouă.
                TextButton(enabled = !busy,
                    onClick = {
                        askCode = false
                        ContactBackup.setRestorePending(ctx, false)
                        scope.launch { ContactBackup.upload(ctx) }
                    },
                ) { Text(stringResource(R.string.rcode_start_fresh)) }
            },
            title = { Text(stringResource(R.string.rcode_restore_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.rcode_restore_text))
                    Spacer(Modifier.height(12.dp))
                    // Any edit clears the previous error so the red state does not outlive the
                    // wrong code.
                    OutlinedTextField(value = code,
                        onValueChange = { code = it; error = null },
                        label = { Text(stringResource(R.string.rcode_code_label)) },
                        singleLine = true, isError = error != null)
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }

    // Dismissing or choosing later only hides the dialog; nothing is recorded here, so it will not
    // return until the next process runs the check again.
    if (remind) {
        AlertDialog(
            onDismissRequest = { remind = false },
            title = { Text(stringResource(R.string.rcode_remind_title)) },
            text = { Text(stringResource(R.string.rcode_remind_text)) },
            confirmButton = {
                TextButton(onClick = { remind = false; onOpenSettings() }) {
                    Text(stringResource(R.string.settings_title))
                }
            },
            dismissButton = {
                TextButton(onClick = { remind = false }) {
                    Text(stringResource(R.string.rcode_remind_later))
                }
            },
        )
    }
}
