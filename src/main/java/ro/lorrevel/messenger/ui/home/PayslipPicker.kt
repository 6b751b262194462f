package ro.lorrevel.messenger.ui.home

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ro.lorrevel.messenger.data.Payslips
import ro.lorrevel.messenger.data.School

/** Citește toți fluturașii PDF din [uri] și populează lista pentru revizuire. */
internal suspend fun loadPickedPayslips(
    context: Context, uri: Uri,
    staff: MutableState<List<School.Member>>,
    rows: SnapshotStateList<SlipItem>,
    progress: MutableState<Pair<Int, Int>>,
    month: MutableState<String>,
    phase: MutableState<String>,
    error: MutableState<String>,
    tooBig: String, notPdf: String,
) {
    try {
        val bytes = withContext(Dispatchers.IO) { readPdfBytes(context, uri, tooBig) } ?: throw IllegalStateException(notPdf)
        val slips = Payslips.readAll(bytes) { d, t -> progress.value = d to t }
        // An empty result is reported the same way as a non-PDF file.
        if (slips.isEmpty()) throw IllegalStateException(notPdf)
        // luna cea mai des întâlnită printre fluturași
        month.value = slips.mapNotNull { it.month.ifEmpty { null } }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: ""
        // Unrecognized slips skip name matching and get status NONE.
        val items = slips.map { s ->
            val m = if (s.recognized) Payslips.matchName(s.name, staff.value) else Payslips.Match(Payslips.Status.NONE, note = "format necunoscut")
            SlipItem(s, m, m.person?.userId, m.status == Payslips.Status.SURE)
        }
        // detectează adresele atribuite mai multor fluturași și le debifează.
        items.mapNotNull { it.to }.groupingBy { it }.eachCount().forEach { (email, c) ->
            if (c > 1) items.filter { it.to == email }.forEach { it.dup = true; it.checked = false }
        }
        // Rows are added only after duplicate addresses are unchecked, so the review list never
        // shows a shared address ticked.
        rows.addAll(items)
        phase.value = "review"
    } catch (e: Exception) {
        // Any failure sends the user back to "pick"; an exception without a message shows the
        // notPdf text.
        error.value = e.message ?: notPdf; phase.value = "pick"
    }
}

/** PDF-urile mai mari de atât nu se citesc. */
private const val MAX_PDF_BYTES = 64 * 1024 * 1024

/** Octeții fișierului de la [uri]; null dacă nu e PDF. Peste [MAX_PDF_BYTES] aruncă excepție cu [tooBig]. */
private fun readPdfBytes(context: Context, uri: Uri, tooBig: String): ByteArray? {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytesUpTo(MAX_PDF_BYTES, tooBig) } ?: return null
    return bytes.takeIf { String(it, 0, minOf(it.size, 5), Charsets.ISO_8859_1) == "%PDF-" }
}
