package ro.lorrevel.messenger.ui.auth

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.model.PendingLogin
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.notifications.MessageNotifier
import ro.lorrevel.messenger.security.AppLock

/**
 * Shows a prompt for each pending login request while `active` is true,
 * one at a time, and lets the user approve or deny it.
 */
@Composable
fun PendingLoginsHost(active: Boolean) {
    val context = LocalContext.current
    // Tied to the composition, so pending decisions are cancelled if the host leaves it.
    val scope = rememberCoroutineScope()
    var requests by remember { mutableStateOf<List<PendingLogin>>(emptyList()) }
    var canApprove by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    // Id of the request waiting for the device-credential check.
    var decidingId by remember { mutableStateOf<String?>(null) }

    suspend fun reload() {
        val token = SecureKeyStorage(context).getAuthToken() ?: return
        try {
            // A body-less (unsuccessful) response leaves the current list untouched, as does a
            // missing token.
            RetrofitClient.api.pendingLogins("Bearer $token").body()?.let {
                requests = it.requests
                canApprove = it.canApprove
            }
        } catch (e: Exception) {
            // Keep the current list when the fetch fails.
        }
    }

    fun decide(id: String, approve: Boolean) {
        scope.launch {
            val token = SecureKeyStorage(context).getAuthToken() ?: return@launch
            // Setting result brings up the message dialog, which hides the request prompt until it
            // is dismissed.
            result = try {
                val response = if (approve) RetrofitClient.api.approveLogin(id, "Bearer $token")
                else RetrofitClient.api.denyLogin(id, "Bearer $token")
                if (response.isSuccessful) {
                    context.getString(if (approve) R.string.login_approved else R.string.login_denied)
                } else {
                    // The server's own error text is shown when serverError yields one, otherwise
                    // the HTTP status code.
                    serverError(response.errorBody()?.string())
                        ?: context.getString(R.string.error_code, response.code())
                }
            } catch (e: Exception) {
                context.getString(R.string.error_no_server)
            }
            // Refreshes whether or not the call succeeded, so an answered request leaves the list
            // and the next one shows.
            reload()
        }
    }

    // Keyed on active: when it turns false the running effect is cancelled and collection stops.
    // While inactive, nothing is fetched.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // Each change signal triggers a fresh fetch. The first fetch runs once subscribed, so a
        // signal sent while it is in flight is not lost.
        LoginRequests.changed.onSubscription { reload() }.collect { reload() }
    }

    // Approves the request only after the device credential has been confirmed.
    val prompt = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        // Cleared however the credential check ends.
        AppLock.prompting = false
        // The id is read and cleared before deciding, so a repeated or late callback cannot
        // approve the same request twice.
        val id = decidingId
        decidingId = null
        // A cancelled or failed credential check approves nothing, and the same request stays on
        // screen.
        if (r.resultCode == Activity.RESULT_OK && id != null) {
            decide(id, approve = true)
        }
    }

    result?.let { message ->
        AlertDialog(
            onDismissRequest = { result = null },
            confirmButton = {
                TextButton(onClick = { result = null }) { Text(stringResource(R.string.ok)) }
            },
            text = { Text(message) }
        )
        return // one at a time — anything behind shows after this is dismissed
    }

    // An empty list shows nothing.
    val current = requests.firstOrNull() ?: return
    // May be null, in which case only the device name is shown.
    val time = MessageNotifier.formatTime(current.createdAt)

    AlertDialog(
        onDismissRequest = {
            // Not dismissible: the request stays until it is answered.
        },
        confirmButton = {
            if (canApprove) {
                TextButton(onClick = {
                    val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    val intent = keyguard.createConfirmDeviceCredentialIntent(
                        context.getString(R.string.allow_new_phone),
                        context.getString(R.string.confirm_identity_title)
                    )
                    if (intent == null) {
                        // No device lock set: decide without a credential check.
                        decide(current.id, approve = true)
                    } else {
                        // Set before launching, because the result callback needs it to know which
                        // request was confirmed.
                        decidingId = current.id
                        AppLock.prompting = true
                        prompt.launch(intent)
                    }
                }) { Text(stringResource(R.string.allow)) }
            }
        },
        dismissButton = {
            TextButton(onClick = {
                decide(current.id, approve = false)
            }) { Text(stringResource(R.string.deny)) }
        },
        title = { Text(stringResource(R.string.login_request_title)) },
        text = {
            val name = current.deviceName ?: stringResource(R.string.unknown_phone)
            Text(
                stringResource(R.string.login_request_text, name + (time?.let { ", $it" } ?: "")) +
                (if (current.viaEmail) stringResource(R.string.login_request_via_email) else "") +
                stringResource(
                    R.string.login_request_auto,
                    MessageNotifier.formatDay(current.autoAt) ?: stringResource(R.string.in_7_days)
                ) +
                (if (!canApprove) stringResource(R.string.login_request_cannot_approve) else "")
            )
        }
    )
}
