/*
 * Shows a full-screen dialog that lists the account's linked devices, links a new device from a
 * scanned QR code, and unlinks existing ones. All screen state lives in remembered Compose state
 * that the local functions share. Linking runs in a fixed order: the scan result goes to
 * linkFromQr, which claims the channel on the server and stores pendingLink. The confirmation
 * dialog then calls confirmPending, which may pass through the device-credential screen before
 * doLink performs the link and polls reload until the list grows. Cancelling at either
 * confirmation step asks the server to release the claimed channel.
 */
package ro.lorrevel.messenger.ui.settings

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.DeviceDirectory
import ro.lorrevel.messenger.crypto.signal.DeviceLinking
import ro.lorrevel.messenger.data.model.LinkedDevice
import ro.lorrevel.messenger.data.model.ProvisionClaimResponse
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.security.AppLock

/**
 * Dialog "Devices": list the devices linked to this account, link a new
 * one by scanning its QR code, and unlink existing ones.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkedDevicesDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one storage instance serves every recomposition; every network call here reads
    // its bearer token from it.
    val storage = remember { SecureKeyStorage(context) }

    // Null means the list has not loaded yet and shows the spinner, while an empty list is a
    // loaded answer; a failed first load leaves it null, so the spinner stays beside the error.
    var devices by remember { mutableStateOf<List<LinkedDevice>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // While true, the link button and the history checkbox are disabled; linkFromQr and doLink set
    // it, and each clears it when its work ends.
    var busy by remember { mutableStateOf(false) }
    // Passed to DeviceLinking.link, and also chooses which wording the confirmation dialog uses.
    var includeHistory by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the unlink confirmation dialog for that device.
    var pendingRemove by remember { mutableStateOf<LinkedDevice?>(null) }
    // Claimed link request awaiting the user's confirmation, together with the
    // server's view of the requesting browser and its network.
    var pendingLink by remember {
        mutableStateOf<Pair<DeviceLinking.LinkRequest, ProvisionClaimResponse>?>(null)
    }

    // Starts the fetch in a new coroutine and returns at once, so the caller never sees the result
    // on return. With no stored token it does nothing. On a non-2xx status the previous list is
    // kept and only the error changes.
    fun reload() {
        scope.launch {
            try {
                val token = storage.getAuthToken() ?: return@launch
                val resp = RetrofitClient.api.getLinkedDevices("Bearer $token")
                if (resp.isSuccessful) {
                    // A successful response with no body counts as an empty list rather than an
                    // error.
                    devices = resp.body()?.devices ?: emptyList()
                    error = null
                } else {
                    error = context.getString(R.string.devices_load_failed, resp.code())
                }
            } catch (e: Exception) {
                error = context.getString(R.string.error_connection)
            }
        }
    }

    // Link request held while the device-credential screen is shown.
    var pendingRequest by remember { mutableStateOf<DeviceLinking.LinkRequest?>(null) }

    // Runs the actual link. It is only reached after the user confirms the claim, and after the
    // device credential when one is set.
    fun doLink(request: DeviceLinking.LinkRequest) {
        busy = true
        scope.launch {
            // link() returns an error message, or null on success
            val failed = try {
                DeviceLinking.link(context, request, includeHistory)
            } catch (e: Exception) {
                // A thrown exception is turned into the same kind of message link() returns, so
                // one branch below handles both failures.
                context.getString(R.string.error_connection)
            }
            // Cleared before the result is checked, so the controls come back on both the failure
            // path and the success path.
            busy = false
            if (failed != null) {
                error = failed
                return@launch
            }
            // Drop the cached device set of this account so the new device is picked up.
            storage.getUserId()?.let { DeviceDirectory.invalidate(it) }
            info = context.getString(R.string.link_done)
            // Keep polling until the new device appears in the list.
            val before = devices?.size ?: 1
            // At most 10 passes of 2000 ms, about 20 seconds. Because reload() only launches its
            // fetch, each check sees the count from whichever earlier reload has already finished.
            repeat(10) {
                delay(2000)
                reload()
                if ((devices?.size ?: 0) > before) return@launch
            }
        }
    }

    // Parse the scanned code and claim its channel; the claim response is
    // shown to the user for confirmation before anything is linked.
    fun linkFromQr(text: String) {
        // Text that parseQr does not accept ends here with an error, before any network call and
        // without touching busy.
        val request = DeviceLinking.parseQr(text.trim())
        if (request == null) {
            error = context.getString(R.string.link_not_fir_code)
            return
        }
        busy = true
        scope.launch {
            try {
                // An early return here still runs the finally block, so busy is cleared.
                val token = storage.getAuthToken() ?: return@launch
                val resp = RetrofitClient.api.claimProvision(request.channelId, "Bearer $token")
                val body = resp.body()
                if (!resp.isSuccessful || body == null) {
                    // Example: a 404 shows the expired-code message and a 409 the already-used
                    // message; any other failing code shows the generic message with its number.
                    error = when (resp.code()) {
                        404 -> context.getString(R.string.link_qr_expired)
                        409 -> context.getString(R.string.link_qr_used)
                        // For a 403, the "error" field of the JSON error body is shown. A missing
                        // body, text that is not JSON, or a blank field all fall back to the
                        // generic message with the code.
                        403 -> (try {
                            JSONObject(resp.errorBody()?.string() ?: "")
                                .optString("error").ifBlank { null }
                        } catch (e: Exception) {
                            null
                        }) ?: context.getString(R.string.error_server_code, resp.code())
                        else -> context.getString(R.string.error_server_code, resp.code())
                    }
                    return@launch
                }
                // Only a successful response with a body gets here; setting this opens the
                // confirmation dialog below.
                pendingLink = request to body
            } catch (e: Exception) {
                error = context.getString(R.string.error_connection)
            } finally {
                // Runs on every exit path, including the missing-token return and the error
                // returns.
                busy = false
            }
        }
    }

    // Does nothing when no claim is pending. It clears pendingLink first so the dialog closes at
    // once, then asks the server to release the channel; a failed release is ignored and shows
    // nothing.
    fun cancelPending() {
        val request = pendingLink?.first ?: return
        pendingLink = null
        scope.launch {
            try {
                val token = storage.getAuthToken() ?: return@launch
                RetrofitClient.api.releaseProvision(request.channelId, "Bearer $token")
            } catch (e: Exception) {
            }
        }
    }

    // Receives the result of the device-credential screen started by confirmPending.
    val unlockLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        AppLock.setPrompting(false)
        // The held request is read and cleared together, so a result that arrives with no request
        // held does nothing.
        val req = pendingRequest
        pendingRequest = null
        if (req == null) return@rememberLauncherForActivityResult
        // Only RESULT_OK proceeds to the link. Any other result, such as backing out, shows an
        // error and releases the claimed channel the same way cancelPending does.
        if (result.resultCode == Activity.RESULT_OK) {
            doLink(req)
        } else {
            error = context.getString(R.string.link_unlock_cancelled)
            // Release the claimed channel.
            scope.launch {
                try {
                    val token = storage.getAuthToken() ?: return@launch
                    RetrofitClient.api.releaseProvision(req.channelId, "Bearer $token")
                } catch (e: Exception) {
                }
            }
        }
    }

    // Clears pendingLink first so the confirmation dialog closes before the credential screen or
    // the link starts.
    fun confirmPending() {
        val request = pendingLink?.first ?: return
        pendingLink = null
        // Ask for the device credential when one is set; otherwise link right away.
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val confirm = when {
            // If the device is secure but the platform returns no intent, confirm is still null
            // and the link goes ahead without the credential screen.
            km.isDeviceSecure ->
                km.createConfirmDeviceCredentialIntent(
                    context.getString(R.string.confirm_identity_title),
                    context.getString(R.string.link_unlock_desc))
            else -> null
        }
        if (confirm == null) {
            doLink(request)
            return
        }
        // The credential screen leaves the app: keep the app lock from
        // triggering, and hold the request for the result callback.
        pendingRequest = request
        AppLock.setPrompting(true)
        unlockLauncher.launch(confirm)
    }

    // A scan the user cancels gives null contents and is ignored.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result: ScanIntentResult ->
        result.contents?.let { linkFromQr(it) }
    }
    var showCapturePrompt by remember { mutableStateOf(false) }

    // Keyed on Unit, so the list is fetched once when the dialog enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Manual code entry as an alternative to scanning; switched off.
    val manualEntry = false
    // Used only by the manual-entry field, which is never composed while manualEntry is false.
    var qrText by remember { mutableStateOf("") }

    // Turning off the platform default width lets the Scaffold fill the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    }
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    stringResource(R.string.linked_devices_intro),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )

                // Opens the capture prompt rather than the scanner directly; the prompt's confirm
                // button starts the scan.
                Button(
                    onClick = { showCapturePrompt = true },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(if (busy) R.string.linking else R.string.link_device)) }

                // The whole row is toggleable so tapping the label flips the option. The Checkbox
                // gets a null onCheckedChange so it does not take clicks itself.
                Row(
                    modifier = Modifier.fillMaxWidth().toggleable(
                        value = includeHistory,
                        enabled = !busy,
                        role = Role.Checkbox,
                        onValueChange = { includeHistory = it }
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(checked = includeHistory, onCheckedChange = null, enabled = !busy)
                    Column {
                        Text(stringResource(R.string.transfer_history))
                        Text(stringResource(R.string.transfer_history_desc),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }

                if (manualEntry) {
                    OutlinedTextField(
                        value = qrText,
                        onValueChange = { qrText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.link_code_hint)) },
                        singleLine = true
                    )
                    TextButton(
                        onClick = { linkFromQr(qrText) },
                        enabled = !busy && qrText.isNotBlank()
                    ) { Text(stringResource(R.string.link_device)) }
                }

                // Info and error can show at the same time; both are cleared only when a new scan
                // is started from the capture prompt, and reload also clears error when it
                // succeeds.
                info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                HorizontalDivider()

                val list = devices
                // Stays on the spinner until a load succeeds.
                if (list == null) {
                    CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                } else {
                    list.forEach { device ->
                        ListItem(
                            headlineContent = {
                                Text(if (device.primary) stringResource(R.string.this_phone) else device.name)
                            },
                            supportingContent = {
                                if (device.primary) {
                                    Text(stringResource(R.string.main_account))
                                } else {
                                    val linked = formatDate(device.createdAt)
                                    // With no lastSeen the suffix is empty. Otherwise it is
                                    // appended straight after the linked text with no separator
                                    // added here.
                                    val active = device.lastSeen?.let { stringResource(R.string.active_on, formatDate(it)) } ?: ""
                                    Text(stringResource(R.string.linked_on, linked) + active)
                                }
                            },
                            leadingContent = {
                                Icon(
                                    if (device.primary) Icons.Filled.PhoneAndroid else Icons.Filled.Computer,
                                    contentDescription = null
                                )
                            },
                            trailingContent = {
                                if (!device.primary) {
                                    // Unlinking goes through a confirmation dialog; primary
                                    // entries never get this button.
                                    TextButton(onClick = { pendingRemove = device }) {
                                        Text(stringResource(R.string.unlink))
                                    }
                                }
                            }
                        )
                    }
                    // One entry or fewer means only the primary phone or nothing is listed, so
                    // there is no other device to show.
                    if (list.size <= 1) {
                        Text(stringResource(R.string.no_other_devices),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }

    // Confirming clears old messages and starts the scanner, limited to QR codes, with the beep
    // off and the orientation locked.
    if (showCapturePrompt) {
        AlertDialog(
            onDismissRequest = { showCapturePrompt = false },
            title = { Text(stringResource(R.string.link_scan_title)) },
            text = { Text(stringResource(R.string.link_scan_text)) },
            confirmButton = {
                TextButton(onClick = {
                    showCapturePrompt = false
                    error = null
                    info = null
                    scanLauncher.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setPrompt(context.getString(R.string.link_scan_prompt))
                            .setBeepEnabled(false)
                            .setOrientationLocked(true)
                    )
                }) { Text(stringResource(R.string.link_scan)) }
            },
            dismissButton = {
                TextButton(onClick = { showCapturePrompt = false }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }

    // Final review between QR scan and hand-off: show which browser is asking
    // and what it is about to receive.
    pendingLink?.let { (_, claim) ->
        AlertDialog(
            onDismissRequest = { cancelPending() },
            title = { Text(stringResource(R.string.link_confirm_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The server may not name the browser, and then a generic phrase is used
                    // instead.
                    val browser = claim.browser ?: stringResource(R.string.link_a_browser)
                    Text(stringResource(
                        if (includeHistory) R.string.link_confirm_history else R.string.link_confirm_new,
                        browser
                    ))
                    Text(stringResource(R.string.link_confirm_warning), fontWeight = FontWeight.Bold)
                    // The warning appears only when the server reports that the requesting browser
                    // is on a different network from this phone.
                    if (!claim.sameNetwork) {
                        Text(stringResource(R.string.link_other_network),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { confirmPending() }) { Text(stringResource(R.string.link_confirm)) } },
            dismissButton = { TextButton(onClick = { cancelPending() }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // Confirming clears pendingRemove before the request is sent, so the dialog closes at once,
    // whatever the outcome.
    pendingRemove?.let { device ->
        AlertDialog(
            onDismissRequest = { pendingRemove = null },
            title = { Text(stringResource(R.string.unlink_title, device.name)) },
            text = { Text(stringResource(R.string.unlink_text)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingRemove = null
                    scope.launch {
                        try {
                            val token = storage.getAuthToken() ?: return@launch
                            // A successful unlink triggers reload so the removed device drops out
                            // of the list. A failing status or an exception only sets the error,
                            // and the list stays as it was.
                            val resp = RetrofitClient.api.unlinkDevice(device.deviceId, "Bearer $token")
                            if (resp.isSuccessful) {
                                reload()
                            } else {
                                error = context.getString(R.string.error_server_code, resp.code())
                            }
                        } catch (e: Exception) {
                            error = context.getString(R.string.error_connection)
                        }
                    }
                }) { Text(stringResource(R.string.unlink)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemove = null }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}

/**
 * Returns an empty string for null or blank input and for any text it cannot parse, so a device
 * row never fails to compose because of a bad timestamp.
 */
private fun formatDate(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    // ISO-8601 UTC timestamp → short local date and time
    return try {
        // The parser is fixed to Locale.US and UTC, so the timestamp is read the same way on any
        // device setting.
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        parser.timeZone = TimeZone.getTimeZone("UTC")
        // Dropping everything from the first '.' removes fractional seconds before parsing; input
        // with no '.' is passed on whole.
        val date = parser.parse(iso.substringBefore('.')) ?: return ""
        // A new formatter takes the device's default time zone and locale, so the UTC instant is
        // shown as local day, month, hour and minute.
        SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(date)
    } catch (e: Exception) {
        ""
    }
}
