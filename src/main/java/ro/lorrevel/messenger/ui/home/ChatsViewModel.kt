package ro.lorrevel.messenger.ui.home

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.CryptoService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactBackup
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.ConversationPrefs
import ro.lorrevel.messenger.data.DisappearingMessages
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.GroupsRepository
import ro.lorrevel.messenger.data.NotesToSelf
import ro.lorrevel.messenger.data.Notice
import ro.lorrevel.messenger.data.Poll
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.MessageEntity
import ro.lorrevel.messenger.data.local.dbStartupDispatcher
import ro.lorrevel.messenger.network.DirtyContactsTracker
import ro.lorrevel.messenger.network.SessionManager
import ro.lorrevel.messenger.network.SocketKeepAliveService
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.ui.chat.ChatViewModel

class ChatsViewModel(private val context: Context) : ViewModel() {

    private val contactsRepo: ContactsRepository = ContactsRepository(context)
    private val groupsRepo: GroupsRepository = GroupsRepository(context)
    private val secureStorage: SecureKeyStorage = SecureKeyStorage(context)
    private val localMessageCache = FirDatabase.getInstance(context).messageDao()
    /**
     * Falls back to an empty string when no user id is stored; it is only used as the key prefix
     * for per-conversation last-read lookups.
     */
    private val myUserId: String = secureStorage.getUserId() ?: ""

    /**
     * One entry per conversation (contact or group) that has local messages.
     */
    var summaries by mutableStateOf<List<ChatSummary>>(emptyList())
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    var searchResults by mutableStateOf<List<SearchResultItem>>(emptyList())
        private set

    private var searchJob: Job? = null

    /**
     * Live message feed + read-sync. When a new message lands or a read-sync
     * event arrives, schedule a debounced refresh so the list updates
     * (preview, time, unread pill).
     */
    private val liveMessageListener: (JSONObject) -> Unit = { _ ->
        viewModelScope.launch {
            // Cancelling the pending job collapses a burst into one refresh 800ms after the last
            // event. For example, events at 0, 500 and 1000ms give a single refresh at about
            // 1800ms.
            liveRefreshJob?.cancel()
            liveRefreshJob = launch {
                delay(800) // debounce burst of messages
                refresh()
            }
        }
    }
    private var liveRefreshJob: Job? = null
    /**
     * Declared above the init block so it is already initialized when init appends to it.
     */
    private val collectors = mutableListOf<Job>()

    init {
        // Ensure the socket is up while we're on the chat list.
        secureStorage.getAuthToken()?.let { SocketManager.connect(it) }
        // The same lambda instance is registered for both feeds so dispose() can remove it by
        // reference; it must stay a stored val, since a fresh lambda would never match.
        SocketManager.addMessageListener(liveMessageListener)
        SocketManager.addReadSyncListener(liveMessageListener)
        // When groups change or group messages arrive, re-read local state so
        // ChatsScreen updates right away.
        collectors += viewModelScope.launch {
            GroupsV2.changed.collect {
                // Group events only re-read the local cache and never start a network sync.
                recomputeSummariesFromCache()
            }
        }
        collectors += viewModelScope.launch {
            GroupsV2.incoming.collect {
                recomputeSummariesFromCache()
            }
        }
        // Contact changes can shift what should appear on the chat-rows list,
        // so schedule a refresh.
        collectors += viewModelScope.launch {
            ContactBook.changed.collect {
                // The listener ignores its payload, so an empty object routes contact changes
                // through the same debounce.
                liveMessageListener(JSONObject())
            }
        }
        collectors += viewModelScope.launch {
            ContactsRepository.changed.collect {
                liveMessageListener(JSONObject())
            }
        }
        refresh()
    }

    /** Detaches the socket listeners and cancels the running jobs. */
    fun dispose() {
        // Cancelling viewModelScope does not unregister socket listeners, so they are removed
        // explicitly here.
        SocketManager.removeMessageListener(liveMessageListener)
        SocketManager.removeReadSyncListener(liveMessageListener)
        liveRefreshJob?.cancel()
        collectors.forEach { it.cancel() }
    }

    /** Searches message content across all contacts with a 300ms debounce. */
    fun search(query: String) {
        // Only the latest query may publish results. A blank query clears at once, without the
        // debounce.
        searchJob?.cancel()
        if (query.isBlank()) {
            searchResults = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            delay(300)
            val contacts = contactsRepo.getAllContacts()
            val contactMap = contacts.associateBy { it.userId }
            val entities = withContext(dbStartupDispatcher) { localMessageCache.searchMessages(query) }
            searchResults = entities.mapNotNull { msg ->
                val contact = contactMap[msg.contactUserId] ?: return@mapNotNull null
                SearchResultItem(contact, msg)
            }
        }
    }

    fun clearSearch() {
        searchJob?.cancel()
        searchResults = emptyList()
    }

    /** When the current refresh began, in epoch millis. */
    private var refreshStartedAt: Long = 0L

    fun refresh() {
        // If a previous refresh has been running for less than 60s, queue one
        // more pass instead. Past that we assume it died silently and start a
        // fresh one.
        if (isRefreshing) {
            val elapsed = System.currentTimeMillis() - refreshStartedAt
            // For example, a call 10s into a running pass only sets refreshPending, while a call
            // 70s in starts a second pass alongside the first.
            if (elapsed < 60_000) { refreshPending = true; return }
        }
        isRefreshing = true
        refreshStartedAt = System.currentTimeMillis()
        viewModelScope.launch {
            try {
                // Purge expired disappearing messages, then read the summaries
                // from the purged cache.
                DisappearingMessages.purgeExpired(context)
                recomputeSummariesFromCache()
                // One-time seed of ContactBook from the server's friend list,
                // followed by the initial contact backup.
                val token = secureStorage.getAuthToken()
                // A missing or blank token leaves the flag unset, so a later refresh performs the
                // seed once a token exists.
                if (token != null &&
                    !ChatsSyncState.hasSyncedFriendList &&
                    token.isNotBlank()) {
                    // The flag is set before the import, so an import that throws is not attempted
                    // again while the flag stays set.
                    ChatsSyncState.hasSyncedFriendList = true
                    ContactBook.importFromServer(context)
                    ContactBackup.ensureInitial(context)
                }
                val participants = (contactsRepo.getAllContacts() +
                        GroupsV2.memberContacts(context) +
                        listOfNotNull(NotesToSelf.contact(context)))
                // A pass that outlived its account's sign-out leaves the next account's catch-up to it.
                if (secureStorage.getUserId() != myUserId) return@launch
                val backfill = !ChatsSyncState.hasDoneInitialFullSync
                // Set before syncing, so if the backfill throws, later refreshes switch to
                // dirty-only mode for the remaining participants.
                if (backfill) ChatsSyncState.hasDoneInitialFullSync = true
                // Two modes:
                //   * First pull → walk EVERY participant and sync its
                //     history.
                //   * Later refreshes → only sync conversations flagged
                //     dirty since the last pass.
                val toSync: List<Contact> = if (backfill) {
                    participants
                } else {
                    val dirty = DirtyContactsTracker.drainDirty()
                    // Dirty ids that match no participant are ignored here.
                    participants.filter { it.userId in dirty }
                }
                // A group learned during the backfill (made while signed out) brings its members' conversations after it.
                val learned = sequence { if (backfill) yieldAll(GroupsV2.memberContacts(context).filter { m -> toSync.none { it.userId == m.userId } }) }
                for (contact in toSync.asSequence() + learned) {
                    // Conversations are synced one at a time. Each temporary ChatViewModel is
                    // disposed even when its history sync throws.
                    val vm = ChatViewModel(context, contact, false)
                    try {
                        vm.awaitHistorySynced()
                    } finally {
                        vm.dispose()
                    }
                    // Recomputing after every conversation lets the list fill in progressively
                    // during a long backfill.
                    recomputeSummariesFromCache()
                }
            } finally {
                // Cleared in finally so a failed pass does not leave later calls queued behind the
                // 60s guard. The pending catch-up below only runs if the pass completed.
                isRefreshing = false
            }
            // A refresh() call arrived while this one was running: run one
            // catch-up pass.
            if (refreshPending) {
                refreshPending = false
                // isRefreshing is already false here, so this call starts a new pass instead of
                // queuing again.
                refresh()
            }
        }
    }

    /** True if a refresh() call arrived while a sync was already in flight. */
    private var refreshPending = false

    private suspend fun recomputeSummariesFromCache() {
        // Pair every known contact and group with its newest locally-cached
        // message so the list shows a real preview/time/unread.
        val contacts = contactsRepo.getAllContacts() +
            listOfNotNull(NotesToSelf.contact(context))
        val groups = groupsRepo.getAllGroups()
        // getLatestMessagePerContact is a Room IO op — off the main thread.
        val latestByConversation = withContext(dbStartupDispatcher) { localMessageCache.getLatestMessagePerContact() }
            .associateBy { it.contactUserId }
        val contactSummaries = contacts.mapNotNull { c ->
            val last = latestByConversation[c.userId] ?: return@mapNotNull null
            val lastReadAt = secureStorage.getConversationLastReadAt(myUserId, c.userId)
            // Unread means messages newer than this conversation's last-read time.
            val unread = withContext(dbStartupDispatcher) { localMessageCache.countUnread(c.userId, lastReadAt) }
            ChatSummary(
                contact = c, group = null,
                conversationId = c.userId, displayName = c.username,
                lastMessagePreview = previewTextFor(last),
                lastMessageTimestamp = last.timestampMillis,
                lastMessageIsMine = last.isMine,
                unreadCount = unread,
                lastMessageStatus = if (last.isMine) last.status else null,
            )
        }
        val groupSummaries = groups.mapNotNull { g ->
            val last = latestByConversation[g.groupId] ?: return@mapNotNull null
            val lastReadAt = secureStorage.getConversationLastReadAt(myUserId, g.groupId)
            val unread = withContext(dbStartupDispatcher) { localMessageCache.countUnread(g.groupId, lastReadAt) }
            ChatSummary(
                contact = null, group = g,
                conversationId = g.groupId, displayName = g.name,
                lastMessagePreview = previewTextForGroup(last, g),
                lastMessageTimestamp = last.timestampMillis,
                lastMessageIsMine = last.isMine,
                unreadCount = unread,
                lastMessageStatus = null,
            )
        }
        // Contact and group rows are interleaved, newest first.
        val combined = (contactSummaries + groupSummaries)
            .sortedByDescending { it.lastMessageTimestamp }

        // ─── Archive housekeeping ──────────────────────────────────────
        // An archived chat is hidden from the main list. When a newer
        // incoming message arrives in it, auto-unarchive so the chat
        // reappears with the new unread.
        //
        // SKIP this for muted chats — for those the archive hide is the
        // point; auto-revealing would defeat it.
        //
        // The isMine check avoids unarchiving on the user's own sends.
        val prefsState = ConversationPrefs.current(context)
        // For example, with archivedAt = 1000, an incoming message at 1500 unarchives the chat,
        // while an own message at 1500 or an incoming one at 900 does not. Rows keep their place
        // in combined either way.
        for (summary in combined) {
            val archivedAt = prefsState.archivedAt[summary.conversationId]
            if (archivedAt != null &&
                !summary.lastMessageIsMine &&
                summary.lastMessageTimestamp > archivedAt &&
                !ConversationPrefs
                    .isMuted(context, summary.conversationId)
            ) {
                ConversationPrefs
                    .setArchived(context, summary.conversationId, false)
            }
        }

        // Assigned once, at the end, so the UI never observes a partially built list.
        summaries = combined
    }

    /**
     * Create a new passphrase-encrypted identity backup that another
     * device can use to restore this account.
     *
     * Returns null when no local key pair exists (logged-out state).
     */
    fun generateBackup(passphrase: String): String? {
        // Both keys are required, and a missing one of either kind returns null.
        val privRaw = secureStorage.getPrivateKey() ?: return null
        val pubDer = secureStorage.getPublicKey() ?: return null
        return CryptoService()
            .createBackup(privRaw, pubDer, passphrase)
    }

    fun logout() {
        // Revoke the session on the server.
        SessionManager.logoutOnServer(secureStorage.getAuthToken())
        // Stop the keep-alive service too, so it doesn't reopen the socket
        // that gets disconnected below.
        SocketKeepAliveService.stop(context.applicationContext)
        // Runs after the keep-alive service is stopped so nothing reconnects the socket.
        SocketManager.disconnect()
        // Must come after logoutOnServer, which reads the auth token this call clears.
        secureStorage.clearSession()
        // The next sign-in seeds the contacts and does its full catch-up again.
        ChatsSyncState.hasSyncedFriendList = false
        ChatsSyncState.hasDoneInitialFullSync = false
    }

    /**
     * Render a short human-readable preview for a cached message row, used by
     * the chat list as a glance-able summary for each conversation.
     */
    private fun previewTextFor(entity: MessageEntity): String {
        // Check order sets precedence. A deleted view-once photo shows the deleted label, and
        // view-once wins over the file type.
        if (entity.isDeleted) return context.getString(R.string.message_deleted_short)
        if (entity.viewOnce) return "👁 " + context.getString(R.string.view_once_photo)
        if (entity.messageType == "file") {
            val t = entity.mimeType
            // A null or unrecognized MIME type falls through to the generic file label.
            return when {
                t?.startsWith("image/") == true -> "📷 " + context.getString(R.string.photo)
                t?.startsWith("audio/") == true -> "🎤 " + context.getString(R.string.voice_message)
                t?.startsWith("video/") == true -> "🎥 " + context.getString(R.string.video)
                else -> "📎 " + context.getString(R.string.file)
            }
        }
        if (entity.messageType == "call") return context.getString(R.string.call_emoji)
        if (entity.messageType == "timer") return "⏱ ${entity.text}"
        if (entity.messageType == "poll") {
            // If the poll or notice body fails to parse, the generic label is used instead of the
            // raw text.
            val poll = Poll.parse(entity.text)
            return "📊 " + (poll?.question ?: context.getString(R.string.poll))
        }
        if (entity.messageType == "notice") {
            val notice = Notice.parse(entity.text)
            return "📢 " + (notice?.text ?: context.getString(R.string.notice_label))
        }
        return entity.text
    }

    /**
     * Group variant — prefixes the sender's name when the latest message came
     * from someone else, and "You" when you sent it. Timer notices skip the
     * prefix.
     */
    private fun previewTextForGroup(entity: MessageEntity, group: Group): String {
        val text = previewTextFor(entity)
        if (entity.messageType == "timer") return text   // a timer-change notice needs no sender prefix
        val sender = (if (entity.isMine) context.getString(R.string.you_short)
                     else group.nameOf(entity.senderId))!!
        return "$sender: $text"
    }

}
