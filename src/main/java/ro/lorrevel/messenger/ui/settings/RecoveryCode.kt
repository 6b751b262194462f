/*
 * Provides a settings list item that shows the recovery code only after the user passes the device
 * credential prompt, and lets the user replace that code after confirming a warning. Three state
 * values drive the UI: a non-null recoveryCode opens the code dialog, showRegenerate opens the
 * confirmation dialog, and codeError shows an inline message under the item. Tapping the item
 * launches the keyguard credential intent, and its result callback loads the code, which opens the
 * dialog. The regenerate dialog writes the new code back into recoveryCode, so the code dialog
 * then shows the new code.
 */
package ro.lorrevel.messenger.ui.settings

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.ContactBackup
import ro.lorrevel.messenger.security.AppLock

/**
 * Settings entry to show the recovery code (gated on a device-credential check),
 * and regenerate it (with a warning dialog).
 */
@Composable
fun RecoveryCodeItem() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until a credential check succeeds or a regeneration returns, so the code is never
    // in composition before then.
    var recoveryCode by remember { mutableStateOf<String?>(null) }
    var showRegenerate by remember { mutableStateOf(false) }
    var codeError by remember { mutableStateOf<String?>(null) }

    val credentialLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        AppLock.setPrompting(false)
        if (result.resultCode == Activity.RESULT_OK) {
            recoveryCode = ContactBackup.code(context)
        }
    }

    ListItem(
        headlineContent = { Text(text = stringResource(R.string.rcode_code)) },
        supportingContent = {
            Column {
                Text(text = stringResource(R.string.rcode_code_desc))
                codeError?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
            }
        },
        modifier = Modifier.clickable {
            // Each tap clears any earlier error, so a stale message does not stay visible after
            // the lock is added.
            codeError = null
            // Without a device lock there is no credential to confirm, so the item shows an error
            // instead of the code.
            if (!AppLock.deviceHasLock(context)) {
                codeError = context.getString(R.string.rcode_code_needs_lock)
                return@clickable
            }
            val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            @Suppress("DEPRECATION")
            val intent = km.createConfirmDeviceCredentialIntent(context.getString(R.string.rcode_code), null)
            // KeyguardManager returns null here when the keyguard is not secure; in that case the
            // tap does nothing and the prompting flag is never set.
            if (intent != null) {
                AppLock.setPrompting(true)
                credentialLauncher.launch(intent)
            }
        },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
    )

    recoveryCode?.let { code ->
        val activity = context as? Activity
        // Keyed on Unit, so the flag is added once while the dialog is shown; if the context is
        // not an Activity, no window flag is set.
        DisposableEffect(Unit) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // The flag is left on when the screen-security setting is enabled, so closing the
            // dialog does not undo that setting.
            onDispose { if (!AppLock.isScreenSecurity(context)) activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        }
        // Only the OK button marks the code as seen; a dismiss by tapping outside just hides the
        // dialog.
        AlertDialog(
            onDismissRequest = { recoveryCode = null },
            confirmButton = { TextButton(onClick = { ContactBackup.markCodeSeen(context); recoveryCode = null }) { Text(stringResource(R.string.dialog_ok)) } },
            dismissButton = { TextButton(onClick = { showRegenerate = true }) { Text(stringResource(R.string.rcode_code_regenerate)) } },
            title = { Text(stringResource(R.string.rcode_code)) },
            text = {
                Column {
                    Text(stringResource(R.string.rcode_code_show_text))
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = ContactBackup.formatted(code),
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        fontSize = 20.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(text = stringResource(R.string.rcode_code_warning), style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }

    // The code dialog stays open under this one, and a confirmed regeneration replaces its text in
    // place.
    if (showRegenerate) {
        AlertDialog(
            onDismissRequest = { showRegenerate = false },
            confirmButton = {
                TextButton(onClick = {
                    showRegenerate = false
                    scope.launch { recoveryCode = ContactBackup.regenerate(context) }
                }) { Text(stringResource(R.string.rcode_code_regenerate)) }
            },
            dismissButton = { TextButton(onClick = { showRegenerate = false }) { Text(stringResource(R.string.setup_encrypt_cancel)) } },
            title = { Text(stringResource(R.string.rcode_code_regenerate)) },
            text = { Text(stringResource(R.string.rcode_code_regenerate_text)) },
        )
    }
}
