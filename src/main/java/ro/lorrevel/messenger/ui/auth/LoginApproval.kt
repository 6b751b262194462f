/*
 * Shows the screen a new device sees while its login waits for approval from elsewhere. A polling
 * loop asks the server every three seconds until the request is approved, denied or gone, and
 * passes the token and user id to the caller once it is approved. While it waits, the user may
 * choose a PIN or email fallback if ApprovalInfo allows it. Each send runs in the composition's
 * coroutine scope and writes the server's reply or an error into one shared message line. The
 * status, chosen method, input and sending flag are remembered state read by both the loop and the
 * buttons, and errorText extracts server error messages for both fallbacks.
 */
package ro.lorrevel.messenger.ui.auth

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.model.ApprovalEmailBody
import ro.lorrevel.messenger.data.model.ApprovalInfo
import ro.lorrevel.messenger.data.model.ApprovalPinBody
import ro.lorrevel.messenger.data.model.ApprovalStatusBody
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.notifications.MessageNotifier

/**
 * Capitalises the manufacturer's first character and joins it with the model. distinct drops the
 * model when it is exactly equal to the capitalised manufacturer: manufacturer "abc" with model
 * "M1" gives "Abc M1", but "Abc" with "Abc" gives just "Abc".
 */
fun thisDeviceName(): String {
    val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
    return listOf(manufacturer, Build.MODEL).distinct().joinToString(" ")
}

/**
 * Panoul de aprobare a logării: sondează starea la 3 s până la aprobare,
 * refuz sau expirare; între timp se poate confirma prin PIN sau prin email.
 */
@Composable
fun LoginApprovalPanel(
    info: ApprovalInfo,
    /** Apelat cu tokenul și utilizatorul după aprobare. */
    onApproved: (token: String, userId: String) -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Only the polling loop ever moves this out of "pending", and it never returns there, so the
    // loop and the early return below both treat any other value as final.
    var status by remember { mutableStateOf("pending") }   // "pending" | "approved" | "denied" | "gone"
    var msg by remember { mutableStateOf<String?>(null) }
    var method by remember { mutableStateOf<String?>(null) }  // "pin" | "email" | null = încă nealeasă
    var input by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    // Keyed on info.id, so recompositions keep one loop running and a new request id restarts it.
    // Network exceptions are swallowed and simply retried on the next cycle; leaving the
    // composition cancels the loop.
    LaunchedEffect(info.id) {
        while (status == "pending") {
            try {
                val r = RetrofitClient.api.approvalStatus(
                    ApprovalStatusBody(info.id, info.secret))
                val s = r.body()
                // A 404 counts as expired whatever the body says.
                if (r.code() == 404) { status = "gone"; msg = ctx.getString(R.string.approval_expired) }
                else if (s?.status == "approved" && s.token != null && s.userId != null) {
                    status = "approved"; onApproved(s.token, s.userId)
                } else if (s?.status == "denied") {
                    status = "denied"; msg = ctx.getString(R.string.approval_denied)
                }
            } catch (_: Exception) {
            }
            // The delay is skipped once a final status is set, so the loop exits at once instead
            // of waiting three more seconds.
            if (status == "pending") delay(3000)
        }
    }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.approval_title), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall)

        // Any final state replaces the whole panel with the message and a back button. For
        // "approved" msg is never set, so the text shown is empty.
        if (status != "pending") {
            Text(msg ?: "", color = MaterialTheme.colorScheme.error)
            Button(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.new_device_back))
            }
            return@Column
        }

        Text(stringResource(R.string.approval_text))
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(stringResource(R.string.approval_waiting),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.approval_no_old_phone), fontWeight = FontWeight.Bold)

        when (method) {
            "pin" -> {
                // Keeps digits only and caps the length at 12; every edit clears the previous
                // reply message.
                OutlinedTextField(
                    value = input, enabled = !sending,
                    onValueChange = { input = it.filter(Char::isDigit).take(12); msg = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.approval_pin_label)) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                // Needs at least 4 digits and no send in flight; sending disables both field and
                // button until the reply arrives. A successful PIN only shows a message, because
                // status still changes only when the polling loop sees the approval.
                Button(onClick = {
                    sending = true
                    scope.launch {
                        msg = try {
                            val r = RetrofitClient.api.approvalPin(
                                ApprovalPinBody(info.id, info.secret, input))
                            // On failure the server's "error" text wins, falling back to the
                            // generic wrong-PIN string.
                            if (r.isSuccessful) ctx.getString(R.string.approval_pin_ok)
                            else errorText(r.errorBody()?.string()) ?: ctx.getString(R.string.approval_pin_wrong)
                        } catch (_: Exception) {
                            ctx.getString(R.string.error_no_server)
                        }
                        sending = false
                    }
                }, enabled = !sending && input.length >= 4,
                    modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.approval_pin_ok))
                }
            }
            "email" -> {
                OutlinedTextField(
                    value = input, enabled = !sending,
                    onValueChange = { input = it.trim(); msg = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.approval_email_label)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                Button(onClick = {
                    sending = true
                    scope.launch {
                        msg = try {
                            val r = RetrofitClient.api.approvalEmail(
                                ApprovalEmailBody(info.id, info.secret, input))
                            // Prefers the body's message, then the error body's "error" field,
                            // then the error_code string filled with the HTTP code, for example
                            // 500.
                            r.body()?.message
                                ?: errorText(r.errorBody()?.string())
                                ?: ctx.getString(R.string.error_code, r.code())
                        } catch (_: Exception) {
                            ctx.getString(R.string.error_no_server)
                        }
                        sending = false
                    }
                }, enabled = !sending && '@' in input,
                    modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.approval_email_send))
                }
            }
            else -> {
                // Each choice appears only when ApprovalInfo enables it; if neither is enabled, no
                // fallback is offered. Choosing one clears any earlier input.
                if (info.pin) OutlinedButton(
                    onClick = { method = "pin"; input = "" },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.approval_use_pin)) }
                if (info.email) OutlinedButton(
                    onClick = { method = "email"; input = "" },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.approval_use_email)) }
            }
        }

        msg?.let {
            Text(it, color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall)
        }

        // Falls back to the in_7_days string when formatDay returns null for autoAt.
        val day = MessageNotifier.formatDay(info.autoAt)
            ?: stringResource(R.string.in_7_days)
        Text(stringResource(R.string.approval_auto, day),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)

        if (method != null) {
            // Returns to the method choice and clears the message; the input is kept here but
            // cleared when a method is picked again.
            TextButton(onClick = { method = null; msg = null }) {
                Text(stringResource(R.string.approval_other_method))
            }
        }
        TextButton(onClick = onCancel) { Text(stringResource(R.string.back)) }
    }
}

/**
 * Returns the "error" field only when the body parses as a JSON object and the field is not blank.
 * A null body, invalid JSON, a missing field (optString gives "") or a blank one all give null, so
 * callers can chain further fallbacks with ?:. For example {"error":"bad pin"} gives "bad pin",
 * while {"error":" "} gives null.
 */
internal fun errorText(body: String?): String? {
    if (body != null) {
        try {
            JSONObject(body).optString("error").takeIf { it.isNotBlank() }?.let { return it }
        } catch (_: Exception) {
        }
    }
    return null
}
