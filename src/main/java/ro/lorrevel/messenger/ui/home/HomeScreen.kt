/*
 * Shows the contacts screen as one lazy list with several dialogs, all driven by a HomeViewModel
 * created once per visit and disposed when the screen leaves composition. The view model holds the
 * contacts, the incoming requests and the progress or outcome of adding, QR scanning and group
 * creation. The screen reads these values on each recomposition and calls back into the view model
 * to accept, reject, block, add or create. Remembered local flags and nullable holders decide
 * which dialog is showing, and each action clears its own flag. Opening a chat or a group is
 * passed up through the callbacks.
 */
package ro.lorrevel.messenger.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.NotesToSelf
import ro.lorrevel.messenger.data.model.IncomingRequest
import ro.lorrevel.messenger.security.NameCheck
import ro.lorrevel.messenger.ui.common.ContactAvatar
import ro.lorrevel.messenger.ui.home.ComposableSingletonsHomeScreenKt as S

/**
 * Contacts: notes to self, incoming contact requests, the contact list, adding a contact by
 * username or QR code and creating a group.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onChatSelected: (Contact) -> Unit,
    onGroupSelected: (Group) -> Unit,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenStarred: () -> Unit,
) {
    val context = LocalContext.current
    // One per visit, as the chats list's: it reads the contacts of the account signed in now.
    val viewModel = remember { HomeViewModel(context) }
    // The effect is keyed on the remembered view model, so dispose runs once, when this screen
    // leaves composition, and not on each recomposition.
    DisposableEffect(viewModel) { onDispose(viewModel::dispose) }
    // This is read once per visit and may be null. In that case the notes row is left out of the
    // list entirely.
    val notes = remember { NotesToSelf.contact(context) }

    // Each of these flags shows one dialog or menu while true. Because they are remembered in this
    // composable, they all reset to closed when the screen is left.
    var menuOpen by remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) }
    var showAddContact by remember { mutableStateOf(false) }
    var showNewGroup by remember { mutableStateOf(false) }
    // Holds the contact waiting for confirmation in the removal dialog. It is null whenever that
    // dialog is closed.
    var toRemove by remember { mutableStateOf<Contact?>(null) }
    // Holds an accepted request that looks like an existing contact. It stays set until the user
    // confirms or cancels in the warning dialog.
    var lookalikeRequest by remember { mutableStateOf<IncomingRequest?>(null) }

    // The list is sorted case-insensitively on every recomposition, so "bob" and "Alice" appear as
    // "Alice", "bob". This same list feeds the lookalike check, the contact rows and the group
    // member picker, so all three use the same order.
    val contacts = viewModel.contacts.sortedBy { it.username.lowercase() }
    // A request whose name reads like an existing contact's gets a warning before it is accepted.
    val looksLikeContact = { request: IncomingRequest ->
        val skeleton = NameCheck.skeleton(request.from_username)
        contacts.any { it.userId != request.from_user_id && NameCheck.skeleton(it.username) == skeleton }
    }

    // The Scaffold's content padding is applied to the list so its rows start below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = S.`lambda$-27927170`,
                navigationIcon = { IconButton(onClick = onBack, content = S.`lambda$-205915938`) },
                actions = {
                    IconButton(onClick = { showQr = true }, content = S.`lambda$-1687629551`)
                    Box {
                        // The Box anchors the dropdown to this icon. Each menu item closes the
                        // menu before it navigates, so the menu is not still open when the user
                        // comes back.
                        IconButton(onClick = { menuOpen = true }, content = S.`lambda$44980104`)
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(text = { Text(stringResource(R.string.starred_messages)) },
                                onClick = { menuOpen = false; onOpenStarred() })
                            DropdownMenuItem(text = S.`lambda$582882184`,
                                onClick = { menuOpen = false; onOpenSettings() })
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The small button on top opens the new-group dialog. The large button below it
                // opens the add-contact dialog.
                SmallFloatingActionButton(onClick = { showNewGroup = true }, content = S.`lambda$528084094`)
                FloatingActionButton(onClick = { showAddContact = true }, content = S.`lambda$568339261`)
            }
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Tapping notes to self goes through the same onChatSelected callback as tapping any
            // contact.
            if (notes != null) {
                item {
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.notes_to_self), fontWeight = FontWeight.SemiBold) },
                        supportingContent = S.`lambda$-46571844`,
                        leadingContent = { ContactAvatar(userId = notes.userId, username = notes.username, size = 44.dp) },
                        modifier = Modifier.clickable { onChatSelected(notes) },
                    )
                    HorizontalDivider()
                }
            }
            // The request header and request rows appear only while at least one request is
            // pending.
            if (viewModel.incomingRequests.isNotEmpty()) {
                item(content = S.`lambda$856929757`)
                // Keys must be unique across the whole LazyColumn. The "r_" and "c_" prefixes keep
                // a request id from clashing with a contact id that happens to have the same
                // value.
                items(viewModel.incomingRequests, key = { "r_" + it.id }) { request ->
                    val lookalike = looksLikeContact(request)
                    // Accepting a lookalike request does not call the view model. It only stores
                    // the request, which opens the warning dialog. Any other request is accepted
                    // at once.
                    RequestRow(
                        request = request,
                        lookalike = lookalike,
                        onAccept = {
                            if (lookalike) lookalikeRequest = request else viewModel.acceptRequest(request.id)
                        },
                        onDecline = { viewModel.rejectRequest(request.id) },
                    )
                    HorizontalDivider()
                }
            }
            // This header item is always present. The placeholder below it appears only when the
            // sorted contact list is empty.
            item(content = S.`lambda$-1784765050`)
            if (contacts.isEmpty()) {
                item(content = S.`lambda$853093989`)
            }
            // Choosing remove in a row's menu only sets toRemove. The actual block happens when
            // the user confirms in the dialog further down.
            items(contacts, key = { "c_" + it.userId }) { contact ->
                ContactRow(contact, onClick = { onChatSelected(contact) }, onRemove = { toRemove = contact })
                // The 72dp start inset is 16dp row padding plus the 44dp avatar plus the 12dp
                // spacer. This lines the divider up with the contact name.
                HorizontalDivider(Modifier.padding(start = 72.dp))
            }
            // The blank tail lets the last rows scroll up past the two floating buttons stacked at
            // the bottom corner.
            item { Spacer(Modifier.height(140.dp)) }
        }
    }

    // A successful scan closes the dialog before the parsed result goes to addFromQr. The result
    // of adding comes back later through qrOutcome.
    if (showQr) {
        MyContactQrDialog(
            onDismiss = { showQr = false },
            onScanned = { parsed ->
                showQr = false
                viewModel.addFromQr(parsed)
            },
        )
    }

    // A message and an error flag are shown while qrOutcome is non-null. The flag only switches
    // the text to the error colour. Both the OK button and a dismiss call clearQrOutcome.
    viewModel.qrOutcome?.let { (message, isError) ->
        AlertDialog(
            onDismissRequest = { viewModel.clearQrOutcome() },
            confirmButton = { TextButton(onClick = { viewModel.clearQrOutcome() }, content = S.`lambda$1050672014`) },
            text = {
                Text(message, color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            },
        )
    }

    if (showAddContact) {
        // Closing the dialog also calls clearError, matching what each keystroke in the dialog
        // does.
        AddContactDialog(viewModel, onDismiss = { showAddContact = false; viewModel.clearError() })
    }

    if (showNewGroup) {
        // The same sorted contacts are passed in. A created group closes the dialog first and then
        // opens the group through onGroupSelected.
        NewGroupDialog(
            viewModel,
            contacts,
            onCreated = { group -> showNewGroup = false; onGroupSelected(group) },
            onDismiss = { showNewGroup = false },
        )
    }

    // Removing a contact is carried out as blockContact. Both buttons clear toRemove so the dialog
    // closes whatever the choice.
    toRemove?.let { contact ->
        AlertDialog(
            onDismissRequest = { toRemove = null },
            title = { Text(stringResource(R.string.remove_title)) },
            text = S.`lambda$-228725346`,
            confirmButton = {
                TextButton(
                    onClick = { toRemove = null; viewModel.blockContact(contact) },
                    content = S.`lambda$-1265120490`,
                )
            },
            dismissButton = { TextButton(onClick = { toRemove = null }, content = S.`lambda$2000674968`) },
        )
    }

    // Only this confirm button accepts a lookalike request. Cancelling just drops the stored
    // request, leaving it pending in the list.
    lookalikeRequest?.let { request ->
        AlertDialog(
            onDismissRequest = { lookalikeRequest = null },
            title = S.`lambda$1637327327`,
            text = { Text(stringResource(R.string.name_lookalike_body)) },
            confirmButton = {
                TextButton(
                    onClick = { lookalikeRequest = null; viewModel.acceptRequest(request.id) },
                    content = S.`lambda$-291263464`,
                )
            },
            dismissButton = { TextButton(onClick = { lookalikeRequest = null }, content = S.`lambda$611657114`) },
        )
    }
}

/**
 * Lays out one pending request: avatar, name with an optional warning line, then decline and
 * accept buttons at the end.
 */
@Composable
private fun RequestRow(
    request: IncomingRequest,
    lookalike: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactAvatar(userId = request.from_user_id, username = request.from_username, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        // The weighted column takes the width the buttons leave, which pushes both buttons to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(request.from_username, fontWeight = FontWeight.SemiBold)
            // The warning is shown only when HomeScreen's skeleton comparison matched another
            // contact's name.
            if (lookalike) {
                Text(
                    stringResource(R.string.name_lookalike_warning),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        // Decline is drawn as outlined and accept as filled, with an 8dp gap between them.
        OutlinedButton(onClick = onDecline, content = S.`lambda$986516698`)
        Spacer(Modifier.width(8.dp))
        Button(onClick = onAccept, content = S.`lambda$-312420367`)
    }
}

/**
 * Each row remembers its own menuOpen, so opening one row's menu leaves the others closed.
 */
@Composable
private fun ContactRow(contact: Contact, onClick: () -> Unit, onRemove: () -> Unit) {
    var menuOpen by remember { mutableStateOf(false) }
    // Tapping anywhere on the row opens the chat. The trailing menu button handles its own taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactAvatar(userId = contact.userId, username = contact.username, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        // The name takes the remaining width, which keeps the menu button at the end even for long
        // names.
        Text(contact.username, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Box {
            IconButton(onClick = { menuOpen = true }, content = S.`lambda$-53391259`)
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The item closes the menu before calling onRemove, which in HomeScreen sets
                // toRemove and opens the confirmation dialog.
                DropdownMenuItem(text = S.`lambda$1147994254`, onClick = { menuOpen = false; onRemove() })
            }
        }
    }
}

/** Sends a contact request to the typed username. */
@Composable
private fun AddContactDialog(viewModel: HomeViewModel, onDismiss: () -> Unit) {
    // The typed text is remembered inside the dialog, so it starts empty each time the dialog is
    // opened again.
    var username by remember { mutableStateOf("") }
    // The confirm button sends the username with surrounding spaces trimmed. Both the button and
    // the field are disabled while isAddingContact is true.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = S.`lambda$-36081916`,
        text = {
            Column {
                // Each edit also calls clearError, so an error from the last attempt disappears as
                // soon as the user types.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it; viewModel.clearError() },
                    label = S.`lambda$1817658579`,
                    singleLine = true,
                    enabled = !viewModel.isAddingContact,
                )
                // The error message and the success message are each shown only while the view
                // model holds one.
                viewModel.addContactError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                viewModel.addContactSuccess?.let {
                    Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                // A spinner is centred under the messages while the request is in flight.
                if (viewModel.isAddingContact) {
                    Spacer(Modifier.height(8.dp))
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.sendFriendRequest(username.trim()) },
                enabled = !viewModel.isAddingContact,
                content = S.`lambda$2015551211`,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = S.`lambda$1750903721`) },
    )
}

/** Names a new group and picks its members from the contacts. */
@Composable
private fun NewGroupDialog(
    viewModel: HomeViewModel,
    contacts: List<Contact>,
    onCreated: (Group) -> Unit,
    onDismiss: () -> Unit,
) {
    // The selected user ids are kept in a snapshot state list, so toggling an id recomposes the
    // matching checkbox.
    var name by remember { mutableStateOf("") }
    val selected = remember { mutableStateListOf<String>() }
    // Back presses and taps outside do nothing while isCreatingGroup is true. The confirm button
    // passes the name as typed plus a copy of the selected ids. A null group in the callback
    // leaves the dialog open so createGroupError can show.
    AlertDialog(
        onDismissRequest = { if (!viewModel.isCreatingGroup) onDismiss() },
        title = S.`lambda$-852695645`,
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = S.`lambda$669442354`,
                    singleLine = true,
                )
                viewModel.createGroupError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(8.dp))
                // The inner list is capped at 300dp, so a long contact list scrolls inside the
                // dialog instead of stretching it.
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    // Plain user ids are enough as keys here, because this list holds only
                    // contacts.
                    items(contacts, key = { it.userId }) { c ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // The row toggles by checking membership first. This keeps each id
                                // in the list at most once.
                                if (c.userId in selected) selected.remove(c.userId) else selected.add(c.userId)
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox adds or removes based on its new value, so it stays in
                            // step with tapping the row.
                            Checkbox(
                                checked = c.userId in selected,
                                onCheckedChange = { on -> if (on) selected.add(c.userId) else selected.remove(c.userId) },
                            )
                            Text(c.username)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.createGroup(name, selected.toList()) { group -> group?.let(onCreated) } },
                enabled = !viewModel.isCreatingGroup,
                content = S.`lambda$678777162`,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = S.`lambda$1353937288`) },
    )
}
