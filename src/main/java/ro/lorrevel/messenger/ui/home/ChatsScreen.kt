/*
 * Renders the chats list screen and the dialogs it opens. ChatsScreen creates a ChatsViewModel,
 * refreshes it whenever the lifecycle resumes, and builds the visible rows from the view model's
 * summaries, the archive map collected from ConversationPrefs and a locally chosen filter. Search
 * mode replaces the list with results fed by viewModel.search on each keystroke. Menu entries
 * either call a navigation callback or set a local flag that shows one of the dialogs below: new
 * conversation, key backup, or a scanned document that is shared through a chooser or discarded.
 * Each flag is cleared by the callbacks of the dialog it shows.
 */
package ro.lorrevel.messenger.ui.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.ConversationPrefs
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.Payslips
import ro.lorrevel.messenger.data.School
import ro.lorrevel.messenger.scan.DocumentScan
import ro.lorrevel.messenger.scan.ScanReadyDialog
import ro.lorrevel.messenger.ui.common.ContactAvatar

/**
 * The chats list: every conversation with its last message, filters, the archive, search across
 * all messages and the app menu. The nine callbacks lead to the other screens; a search hit goes
 * to [onSearchResultSelected] with the message id to highlight.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    onChatSelected: (Contact) -> Unit,
    onGroupSelected: (Group) -> Unit,
    onCall: (Contact, String) -> Unit,
    onOpenPayslips: () -> Unit,
    onOpenSchoolDirectory: () -> Unit,
    onOpenStarred: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenContacts: () -> Unit,
    onLoggedOut: () -> Unit,
    onSearchResultSelected: (Contact, String) -> Unit = { contact, _ -> onChatSelected(contact) },
) {
    val context = LocalContext.current
    // The instance lives only as long as this call stays in the composition, because plain
    // remember keeps nothing across activity recreation.
    val viewModel = remember { ChatsViewModel(context) }
    // Keyed on the view model, so the result of ViewModelDisposable is what runs when this screen
    // leaves the composition.
    DisposableEffect(viewModel) { ViewModelDisposable(viewModel) }

    // Coming back to the app re-reads the list and syncs what changed meanwhile.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both owner and view model: if either changes, the old effect is disposed and a new
    // observer is registered.
    DisposableEffect(lifecycleOwner, viewModel) {
        // A newly added observer is brought up to the owner's current state, so an already resumed
        // screen gets ON_RESUME right away and refreshes on first composition too.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect's cleanup is handed the same owner and observer that were just registered.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Loads the stored prefs once, so the collected state starts with them.
    remember { ConversationPrefs.current(context) }
    // Collected as state so that archiving or unarchiving elsewhere recomposes this screen with
    // the new archivedAt keys.
    val prefsState = ConversationPrefs.state.collectAsState()

    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // The filter applies to whichever list is showing, the archive view or the main view.
    var filter by remember { mutableStateOf(ChatFilter.ALL) }
    var showArchived by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Payslips.canSend() reads the school's directory, which is refreshed when the menu opens.
    var canSendPayslips by remember { mutableStateOf(Payslips.canSend()) }
    // Runs each time menuOpen changes but acts only on opening. canSendPayslips is reread after
    // School.refresh returns, so the Payslips entry reflects the refreshed directory. Closing the
    // menu changes the key and cancels a run still in progress.
    LaunchedEffect(menuOpen) { if (menuOpen) { School.refresh(context, true); canSendPayslips = Payslips.canSend() } }
    var showBackup by remember { mutableStateOf(false) }
    var showNewConversation by remember { mutableStateOf(false) }
    // A non-null result is what shows ScanReadyDialog further down; both of its buttons set it
    // back to null.
    var scanResult by remember { mutableStateOf<DocumentScan.Result?>(null) }

    val scanLauncher = DocumentScan.rememberLauncher(
        onScanned = { scanResult = it },
        onError = { Toast.makeText(context, it, Toast.LENGTH_LONG).show() },
    )

    // Only the keys of archivedAt matter: a conversation counts as archived if its id is a key,
    // whatever value is stored for it.
    val archivedIds = prefsState.value.archivedAt.keys
    val archived = viewModel.summaries.filter { it.conversationId in archivedIds }
    // The archive view and the main view split the summaries between them. Example: summaries A, B
    // and C with archivedAt holding only B gives archived [B] and a main list [A, C]. With UNREAD
    // chosen, A at 2 unread and C at 0, shown becomes [A].
    val shown = (if (showArchived) archived else viewModel.summaries.filter { it.conversationId !in archivedIds })
        .filter {
            when (filter) {
                ChatFilter.ALL -> true
                ChatFilter.UNREAD -> it.unreadCount > 0
                // A summary with a non-null group is treated as a group conversation; all others
                // fail this filter.
                ChatFilter.GROUPS -> it.group != null
            }
        }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searching) {
                        TextField(
                            value = query,
                            onValueChange = { query = it; viewModel.search(it) },
                            placeholder = ComposableSingletons.searchMessagesHint,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else if (showArchived) {
                        Text(stringResource(R.string.archived))
                    } else {
                        Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold)
                    }
                },
                navigationIcon = {
                    if (searching) {
                        // Leaving search clears both the text and the view model's results, so
                        // reopening search starts empty.
                        IconButton(onClick = { searching = false; query = ""; viewModel.clearSearch() }) {
                            ComposableSingletons.closeSearchIcon()
                        }
                    } else if (showArchived) {
                        // The back arrow appears only in the archive view. The main view has no
                        // navigation icon.
                        IconButton(onClick = { showArchived = false }) { ComposableSingletons.backIcon() }
                    }
                },
                actions = {
                    if (!searching) {
                        // Actions are hidden while searching, so the contacts button and the menu
                        // cannot be reached until search is closed.
                        IconButton(onClick = { searching = true }) { ComposableSingletons.searchIcon() }
                        IconButton(onClick = onOpenContacts) { ComposableSingletons.contactsIcon() }
                        IconButton(onClick = { menuOpen = true }) { ComposableSingletons.optionsIcon() }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(text = ComposableSingletons.schoolDirectoryText,
                                onClick = { menuOpen = false; onOpenSchoolDirectory() })
                            // Shown only while canSendPayslips is true, as last set by the effect
                            // that runs when the menu opens.
                            if (canSendPayslips) DropdownMenuItem(text = ComposableSingletons.payslipsTitleText,
                                onClick = { menuOpen = false; onOpenPayslips() })
                            DropdownMenuItem(text = ComposableSingletons.scanDocumentText,
                                onClick = { menuOpen = false; scanLauncher() })
                            DropdownMenuItem(text = ComposableSingletons.starredMessagesText,
                                onClick = { menuOpen = false; onOpenStarred() })
                            DropdownMenuItem(text = ComposableSingletons.settingsText,
                                onClick = { menuOpen = false; onOpenSettings() })
                            DropdownMenuItem(text = ComposableSingletons.keyBackupText,
                                onClick = { menuOpen = false; showBackup = true })
                            // Logout runs in the view model first; only then is the caller told to
                            // leave the screen.
                            DropdownMenuItem(text = ComposableSingletons.logoutText,
                                onClick = {
                                    menuOpen = false
                                    viewModel.logout()
                                    onLoggedOut()
                                })
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            if (!searching) {
                // Hidden during search, like the top bar actions.
                FloatingActionButton(onClick = { showNewConversation = true }) {
                    ComposableSingletons.newConversationIcon()
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The progress bar sits above both the search results and the chat list.
            if (viewModel.isRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (searching) {
                LazyColumn(Modifier.fillMaxSize()) {
                    SearchResultItemContent(viewModel.searchResults, onSearchResultSelected)
                    // A blank query shows no message at all. The no-results text needs a non-blank
                    // query with an empty result list.
                    if (query.isNotBlank() && viewModel.searchResults.isEmpty()) {
                        item { EmptyText(stringResource(R.string.no_results)) }
                    }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip pairs a filter with its label, and is selected when it equals the
                    // current filter.
                    listOf(
                        ChatFilter.ALL to R.string.filter_all,
                        ChatFilter.UNREAD to R.string.filter_unread,
                        ChatFilter.GROUPS to R.string.filter_groups,
                    ).forEach { (f, label) ->
                        FilterChip(selected = filter == f, onClick = { filter = f }, label = { Text(stringResource(label)) })
                    }
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    if (showArchived) {
                        item(content = ComposableSingletons.archiveHintItem)
                    } else if (archived.isNotEmpty()) {
                        // archived.size counts every archived conversation whatever filter is set,
                        // so the count can differ from what the archive view then shows.
                        item {
                            Text(
                                stringResource(R.string.archived_count, archived.size),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { showArchived = true }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                    // Hidden while refreshing, so a list that is still loading is not labelled
                    // empty.
                    if (shown.isEmpty() && !viewModel.isRefreshing) {
                        item {
                            EmptyText(
                                stringResource(
                                    when {
                                        showArchived -> R.string.no_archived
                                        filter == ChatFilter.UNREAD -> R.string.no_unread
                                        filter == ChatFilter.GROUPS -> R.string.no_groups_yet
                                        else -> R.string.no_conversations
                                    }
                                )
                            )
                        }
                    }
                    ChatSummaryItemContent(shown, onGroupSelected, onChatSelected, context, prefsState)
                    item(content = ComposableSingletons.spacerItem)
                }
            }
        }
    }

    ContactsRestoreHost(onOpenSettings)

    // Both choices close the dialog before handing the contact to the caller's chat or call
    // callback.
    if (showNewConversation) {
        NewConversationDialog(
            onChat = { showNewConversation = false; onChatSelected(it) },
            onCall = { c, type -> showNewConversation = false; onCall(c, type) },
            onDismiss = { showNewConversation = false },
        )
    }

    // The password and the generated code are remembered inside BackupDialog, so dismissing it
    // removes both and reopening starts blank.
    if (showBackup) {
        BackupDialog(viewModel, onDismiss = { showBackup = false })
    }

    scanResult?.let { result ->
        ScanReadyDialog(
            result.pages,
            stringResource(R.string.send_via),
            { name ->
                scanResult = null
                try {
                    // Any exception from DocumentScan.keep or from starting the chooser ends in
                    // the toast below, not a crash.
                    shareScan(context, DocumentScan.keep(context, result.uri, name, false))
                } catch (e: Exception) {
                    Toast.makeText(context, context.getString(R.string.document_prepare_failed), Toast.LENGTH_LONG).show()
                }
            },
            {
                // Discarding uses the same uri the scan returned, and the dialog closes
                // afterwards.
                DocumentScan.discard(result.uri)
                scanResult = null
            },
        )
    }
}

@Composable
private fun EmptyText(text: String) {
    // Used both for the empty search result and for the empty list messages. It fills the width
    // with 32dp padding in the muted onSurfaceVariant colour.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Hands the scanned PDF to another app. */
private fun shareScan(context: Context, uri: android.net.Uri) {
    // The read-URI grant lets the receiving app open the content uri, which it could not otherwise
    // read.
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Wrapped in a chooser titled send_via, so the user picks the target app each time.
    context.startActivity(Intent.createChooser(send, context.getString(R.string.send_via)))
}

/** Picks a contact to write to or to call. */
@Composable
private fun NewConversationDialog(
    onChat: (Contact) -> Unit,
    onCall: (Contact, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Read and sorted once each time the dialog enters the composition. Sorting on the lowercased
    // username makes the order case-insensitive.
    val contacts = remember { ContactsRepository(context).getAllContacts().sortedBy { it.username.lowercase() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.closeButtonText) },
        title = { Text(stringResource(R.string.new_conversation)) },
        text = {
            if (contacts.isEmpty()) {
                Text(stringResource(R.string.no_contacts))
            } else {
                // Capped at 400dp, so a long contact list scrolls inside the dialog instead of
                // growing it.
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    // Lazy list keys must be unique, so each userId may appear once; a duplicate
                    // key throws.
                    items(contacts, key = { it.userId }) { c ->
                        Row(
                            Modifier.fillMaxWidth().clickable { onChat(c) }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ContactAvatar(userId = c.userId, username = c.username, size = 36.dp)
                            Spacer(Modifier.width(12.dp))
                            Text(c.username, modifier = Modifier.weight(1f))
                            // The call buttons take their own taps, so calling does not also open
                            // the chat bound to the row. The strings "audio" and "video" pass
                            // unchanged to ChatsScreen's onCall.
                            IconButton(onClick = { onCall(c, "audio") }) {
                                Icon(Icons.Filled.Call, stringResource(R.string.audio_call))
                            }
                            IconButton(onClick = { onCall(c, "video") }) {
                                Icon(Icons.Filled.Videocam, stringResource(R.string.video_call))
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }
        },
    )
}

/** Creates a passphrase-protected key backup and shows it for copying. */
@Composable
private fun BackupDialog(viewModel: ChatsViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var password by remember { mutableStateOf("") }
    // Null means the password form is showing. Any non-null value switches the dialog to showing
    // that code.
    var backup by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletons.backupTitleText,
        text = {
            Column {
                // Copied to a local val because a delegated var cannot be smart-cast from String?
                // to String.
                val code = backup
                if (code == null) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = ComposableSingletons.backupPasswordText,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                } else {
                    SelectionContainer {
                        // maxLines limits only what is shown; the copy button below copies the
                        // whole code.
                        Text(code, style = MaterialTheme.typography.bodySmall, maxLines = 8)
                    }
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            val clipboard = context.getSystemService(ClipboardManager::class.java)
                            clipboard?.setPrimaryClip(ClipData.newPlainText("backup", code))
                        },
                        content = ComposableSingletons.copyButtonText,
                    )
                }
            }
        },
        confirmButton = {
            if (backup == null) {
                // Enabled only for a non-blank password, and whitespace alone counts as blank.
                // Whatever generateBackup returns becomes backup: a null keeps the form showing,
                // while a code hides this button and the password field.
                TextButton(
                    onClick = { backup = viewModel.generateBackup(password) },
                    enabled = password.isNotBlank(),
                    content = ComposableSingletons.generateButtonText,
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.closeButtonText) },
    )
}
