package ro.lorrevel.messenger

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.network.VersionPolicy.Policy
import ro.lorrevel.messenger.security.AppLock

internal fun onUnlockResult(locked: MutableState<Boolean>, result: ActivityResult) {
    // Prompting is cleared on every result, and any result other than RESULT_OK locks the app
    // again.
    AppLock.setPrompting(false)
    if (result.resultCode == Activity.RESULT_OK) AppLock.unlocked() else setLockState(locked, true)
}

internal fun launchDeviceCredential(
    context: Context,
    launch: ManagedActivityResultLauncher<Intent, ActivityResult>,
    locked: MutableState<Boolean>,
) {
    val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val intent = km.createConfirmDeviceCredentialIntent(
        context.getString(R.string.unlock_fir), null,
    )
    // A null intent means the device has no secure lock, so the app unlocks without any prompt.
    if (intent == null) {
        // No secure lock configured on the device — nothing to gate with.
        AppLock.unlocked()
    } else {
        // Clear the lock state while the system prompt is shown; prompting is cleared on the result.
        setLockState(locked, false)
        // Prompting is set before the launch so that onUnlockResult always finds it set and clears
        // it, whatever the outcome.
        AppLock.setPrompting(true)
        launch.launch(intent)
    }
}

/** Sends the task to the background when the context is an Activity. */
internal fun sendToBackground(context: Context) {
    (context as? Activity)?.moveTaskToBack(true)
}

internal fun runAction(action: () -> Unit) {
    action()
}

// ===== Versiune ================================================================

/** Update dialog; once [expired] it can no longer be dismissed. */
@Composable
private fun VersionDialog(policy: Policy, expired: Boolean, onLater: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val downloading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A missing daysLeft counts as 0, which the body shows with the "within a day" text.
    val days = policy.daysLeft() ?: 0
    // Before the deadline the dialog can be dismissed.
    val onDismiss = remember(expired, onLater) {
        { onLaterClick(expired, onLater) }
    }

    // An expired dialog can't be closed by back, an outside tap or "Later"; onDismiss also ignores
    // it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { dialogConfirmButton(scope, context, policy, downloading, error) },
        // "Later" only before the deadline. After the deadline there's only the update.
        dismissButton = if (expired) null else ({ laterButton(onLater, downloading) }),
        title = { dialogTitle(expired) },
        text = { dialogBody(expired, policy, days, downloading, error) },
        properties = DialogProperties(dismissOnBackPress = !expired, dismissOnClickOutside = !expired),
    )
}

private fun isDownloading(state: MutableState<Boolean>): Boolean = state.value

internal fun setDownloading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorMessage(state: MutableState<String?>): String? = state.value

@Composable
private fun dialogConfirmButton(
    scope: CoroutineScope, context: Context, policy: Policy,
    downloading: MutableState<Boolean>, error: MutableState<String?>,
) = run {
    val onClick = remember(scope, context, policy) {
        { onConfirmClick(scope, downloading, error, context, policy) }
    }
    TextButton(
        onClick = onClick,
        enabled = !isDownloading(downloading),
    ) { Text(stringResource(R.string.update_action)) }
}

private fun onConfirmClick(
    scope: CoroutineScope, downloading: MutableState<Boolean>, error: MutableState<String?>,
    context: Context, policy: Policy,
) {
    // The button is disabled and the old error cleared before the coroutine starts, so a second
    // tap can't start another download.
    setDownloading(downloading, true)
    setDialogMessage(error, null)
    scope.launch {
        // Every failure shows its message and turns downloading back off, so the user can try
        // again.
        val setError: (String) -> Unit = {
            setDialogMessage(error, it)
            setDownloading(downloading, false)
        }
        when (val result = VersionUpdater.downloadAndInstall(context, policy.apkUrl)) {
            // downloading stays true here, so the progress bar stays and the button stays disabled
            // while the installer runs.
            VersionUpdater.Result.StartedInstall -> Unit // the system installer will take over
            VersionUpdater.Result.NeedStorage ->
                setError("Nu ai spațiu suficient pe stocare pentru a descărca (~${policy.sizeBytes / 1_000_000} MB).")
            is VersionUpdater.Result.DownloadFailed ->
                setError("Descărcarea a eșuat (${result.message.take(120)}). Mai încearcă sau verifică rețeaua.")
            VersionUpdater.Result.InstallRejected ->
                setError("Trebuie să permiți instalarea din această sursă, apoi încearcă din nou.")
        }
    }
}

@Composable
private fun dialogTitle(expired: Boolean) = run {
    Text(
        stringResource(
            if (expired) {
                R.string.update_fir
            } else {
                R.string.update_soon_title
            },
        ),
    )
}

@Composable
private fun dialogBody(
    expired: Boolean, policy: Policy, days: Int,
    downloading: MutableState<Boolean>, error: MutableState<String?>,
) {
    Column {
        Text(
            when {
                expired -> stringResource(R.string.update_expired_text, policy.latestVersionName)
                // This branch also covers 0 and negative counts, so the plural text only ever gets
                // 2 or more days.
                days <= 1 -> stringResource(R.string.update_within_day, policy.latestVersionName)
                else -> pluralStringResource(
                    R.plurals.update_within_days, days, days, policy.latestVersionName,
                )
            },
        )
        if (isDownloading(downloading)) {
            Spacer(Modifier.height(12.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        val message = errorMessage(error)
        if (message != null) {
            Spacer(Modifier.height(8.dp))
            Text(message, color = MaterialTheme.colorScheme.error)
        }
    }
}

internal fun onLaterClick(expired: Boolean, onLater: () -> Unit) = run {
    // When expired, dismissal does nothing and the dialog stays open.
    if (!expired) {
        onLater()
    }
}
