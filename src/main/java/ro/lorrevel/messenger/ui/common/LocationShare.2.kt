package ro.lorrevel.messenger.ui.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.R

/**
 * The "share my location" flow: permission → a one-shot position → a
 * per-chat *confirmation* carrying the accuracy radius.
 *
 * Returns a trigger. It stays silent when the permission is refused.
 */
@Composable
fun rememberLocationShare(
    conversationName: String,
    onSend: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var fetching by remember { mutableStateOf(false) }
    var confirmFix by remember { mutableStateOf<Location?>(null) }
    var timedOut by remember { mutableStateOf(false) }

    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        // Fine or coarse: either grant is enough to go on.
        if (grants.values.any { it }) fetch(scope, { fetching = it }, context, { timedOut = it }, { confirmFix = it })
    }

    if (fetching) AlertDialog(
        onDismissRequest = { /* not dismissable while the position is being fetched */ },
        confirmButton = {},
        title = { Text(stringResource(R.string.location_progress_title)) },
        text = { Text(stringResource(R.string.location_progress_body)) },
    )

    confirmFix?.let { fix ->
        AlertDialog(
            onDismissRequest = { confirmFix = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmFix = null
                    onSend(LocationShare.message(context, fix))
                }) { Text(stringResource(R.string.compose_send)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmFix = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.location_confirm_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.location_confirm_body,
                        conversationName,
                        fix.accuracy.toInt().coerceAtLeast(1),
                    ),
                )
            },
        )
    }

    if (timedOut) AlertDialog(
        onDismissRequest = { timedOut = false },
        confirmButton = {
            TextButton(onClick = { timedOut = false }) { Text(stringResource(R.string.ok)) }
        },
        title = {},
        text = {
            Text(stringResource(R.string.location_timed_out))
        },
    )

    // Permission is checked on every trigger, so a grant made in system settings is picked up
    // without prompting.
    return {
        val has = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        if (!has) {
            // Asks for both, so the user may grant only approximate location; a refusal leaves
            // every dialog hidden.
            permissions.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ))
        } else {
            fetch(scope, { fetching = it }, context, { timedOut = it }, { confirmFix = it })
        }
    }
}

private fun fetch(
    scope: CoroutineScope,
    fetching: (Boolean) -> Unit,
    context: Context,
    timedOut: (Boolean) -> Unit,
    confirm: (Location) -> Unit,
) {
    // Raised before the coroutine starts so the progress dialog shows at once; only one fetch
    // should run, yet a second trigger is not blocked here.
    fetching(true)
    // Runs in the composition's scope: if this composable leaves the composition, the fetch is
    // cancelled and no dialog appears.
    scope.launch {
        val fix = LocationShare.current(context)
        // Cleared before the outcome is shown, so the progress dialog never stacks under the
        // confirmation or the timeout message.
        fetching(false)
        // A null position is treated as a timeout.
        if (fix == null) timedOut(true) else confirm(fix)
    }
}
