/*
 * Renders a poll inside a message with per-option counts and progress bars, and a dialog listing
 * who picked each option. It also provides a dialog for composing a new poll and a popup of
 * @-mention suggestions. mentionQuery pulls the partial name after a trailing @ out of typed text.
 * These functions never modify a Poll directly: votes, new polls and picked mention ids go back to
 * the caller through the onVote, onCreate and onPick callbacks.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Poll
import ro.lorrevel.messenger.security.NameCheck

/** Poll question + live results; tapping any option toggles my vote(s).
 *  Tapping the live count "X votes" opens a per-option breakdown of who
 *  voted what. */
@Composable
fun PollContent(poll: Poll, myUserId: String, textColor: Color, nameOf: (String) -> String, onVote: (List<Int>) -> Unit) {
    // A user who has not voted gets an empty list, so every option starts unselected and the first
    // tap just adds to it.
    val myVotes = poll.votes[myUserId] ?: emptyList()
    // Whether the voter breakdown dialog is open; remember keeps it across recompositions of this
    // poll.
    val showVoters = remember { mutableStateOf(false) }
    Column(modifier = Modifier.widthIn(min = 220.dp, max = 300.dp)) {
        Text(
            "📊 ${poll.question}",
            color = textColor, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            stringResource(if (poll.multi) R.string.poll_pick_many else R.string.poll_pick_one),
            color = textColor.copy(alpha = .7f),
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.width(4.dp))
        val total = poll.voters
        poll.options.forEachIndexed { i, opt ->
            val n = poll.count(i)
            val mine = i in myVotes
            Column(
                modifier = Modifier.fillMaxWidth().clickable {
                    // Sends the full new selection, not a delta. In a multi poll with myVotes [0,
                    // 2], tapping option 2 sends [0] and tapping 1 sends [0, 2, 1]. In a
                    // single-choice poll, tapping the chosen option sends an empty list to clear
                    // the vote, and tapping any other option sends only that option.
                    onVote(if (poll.multi) if (mine) myVotes - i else myVotes + i
                        else if (mine) emptyList() else listOf(i))
                }.padding(vertical = 4.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With a null handler the checkbox or radio button only shows state, so taps
                    // reach the clickable Column above and go through onVote.
                    if (poll.multi) Checkbox(checked = mine, onCheckedChange = null)
                    else RadioButton(selected = mine, onClick = null)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        opt, modifier = Modifier.weight(1f),
                        color = textColor, style = MaterialTheme.typography.bodyMedium
                    )
                    Text("$n", color = textColor, style = MaterialTheme.typography.labelMedium)
                }
                // The bar shows this option's count divided by poll.voters, e.g. 3 of 4 gives
                // 0.75. When nobody has voted it shows 0 instead of dividing by zero.
                LinearProgressIndicator(
                    progress = { if (total == 0) 0f else n / total.toFloat() },
                    modifier = Modifier.fillMaxWidth().padding(start = 32.dp, top = 2.dp),
                    drawStopIndicator = {}
                )
            }
        }
        // The count label doubles as the button that opens the breakdown dialog below.
        TextButton(onClick = { showVoters.value = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text(
                pluralStringResource(R.plurals.poll_votes, total, total),
                color = textColor
            )
        }
    }
    // Drawn outside the Column, so the dialog is not laid out inside the poll's width limits.
    if (showVoters.value) {
        AlertDialog(
            onDismissRequest = { showVoters.value = false },
            confirmButton = {
                TextButton(onClick = { showVoters.value = false }) { Text(stringResource(android.R.string.ok)) }
            },
            title = { Text(poll.question) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    poll.options.forEachIndexed { i, opt ->
                        val who = poll.votes.filter { i in it.value }.keys
                            .map { if (it == myUserId) stringResource(R.string.you_short) else nameOf(it) }
                        Text(
                            "$opt · ${who.size}",
                            fontWeight = FontWeight.SemiBold
                        )
                        // A dash stands in for an option with no voters, so each option keeps a
                        // visible line.
                        Text(
                            if (who.isEmpty()) "—" else who.joinToString(", "),
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.width(8.dp))
                        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
                    }
                }
            }
        )
    }
}

@Composable fun CreatePollDialog(onCreate: (Poll) -> Unit, onDismiss: () -> Unit) {
    // The question, option fields and multi flag live in remembered state, so edits survive
    // recomposition but are lost once the dialog leaves composition.
    val question = remember { mutableStateOf("") }
    // growable list so the options can be edited in place
    val options = remember { mutableStateListOf("", "") }
    val multi = remember { mutableStateOf(false) }
    // Trims, drops empty entries and removes exact duplicates. For example "Yes", " yes", "Yes ",
    // "" becomes "Yes", "yes", because distinct is case-sensitive.
    val cleaned = options.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    // Create stays disabled until the question has non-blank text and at least two distinct
    // options remain after cleaning.
    val canCreate = question.value.isNotBlank() && cleaned.size >= 2
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onCreate(Poll(question.value.trim(), cleaned, multi.value)) },
                enabled = canCreate
            ) { Text(stringResource(R.string.poll_create)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(stringResource(R.string.poll_create)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Input longer than 300 characters is cut, so the question can never exceed that
                // length.
                OutlinedTextField(
                    value = question.value, onValueChange = { question.value = it.take(300) },
                    modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.poll_question)) }
                )
                options.forEachIndexed { i, _ ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each option is capped at 100 characters. A new empty field is added only
                        // while there are fewer than 12 fields, which limits a poll to 12 options.
                        OutlinedTextField(
                            value = options[i], onValueChange = {
                                options[i] = it.take(100)
                                // grow the list when the last field gets text
                                if (i == options.lastIndex && it.isNotBlank() && options.size < 12)
                                    options.add("")
                            },
                            modifier = Modifier.weight(1f).padding(top = 4.dp),
                            label = { Text(stringResource(R.string.poll_option_n, i + 1)) },
                            singleLine = true
                        )
                        // The remove button appears only when there are more than two fields, so
                        // the form never shows fewer than two.
                        if (options.size > 2)
                            IconButton(onClick = { options.removeAt(i) }) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                    }
                }
                Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.poll_allow_multi), modifier = Modifier.weight(1f))
                    Switch(checked = multi.value, onCheckedChange = { multi.value = it })
                }
                // disclose the poll's scope: every member can see who voted what.
                Text(
                    stringResource(R.string.poll_votes_visible),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

@Composable fun MentionSuggestions(query: String, candidates: List<Pair<String, String>>, onPick: (String) -> Unit) {
    val all = stringResource(R.string.mention_all)
    // The localized "all" entry is appended with id "*", so it can be picked like a member. A
    // candidate matches on a case-insensitive name prefix or on a prefix of NameCheck.skeleton;
    // only the first six matches are kept.
    val matches = (candidates + ("*" to all)).filter { (_, name) ->
        name.startsWith(query, ignoreCase = true) ||
        NameCheck.skeleton(name).startsWith(NameCheck.skeleton(query))
    }.take(6)
    // Nothing is drawn when no name matches, so the popup disappears instead of showing an empty
    // surface.
    if (matches.isEmpty()) return
    Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 3.dp, shadowElevation = 3.dp) {
        LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
            // Rows are keyed by id, and picking a row passes back the id, not the display name.
            items(matches, key = { it.first }) { (id, name) ->
                Text(
                    name,
                    modifier = Modifier.fillMaxWidth().clickable { onPick(id) }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
        }
    }
}

/** Active @-mention at the end of the text: chars since the trigger `@` (no
 *  spaces), preceded by a word boundary so emails don't trip it. */
fun mentionQuery(text: String): String? {
    // Only the last @ counts, so in "@ann hi @bo" the query comes from "@bo".
    val at = text.lastIndexOf('@')
    if (at < 0) return null
    // An @ directly after a letter, digit or underscore is rejected, e.g. "bob@ex" gives null. An
    // @ at the start of the text or after a space or punctuation is accepted.
    if (at > 0 && (text[at - 1].isLetterOrDigit() || text[at - 1] == '_')) return null
    val q = text.substring(at + 1)
    // Longer than 32 characters or containing whitespace means no active mention. "hi @an" gives
    // "an", "hi @an x" gives null, and a bare trailing @ gives an empty query.
    if (q.length > 32 || q.any { it.isWhitespace() }) return null
    return q
}
