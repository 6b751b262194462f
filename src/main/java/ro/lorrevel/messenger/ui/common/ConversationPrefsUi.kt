/*
 * Compose UI for per-conversation preferences: a mute menu item with its duration dialog, a label
 * for the current mute, and a bar that cycles through pinned messages. Mute state is read from the
 * shared ConversationPrefs.state flow, where mutedUntil maps a conversation id to an epoch-millis
 * deadline, and is written through ConversationPrefs.setMuted. A deadline in the past counts as
 * not muted, and Long.MAX_VALUE means muted with no end. PinnedBar reads no prefs; it gets its
 * list and every action from the caller.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.ConversationPrefs
import ro.lorrevel.messenger.data.model.DecryptedMessage

/**
 * Menu item that unmutes a muted conversation, or asks for a mute duration
 * when it is not muted.
 */
@Composable
fun MuteMenuItem(conversationId: String, onDismissMenu: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { ConversationPrefs.current(context) }
    val state by ConversationPrefs.state.collectAsState()
    // A missing entry defaults to 0, so it reads as not muted, and an entry whose time has passed
    // is treated the same way.
    val muted = (state.mutedUntil[conversationId] ?: 0L) > System.currentTimeMillis()
    var showDelay by remember { mutableStateOf(false) }

    DropdownMenuItem(
        text = { Text(stringResource(if (muted) R.string.unmute_notifications else R.string.mute_notifications)) },
        onClick = {
            if (muted) {
                // Passing null to setMuted clears the mute; the menu is closed right away since no
                // dialog follows.
                onDismissMenu()
                ConversationPrefs.setMuted(context, conversationId, null)
            } else {
                // onDismissMenu is not called yet; the pick and dismiss paths of the dialog below
                // each close the dialog and then call it.
                showDelay = true
            }
        },
    )

    if (showDelay) {
        MuteDialog(
            onPick = { until ->
                showDelay = false
                onDismissMenu()
                ConversationPrefs.setMuted(context, conversationId, until)
            },
            onDismiss = {
                showDelay = false
                onDismissMenu()
            },
        )
    }
}

@Composable
fun MuteDialog(onPick: (Long) -> Unit, onDismiss: () -> Unit) {
    // Deadlines are absolute times fixed at this moment: 8 h adds 28,800,000 ms and one week adds
    // 604,800,000 ms, while Long.MAX_VALUE is the no-end marker that mutedLabel checks for.
    val now = System.currentTimeMillis()
    val options = listOf(
        R.string.mute_8h to now + 8 * 3600_000L,
        R.string.mute_1w to now + 7 * 86_400_000L,
        R.string.mute_always to Long.MAX_VALUE,
    )
    // confirmButton is empty because a choice is made by tapping one of the option rows, which
    // hands that row's deadline to onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.mute_notifications)) },
        text = {
            Column {
                options.forEach { (labelRes, until) ->
                    Text(
                        text = stringResource(labelRes),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(until) }
                            .padding(vertical = 14.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        },
    )
}

/** Human label for the current mute state, or null when not muted. */
@Composable
fun mutedLabel(conversationId: String): String? {
    val context = LocalContext.current
    val prefs = remember { ConversationPrefs.current(context) }
    val state by ConversationPrefs.state.collectAsState()
    // Returns null when there is no entry or its deadline has already passed.
    val until = state.mutedUntil[conversationId]?.takeIf { it > System.currentTimeMillis() } ?: return null
    if (until == Long.MAX_VALUE) return stringResource(R.string.muted_always)
    // Compares the formatted years of the deadline and of now, both in the default locale and time
    // zone.
    val sameYear = SimpleDateFormat("yyyy", Locale.getDefault()).let {
        it.format(until) == it.format(System.currentTimeMillis())
    }
    // Nearer deadlines get shorter text: 8 h ahead is under the 72,000,000 ms (20 h) limit, so
    // only HH:mm shows; a week ahead shows day, month and time when the year matches, otherwise
    // day, month and year without a time.
    val pattern = when {
        until - System.currentTimeMillis() < 20 * 3600_000L -> "HH:mm"
        sameYear -> "d MMM, HH:mm"
        else -> "d MMM yyyy"
    }
    return stringResource(R.string.muted_until, SimpleDateFormat(pattern, Locale.getDefault()).format(until))
}

/**
 * Bar showing the pinned messages. Tapping it jumps to the shown message and
 * advances to the next pinned one.
 */
@Composable
fun PinnedBar(
    pinned: List<DecryptedMessage>,
    preview: (DecryptedMessage) -> String,
    onJump: (DecryptedMessage) -> Unit,
    onUnpin: (DecryptedMessage) -> Unit,
) {
    // Nothing is drawn for an empty list, which also keeps the coerceIn and the modulo below from
    // working with a size of zero.
    if (pinned.isEmpty()) return
    var index by remember { mutableStateOf(0) }
    // index is remembered across list changes, for instance after an unpin shrinks the list, so it
    // is clamped before use: index 3 with two pins shows the last one.
    val current = pinned[index.coerceIn(0, pinned.size - 1)]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    onJump(current)
                    // Jumps to the message being shown, then advances with wraparound: with 3
                    // pins, index 2 becomes 0.
                    index = (index + 1) % pinned.size
                }
                .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Vertical "stripes" indicator for multiple pins.
            Column(
                modifier = Modifier.padding(end = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // One stripe per pin, the current one drawn in the primary color; the 30 dp total
                // is split by integer division, so 3 pins get 10 dp each and 4 pins get 7 dp.
                repeat(pinned.size) { i ->
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height((30 / pinned.size).dp)
                            .background(
                                if (pinned[i].id == current.id) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.outlineVariant,
                                RoundedCornerShape(2.dp),
                            ),
                    )
                }
            }
            Icon(Icons.Filled.PushPin, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                // With several pins, the label gets a 1-based position found by indexOf and the
                // count, for example 2 and 3; a single pin gets the plain label.
                Text(
                    if (pinned.size > 1) stringResource(R.string.pinned_message_n, pinned.indexOf(current) + 1, pinned.size)
                    else stringResource(R.string.pinned_message),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    preview(current),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Unpins the message now shown; index is left as it is and is clamped again on the
            // next composition.
            IconButton(onClick = { onUnpin(current) }) {
                Icon(Icons.Filled.Close, stringResource(R.string.unpin))
            }
        }
    }
}
