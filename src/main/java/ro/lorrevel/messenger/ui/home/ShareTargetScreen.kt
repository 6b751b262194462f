/*
 * Shows a preview of shared text above one scrolling list of groups and then contacts, and reports
 * the row the user taps. ShareTargetScreen reads both repositories once when it first composes and
 * sorts each list case-insensitively. It draws every entry through the private ShareRow helper.
 * Picking a target and going back are passed to the caller's callbacks, so the screen sends
 * nothing itself.
 */
package ro.lorrevel.messenger.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.GroupsRepository
import ro.lorrevel.messenger.ui.common.ContactAvatar

/** Lets the user pick which conversation the shared text should be sent to. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareTargetScreen(
    sharedText: String,
    onContactSelected: (Contact) -> Unit,
    onGroupSelected: (Group) -> Unit,
    onCancel: () -> Unit,
) {
    // The repositories below are built from this Android context.
    val context = LocalContext.current
    // With no keys, remember runs this read and sort once while the screen stays composed, so
    // changes made elsewhere during that time are not shown. Lowercasing gives alphabetical order
    // regardless of case, so "bob" sorts before "Carol".
    val contacts = remember {
        ContactsRepository(context).getAllContacts().sortedBy { it.username.lowercase() }
    }
    val groups = remember {
        GroupsRepository(context).getAllGroups().sortedBy { it.name.lowercase() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.send_to)) },
                navigationIcon = {
                    IconButton(onClick = onCancel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The preview is cut to three lines with an ellipsis, so long shared text cannot push
            // the list off screen.
            Text(
                sharedText,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            HorizontalDivider()
            // The empty-state message appears only when both lists are empty; the LazyColumn below
            // still composes, with no items.
            if (contacts.isEmpty() && groups.isEmpty()) {
                Text(
                    stringResource(R.string.no_conversations_yet),
                    modifier = Modifier.padding(16.dp),
                )
            }
            LazyColumn {
                // LazyColumn needs unique keys across both item blocks. The "g_" and "c_" prefixes
                // keep a group and a contact that share an id from colliding. Groups are listed
                // before contacts.
                items(groups, key = { "g_${it.groupId}" }) { g ->
                    ShareRow(
                        title = g.name,
                        subtitle = stringResource(R.string.group),
                        onClick = { onGroupSelected(g) },
                    )
                }
                // Contacts pass their userId for the avatar and a null subtitle, so their rows
                // show no second line.
                items(contacts, key = { "c_${it.userId}" }) { c ->
                    ShareRow(
                        title = c.username,
                        subtitle = null,
                        avatarUserId = c.userId,
                        onClick = { onContactSelected(c) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ShareRow(
    title: String,
    subtitle: String?,
    avatarUserId: String? = null,
    onClick: () -> Unit,
) {
    // Because clickable comes before padding, the whole padded row responds to a tap.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Group rows pass no avatarUserId, so the title becomes the avatar's userId; a group named
        // "Family" uses "Family".
        ContactAvatar(userId = avatarUserId ?: title, username = title, size = 42.dp)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
