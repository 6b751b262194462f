/*
 * Shows a modal list of forward targets read once from the contacts store and the group store,
 * with groups first and then contacts, each list sorted by name without regard to case. Tapping a
 * row only passes the choice to the caller's callback and does not close the dialog, so the caller
 * decides when to dismiss it. The single button and any outside tap both go to onDismiss.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.ui.common.ContactAvatar

/** Picker listing the other 1:1 contacts and this user's groups, to forward a
 *  message to. Picking a contact calls [onPickContact]; picking a group calls
 *  [onPickGroup] with the group's id + title. */
@Composable
fun ForwardDialog(
    excludeUserId: String?,
    excludeGroupId: String? = null,
    onPickContact: (Contact) -> Unit,
    onPickGroup: (groupId: String, groupTitle: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // Remembered without keys, so the list is read and filtered only on first composition; a later
    // change to excludeUserId or to stored contacts is not shown while the dialog stays up.
    val contacts = remember {
        ContactsRepository(ctx).getAllContacts()
            .filter { it.userId != excludeUserId }
            .sortedBy { it.username.lowercase() }
    }
    // Groups the user has left are dropped along with excludeGroupId; like the contacts, this is
    // computed once per dialog instance.
    val groups = remember {
        GroupsV2.all(ctx).filter { !it.left && it.id != excludeGroupId }
            .sortedBy { it.title.lowercase() }
    }
    // The confirm slot holds only a cancel action, because picking a row is itself the action.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { CancelLabel() } },
        title = { ForwardDialogTitle() },
        text = {
            Column(
                Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Groups are emitted before contacts, so every group sits above every contact
                // whatever their names.
                groups.forEach { g ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { onPickGroup(g.id, g.title) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The group id takes the place a contact's userId has below, so both kinds
                        // of rows share one avatar composable.
                        ContactAvatar(g.id, g.title, 36.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(g.title)
                    }
                }
                contacts.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { onPickContact(c) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ContactAvatar(c.userId, c.username, 36.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(c.username)
                    }
                }
                // The empty-state text appears only when both lists are empty; one entry in either
                // list hides it.
                if (contacts.isEmpty() && groups.isEmpty()) {
                    Text(
                        stringResource(R.string.no_other_conversation),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
