/*
 * Runs a payslip import flow as one composable that switches on a `phase` string: pick a PDF, read
 * it with a progress bar, review the slips, then send them. `Payslips.extract` yields slips. Each
 * slip is matched against the directory members who have a user id, and the result is wrapped in a
 * `SlipItem` whose Compose-state fields `SlipRow` edits in place. The summary counts and buttons
 * recompute from those fields. The confirm dialog sends the checked rows one by one in a
 * coroutine, and afterwards returns to review so failed rows can be sent again.
 */
package ro.lorrevel.messenger.ui.home

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Payslips
import ro.lorrevel.messenger.data.School

// Payslips import: read one PDF of payslips, pick a recipient for each slip, then send the checked ones.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayslipsScreen(onBack: () -> Unit) {
    // The context is used by `School.refresh`, `Payslips.extract` and `Payslips.send`, and for
    // `getString` inside the send coroutine.
    val ctx = LocalContext.current
    // Extraction and sending run in this scope, so they are cancelled when the screen leaves the
    // composition.
    val scope = rememberCoroutineScope()

    // "pick" = no PDF yet · "reading" = PDF being read · "review" = result + send · "sending".
    var phase by remember { mutableStateOf("pick") }
    // Holds the (i, n) pair from the extract progress callback; 0 to 0 means nothing has been
    // reported yet.
    var ocrProgress by remember { mutableStateOf(0 to 0) }
    // Only the "pick" layout shows this message.
    var error by remember { mutableStateOf<String?>(null) }
    // Typed in review; the confirm dialog checks it against the M.YYYY / MM.YYYY pattern before
    // sending.
    var month by remember { mutableStateOf("") }
    // A snapshot list, so adding or clearing rows recomposes the checklist, while each row keeps
    // its own state fields.
    val slips = remember { mutableStateListOf<SlipItem>() }
    // Directory members that have a user id: the recipient candidates.
    var staff by remember { mutableStateOf<List<School.Member>>(emptyList()) }
    // True while the confirm dialog is open.
    var confirmSend by remember { mutableStateOf(false) }
    // Slip whose image is open in the preview dialog.
    var preview by remember { mutableStateOf<SlipItem?>(null) }
    // Message shown above the checklist.
    var result by remember { mutableStateOf<String?>(null) }

    // Runs once when the screen enters composition. Members without a user id are dropped, because
    // a slip's recipient is stored as a user id.
    LaunchedEffect(Unit) {
        School.refresh(ctx, true)
        staff = School.directory.filter { it.userId != null }
    }
    // While sending, this handler is disabled and does not call `onBack`; the top-bar icon applies
    // the same check.
    BackHandler(enabled = phase != "sending") { onBack() }

    // Resolved here because `stringResource` is composable and cannot be called from the launcher
    // callback or the coroutine.
    val noSlips = stringResource(R.string.payslips_no_slips)
    val tooBig = stringResource(R.string.payslips_too_big)
    // `OpenDocument` hands back null when the user cancels, and the screen is then left as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Switches to the progress view right away and drops any earlier slips and messages before
        // the coroutine starts.
        phase = "reading"; error = null; result = null; slips.clear()
        scope.launch {
            try {
                // Clears the previous run's numbers so the bar starts empty.
                ocrProgress = 0 to 0
                // Each progress callback writes a new pair, which redraws the text and bar in
                // "reading".
                val r = Payslips.extract(ctx, uri) { i, n -> ocrProgress = i to n }
                // A PDF with no slips found returns to "pick" with the no-slips message.
                if (r.slips.isEmpty()) {
                    error = noSlips
                    phase = "pick"
                    return@launch
                }
                slips.clear()
                // Each slip is matched against `staff`. The matched person's user id is preset as
                // recipient even when the match is not SURE, but the row is checked only when it
                // is SURE. Then rows sharing one non-null recipient are flagged `dup`; for
                // example, two slips matched to the same user id are both flagged, while rows
                // without a recipient never are.
                slips.addAll(r.slips.map { s ->
                    val m = Payslips.match(s, staff)
                    SlipItem(s, m, m.person?.userId, m.status == Payslips.Status.SURE)
                })
                // Flag rows that point to the same recipient.
                slips.groupBy { it.to }.forEach { (to, list) -> if (to != null && list.size > 1) list.forEach { it.dup = true } }
                error = null
                phase = "review"
            } catch (e: OutOfMemoryError) {
                // `OutOfMemoryError` is an Error, not an Exception, so it needs its own catch; it
                // is reported with the too-big message.
                error = tooBig
                phase = "pick"
            } catch (e: Exception) {
                // Any other failure shows its message, or the no-slips text when the exception has
                // none.
                error = e.message ?: noSlips
                phase = "pick"
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { }, navigationIcon = { IconButton(onClick = { if (phase != "sending") onBack() }) { /* back */ } }) }) { pad: PaddingValues ->
        Column(modifier = Modifier.padding(pad).fillMaxSize().padding(horizontal = 12.dp)) {
            // "review" and "sending" share the checklist (`else`); its inputs and buttons are
            // enabled only in "review".
            when (phase) {
                // ── Pick the PDF ──
                "pick" -> Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
                    Text(stringResource(R.string.payslips_intro))
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.payslips_intro2), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
                    Spacer(Modifier.height(16.dp))
                    // The document picker offers only PDF files.
                    Button(onClick = { picker.launch(arrayOf("application/pdf")) }) { Text(stringResource(R.string.payslips_pick)) }
                }
                // ── Reading: progress ──
                "reading" -> Column(modifier = Modifier.padding(vertical = 24.dp)) {
                    Text(stringResource(R.string.payslips_reading, ocrProgress.first, ocrProgress.second))
                    Spacer(Modifier.height(12.dp))
                    // The zero-total check avoids dividing by zero before the first progress
                    // report.
                    LinearProgressIndicator(
                        progress = { if (ocrProgress.second == 0) 0f else ocrProgress.first.toFloat() / ocrProgress.second.toFloat() },
                        modifier = Modifier.fillMaxWidth())
                }
                // ── REVIEW / SENDING: checklist ──
                else -> {
                    // Counts rows that are checked, have a recipient and are not yet sent, so
                    // failed rows count again. Example: 5 slips, 3 checked with recipients, 1 of
                    // them already sent gives 2.
                    val nSend = slips.count { it.checked && it.to != null && it.state != "sent" }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Trimming and keeping 7 characters fits the longest accepted form, e.g.
                        // "03.2024".
                        OutlinedTextField(value = month, onValueChange = { month = it.trim().take(7) },
                            label = { Text(stringResource(R.string.payslips_month)) },
                            singleLine = true, modifier = Modifier.width(130.dp), enabled = phase == "review")
                        Spacer(Modifier.width(8.dp))
                        // The summary shows the total slips, the number to send, and the rows with
                        // no recipient.
                        Text(stringResource(R.string.payslips_summary, slips.size, nSend, slips.count { it.to == null }),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    Text(stringResource(R.string.payslips_legend), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    result?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                    // The weight gives the list the remaining height, so the button row stays
                    // below it.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Rows are keyed by `slip.index`, so per-row remembered state such as an
                        // open dropdown stays with its slip. LazyColumn needs these keys to be
                        // distinct.
                        items(slips, key = { it.slip.index }) { item ->
                            SlipRow(item, staff, enabled = phase == "review", onPreview = { preview = item })
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Going back drops the slips and the result message but keeps the typed
                        // month.
                        OutlinedButton(onClick = { slips.clear(); result = null; phase = "pick" }, enabled = phase == "review") {
                            Text(stringResource(R.string.payslips_back))
                        }
                        // The confirm dialog opens only when at least one row would be sent.
                        Button(onClick = { confirmSend = true },
                            enabled = phase == "review" && nSend > 0) {
                            Text(stringResource(R.string.payslips_send_n, nSend))
                        }
                    }
                }
            }
        }
    }

    // ── Confirm the send ──
    if (confirmSend) {
        // Recomputed with the same rule as the checklist count, so the dialog quotes the same
        // number.
        val nSend = slips.count { it.checked && it.to != null && it.state != "sent" }
        // Month must be written as M.YYYY or MM.YYYY.
        val monthOk = Regex("^\\d{1,2}\\.\\d{4}$").matches(month)
        AlertDialog(onDismissRequest = { confirmSend = false },
            title = { Text(stringResource(R.string.payslips_confirm_title)) },
            text = {
                Text(if (monthOk) stringResource(R.string.payslips_confirm, nSend, month)
                else stringResource(R.string.payslips_month_needed))
            },
            confirmButton = {
                if (monthOk) {
                    TextButton(onClick = {
                        confirmSend = false
                        phase = "sending"
                        scope.launch {
                            var sent = 0
                            // `filter` builds a separate list up front. The loop then sends the
                            // chosen rows one at a time, in list order.
                            for (item in slips.filter { it.checked && it.to != null && it.state != "sent" }) {
                                // A recipient no longer found in `staff` is skipped, and its row
                                // stays in its current state.
                                val member = staff.firstOrNull { it.userId == item.to } ?: continue
                                item.state = "sending"
                                // The send result maps to "sent" or "failed"; failed rows stay
                                // checked and are picked up by the next send.
                                item.state = if (Payslips.send(ctx, item.slip, member, month)) "sent" else "failed"
                                if (item.state == "sent") sent++
                            }
                            // Counts only this run's successes. It uses `ctx.getString` because
                            // this runs inside the coroutine, not in composition.
                            result = ctx.getString(R.string.payslips_sent, sent)
                            // Returning to "review" re-enables editing and lets failed rows be
                            // retried.
                            phase = "review"
                        }
                    }) { Text(stringResource(R.string.payslips_confirm_go)) }
                }
            },
            dismissButton = { TextButton(onClick = { confirmSend = false }) { Text(stringResource(R.string.payslips_cancel)) } })
    }

    // ── Slip preview ──
    preview?.let { p ->
        val bmp = remember(p) { BitmapFactory.decodeByteArray(p.slip.jpeg.data, 0, p.slip.jpeg.data.size) }
        // The bitmap is decoded once per previewed item through `remember(p)`. `decodeByteArray`
        // returns null for undecodable bytes, and the dialog body is then left empty.
        AlertDialog(onDismissRequest = { preview = null },
            text = { Box(modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (bmp != null) Image(bitmap = bmp.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
            } },
            confirmButton = { TextButton(onClick = { preview = null }) { Text(stringResource(R.string.payslips_preview_close)) } })
    }
}

/** One slip found in the PDF and its chosen recipient. [state] drives the row's status mark. */
class SlipItem(val slip: Payslips.Slip, val match: Payslips.Match, to: String?, checked: Boolean) {
    /**
     * Holds a user id from `staff`, or null for no recipient; it starts as the matched person's
     * id.
     */
    var to by mutableStateOf(to)
    /**
     * Only the send counts and the send loop read this flag; the checkbox also requires a
     * recipient.
     */
    var checked by mutableStateOf(checked)
    /**
     * Set by the send loop; a "sent" row can no longer be edited.
     */
    var state by mutableStateOf("pending")   // pending · sending · sent · failed
    /**
     * Set once after extraction for rows whose initial recipient is shared with another row.
     */
    var dup by mutableStateOf(false)         // same recipient on two or more slips
}

/** One checklist row: checkbox, name strip, recipient picker, status mark and preview button. */
@Composable
internal fun SlipRow(item: SlipItem, staff: List<School.Member>, enabled: Boolean, onPreview: () -> Unit) {
    // Each row keeps its own dropdown open state, which the LazyColumn key ties to its slip.
    var recipientOpen by remember { mutableStateOf(false) }
    // Resolves the recipient's display entry; it is null when `to` is null or no longer in
    // `staff`.
    val target = staff.firstOrNull { it.userId == item.to }

    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // With no recipient the box shows unchecked even if `checked` is true; sent rows cannot be
        // toggled.
        Checkbox(checked = item.checked && item.to != null,
            onCheckedChange = { item.checked = it },
            enabled = enabled && item.to != null && item.state != "sent")
        Column(modifier = Modifier.weight(1f)) {
            // The name strip cut from the slip, on a white background.
            Image(bitmap = item.slip.nameImage.asImageBitmap(),
                contentDescription = item.slip.name,
                modifier = Modifier.heightIn(max = 28.dp)
                    .background(Color.White),
                contentScale = ContentScale.Fit)
            // An empty extracted name shows "?", and any match note is appended after " · ".
            Text((if (item.slip.name.isEmpty()) "?" else item.slip.name) +
                (item.match.note?.let { " · $it" } ?: ""),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Recipient picker.
            Box {
                // The picker is locked once the slip is sent.
                TextButton(onClick = { recipientOpen = true }, enabled = enabled && item.state != "sent") {
                    Text("→ " + (target?.name ?: stringResource(R.string.payslips_no_recipient)))
                }
                DropdownMenu(expanded = recipientOpen, onDismissRequest = { recipientOpen = false }) {
                    // Choosing no recipient also unchecks the row, and choosing a person checks
                    // it.
                    DropdownMenuItem(text = { Text(stringResource(R.string.payslips_no_recipient)) },
                        onClick = { item.to = null; item.checked = false; recipientOpen = false })
                    staff.forEach { s -> DropdownMenuItem(text = { Text(s.name) },
                        onClick = { item.to = s.userId; item.checked = true; recipientOpen = false }) }
                }
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // The first matching branch wins, so order matters. A sent row shows ✔ even if flagged
            // `dup`, and a `dup` row shows "⚠ ×2" even when its match was SURE. ✅ needs a SURE
            // match whose person is still the chosen recipient.
            Text(when {
                item.state == "sent" -> "✔"
                item.state == "failed" -> "✖"
                item.to == null -> "—"
                item.dup -> "⚠ ×2"
                item.match.status == Payslips.Status.SURE && item.match.person?.userId == item.to -> "✅"
                else -> "⚠"
            })
            TextButton(onClick = onPreview) { Text(stringResource(R.string.payslips_preview)) }
        }
    }
}
