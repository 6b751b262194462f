/*
 * Shows a one-to-one conversation built around a ChatViewModel created per contact id. Messages
 * are kept oldest-first in the model, reversed for a bottom-anchored LazyColumn, and a composer
 * sits at the bottom. A search mode in the top bar steps through matching text messages, and a
 * contact page can replace the whole scaffold. Each dialog (edit, forward, risky link, full-screen
 * image, view-once, export, poll, security code, timer, report, delete) is opened by setting a
 * nullable or boolean state held here, often from inside a message row. It is drawn after the
 * scaffold while that state is set. Effects link the screen to the active-chat registry, presence
 * subscription, lifecycle-based read marking, the contacts change stream and key-transparency
 * notices.
 */
package ro.lorrevel.messenger.ui.chat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.SmallFloatingActionButton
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
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.DisappearingMessages
import ro.lorrevel.messenger.data.blockUser
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.network.ActiveChatRegistry
import ro.lorrevel.messenger.network.PresenceTracker
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.ui.common.ChatAppearance
import ro.lorrevel.messenger.ui.common.ContactAvatar
import ro.lorrevel.messenger.ui.common.chatWallpaper
import ro.lorrevel.messenger.ui.common.CreatePollDialog
import ro.lorrevel.messenger.ui.common.MuteMenuItem
import ro.lorrevel.messenger.ui.common.PinnedBar
import ro.lorrevel.messenger.ui.common.ScrollToBottomState
import ro.lorrevel.messenger.ui.common.scrollToBottomIcon
import ro.lorrevel.messenger.ui.common.extractLinks
import ro.lorrevel.messenger.ui.common.rememberLocationShare

/** The 1:1 chat with [contact]: messages, composer, search, contact page and message dialogs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    contact: Contact,
    onBack: () -> Unit,
    onCall: (callType: String) -> Unit,
    highlightMessageId: String? = null,
    draftText: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The model is keyed on contact.userId, so a different contact in the same composition gets a
    // fresh model. The other remembered states below have no key and carry over, for example
    // inputText and searchQuery.
    val viewModel = remember(contact.userId) { ChatViewModel(context, contact) }
    val listState = rememberLazyListState()

    // draftText only seeds the field on first composition; later changes to the parameter are
    // ignored because this remember has no key.
    var inputText by remember { mutableStateOf(draftText ?: "") }
    // These holders stay as MutableState objects rather than delegates so they can be handed to
    // ChatMessageItem. Rows then set them, and setting one to a non-null value opens the matching
    // dialog further down.
    val replyingTo = remember { mutableStateOf<DecryptedMessage?>(null) }
    val editingMessage = remember { mutableStateOf<DecryptedMessage?>(null) }
    val editingText = remember { mutableStateOf("") }
    val fullScreenImageUri = remember { mutableStateOf<String?>(null) }
    val riskyLink = remember { mutableStateOf<String?>(null) }
    val forwardingMessage = remember { mutableStateOf<DecryptedMessage?>(null) }
    val viewOnceTarget = remember { mutableStateOf<DecryptedMessage?>(null) }
    val highlightedMessageId = remember { mutableStateOf<String?>(null) }
    // Saved contact ids, refreshed by the collector effect below. It feeds isNewContact and the
    // rows.
    val contactIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    var showMenu by remember { mutableStateOf(false) }
    var showContactPage by remember { mutableStateOf(false) }
    var showSecurityCode by remember { mutableStateOf(false) }
    var showTimer by remember { mutableStateOf(false) }
    var showPoll by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    var showDeleteConversation by remember { mutableStateOf(false) }
    var searchActive by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var matchIndex by remember { mutableStateOf(0) }
    var identityChanged by remember { mutableStateOf(false) }
    // Any non-null value shows the key-transparency warning strip; the text itself is not
    // displayed.
    var ktAlarm by remember { mutableStateOf<String?>(null) }
    var ktResolved by remember { mutableStateOf(false) }
    // Time in milliseconds of the last "typing true" signal. Zero means none was sent recently, so
    // the next non-blank input signals at once.
    var lastTypingSent by remember { mutableStateOf(0L) }
    val wallpaper by ChatAppearance.wallpaper.collectAsState()

    // Marks the chat as open; ChatDisposeEffect clears it, stops playback and disposes the model.
    DisposableEffect(contact.userId) {
        ActiveChatRegistry.setActive(contact.userId)
        ChatDisposeEffect(viewModel)
    }
    // The ContactPresenceDisposable returned here supplies the onDispose that Compose runs when
    // the contact id changes or the screen leaves the composition.
    DisposableEffect(contact.userId) {
        SocketManager.subscribePresence(contact.userId)
        ContactPresenceDisposable(contact)
    }
    // Read state is reported whenever the screen comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.markConversationReadNow()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ChatLifecycleDisposable(lifecycleOwner, observer)
    }
    // Reruns whenever the message count changes. While resumed, each arrival or removal marks the
    // chat read; while paused nothing is reported until the ON_RESUME observer above fires.
    LaunchedEffect(viewModel.messages.size) {
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) viewModel.markConversationReadNow()
    }
    // The direct emit fills contactIds once before the effect starts waiting on
    // ContactsRepository.changed. Collection then runs until the screen leaves the composition and
    // the effect is cancelled.
    LaunchedEffect(Unit) {
        val collector = ContactIdsCollector(ContactsRepository(context), contactIds)
        collector.emit(Unit)
        ContactsRepository.changed.collect(collector)
    }
    LaunchedEffect(contact.userId) {
        // The three checks run once per contact id, in order, and each assignment recomposes the
        // notice strips.
        identityChanged = checkIdentityChanged(context, contact)
        ktAlarm = keyTransparencyAlarm(context)
        ktResolved = keyTransparencyResolvedNotice(context)
    }
    // Scrolls once to the message the screen was opened for (search, starred, notification).
    LaunchedEffect(highlightMessageId) {
        val target = highlightMessageId ?: return@LaunchedEffect
        // If findMessageIndex doesn't finish within 5 000 ms, withTimeoutOrNull gives null and the
        // effect returns without scrolling. A non-null idx indexes viewModel.messages, which is
        // oldest-first.
        val idx = withTimeoutOrNull(5_000) { findMessageIndex(viewModel, target) } ?: return@LaunchedEffect
        scrollToMessage(listState, idx, viewModel.messages[idx], viewModel, highlightedMessageId)
    }

    val messages = viewModel.messages
    // The state is remembered once and holds the unseen counter and the newest id seen so far.
    val scrollToBottom = remember { ScrollToBottomState(listState) }
    // Keyed on the newest message id. If the list sits at firstVisibleItemIndex 5 and a new id
    // arrives, unseen goes from 0 to 1. At index 0 to 2, and on the first run when lastNewestId is
    // still null, nothing is counted.
    LaunchedEffect(messages.lastOrNull()?.id) {
        val newest = messages.lastOrNull()?.id ?: return@LaunchedEffect
        if (scrollToBottom.lastNewestId != null && newest != scrollToBottom.lastNewestId &&
            listState.firstVisibleItemIndex > 2) scrollToBottom.unseen++
        scrollToBottom.lastNewestId = newest
    }
    // The key is the boolean, so the effect reruns only when the list reaches or leaves the
    // bottom. Reaching item 0 (the newest) clears the badge count.
    LaunchedEffect(listState.firstVisibleItemIndex == 0) {
        if (listState.firstVisibleItemIndex == 0) scrollToBottom.unseen = 0
    }
    // The list is reversed because the LazyColumn uses reverseLayout. Index 0 is then the newest
    // message, drawn at the bottom.
    val items = remember(messages) { messages.reversed() }
    // Gives rows a lookup by serverId. If two messages share a serverId, associateBy keeps the
    // later one in list order.
    val byServerId = remember(messages) { messages.associateBy { it.serverId } }
    // True only when the contact is not saved and the user has not sent a single message in this
    // chat.
    val isNewContact = contact.userId !in contactIds.value && messages.none { it.isMine }
    // Matches are non-deleted text messages containing the query, ignoring case, reversed so index
    // 0 is the newest match. With 3 matches, matchIndex starts at 0 (newest). Two presses of Up
    // reach 2 (oldest), and further presses are ignored.
    val searchMatches = remember(messages, searchQuery) {
        if (searchQuery.isBlank()) emptyList()
        else messages.filter { !it.isDeleted && it.messageType == "text" && it.text.contains(searchQuery, ignoreCase = true) }
            .reversed()
    }

    // Saving a non-image file takes two steps. pendingExport holds the downloaded source and
    // exportName opens the confirmation dialog. Confirming launches the system create-document
    // picker with that name, and its result copies the source into the chosen target.
    var pendingExport by remember { mutableStateOf<Uri?>(null) }
    var exportName by remember { mutableStateOf<String?>(null) }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { target ->
        val source = pendingExport
        // The source is taken and cleared before the copy starts, so a cancelled or later picker
        // result can't reuse an old file.
        pendingExport = null
        if (target != null && source != null) scope.launch { copyToDocument(context, source, target) }
    }
    // Every action first makes sure the file is downloaded; the when branches are then checked in
    // order. A failed download stops everything, "download" stops after fetching, and "save" sends
    // images to the gallery and other files to the export dialog. Any other action, such as "open"
    // from the contact page, shows images full-screen and hands the rest to an external app.
    val onFileAction: (DecryptedMessage, String) -> Unit = { msg, action ->
        scope.launch {
            val uri = viewModel.ensureDownloaded(msg)
            when {
                uri == null -> Toast.makeText(context, context.getString(R.string.file_download_failed), Toast.LENGTH_SHORT).show()
                action == "download" -> {}
                action == "save" && msg.mimeType?.startsWith("image/") == true -> saveToGallery(context, Uri.parse(uri), msg.fileName, msg.mimeType)
                // When the message has no file name, the literal fallback becomes the suggested
                // document name.
                action == "save" -> { pendingExport = Uri.parse(uri); exportName = msg.fileName ?: "fisier" }
                msg.mimeType?.startsWith("image/") == true -> fullScreenImageUri.value = uri
                else -> try {
                    // The read-URI grant lets the receiving app open a uri it has no permission
                    // for itself. A PDF with no viewer installed ends up in the catch and shows a
                    // toast.
                    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), msg.mimeType ?: "*/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, context.getString(R.string.no_app_opens_file), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // ChatMessageItem gets all the shared holders and returns the per-index row content that the
    // LazyColumn calls below.
    val itemContent = ChatMessageItem(
        items, viewModel, contact, contactIds.value, onFileAction, context, isNewContact, highlightedMessageId,
        byServerId, editingMessage, editingText, replyingTo, fullScreenImageUri, riskyLink, forwardingMessage,
        viewOnceTarget,
    )
    val shareLocation = rememberLocationShare(contact.username) { viewModel.sendMessage(it) }
    val presence = PresenceTracker.presence[contact.userId]

    // The contact page replaces the scaffold, not overlays it. Its BackHandler is composed only
    // while the page is shown, so system back closes the page instead of leaving the chat. The
    // dialogs after the scaffold still compose on top of the page.
    if (showContactPage) {
        BackHandler { showContactPage = false }
        ContactPage(
            contact = contact,
            viewModel = viewModel,
            onBack = { showContactPage = false },
            onCall = onCall,
            onSearch = { showContactPage = false; searchActive = true },
            onOpenImage = { fullScreenImageUri.value = it },
            onOpenMedia = { onFileAction(it, "open") },
            onBlocked = onBack,
            onReport = { showContactPage = false; showReport = true },
        )
    } else Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searchActive) {
                        OutlinedTextField(
                            value = searchQuery,
                            onValueChange = { searchQuery = it; matchIndex = 0 },
                            placeholder = { Text(stringResource(R.string.search_in_chat_hint)) },
                            singleLine = true,
                        )
                    } else {
                        Row(Modifier.clickable { showContactPage = true }, verticalAlignment = Alignment.CenterVertically) {
                            ContactAvatar(contact.userId, contact.username, 36.dp)
                            Column(Modifier.padding(start = 8.dp)) {
                                Text(contact.username)
                                // Typing takes precedence over online; when neither applies, no
                                // subtitle line is shown.
                                val sub = when {
                                    PresenceTracker.isTyping(contact.userId) -> stringResource(R.string.typing)
                                    presence?.online == true -> stringResource(R.string.online)
                                    else -> null
                                }
                                sub?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            }
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (searchActive) { searchActive = false; searchQuery = "" } else onBack()
                    }, content = backIcon)
                },
                actions = {
                    if (searchActive) {
                        // "Previous result" moves to an older match by raising matchIndex,
                        // stopping at the last index of the reversed match list.
                        IconButton(onClick = {
                            if (matchIndex < searchMatches.size - 1) {
                                matchIndex++
                                scope.launch { jumpToSearchMatchA(matchIndex, searchMatches, viewModel, listState, highlightedMessageId) }
                            }
                        }) { Icon(Icons.Filled.KeyboardArrowUp, stringResource(R.string.previous_result)) }
                        // "Next result" moves back toward the newest match and stops at index 0.
                        IconButton(onClick = {
                            if (matchIndex > 0) {
                                matchIndex--
                                scope.launch { jumpToSearchMatchB(matchIndex, searchMatches, viewModel, listState, highlightedMessageId) }
                            }
                        }) { Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.next_result)) }
                    } else {
                        IconButton(onClick = { onCall("video") }, content = videocamIcon)
                        IconButton(onClick = { onCall("audio") }, content = callIcon)
                        IconButton(onClick = { showMenu = true }) { Icon(Icons.Filled.MoreVert, stringResource(R.string.more_options)) }
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            DropdownMenuItem(text = { Text(stringResource(R.string.search)) }, leadingIcon = searchIcon,
                                onClick = { showMenu = false; searchActive = true })
                            DropdownMenuItem(text = mediaFilesLinksText, onClick = { showMenu = false; showContactPage = true })
                            DropdownMenuItem(text = { Text(stringResource(R.string.security_code)) },
                                onClick = { showMenu = false; showSecurityCode = true })
                            DropdownMenuItem(text = disappearingMessagesText, onClick = { showMenu = false; showTimer = true })
                            MuteMenuItem(contact.userId) { showMenu = false }
                            DropdownMenuItem(text = { Text(stringResource(R.string.report)) }, onClick = { showMenu = false; showReport = true })
                            DropdownMenuItem(text = { Text(stringResource(R.string.delete_conversation)) },
                                onClick = { showMenu = false; showDeleteConversation = true })
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The empty-result hint appears only for a non-blank query with zero matches, not
            // while the field is empty.
            if (searchActive && searchQuery.isNotBlank() && searchMatches.isEmpty()) {
                Text(stringResource(R.string.no_results), Modifier.padding(8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (identityChanged) Notice(stringResource(R.string.sc_changed, contact.username), R.string.understood) {
                // The flag is cleared locally right after acknowledging, so the strip disappears
                // without waiting for the check to run again.
                acknowledgeSecurityCodeChange(context, contact); identityChanged = false
            }
            ktAlarm?.let {
                // The strip stays until the security-code dialog closes and the notices are
                // recomputed there.
                Notice(stringResource(R.string.kt_alarm), R.string.security_code) { showSecurityCode = true }
            }
            if (ktResolved) Notice(stringResource(R.string.kt_resolved), R.string.kt_dismiss) {
                clearKeyTransparencyNotice(context); ktResolved = false
            }
            PinnedBar(
                pinned = viewModel.pinnedMessages,
                preview = { replyLabel(context, it) },
                onJump = { target ->
                    val idx = viewModel.messages.indexOfFirst { it.id == target.id }
                    if (idx >= 0) scope.launch { scrollToMessage(listState, idx, target, viewModel, highlightedMessageId) }
                },
                onUnpin = { viewModel.setPinned(it, false) },
            )
            Box(Modifier.weight(1f).fillMaxWidth().chatWallpaper(wallpaper)) {
                LazyColumn(Modifier.fillMaxSize(), state = listState, reverseLayout = true) {
                    items(
                        count = items.size,
                        key = IndexedItemKey({ _, m -> (m as DecryptedMessage).id }, items).let { k -> { i: Int -> k(i)!! } },
                        contentType = IndexedItemContentType(items),
                    ) { index -> itemContent(this, index) }
                }
                // Jump-to-newest button with the count of messages that arrived while scrolled up.
                if (listState.firstVisibleItemIndex > 2) {
                    // The button uses the same "beyond index 2" threshold as the unseen counter,
                    // so the badge is only visible while arrivals are being counted.
                    SmallFloatingActionButton(
                        onClick = { scope.launch { listState.animateScrollToItem(0) } },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    ) {
                        BadgedBox(badge = { if (scrollToBottom.unseen > 0) Badge { Text("${scrollToBottom.unseen}") } }) {
                            scrollToBottomIcon()
                        }
                    }
                }
            }
            ChatComposer(
                inputText = inputText,
                onInputChange = {
                    inputText = it
                    // Typing is signalled at most every 3 s while text is present, and cleared
                    // when the field empties.
                    val now = System.currentTimeMillis()
                    if (it.isBlank()) { SocketManager.sendTyping(contact.userId, false); lastTypingSent = 0L }
                    else if (now - lastTypingSent > 3_000L) { SocketManager.sendTyping(contact.userId, true); lastTypingSent = now }
                },
                replyingTo = replyingTo.value,
                replyingToName = contact.username,
                onCancelReply = { replyingTo.value = null },
                onSendText = { text ->
                    SocketManager.sendTyping(contact.userId, false)
                    lastTypingSent = 0L
                    viewModel.sendMessage(text, replyingTo.value)
                    replyingTo.value = null
                    inputText = ""
                },
                onSendFile = { uri, type, name, durationMs, waveform -> viewModel.sendFile(uri, type, name, durationMs, waveform) },
                onCreatePoll = { showPoll = true },
                onSendPhoto = { uri, type, name, options -> viewModel.sendPhoto(uri, type, name, options) },
                viewOnceAvailable = { isViewOnceSupported(viewModel) },
                onShareLocation = shareLocation,
            )
        }
    }

    // Dismissing also drops pendingExport so no stale source is left. Saving clears only the name
    // and leaves the source for the picker's result callback.
    exportName?.let { name ->
        ExportSaveDialog(onSave = { exportName = null; exportLauncher.launch(name) }, onDismiss = { exportName = null; pendingExport = null })
    }

    editingMessage.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { editingMessage.value = null },
            title = { Text(stringResource(R.string.edit_message)) },
            text = { OutlinedTextField(value = editingText.value, onValueChange = { editingText.value = it }) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.editMessage(msg, editingText.value)
                    editingMessage.value = null
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { editingMessage.value = null }, content = cancelButtonLambda) },
        )
    }

    forwardingMessage.value?.let { msg ->
        val done: (String) -> (Boolean) -> Unit = { name -> { ok ->
            Toast.makeText(context, if (ok) context.getString(R.string.forwarded_to, name) else context.getString(R.string.forward_failed),
                Toast.LENGTH_SHORT).show()
        } }
        ForwardDialog(
            excludeUserId = contact.userId,
            onPickContact = { c -> forwardingMessage.value = null; viewModel.forward(msg, c, null, done(c.username)) },
            onPickGroup = { gid, title -> forwardingMessage.value = null; viewModel.forward(msg, null, gid, done(title)) },
            onDismiss = { forwardingMessage.value = null },
        )
    }

    // A link marked risky by a row opens only after an explicit "open anyway". If no app handles
    // the uri, the catch leaves the user with no feedback.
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

    fullScreenImageUri.value?.let { uri ->
        val bitmap = remember(uri) { mutableStateOf<Bitmap?>(null) }
        LaunchedEffect(uri) { loadFullScreenImage(context, uri, bitmap) }
        FullScreenImage(bitmap.value) { fullScreenImageUri.value = null }
    }

    viewOnceTarget.value?.let { target ->
        val bitmap = remember(target.id) { mutableStateOf<Bitmap?>(null) }
        // If openViewOnce returns null, a toast is shown and the target is cleared. Unlike the
        // regular image viewer, nothing at all is drawn until a bitmap arrives.
        LaunchedEffect(target.id) {
            bitmap.value = viewModel.openViewOnce(target)
            if (bitmap.value == null) {
                Toast.makeText(context, context.getString(R.string.view_once_unavailable), Toast.LENGTH_SHORT).show()
                viewOnceTarget.value = null
            }
        }
        bitmap.value?.let { FullScreenImage(it) { viewOnceTarget.value = null } }
    }

    if (showPoll) CreatePollDialog(onCreate = { viewModel.sendPoll(it); showPoll = false }, onDismiss = { showPoll = false })
    // When the security-code dialog closes, both key-transparency notices are re-read, so a
    // verification done inside it can clear or replace the warning strip.
    if (showSecurityCode) SecurityCodeDialog(contact) {
        showSecurityCode = false
        scope.launch { ktAlarm = keyTransparencyAlarm(context); ktResolved = keyTransparencyResolvedNotice(context) }
    }
    if (showTimer) {
        DisappearingTimerDialog(
            currentSeconds = viewModel.disappearingSeconds,
            isGroup = false,
            onSelect = { viewModel.setDisappearingTimer(it) },
            onDismiss = { showTimer = false },
        )
    }
    // The report is sent first. If it fails, only a toast is shown. If it succeeds, the contact is
    // blocked too, and the chat is left only when blocking didn't throw; otherwise the screen
    // stays with a "block failed" toast.
    if (showReport) ReportDialog(
        onReport = { reason, include ->
            showReport = false
            viewModel.report(include, reason) { ok ->
                if (!ok) Toast.makeText(context, context.getString(R.string.report_failed), Toast.LENGTH_SHORT).show()
                // A reported contact is blocked as well.
                else scope.launch {
                    val blocked = try { blockUser(context, contact.userId, contact.username); true } catch (e: Exception) { false }
                    Toast.makeText(context, context.getString(if (blocked) R.string.reported_blocked else R.string.reported_block_failed),
                        Toast.LENGTH_SHORT).show()
                    if (blocked) onBack()
                }
            }
        },
        onDismiss = { showReport = false },
    )
    if (showDeleteConversation) {
        AlertDialog(
            onDismissRequest = { showDeleteConversation = false },
            title = { Text(stringResource(R.string.delete_conversation_title)) },
            text = { Text(stringResource(R.string.delete_conversation_text)) },
            confirmButton = {
                TextButton(onClick = { showDeleteConversation = false; viewModel.deleteConversation {} }) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = { TextButton(onClick = { showDeleteConversation = false }, content = cancelButtonLambda) },
        )
    }
}

/** A notice strip above the messages with one action. */
@Composable
private fun Notice(text: String, action: Int, onAction: () -> Unit) {
    // action is a string resource id for the button label; the strip fills the width and the text
    // takes the space left over.
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onAction) { Text(stringResource(action)) }
        }
    }
}

/** Full-screen photo; tapping closes it. */
@Composable
private fun FullScreenImage(bitmap: Bitmap?, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog span the full screen width. A tap anywhere
    // on the black box closes it, even while the bitmap is still null.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
            if (bitmap != null) Image(bitmap.asImageBitmap(), null, Modifier.fillMaxWidth())
            else Text(stringResource(R.string.photo_loading), color = Color.White)
        }
    }
}

/** Report reasons, with the option to attach the last messages. */
@Composable
private fun ReportDialog(onReport: (reason: String, includeMessages: Boolean) -> Unit, onDismiss: () -> Unit) {
    // Attaching messages is on by default. The checkbox value is read at the moment a reason is
    // tapped.
    var include by remember { mutableStateOf(true) }
    // Each pair maps the code sent to onReport to its label. Tapping a reason reports immediately,
    // so confirmButton is left empty.
    val reasons = listOf("spam" to R.string.report_spam, "scam" to R.string.report_scam,
        "abuse" to R.string.report_abuse, "other" to R.string.report_other)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.report_title)) },
        text = {
            Column {
                Text(stringResource(R.string.report_info), style = MaterialTheme.typography.bodySmall)
                reasons.forEach { (code, label) ->
                    Text(stringResource(label), Modifier.fillMaxWidth().clickable { onReport(code, include) }.padding(vertical = 12.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = include, onCheckedChange = { include = it })
                    Text(stringResource(R.string.report_include_messages))
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = cancelReportTextButtonLabel) },
    )
}

/** Contact details: avatar, call and search shortcuts, shared media, files and links, block. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactPage(
    contact: Contact,
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onCall: (String) -> Unit,
    onSearch: () -> Unit,
    onOpenImage: (String) -> Unit,
    onOpenMedia: (DecryptedMessage) -> Unit,
    onBlocked: () -> Unit,
    onReport: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(0) }
    var showBlock by remember { mutableStateOf(false) }
    // These lists are recomputed on every recomposition from the same message list as the chat.
    // Deleted and view-once messages never appear in any tab.
    val live = viewModel.messages.filter { !it.isDeleted && !it.viewOnce }
    // The photo tab holds images and videos; any other file message, including one with no mime
    // type, lands in files.
    val photos = live.filter { it.messageType == "file" && (it.mimeType?.startsWith("image/") == true || it.mimeType?.startsWith("video/") == true) }
    val files = live.filter { it.messageType == "file" && it !in photos }
    // One LinkItem per extracted link, so a text message with two links gives two rows that share
    // the same message and date.
    val links = live.filter { it.messageType == "text" }.flatMap { m -> extractLinks(m.text).map { LinkItem(m, it) } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = contactTitleText,
                navigationIcon = { IconButton(onClick = onBack, content = backIconWithLabel) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(12.dp))
            ContactAvatar(contact.userId, contact.username, 96.dp)
            Text(contact.username, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(8.dp))
            Text(DisappearingMessages.label(context, viewModel.disappearingSeconds), style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                IconButton(onClick = { onCall("audio") }, content = callIcon)
                IconButton(onClick = { onCall("video") }, content = videocamIcon)
                IconButton(onClick = onSearch, content = searchIcon)
            }
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(R.string.photo)) })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(R.string.file)) })
                // Only the links tab shows a count in its label.
                Tab(selected = tab == 2, onClick = { tab = 2 }, text = { Text(stringResource(R.string.links_n, links.size)) })
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab) {
                    0 -> if (photos.isEmpty()) Text(stringResource(R.string.no_media), Modifier.padding(16.dp)) else {
                        val cell = MediaGridItemContent(photos, onOpenImage, onOpenMedia)
                        // Three fixed columns with 4 dp gaps; cells are keyed by message id
                        // through MediaGridKey.
                        LazyVerticalGrid(GridCells.Fixed(3), Modifier.padding(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            items(photos.size, key = MediaGridKey({ it.id }, photos), contentType = MediaGridContentType(MediaNullContentType, photos)) { i ->
                                cell(this, i)
                            }
                        }
                    }
                    1 -> if (files.isEmpty()) Text(stringResource(R.string.no_files), Modifier.padding(16.dp)) else {
                        val row = MediaListItemContent(files, onOpenMedia)
                        LazyColumn {
                            items(files.size, key = MediaItemKey({ it.id }, files), contentType = MediaItemContentType(MediaNullContentType, files)) { i ->
                                row(this, i)
                            }
                        }
                    }
                    else -> if (links.isEmpty()) Text(stringResource(R.string.no_links), Modifier.padding(16.dp)) else LazyColumn {
                        // Link rows have no key and are identified by position, because one
                        // message can produce several links.
                        items(links.size) { i ->
                            val link = links[i]
                            ListItem(
                                modifier = Modifier.clickable {
                                    // Links here open without the risky-link check used in the
                                    // chat. If no app handles the uri, nothing is shown.
                                    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) } catch (e: ActivityNotFoundException) { }
                                },
                                headlineContent = { Text(link.url, maxLines = 1) },
                                supportingContent = { Text(shortDate(link.message.timestampMillis)) },
                                leadingContent = linkIcon,
                            )
                        }
                    }
                }
            }
            Row {
                TextButton(onClick = { showBlock = true }) {
                    Text(stringResource(R.string.block_name, contact.username), color = MaterialTheme.colorScheme.error)
                }
                TextButton(onClick = onReport, content = reportTextButtonLabel)
            }
        }
    }
    // onBlocked runs only after blockUser returns without throwing; any exception shows a toast
    // and keeps the page. ChatScreen passes its own onBack as onBlocked, so a successful block
    // leaves the chat.
    if (showBlock) {
        AlertDialog(
            onDismissRequest = { showBlock = false },
            title = { Text(stringResource(R.string.block_title)) },
            text = blockDialogText,
            confirmButton = {
                TextButton(onClick = {
                    showBlock = false
                    scope.launch {
                        try { blockUser(context, contact.userId, contact.username); onBlocked() }
                        catch (e: Exception) { Toast.makeText(context, context.getString(R.string.block_failed), Toast.LENGTH_SHORT).show() }
                    }
                }, content = blockTextButtonLabel)
            },
            dismissButton = { TextButton(onClick = { showBlock = false }, content = cancelBlockTextButtonLabel) },
        )
    }
}
