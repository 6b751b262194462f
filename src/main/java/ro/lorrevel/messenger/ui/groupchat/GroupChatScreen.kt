/*
 * Builds the group conversation screen around one GroupChatViewModel per group id. The view
 * model's messages are reversed into a bottom-anchored list and searched in memory. The list sits
 * between a top bar, a call banner, a pinned bar and the composer. Each dialog is driven by a
 * remembered flag or nullable state that the top bar, the menu, the member list or the message
 * rows set, and it is composed after the Scaffold only while that state is set. Effects connect
 * the screen to the active-chat registry, mark messages read on resume and on new arrivals, and
 * scroll once to a highlighted message. File, image, view-once and link actions end in system
 * intents, the gallery, the document picker or full-screen image dialogs.
 */
package ro.lorrevel.messenger.ui.groupchat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.ui.common.ChatAppearance
import ro.lorrevel.messenger.ui.common.chatWallpaper
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.call.GroupCalls
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.School
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.network.ActiveChatRegistry
import ro.lorrevel.messenger.security.AppLock
import ro.lorrevel.messenger.security.NameCheck
import ro.lorrevel.messenger.ui.chat.ChatComposer
import ro.lorrevel.messenger.ui.chat.DisappearingTimerDialog
import ro.lorrevel.messenger.ui.chat.ExportSaveDialog
import ro.lorrevel.messenger.ui.chat.ForwardDialog
import ro.lorrevel.messenger.ui.chat.loadFullScreenBitmap
import ro.lorrevel.messenger.ui.chat.replyLabel
import ro.lorrevel.messenger.ui.chat.saveToGallery
import ro.lorrevel.messenger.ui.common.CreateNoticeDialog
import ro.lorrevel.messenger.ui.common.CreatePollDialog
import ro.lorrevel.messenger.ui.common.MuteMenuItem
import ro.lorrevel.messenger.ui.common.PinnedBar
import ro.lorrevel.messenger.ui.common.rememberLocationShare

private typealias Lambdas = ComposableSingletonsGroupChatScreenKt

/**
 * Group chat: history, composer, search, pinned messages, group call banner and member
 * management (members, add, make admin, remove, leave, admins-only, disappearing timer).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(
    group: Group,
    onBack: () -> Unit,
    draftText: String? = null,
    highlightMessageId: String? = null,
    onCall: (callType: String, joinCallId: String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on groupId only: a new Group object with the same id keeps the existing view model and
    // everything it has loaded.
    val viewModel = remember(group.groupId) { GroupChatViewModel(context, group) }
    // The name, members and roles shown below are read from the view model's group, not from the
    // group parameter.
    val currentGroup = viewModel.currentGroup
    val listState = rememberLazyListState()

    // draftText only seeds the first value. A different draftText passed later to the same
    // composition is ignored, because remember has no key here.
    var inputText by remember { mutableStateOf(draftText ?: "") }
    val replyingTo = remember { mutableStateOf<DecryptedMessage?>(null) }
    // editingMessage, fullScreenImageUri, riskyLink, forwardingMessage and viewOnceTarget each
    // open their dialog below while non-null. Closing a dialog sets its state back to null.
    val editingMessage = remember { mutableStateOf<DecryptedMessage?>(null) }
    val editingText = remember { mutableStateOf("") }
    val fullScreenImageUri = remember { mutableStateOf<String?>(null) }
    val riskyLink = remember { mutableStateOf<String?>(null) }
    val forwardingMessage = remember { mutableStateOf<DecryptedMessage?>(null) }
    val viewOnceTarget = remember { mutableStateOf<DecryptedMessage?>(null) }
    val highlightedMessageId = remember { mutableStateOf<String?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    var showMembers by remember { mutableStateOf(false) }
    var showAddMembers by remember { mutableStateOf(false) }
    var showAdminsOnly by remember { mutableStateOf(false) }
    var showTimer by remember { mutableStateOf(false) }
    var showLeave by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var showPoll by remember { mutableStateOf(false) }
    var showNotice by remember { mutableStateOf(false) }
    var showUrgent by remember { mutableStateOf(false) }
    // Holds the user id awaiting removal confirmation; null means no confirmation dialog is shown.
    var pendingRemove by remember { mutableStateOf<String?>(null) }
    var searchActive by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    // Position in searchMatches, which runs from the end of messages backwards, so 0 is the match
    // closest to the end.
    val currentMatchIndex = remember { mutableStateOf(0) }

    // Marks the group as the open conversation; cleared again in ChatScreenDisposable.
    DisposableEffect(group.groupId) {
        ActiveChatRegistry.setActiveGroup(group.groupId)
        ChatScreenDisposable(viewModel)
    }
    // Read state is reported whenever the screen comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        // Marks the conversation read on every ON_RESUME. Because the effect is keyed on the
        // lifecycle owner, it runs again if the owner changes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.markConversationReadNow()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on the message count, so both arrivals and removals trigger it, but it marks read only
    // while the screen is resumed. Messages that arrive in the background wait for the ON_RESUME
    // observer.
    LaunchedEffect(viewModel.messages.size) {
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) viewModel.markConversationReadNow()
    }
    // Scrolls once to the message the screen was opened for (search, starred, notification).
    LaunchedEffect(highlightMessageId) {
        val target = highlightMessageId ?: return@LaunchedEffect
        // Messages may still be loading, so the lookup is retried up to 25 times with 200 ms
        // pauses, about 5 s in all. A target that never appears leaves the list where it is.
        repeat(25) {
            // Compares both the local id and GroupsV2.sharedId, so either form of id in
            // highlightMessageId finds the message.
            val idx = viewModel.messages.indexOfFirst { it.id == target || GroupsV2.sharedId(it.id) == target }
            if (idx >= 0) {
                scrollToMessage(listState, viewModel, idx, viewModel.messages[idx], highlightedMessageId)
                return@LaunchedEffect
            }
            delay(200)
        }
    }
    // The error is shown once and then cleared. Clearing resets the key to null, so the same text
    // arriving again fires the effect again.
    LaunchedEffect(viewModel.memberManagementError) {
        viewModel.memberManagementError?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearMemberManagementError()
        }
    }

    // Read once while the screen stays composed; contacts added meanwhile are not seen here.
    val contacts = remember { ContactsRepository(context).getAllContacts() }
    val contactIds = remember(contacts) { contacts.map { it.userId }.toSet() }
    // Members who are not contacts but whose name looks like a contact's name.
    val lookalikes = remember(currentGroup, contacts) {
        // Only members who are neither contacts nor me are checked. Each maps, by userId, to the
        // username of the first contact with an equal NameCheck.skeleton; members with no such
        // contact are left out.
        currentGroup.members.filter { it.userId !in contactIds && it.userId != viewModel.myUserId }.mapNotNull { m ->
            contacts.firstOrNull { NameCheck.skeleton(it.username) == NameCheck.skeleton(m.username) }
                ?.let { m.userId to it.username }
        }.toMap()
    }
    val messages = viewModel.messages
    // With reverseLayout, list index 0 sits at the bottom, so the last element of messages is
    // drawn lowest.
    val items = remember(messages) { messages.reversed() }
    // Keyed by GroupsV2.sharedId; if two messages yield the same shared id, associateBy keeps the
    // later one.
    val byShared = remember(messages) { messages.associateBy { GroupsV2.sharedId(it.id) } }
    // A blank query gives no matches. Otherwise the matches are undeleted text messages containing
    // the query, ignoring case, newest first. Example: messages [a, b, c] where a and c match
    // gives [c, a].
    val searchMatches = remember(messages, searchQuery) {
        if (searchQuery.isBlank()) emptyList()
        else messages.filter { !it.isDeleted && it.messageType == "text" && it.text.contains(searchQuery, ignoreCase = true) }
            .reversed()
    }

    // A new query jumps to its newest match.
    LaunchedEffect(searchQuery) {
        // Runs after each query change with the index 0 that onValueChange just set. It does
        // nothing when the new query matches nothing.
        if (searchMatches.isNotEmpty()) jumpToSearchMatch(currentMatchIndex, searchMatches, viewModel, listState, highlightedMessageId)
    }

    var pendingExport by remember { mutableStateOf<Uri?>(null) }
    var exportName by remember { mutableStateOf<String?>(null) }
    // The picker result arrives after exportLauncher.launch, while pendingExport holds the
    // downloaded source. pendingExport is cleared first, so a cancelled pick, which gives a null
    // target, just drops it.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { target ->
        val source = pendingExport
        pendingExport = null
        if (target != null && source != null) scope.launch { exportDocument(context, source, target) }
    }
    val onFileAction: (DecryptedMessage, String) -> Unit = { msg, action ->
        scope.launch {
            // Every action first makes sure the file is downloaded; a null uri stops with a toast.
            val uri = viewModel.ensureDownloaded(msg)
            if (uri == null) {
                Toast.makeText(context, context.getString(R.string.file_download_failed), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // download stops here. save sends images to the gallery and any other file into the
            // export flow. Any other action opens images full screen and other files in an outside
            // app.
            if (action == "download") return@launch
            if (action == "save" && msg.mimeType?.startsWith("image/") == true) {
                saveToGallery(context, Uri.parse(uri), msg.fileName, msg.mimeType)
            } else if (action == "save") {
                // Setting exportName shows ExportSaveDialog below; its save button launches the
                // document picker with that name.
                pendingExport = Uri.parse(uri)
                // Fallback name used when the message carries none.
                exportName = msg.fileName ?: "fisier"
            } else if (msg.mimeType?.startsWith("image/") == true) {
                // Images open in the full-screen dialog below instead of an outside app.
                fullScreenImageUri.value = uri
            } else {
                try {
                    // The read-permission flag lets the receiving app open the content URI. If no
                    // app matches, a toast is shown instead.
                    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), msg.mimeType ?: "*/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, context.getString(R.string.no_app_opens_file), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // Receives the same state holders the dialogs below read, so row actions and dialogs share one
    // set of state.
    val itemContent = MessageItemContent(
        items, viewModel, currentGroup, contactIds, lookalikes, onFileAction, context, highlightedMessageId,
        byShared, editingMessage, editingText, replyingTo, fullScreenImageUri, riskyLink, forwardingMessage,
        viewOnceTarget,
    )
    val ongoing by GroupCalls.ongoing.collectAsState()
    val wallpaper by ChatAppearance.wallpaper.collectAsState()
    // The banner needs both an entry for this group in the collected ongoing map and non-null
    // details from GroupCalls.ongoingFor.
    val call = ongoing[group.groupId]?.let { GroupCalls.ongoingFor(group.groupId) }
    // Whatever the location share produces is sent as an ordinary message through the view model.
    val shareLocation = rememberLocationShare(currentGroup.name) { viewModel.sendMessage(it) }

    fun startCall(callType: String, joinCallId: String?) {
        // Only a new call is limited. With joinCallId null and more members than
        // GroupCalls.MAX_PARTICIPANTS, a toast is shown. A non-null joinCallId always goes on to
        // onCall.
        if (joinCallId == null && currentGroup.members.size > GroupCalls.MAX_PARTICIPANTS) {
            Toast.makeText(context, context.getString(R.string.group_call_too_big), Toast.LENGTH_SHORT).show()
        } else onCall(callType, joinCallId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searchActive) {
                        // Every edit resets the match index to 0, so the query effect starts from
                        // the first match.
                        OutlinedTextField(
                            value = searchQuery,
                            onValueChange = { searchQuery = it; currentMatchIndex.value = 0 },
                            placeholder = Lambdas.`lambda$-729206427`,
                            singleLine = true,
                        )
                    } else {
                        // Tapping the title area opens the members dialog.
                        Column(Modifier.clickable { showMembers = true }) {
                            Text(currentGroup.name)
                            Text(
                                pluralStringResource(R.plurals.n_members, currentGroup.members.size, currentGroup.members.size),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (searchActive) { searchActive = false; searchQuery = "" } else onBack()
                    }, content = Lambdas.`lambda$1279276655`)
                },
                actions = {
                    if (searchActive) {
                        // Steps to the next entry in searchMatches, which is further back in
                        // messages. It stops at the last match.
                        IconButton(onClick = {
                            if (currentMatchIndex.value < searchMatches.size - 1) {
                                currentMatchIndex.value++
                                scope.launch { jumpToSearchMatch(currentMatchIndex, searchMatches, viewModel, listState, highlightedMessageId) }
                            }
                        }, content = Lambdas.`lambda$82085729`)
                        // Steps back toward index 0, the match nearest the end of messages. It
                        // stops at 0.
                        IconButton(onClick = {
                            if (currentMatchIndex.value > 0) {
                                currentMatchIndex.value--
                                scope.launch { jumpToSearchMatchAlt(currentMatchIndex, searchMatches, viewModel, listState, highlightedMessageId) }
                            }
                        }, content = Lambdas.`lambda$694572298`)
                    } else {
                        IconButton(onClick = { startCall("video", null) }, content = Lambdas.`lambda$-1878674115`)
                        IconButton(onClick = { startCall("audio", null) }, content = Lambdas.`lambda$1368902118`)
                        IconButton(onClick = { showMenu = true }, content = Lambdas.`lambda$259280050`)
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            DropdownMenuItem(text = Lambdas.`lambda$723895515`, leadingIcon = Lambdas.`lambda$-1038279714`,
                                onClick = { showMenu = false; searchActive = true })
                            DropdownMenuItem(text = Lambdas.`lambda$2099740306`, onClick = { showMenu = false; showMembers = true })
                            // Rename and the admins-only setting are offered only to admins. The
                            // checkbox has no handler and only mirrors the current value; the tap
                            // goes to the whole item.
                            if (viewModel.amAdmin) {
                                DropdownMenuItem(text = { Text(stringResource(R.string.group_name)) },
                                    onClick = { showMenu = false; showRename = true })
                                DropdownMenuItem(text = Lambdas.`lambda$-1636380490`,
                                    trailingIcon = { Checkbox(checked = viewModel.adminsOnly, onCheckedChange = null) },
                                    onClick = { showMenu = false; showAdminsOnly = true })
                            }
                            DropdownMenuItem(text = { Text(stringResource(R.string.disappearing_messages)) },
                                onClick = { showMenu = false; showTimer = true })
                            MuteMenuItem(group.groupId) { showMenu = false }
                            DropdownMenuItem(text = { Text(stringResource(R.string.leave_group)) },
                                onClick = { showMenu = false; showLeave = true })
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Shown only while searching with a non-blank query that matches nothing.
            if (searchActive && searchQuery.isNotBlank() && searchMatches.isEmpty()) {
                Text(stringResource(R.string.no_results), Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            call?.let { c ->
                Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.group_call_ongoing), Modifier.weight(1f))
                        // Joins the running call with its own type and id, which bypasses the size
                        // limit in startCall.
                        TextButton(onClick = { startCall(c.callType, c.callId) }, content = Lambdas.`lambda$-1447410415`)
                    }
                }
            }
            // Jumping from the pinned bar looks up the local id only, unlike the highlight effect,
            // which also tries the shared id. An id that is not in the list does nothing.
            PinnedBar(
                pinned = viewModel.pinnedMessages,
                preview = { replyLabel(context, it) },
                onJump = { target ->
                    val idx = viewModel.messages.indexOfFirst { it.id == target.id }
                    if (idx >= 0) scope.launch { scrollToMessage(listState, viewModel, idx, target, highlightedMessageId) }
                },
                onUnpin = { viewModel.setPinned(it, false) },
            )
            LazyColumn(Modifier.weight(1f).fillMaxWidth().chatWallpaper(wallpaper), state = listState, reverseLayout = true) {
                items(
                    count = items.size,
                    key = ItemKeyFunction({ _, m -> (m as DecryptedMessage).id }, items),
                    contentType = NullContentType(items),
                ) { index -> itemContent(this, index) }
            }
            // When only admins may post, other members see a notice in place of the composer.
            if (viewModel.adminsOnly && !viewModel.amAdmin) {
                Text(stringResource(R.string.group_admins_only_composer), Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // Own replies are labelled with member_me; for others, the name comes from
                // currentGroup.nameOf. After a text is handed to the view model, the reply target
                // and the input are cleared. The notice callback is passed only when canAnnounce
                // holds, and the urgent callback only for an admin whose School.me is a manager;
                // otherwise null is passed. Photos carry their HD and view-once choices through to
                // sendFile.
                ChatComposer(
                    inputText = inputText,
                    onInputChange = { inputText = it },
                    replyingTo = replyingTo.value,
                    replyingToName = replyingTo.value?.let { if (it.isMine) stringResource(R.string.member_me) else currentGroup.nameOf(it.senderId) } ?: "",
                    onCancelReply = { replyingTo.value = null },
                    onSendText = { text ->
                        viewModel.sendMessage(text, replyingTo.value)
                        replyingTo.value = null
                        inputText = ""
                    },
                    onSendFile = { uri, type, name, durationMs, waveform -> viewModel.sendFile(uri, type, name, durationMs, waveform) },
                    mentionCandidates = viewModel.mentionCandidates,
                    onCreatePoll = { showPoll = true },
                    onCreateNotice = if (viewModel.canAnnounce) ({ showNotice = true }) else null,
                    onCreateUrgent = if (viewModel.amAdmin && School.me?.isManager == true) ({ showUrgent = true }) else null,
                    onSendPhoto = { uri, type, name, options ->
                        viewModel.sendFile(uri, type, name, hd = options.hd, viewOnce = options.viewOnce)
                    },
                    viewOnceAvailable = { viewOnceSupportedCheck(viewModel) },
                    onShareLocation = shareLocation,
                )
            }
        }
    }

    // onSave clears exportName before launching the picker and leaves pendingExport for the result
    // callback. Dismissing clears both.
    exportName?.let { name ->
        ExportSaveDialog(onSave = { exportName = null; exportLauncher.launch(name) }, onDismiss = { exportName = null; pendingExport = null })
    }

    // Confirming passes the edited text to the view model and closes the dialog. Any dismissal
    // discards the edit.
    editingMessage.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { editingMessage.value = null },
            title = Lambdas.`lambda$-2052083034`,
            text = { OutlinedTextField(value = editingText.value, onValueChange = { editingText.value = it }) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.editMessage(msg, editingText.value)
                    editingMessage.value = null
                }, content = Lambdas.`lambda$-896785459`)
            },
            dismissButton = { TextButton(onClick = { editingMessage.value = null }, content = Lambdas.`lambda$-1751324917`) },
        )
    }

    // Both pick callbacks close the dialog before forwarding. done reports only failures, with a
    // toast, and the current group is excluded as a target.
    forwardingMessage.value?.let { msg ->
        val done: (Boolean) -> Unit = { ok ->
            if (!ok) Toast.makeText(context, context.getString(R.string.forward_failed), Toast.LENGTH_SHORT).show()
        }
        ForwardDialog(
            excludeUserId = null,
            excludeGroupId = group.groupId,
            onPickContact = { c ->
                forwardingMessage.value = null
                viewModel.forward(msg, c, null, done)
            },
            onPickGroup = { gid, _ ->
                forwardingMessage.value = null
                viewModel.forward(msg, null, gid, done)
            },
            onDismiss = { forwardingMessage.value = null },
        )
    }

    // Open anyway launches ACTION_VIEW for the URL; if no app can handle it, nothing happens.
    riskyLink.value?.let { url ->
        AlertDialog(
            onDismissRequest = { riskyLink.value = null },
            title = { Text(stringResource(R.string.risky_link_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.risky_link_leads_to))
                    Text(url, color = MaterialTheme.colorScheme.error)
                    Text(stringResource(R.string.risky_link_advice))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    riskyLink.value = null
                    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: ActivityNotFoundException) { }
                }) { Text(stringResource(R.string.open_anyway)) }
            },
            dismissButton = { TextButton(onClick = { riskyLink.value = null }) { Text(stringResource(R.string.dont_open)) } },
        )
    }

    // The bitmap loads in an effect keyed on uri. Until then, or after a failed load, the dialog
    // shows an empty surface that still closes on tap.
    fullScreenImageUri.value?.let { uri ->
        val bitmap = remember(uri) { mutableStateOf<Bitmap?>(null) }
        LaunchedEffect(uri) { bitmap.value = try { loadFullScreenBitmap(context, uri) } catch (e: Exception) { null } }
        ImageDialog(bitmap.value, secure = false) { fullScreenImageUri.value = null }
    }

    viewOnceTarget.value?.let { target ->
        val bitmap = remember(target.id) { mutableStateOf<Bitmap?>(null) }
        LaunchedEffect(target.id) {
            // openViewOnce runs once per message id. A null bitmap gives a toast and clears the
            // target, so no image dialog appears.
            bitmap.value = viewModel.openViewOnce(target)
            if (bitmap.value == null) {
                Toast.makeText(context, context.getString(R.string.view_once_unavailable), Toast.LENGTH_SHORT).show()
                viewOnceTarget.value = null
            }
        }
        // Shown with secure = true, so screenshots are blocked while it is open.
        bitmap.value?.let { ImageDialog(it, secure = true) { viewOnceTarget.value = null } }
    }

    // Both dialogs close themselves after handing their result to the view model.
    if (showPoll) CreatePollDialog(onCreate = { viewModel.sendPoll(it); showPoll = false }, onDismiss = { showPoll = false })
    if (showNotice) CreateNoticeDialog(onCreate = { viewModel.sendNotice(it); showNotice = false }, onDismiss = { showNotice = false })

    if (showUrgent) {
        // Remembered inside the if, so the text starts empty each time the dialog opens.
        var urgentText by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showUrgent = false },
            title = Lambdas.`lambda$2084091447`,
            text = {
                Column {
                    Lambdas.`lambda$-729297848`()
                    OutlinedTextField(value = urgentText, onValueChange = { urgentText = it }, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.sendUrgent(urgentText); showUrgent = false },
                    enabled = urgentText.isNotBlank(), content = Lambdas.`lambda$431473968`)
            },
            dismissButton = { TextButton(onClick = { showUrgent = false }, content = Lambdas.`lambda$-2031111118`) },
        )
    }

    // onSelect only passes the chosen timer to the view model; the flag is cleared through
    // onDismiss.
    if (showTimer) {
        DisappearingTimerDialog(
            currentSeconds = viewModel.disappearingSeconds,
            isGroup = true,
            onSelect = { viewModel.setDisappearingTimer(it) },
            onDismiss = { showTimer = false },
        )
    }

    // The question text follows the current setting, and confirming flips it to the opposite
    // value.
    if (showAdminsOnly) {
        AlertDialog(
            onDismissRequest = { showAdminsOnly = false },
            title = Lambdas.`lambda$-1837372113`,
            text = { Text(stringResource(if (viewModel.adminsOnly) R.string.group_admins_only_off_q else R.string.group_admins_only_on_q)) },
            confirmButton = {
                TextButton(onClick = { viewModel.changeAdminsOnly(!viewModel.adminsOnly); showAdminsOnly = false },
                    content = Lambdas.`lambda$300897704`)
            },
            dismissButton = { TextButton(onClick = { showAdminsOnly = false }, content = Lambdas.`lambda$-1104293974`) },
        )
    }

    // Admin controls appear only to admins and never on one's own row. Make-admin is offered only
    // to non-admins. Both buttons are disabled while a member change runs, and removal goes
    // through the pendingRemove confirmation.
    if (showMembers) {
        AlertDialog(
            onDismissRequest = { showMembers = false },
            title = { Text(stringResource(R.string.group_members)) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    currentGroup.members.forEach { m ->
                        val isMe = m.userId == viewModel.myUserId
                        ListItem(
                            headlineContent = { Text(if (isMe) stringResource(R.string.member_me) else m.username) },
                            leadingContent = if (m.role == "admin") ({ Icon(Icons.Filled.AdminPanelSettings, contentDescription = null) }) else null,
                            supportingContent = if (viewModel.amAdmin && !isMe) ({
                                Row {
                                    if (m.role != "admin") TextButton(onClick = { viewModel.makeAdmin(m.userId) },
                                        enabled = !viewModel.isManagingMembers, content = Lambdas.`lambda$1065783645`)
                                    TextButton(onClick = { pendingRemove = m.userId }, enabled = !viewModel.isManagingMembers) {
                                        Text(stringResource(R.string.remove_from_group))
                                    }
                                }
                            }) else null,
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showMembers = false }, content = Lambdas.`lambda$-438836167`) },
            dismissButton = if (viewModel.amAdmin) ({
                // Opens the add dialog on top; the members dialog stays open underneath because
                // showMembers is left true.
                TextButton(onClick = { showAddMembers = true }, enabled = !viewModel.isManagingMembers,
                    content = Lambdas.`lambda$-1333426525`)
            }) else null,
        )
    }

    if (showAddMembers) {
        // Candidates and picks are remembered inside the if, so they are rebuilt and the picks
        // emptied each time the dialog opens.
        val addable = remember { viewModel.addableContacts() }
        val picked = remember { mutableStateListOf<String>() }
        AlertDialog(
            onDismissRequest = { showAddMembers = false },
            title = Lambdas.`lambda$-1954113747`,
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    Text(stringResource(R.string.add_members_info), style = MaterialTheme.typography.bodySmall)
                    addable.forEach { c ->
                        Row(
                            Modifier.fillMaxWidth().clickable { if (c.userId in picked) picked.remove(c.userId) else picked.add(c.userId) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = c.userId in picked, onCheckedChange = null)
                            Text(c.username)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.addMembers(picked.toList()); showAddMembers = false },
                    enabled = picked.isNotEmpty(), content = Lambdas.`lambda$-62304940`)
            },
            dismissButton = { TextButton(onClick = { showAddMembers = false }, content = Lambdas.`lambda$-1410438510`) },
        )
    }

    // The confirmation closes before removeMember runs, and only a failed removal is reported.
    pendingRemove?.let { userId ->
        AlertDialog(
            onDismissRequest = { pendingRemove = null },
            title = { Text(stringResource(R.string.remove_member_title)) },
            text = { Text(currentGroup.nameOf(userId) + "\n" + stringResource(R.string.remove_member_text)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingRemove = null
                    viewModel.removeMember(userId) { ok, _ ->
                        if (!ok) Toast.makeText(context, context.getString(R.string.remove_member_failed), Toast.LENGTH_SHORT).show()
                    }
                }) { Text(stringResource(R.string.remove_from_group)) }
            },
            dismissButton = { TextButton(onClick = { pendingRemove = null }, content = Lambdas.`lambda$967984267`) },
        )
    }

    if (showRename) {
        // Starts from the current name each time the dialog opens. Save needs a non-blank title
        // that differs from the current name after trimming, but it passes the title as typed.
        var title by remember { mutableStateOf(currentGroup.name) }
        AlertDialog(
            onDismissRequest = { showRename = false },
            title = { Text(stringResource(R.string.group_name)) },
            text = { OutlinedTextField(value = title, onValueChange = { title = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { viewModel.rename(title); showRename = false },
                    enabled = title.isNotBlank() && title.trim() != currentGroup.name) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { showRename = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // Leaving reuses removeMember with one's own id. The screen closes only when the callback
    // reports both success and that the removed member was self.
    if (showLeave) {
        AlertDialog(
            onDismissRequest = { showLeave = false },
            title = { Text(stringResource(R.string.leave_group_title)) },
            text = { Text(stringResource(R.string.leave_group_text)) },
            confirmButton = {
                TextButton(onClick = {
                    showLeave = false
                    viewModel.removeMember(viewModel.myUserId) { ok, wasSelf -> if (ok && wasSelf) onBack() }
                }) { Text(stringResource(R.string.leave)) }
            },
            dismissButton = { TextButton(onClick = { showLeave = false }, content = Lambdas.`lambda$-123064149`) },
        )
    }
}

/** Full-screen picture; a view-once picture also blocks screenshots while shown. */
@Composable
private fun ImageDialog(bitmap: Bitmap?, secure: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The flag steps act on the hosting activity's window and are skipped when the context is not
    // an Activity.
    val activity = context as? Activity
    // Keyed on Unit, so the flag is added once when the dialog enters composition and handled on
    // dispose when it leaves.
    if (secure) DisposableEffect(Unit) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A window secured app-wide stays secured.
        onDispose { if (!AppLock.isScreenSecurity(context)) activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
    Dialog(onDismissRequest = onDismiss) {
        // A tap anywhere on the picture closes the dialog; a null bitmap leaves an empty surface.
        Surface(Modifier.clickable { onDismiss() }) {
            if (bitmap != null) Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** Scrolls to the search match at [index] (newest first) and highlights it. */
internal suspend fun jumpToMatch(
    searchMatches: List<DecryptedMessage>,
    viewModel: GroupChatViewModel,
    listState: LazyListState,
    highlightedMessageId: MutableState<String?>,
    index: Int,
) {
    // An index outside searchMatches returns quietly. The message is then looked up by local id
    // and skipped if it is no longer in the list.
    val target = searchMatches.getOrNull(index) ?: return
    val idx = viewModel.messages.indexOfFirst { it.id == target.id }
    if (idx >= 0) scrollToMessage(listState, viewModel, idx, target, highlightedMessageId)
}

/** Hands a downloaded file of [message] to another app. */
internal fun shareMessage(context: Context, message: DecryptedMessage) {
    // Nothing happens for a message without a local file.
    val uri = message.localFileUri ?: return
    val send = Intent(Intent.ACTION_SEND).setType(message.mimeType ?: "*/*")
        .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        // The chooser gets FLAG_ACTIVITY_NEW_TASK so the call also works from a non-activity
        // context; the case where no app is available is caught and ignored.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) { }
}
