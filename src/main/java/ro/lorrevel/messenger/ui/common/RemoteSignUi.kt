/*
 * Follows RemoteSign.active and draws nothing while it is null. For a request, it probes the
 * linked computer once, then lets the user pick a signature field and type a PIN, then calls
 * RemoteSign.sign and shows the outcome. All local state is remembered against the request object,
 * so a new request starts over at the checking step. The integer busy holds the string resource of
 * the running step, with 0 meaning idle. Once result is set, it replaces both the body and the
 * buttons. Setting RemoteSign.active to null removes the dialog.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.RemoteSign

/**
 * The remote sign request open in [RemoteSign.active]: probe the linked computer, choose the
 * signature field, give the certificate PIN, sign.
 */
@Composable
fun RemoteSignDialog() {
    val request by RemoteSign.active.collectAsState()
    val r = request ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val noAnswer = stringResource(R.string.rsign_no_answer)
    var probe by remember(r) { mutableStateOf<RemoteSign.Probe?>(null) }
    // Starts as rsign_checking, so the body shows the checking message until the probe effect
    // finishes.
    var busy by remember(r) { mutableStateOf(R.string.rsign_checking) }
    var result by remember(r) { mutableStateOf<String?>(null) }
    var field by remember(r) { mutableStateOf<String?>(null) }
    var pin by remember(r) { mutableStateOf("") }
    val done = stringResource(R.string.rsign_done)
    LaunchedEffect(r) {
        // Runs once per request. An Ok outcome stores the probe and preselects its first field,
        // which is null when there are none. An Error outcome becomes the result text. Either way,
        // busy returns to 0.
        when (val o = RemoteSign.probe(context, r, noAnswer)) {
            is RemoteSign.Outcome.Ok -> { probe = o.probe; field = o.probe?.fields?.firstOrNull() }
            is RemoteSign.Outcome.Error -> result = o.message
        }
        busy = 0
    }
    val close = { RemoteSign.active.value = null }
    val p = probe
    // Back presses and outside taps close the dialog only when no step is running. The cancel
    // button is also hidden while busy, so a running probe or signing keeps the dialog open.
    AlertDialog(
        onDismissRequest = { if (busy == 0) close() },
        title = remoteSignTitle,
        confirmButton = {
            when {
                result != null -> TextButton(onClick = close, content = remoteSignOkLabel)
                // Before signing starts, the PIN is copied to a char array and the text field is
                // emptied, so the text state no longer holds it while RemoteSign.sign runs. The
                // field passed in is null when the probe listed no signature box.
                p != null && busy == 0 -> TextButton(
                    enabled = pin.isNotEmpty(),
                    onClick = {
                        busy = R.string.rsign_signing
                        val chars = pin.toCharArray()
                        pin = ""
                        scope.launch {
                            result = when (val o = RemoteSign.sign(context, r, p, field, chars, noAnswer)) {
                                is RemoteSign.Outcome.Ok -> done
                                is RemoteSign.Outcome.Error -> o.message
                            }
                            busy = 0
                        }
                    },
                    content = remoteSignButtonLabel,
                )
            }
        },
        dismissButton = { if (result == null && busy == 0) TextButton(onClick = close, content = remoteSignCancelLabel) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Precedence: a result hides everything else, then the message of a running step,
                // then the probe details with the field choice and the PIN entry.
                when {
                    result != null -> Text(result!!)
                    busy != 0 -> Text(stringResource(busy))
                    p != null -> {
                        Text(stringResource(R.string.rsign_cert) + ": " + p.cert, style = MaterialTheme.typography.bodySmall)
                        if (p.fields.isEmpty()) Text(stringResource(R.string.rsign_no_box))
                        else {
                            Text(stringResource(R.string.rsign_where))
                            p.fields.forEach { f ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    RadioButton(selected = field == f, onClick = { field = f })
                                    Text(RemoteSign.shortName(f))
                                }
                            }
                        }
                        Text(stringResource(R.string.rsign_warning), color = MaterialTheme.colorScheme.error)
                        // The PIN field is masked, single-line and uses a number-password
                        // keyboard. The sign button stays disabled while it is empty.
                        OutlinedTextField(
                            value = pin, onValueChange = { pin = it }, label = remoteSignPinLabel, singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        )
                    }
                }
            }
        },
    )
}
