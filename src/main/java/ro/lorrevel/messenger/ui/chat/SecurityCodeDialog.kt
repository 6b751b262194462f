/*
 * Shows a contact's security code in a dialog, both as a QR and as printed digit groups, and lets
 * the user compare it by scanning or mark it verified. reload computes the SecurityCode result off
 * the main thread. It then asks KeyTransparency for the auto-verification verdict, the alarm
 * details and the resolved notice, and stores each in Compose state that drives the layout. Every
 * action first changes KeyTransparency state and then calls reload, so the screen redraws from
 * freshly read data: a matching scan, the verify toggle, or dismissing the alarm or the resolved
 * notice. The shown QR and the scanner both use the QR_PREFIX plus base64 format.
 */
package ro.lorrevel.messenger.ui.chat

import android.graphics.Bitmap
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.signal.KeyTransparency
import ro.lorrevel.messenger.crypto.signal.SecurityCode
import ro.lorrevel.messenger.data.Contact

// Body format of a scannable fingerprint QR: "FIR-SC1:" + base64(serialized
// scannable fingerprint). The prefix lets the scanner reject other QR codes.
private const val QR_PREFIX = "FIR-SC1:"

/**
 * Security-code dialog for a contact: the code as QR plus printed digit groups,
 * scanning the contact's QR to compare, and marking the contact as verified.
 */
@Composable
fun SecurityCodeDialog(contact: Contact, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contactUsername = contact.username
    val contactUserId = contact.userId
    // Null both before the first load and when compute finds no code, so it cannot tell loading
    // apart from unavailable on its own.
    var result by remember { mutableStateOf<SecurityCode.Result?>(null) }
    // Becomes true once the first compute returns, letting the layout tell "still computing" from
    // "computed but null".
    var computed by remember { mutableStateOf(false) }
    var scanMismatch by remember { mutableStateOf(false) }
    // Auto-verify verdict: null while checking, then true/false.
    var autoVerified by remember { mutableStateOf<Boolean?>(null) }
    // Key Transparency alarm: the technical details shown in the alarm card,
    // or null when there is no alarm.
    var ktAlarm by remember { mutableStateOf<String?>(null) }
    // Informational notice shown once an alarm has been resolved.
    var ktResolved by remember { mutableStateOf(false) }

    // Recomputes the code, then refreshes the transparency state. It is called on first show and
    // after every action that can change verification or alarm state.
    suspend fun reload() {
        val r = withContext(Dispatchers.IO) {
            SecurityCode.compute(context, contact.userId, contact.publicKeyBase64)
        }
        result = r
        computed = true
        // A null result stops here: autoVerified, ktAlarm and ktResolved keep their previous
        // values, and the code area shows only the unavailable text.
        val remote = result ?: return
        withContext(Dispatchers.IO) {
            // The contact's identity key is taken from the computed result and passed to every
            // KeyTransparency check below as base64 with no line breaks.
            val remoteKeyB64 = Base64.encodeToString(remote.theirIdentity.publicKey.publicKeyBytes, Base64.NO_WRAP)
            // A locally known auto-verification shows right away; the transparency
            // service is still asked, falling back to the local answer when it has none.
            if (KeyTransparency.isAutoVerified(context, contact.userId, remoteKeyB64)) autoVerified = true
            // A non-null answer from verifyContact wins, even a false that overrides the early
            // true set above; only a null answer falls back to the local flag.
            autoVerified = KeyTransparency.verifyContact(context, contact.userId, remoteKeyB64)
                ?: KeyTransparency.isAutoVerified(context, contact.userId, remoteKeyB64)
            ktAlarm = KeyTransparency.alarm(context)
            ktResolved = KeyTransparency.resolvedNotice(context)
        }
    }

    // Keyed on the contact id, so showing the dialog for another contact cancels any running load
    // and starts a new one.
    LaunchedEffect(contactUserId) {
        reload()
    }

    // Any failure ends in scanMismatch = true: a missing prefix, invalid base64 or a fingerprint
    // that does not match. A cancelled scan, whose contents are null, does nothing.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { scan ->
        val contents = scan.contents ?: return@rememberLauncherForActivityResult
        // With no computed code there is nothing to compare against, so the scan is dropped
        // silently and no mismatch is shown.
        val r = result ?: return@rememberLauncherForActivityResult
        // A QR without the prefix is not a security code, so body becomes null and is reported as
        // a mismatch.
        val body = if (contents.startsWith(QR_PREFIX)) contents.removePrefix(QR_PREFIX) else null
        val scannedBytes = body?.let {
            // Malformed base64 is turned into null rather than thrown, and so also counts as a
            // mismatch.
            try { Base64.decode(it, Base64.NO_WRAP) } catch (_: IllegalArgumentException) { null }
        }
        // matchesScanned compares the scanned bytes against the code computed for this contact.
        if (scannedBytes != null && SecurityCode.matchesScanned(r, scannedBytes)) {
            // The mismatch notice is cleared only here, on a successful scan; the verify toggle
            // leaves it as it is.
            scanMismatch = false
            // Marcăm verificat: scanarea QR a reușit.
            scope.launch {
                // The verified mark is written off the main thread before reload, so the reload
                // reads the new verified state.
                withContext(Dispatchers.IO) { KeyTransparency.markVerified(context, contactUserId, r) }
                reload()
            }
        } else {
            // The notice stays on screen until a later scan matches.
            scanMismatch = true
        }
    }

    // Without the platform default width, the dialog's width follows fillMaxWidth minus the 16 dp
    // padding.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(20.dp),
        ) {
            // Scrollable so the alarm card, the QR, the code and the buttons still fit on short
            // screens.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.security_code),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.sc_intro, contactUsername),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(16.dp))

                // Alarmă securitate: cheia contactului nu este ancorată public.
                ktAlarm?.let { details ->
                    SecurityAlarmCard(contactUsername, details) {
                        // After the alarm is dismissed, reload reads KeyTransparency.alarm again,
                        // and the card disappears once it returns null.
                        scope.launch {
                            KeyTransparency.dismissAlarm(context)
                            reload()
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }

                // Notă informativă (nu alarmă) după rezolvarea alarmei.
                if (ktResolved) {
                    // The resolvedForeignKey flag chooses which of the two resolved texts is
                    // shown.
                    Text(
                        stringResource(
                            if (KeyTransparency.resolvedForeignKey(context))
                                R.string.kt_resolved_foreign
                            else
                                R.string.sc_resolved
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        color = Color(0xFF2E7D32),
                    )
                    TextButton(onClick = {
                        scope.launch {
                            // Same pattern as the alarm: clear the notice, then reload so
                            // ktResolved is read again.
                            KeyTransparency.dismissResolved(context)
                            reload()
                        }
                    }) { Text(stringResource(R.string.kt_dismiss)) }
                    Spacer(Modifier.height(8.dp))
                }

                // Copied into a local value so it can be smart-cast after the null check; a
                // delegated state property cannot be.
                val r = result
                // Order matters: before the first load, !computed shows the computing text, even
                // though r is also null then.
                when {
                    !computed -> Text(stringResource(R.string.sc_computing))
                    r == null -> Text(
                        stringResource(R.string.sc_unavailable),
                        textAlign = TextAlign.Center,
                    )
                    else -> {
                        // The QR carries the serialized scannable fingerprint,
                        // prefixed with QR_PREFIX.
                        val qr = remember(r) {
                            // The payload is "FIR-SC1:" followed by the base64 of the serialized
                            // scannable fingerprint, the exact form the scan callback strips and
                            // decodes.
                            val payload = QR_PREFIX + Base64.encodeToString(
                                r.fingerprint.scannableFingerprint.serialized, Base64.NO_WRAP,
                            )
                            // The remember keyed on r means this 512 px bitmap is built again only
                            // when the result changes, not on every recomposition.
                            qrBitmap(payload)
                        }
                        // The white background and inner padding keep a light quiet zone around
                        // the QR whatever the theme colours are.
                        Image(
                            bitmap = qr.asImageBitmap(),
                            contentDescription = stringResource(R.string.sc_qr_desc),
                            modifier = Modifier
                                .size(220.dp)
                                .background(Color.White, RoundedCornerShape(8.dp))
                                .padding(8.dp),
                        )
                        Spacer(Modifier.height(16.dp))

                        // Four groups per line.
                        r.groups.chunked(4).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                row.forEach { group ->
                                    Text(
                                        group,
                                        fontFamily = FontFamily.Monospace,
                                        fontSize = 18.sp,
                                        letterSpacing = 1.sp,
                                    )
                                }
                            }
                            // With 10 groups, chunked(4) gives rows of 4, 4 and 2 groups, each
                            // followed by this 4 dp gap.
                            Spacer(Modifier.height(4.dp))
                        }

                        Spacer(Modifier.height(12.dp))
                        // If both flags are set, verified wins for both the text and the colour.
                        if (r.verified || r.changed) {
                            Text(
                                if (r.verified) stringResource(R.string.sc_verified_by_you)
                                else stringResource(R.string.sc_changed),
                                color = if (r.verified) Color(0xFF2E7D32)
                                        else MaterialTheme.colorScheme.error,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }

                        // Automatic key transparency check; hidden while the alarm is shown.
                        Spacer(Modifier.height(6.dp))
                        if (ktAlarm == null) {
                            // autoVerified is null only until reload gets past compute and the
                            // transparency checks. A false shows the not-yet text rather than a
                            // warning.
                            Text(
                                text = when (autoVerified) {
                                    true -> stringResource(R.string.sc_auto_verified)
                                    false -> stringResource(R.string.sc_auto_not_yet)
                                    null -> stringResource(R.string.sc_auto_checking)
                                },
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.Center,
                                color = if (autoVerified == true) Color(0xFF2E7D32) else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }

                        // Shown under the code so the user can compare the printed groups by hand
                        // after a failed scan.
                        if (scanMismatch) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                stringResource(R.string.sc_mismatch, contactUsername),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.Center,
                            )
                        }

                        Spacer(Modifier.height(16.dp))
                        // Only QR codes are scanned, with the beep off and the orientation locked,
                        // and the prompt names the contact.
                        Button(
                            onClick = {
                                scanLauncher.launch(
                                    ScanOptions()
                                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                        .setPrompt(context.getString(R.string.sc_scan_prompt, contactUsername))
                                        .setBeepEnabled(false)
                                        .setOrientationLocked(true)
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.sc_scan)) }
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    withContext(Dispatchers.IO) {
                                        // The button toggles: a verified code is unmarked and an
                                        // unverified one is marked. The same r that chose the
                                        // label is passed in.
                                        if (r.verified) KeyTransparency.markUnverified(context, contactUserId, r)
                                        else KeyTransparency.markVerified(context, contactUserId, r)
                                    }
                                    // Reloading picks up the new verified flag, which flips both
                                    // the status line and this button's label.
                                    reload()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(stringResource(
                                if (r.verified) R.string.sc_unverify else R.string.sc_mark_verified
                            ))
                        }
                    }
                }

                Spacer(Modifier.height(4.dp))
                // Closing is always offered, whatever state the code area is in.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
            }
        }
    }
}

/**
 * Key Transparency alarm card: a short explanation, expandable verification
 * steps and a toggle for the technical details.
 */
@Composable
private fun SecurityAlarmCard(contactName: String, technicalDetails: String, onDismiss: () -> Unit) {
    // Both toggles are local to the card and reset whenever the card leaves composition, for
    // example after the alarm is dismissed.
    var expanded by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(14.dp))
            .padding(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.sc_alarm_title),
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.sc_alarm_text),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        // The verification steps are hidden until asked for, so the card starts short.
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.sc_alarm_steps, contactName),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
        Row(horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = { expanded = !expanded }) {
                Text(stringResource(
                    if (expanded) R.string.sc_hide_steps else R.string.sc_how_verify
                ))
            }
            // Delegates to the caller, which clears the alarm and reloads.
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.sc_dismiss)) }
        }
        // The technical details are toggled separately from the steps, so either can be open
        // alone.
        TextButton(onClick = { showDetails = !showDetails }) { Text(stringResource(R.string.sc_details)) }
        if (showDetails) {
            Text(
                technicalDetails,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
}

/** Renders text as a QR code bitmap, black modules on white. */
private fun qrBitmap(text: String, size: Int = 512): Bitmap {
    // The bit matrix is requested at the full bitmap size, so each matrix cell maps to exactly one
    // pixel. MARGIN 1 keeps the quiet zone around the code narrow.
    val matrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 1),
    )
    val pixels = IntArray(size * size)
    // Pixels are filled row by row: with size 512, index 513 gives x = 1 and y = 1.
    for (i in pixels.indices) {
        val x = i % size
        val y = i / size
        pixels[i] = if (matrix[x, y]) Color.Black.toArgb() else Color.White.toArgb()
    }
    // The pixel array is laid out as one row after another, matching the order createBitmap
    // expects for a width of size.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
