/*
 * Renders a notice card body and a dialog for creating a notice. NoticeContent reads a Notice's
 * text, optional deadline and its acks map (user id to acknowledgement time in ms), and compares
 * it with an audience list to show the current user's acknowledgement state and counts.
 * CreateNoticeDialog gathers text and a day offset, then builds a Notice and passes it to the
 * caller. Both share fmt for date display.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Notice
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.text.take
import kotlin.text.trim

/**
 * Builds a new formatter in the device locale on each call and renders epoch milliseconds as
 * weekday, day and abbreviated month, plus 24-hour time unless withTime is false.
 */
private fun fmt(ms: Long, withTime: Boolean = true): String =
    SimpleDateFormat(if (withTime) "EEE d MMM, HH:mm" else "EEE d MMM", Locale.getDefault())
        .format(Date(ms))

/** Тело карточки обяза­лова: текст + дедлайн + чек «получил» + тоскеры/счётчик. */
@Composable
fun NoticeContent(
    notice: Notice,
    isMine: Boolean,
    myUserId: String,
    canSeeAcks: Boolean,
    audience: List<Pair<String, String>>,   // userId -> label, аудитория
    textColor: Color,
    onAck: () -> Unit
) {
    // Plain remember, so the open state survives recomposition but is reset if the composable
    // leaves composition.
    var acksOpen by remember { mutableStateOf(false) }
    // Read once per recomposition, so overdue colouring only changes when something triggers a
    // recomposition.
    val now = System.currentTimeMillis()
    // Counts only audience members; an ack from a user not in the audience is ignored. Example:
    // five audience entries, three of them in acks plus one outsider, gives 3 of 5.
    val acked = audience.filter { notice.acks.containsKey(it.first) }

    Column(Modifier.widthIn(min = 220.dp, max = 320.dp)) {
        Text(
            "📢 " + stringResource(R.string.notice_label),
            color = textColor.copy(alpha = 0.8f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(Modifier.height(2.dp))
        Text(notice.text, color = textColor, style = MaterialTheme.typography.bodyLarge)

        notice.deadline?.let { dl ->
            Spacer(Modifier.height(4.dp))
            // Only a recipient who has not yet acknowledged sees the red overdue colour; the
            // author never does.
            val overdue = dl < now && !isMine && !notice.acks.containsKey(myUserId)
            Text(
                stringResource(R.string.notice_deadline, fmt(dl)),
                color = if (overdue) MaterialTheme.colorScheme.error else textColor.copy(alpha = 0.75f),
                style = MaterialTheme.typography.labelMedium
            )
        }

        Spacer(Modifier.height(6.dp))
        // The author gets neither an ack button nor an acknowledged line.
        if (!isMine) {
            val myAck = notice.acks[myUserId]
            // A missing entry means not acknowledged; the button only fires onAck, and it turns
            // into the acknowledged line once the caller's Notice contains myUserId.
            if (myAck == null) {
                Button(onClick = onAck, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.notice_ack_btn))
                }
            } else {
                Text(
                    "✓ " + stringResource(R.string.notice_acked_at, fmt(myAck)),
                    color = textColor.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }

        // The counter, and through it the details dialog, is reachable only when canSeeAcks is
        // true.
        if (canSeeAcks) {
            TextButton(onClick = { acksOpen = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(
                    stringResource(R.string.notice_acks_count, acked.size, audience.size),
                    color = textColor
                )
            }
        }
    }

    // Declared outside the Column so the dialog is not laid out inside the card's width limits.
    if (acksOpen) {
        // The complement of acked within the audience, so acked.size plus toack.size always equals
        // audience.size.
        val toack = audience.filter { !notice.acks.containsKey(it.first) }
        AlertDialog(
            onDismissRequest = { acksOpen = false },
            confirmButton = {
                TextButton(onClick = { acksOpen = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.notice_acks_title)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        stringResource(R.string.notice_acks_done, acked.size),
                        fontWeight = FontWeight.SemiBold
                    )
                    // Ascending by acknowledgement time, earliest first; every entry came from
                    // acked, so its time lookup is present.
                    acked.sortedBy { notice.acks[it.first] }.forEach { (uid, name) ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                            Text(name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            Text(
                                fmt(notice.acks[uid] ?: 0L),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    Text(
                        stringResource(R.string.notice_acks_pending, toack.size),
                        fontWeight = FontWeight.SemiBold
                    )
                    // Shows a dash once everyone in the audience has acknowledged.
                    Text(
                        if (toack.isEmpty()) "—" else toack.joinToString(", ") { it.second },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }
}

/** Диалог создания обяза­лова: текст + дедлайн (без срока/1/3/7 дней) + пояснение. */
@Composable
fun CreateNoticeDialog(onCreate: (Notice) -> Unit, onDismiss: () -> Unit) {
    // Holds the untrimmed input; trimming happens only when the Notice is built.
    var text by remember { mutableStateOf("") }
    // 0 = без срока; иначе +дни от сегодня, в 14:00
    var days by remember { mutableStateOf(0) }
    // Adds d days to the current date and then pins the time to 14:00:00.000 local time. Example:
    // on Monday at 09:30 with d = 3 this gives Thursday at 14:00. It is evaluated at each call, so
    // the stored deadline is computed at the moment Create is pressed.
    fun deadlineFor(d: Int): Long? = if (d == 0) null else Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, d); set(Calendar.HOUR_OF_DAY, 14)
        set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onCreate(Notice(text.trim(), deadlineFor(days))) }, enabled = text.isNotBlank()) {
                Text(stringResource(R.string.create))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.notice_create_title)) },
        text = {
            Column {
                OutlinedTextField(
                    value = text, onValueChange = { text = it.take(4000) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.notice_text_hint)) },
                    minLines = 3
                )
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.notice_deadline_pick), style = MaterialTheme.typography.labelLarge)
                Row {
                    // Each chip's value is the day offset written to days; exactly one chip
                    // matches the current value.
                    listOf(
                        0 to R.string.notice_deadline_none,
                        1 to R.string.notice_deadline_1,
                        3 to R.string.notice_deadline_3,
                        7 to R.string.notice_deadline_7
                    ).forEach { (v, r) ->
                        FilterChip(
                            selected = days == v, onClick = { days = v },
                            label = { Text(stringResource(r)) }, modifier = Modifier.padding(end = 4.dp)
                        )
                    }
                }
                // Previews the computed deadline; nothing is shown for the no-deadline choice,
                // because deadlineFor returns null for zero.
                deadlineFor(days)?.let {
                    Text(fmt(it), style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.notice_info),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}
