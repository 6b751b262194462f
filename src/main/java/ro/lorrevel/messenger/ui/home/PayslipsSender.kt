package ro.lorrevel.messenger.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Payslips
import ro.lorrevel.messenger.data.School

// Sends each checked, still-unsent slip as its own "Fluturas salariu <month> -
// <name>.pdf", recording a sent/failed state per slip, then reports the counts
// and goes back to review.
internal suspend fun sendPayslips(rows: SnapshotStateList<SlipItem>, context: Context, staff: MutableState<List<School.Member>>, month: MutableState<String>, result: MutableState<String?>, phase: MutableState<String>) {
    var ok = 0; var failed = 0
    // Already sent slips are skipped, so running this again never resends them.
    rows.filter { it.checked && it.to != null && it.state != "sent" }.forEach { r ->
        val m = staff.value.find { it.userId == r.to } ?: return@forEach
        val name = "Fluturas salariu ${month.value} - ${Payslips.plain(m.name)}.pdf"
        // The PDF is built off the main thread. Any exception other than cancellation counts as a failed send.
        val sent = try { Payslips.send(context, r.to!!, name, withContext(Dispatchers.Default) { Payslips.jpegPdf(r.slip.jpeg) }) } catch (e: CancellationException) { throw e } catch (e: Exception) { false }
        if (sent) { r.state = "sent"; ok++ } else { r.state = "failed"; failed++ }
    }
    result.value = if (failed == 0) context.getString(R.string.payslips_done, ok) else context.getString(R.string.payslips_done_failed, ok, failed)
    rows.filter { it.state == "failed" }.forEach { it.state = "" }     // failed slips become sendable again
    phase.value = "review"
}
