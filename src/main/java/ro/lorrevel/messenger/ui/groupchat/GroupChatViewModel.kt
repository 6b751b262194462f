/*
 * Keeps one group conversation on screen as Compose state and drives every change to it. Outgoing
 * posts (text, urgent, notice, poll, timer, file) share one pattern: a PENDING row with a "local-"
 * id is appended to messages, upserted into the local message table, then sent through GroupsV2 in
 * a coroutine, after which its status and, when the server returns a time, its timestampMillis are
 * updated. Edits, reactions, pins, votes, acks and deletions change the local copy first and then
 * send a control that names the target by its shared id. Background coroutines started in init
 * collect incoming updates and group changes, load history, refresh the group and sweep expired
 * messages every five seconds. Member management runs through manageV2 or removeMember, which
 * drive isManagingMembers and memberManagementError.
 */
package ro.lorrevel.messenger.ui.groupchat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.crypto.signal.SignalKeyManager
import ro.lorrevel.messenger.data.AttachmentStore
import ro.lorrevel.messenger.data.AttachmentTransfer
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.DisappearingMessages
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.GroupsRepository
import ro.lorrevel.messenger.data.Notice
import ro.lorrevel.messenger.data.Poll
import ro.lorrevel.messenger.data.School
import ro.lorrevel.messenger.data.ViewOnce
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.toDecrypted
import ro.lorrevel.messenger.data.local.toEntity
import ro.lorrevel.messenger.data.model.AttachmentState
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.data.model.MessageStatus
import ro.lorrevel.messenger.media.FileExport
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.ui.chat.ChatViewModel
import ro.lorrevel.messenger.ui.chat.replyLabel

/** Group chat screen state: history, sending, message actions and group management. */
class GroupChatViewModel(internal val context: Context, val group: Group) : ViewModel() {

    /**
     * Supplies our user id and the per-conversation last-read time used by
     * markConversationReadNow.
     */
    private val secureStorage = SecureKeyStorage(context)
    /**
     * Internal so that the package-level helpers that receive this ViewModel can reach the same
     * table.
     */
    internal val messageDao = FirDatabase.getInstance(context).messageDao()
    private val groupsRepo = GroupsRepository(context)
    val myUserId: String = secureStorage.getUserId() ?: ""

    /**
     * Every change replaces the whole list with a new one, so Compose sees each update as a new
     * state value.
     */
    var messages by mutableStateOf<List<DecryptedMessage>>(emptyList()); internal set
    /** Refreshed from the local table when the group changes. */
    var currentGroup by mutableStateOf(group); private set
    /**
     * Reads currentGroup, so the result follows each reloadV2Group; only the exact role string
     * "admin" counts.
     */
    val amAdmin: Boolean get() = currentGroup.members.any { it.userId == myUserId && it.role == "admin" }
    /**
     * True while a membership or settings change is in flight, so the screen can show progress.
     */
    var isManagingMembers by mutableStateOf(false); internal set
    /**
     * Holds a user-facing error text from the last failed membership change; null means no error
     * to show.
     */
    var memberManagementError by mutableStateOf<String?>(null); internal set
    /** Current disappearing-messages timer of the group, in seconds (0 = off). */
    var disappearingSeconds by mutableStateOf(DisappearingMessages.current(context, group.groupId)); internal set

    /**
     * Four independent coroutines in viewModelScope; all are cancelled when the ViewModel is
     * cleared, which is what ends the otherwise endless sweep loop.
     */
    init {
        viewModelScope.launch {
            // Hands each incoming group message to a collector that receives this ViewModel and
            // can change its state.
            GroupsV2.incoming.collect(MessageUpdateCollector(this@GroupChatViewModel))
        }
        viewModelScope.launch {
            // Group-level changes go to a separate collector, also holding this ViewModel.
            GroupsV2.changed.collect(V2GroupCollector(this@GroupChatViewModel))
        }
        viewModelScope.launch {
            // History is loaded before the refresh, so stored messages show even when the network
            // call fails or is slow.
            loadHistory()
            // A refresh failure is only reported and does not stop the coroutine or clear the
            // loaded history.
            try { GroupsV2.refresh(context, group.groupId) } catch (e: Exception) { ErrorReporter.report("groups2_refresh_failed", e) }
        }
        // Expiry sweep every 5 s.
        viewModelScope.launch {
            // Runs until the scope is cancelled; each pass waits first, so the first sweep happens
            // five seconds after the screen opens.
            while (true) {
                delay(5_000)
                removeExpiredMessages()
            }
        }
    }

    /** Drops expired messages from the on-screen list, then purges expired rows. */
    private suspend fun removeExpiredMessages() {
        // No timer segments means nothing can expire, so the list is left alone and no purge runs.
        val segs = DisappearingMessages.segments(context, group.groupId)
        if (segs.isEmpty()) return
        val now = System.currentTimeMillis()
        // A message whose expiry cannot be computed is kept; for example an expiry of 1,000 ms
        // against now = 1,500 ms removes it, while a null expiry never does.
        val expired = messages.filter {
            (DisappearingMessages.expiresAt(segs, it.timestampMillis) ?: return@filter false) <= now
        }.map { it.id }.toSet()
        // Leaving early here avoids replacing the state list and running a purge on every quiet
        // five-second pass.
        if (expired.isEmpty()) return
        // Removes the messages from the screen first; purgeExpired then clears expired stored rows
        // so they do not come back on the next history load.
        messages = messages.filter { it.id !in expired }
        DisappearingMessages.purgeExpired(context)
    }

    /** Admins and members with the announcer right may post notices. */
    val canAnnounce: Boolean get() = amAdmin || (School.me?.announcer == true)

    /** People that can be @-mentioned in this group (id → display name). */
    val mentionCandidates: List<Pair<String, String>> get() =
        currentGroup.members.filter { it.userId != myUserId }.map { it.userId to it.username }

    /** Group-wide admins-only setting. */
    var adminsOnly by mutableStateOf(GroupsV2.get(context, group.groupId)?.adminsOnly == true); private set

    /**
     * Goes through manageV2, so the busy flag and the error text behave as they do for member
     * changes.
     */
    fun changeAdminsOnly(on: Boolean) = manageV2 { GroupsV2.setAdminsOnly(context, group.groupId, on) }

    /** Up to 3 for the group view. */
    val pinnedMessages: List<DecryptedMessage> get() =
        messages.filter { it.pinnedAt != null && !it.isDeleted }.sortedWith(GroupChatViewModelSpecialComparator<DecryptedMessage>()).take(3)

    /** Changes the disappearing-messages timer, shows a timer line and
     *  sends the change to the group. */
    fun setDisappearingTimer(seconds: Int) {
        // Choosing the current value again does nothing, which avoids sending a duplicate timer
        // line.
        if (seconds == disappearingSeconds) return
        val now = System.currentTimeMillis()
        // When apply refuses the change, nothing is shown or sent and disappearingSeconds stays as
        // it was.
        if (!DisappearingMessages.apply(context, group.groupId, seconds, now)) return
        // Updated before the send, so the screen shows the new timer even while the message is
        // pending.
        disappearingSeconds = seconds
        // The same id names the on-screen line, the stored row and the outgoing message, which
        // lets the status update find it later.
        val id = "local-${UUID.randomUUID()}"
        val line = DecryptedMessage(
            id = id, senderId = myUserId,
            text = DisappearingMessages.systemText(context, seconds, true, ""),
            isMine = true, timestamp = formatNow(), status = MessageStatus.PENDING,
            messageType = "timer", timestampMillis = now,
        )
        // The timer line is appended like a normal message but uses messageType "timer", which the
        // edit, pin and reaction paths refuse.
        messages = messages + line
        // Stored right away so the line survives a restart even if sending fails.
        viewModelScope.launch { persist(line) }
        // Only the control payload goes out; the readable systemText stays local.
        sendEncrypted(
            localId = id, text = DisappearingMessages.controlPayload(seconds, now),
            messageType = "timer",
            onServerTime = { ts ->
                DisappearingMessages.serverMillis(ts)?.let { server ->
                    DisappearingMessages.rebase(context, group.groupId, now, server)
                    // A coroutine is needed because this callback is not a suspend function, while
                    // the timestamp update of the line runs in a coroutine.
                    viewModelScope.launch {
                        setDisappearingTimerUpdate(this@GroupChatViewModel, id, server)
                    }
                }
            },
        )
    }

    /**
     * Can run after collectors have already put messages in the list, so it merges instead of
     * replacing.
     */
    private suspend fun loadHistory() {
        // Rows are sorted by timestampMillis here, so the DAO's order does not matter. A message that came in or
        // changed (a vote) while they were read keeps its copy in memory.
        val stored = withContext(Dispatchers.IO) { messageDao.getConversation(group.groupId) }.map { it.toDecrypted() }
        // distinctBy keeps the first entry per id, and in-memory messages come first, which is how
        // the newer copy wins over the stored row.
        messages = (messages + stored).distinctBy { it.id }.sortedWith(TimestampComparator())
    }

    /**
     * Blank text is dropped; otherwise a pending row is shown, stored and sent with any
     * @-mentions.
     */
    fun sendMessage(text: String, replyTo: DecryptedMessage? = null) {
        // Whitespace-only input is ignored, so no empty message is ever queued.
        if (text.isBlank()) return
        val id = "local-${UUID.randomUUID()}"
        // Replying to a deleted message still sends the text, only without a reply reference.
        val reply = replyTo?.let { orig ->
            if (orig.isDeleted) null else GroupsV2.ReplyRef(
                targetId = GroupsV2.sharedId(orig.id),
                preview = replyLabel(context, orig).take(200),
                senderId = orig.senderId,
            )
        }
        // The reply fields come from the built reference, so the local row shows the same
        // 200-character preview that is sent.
        val pending = DecryptedMessage(
            id = id, senderId = myUserId, text = text, isMine = true,
            timestamp = formatNow(), status = MessageStatus.PENDING,
            timestampMillis = System.currentTimeMillis(),
            replyToMessageId = reply?.targetId, replyToPreviewText = reply?.preview,
            replyToSenderId = reply?.senderId,
        )
        messages = messages + pending
        // Persisting runs in its own coroutine, in parallel with the send, and both refer to the
        // same local id.
        viewModelScope.launch { persist(pending) }
        // A text message gets its timestamp from the server time as soon as that time arrives.
        sendEncrypted(localId = id, text = text, messageType = "text", reply = reply,
            mentions = mentionsIn(text),
            onServerTime = { ts ->
                DisappearingMessages.serverMillis(ts)?.let { server ->
                    viewModelScope.launch { sendMessageUpdate(this@GroupChatViewModel, id, server) }
                }
            })
    }

    /** Urgent message from an admin who is a school manager; mentions everyone. */
    fun sendUrgent(text: String) {
        // Needs every check to pass: non-blank text, group admin, and the manager flag on our
        // school profile.
        if (text.isBlank() || !amAdmin || School.me?.isManager != true) return
        // The warning sign and the localized prefix are put into the body itself, so receivers see
        // them as ordinary text.
        val body = "\u26a0 ${context.getString(ro.lorrevel.messenger.R.string.urgent_prefix)} ${text.trim()}"
        // Unlike sendMessage, no server-time callback is passed, so this row keeps its local
        // timestamp.
        val id = "local-${UUID.randomUUID()}"
        val pending = DecryptedMessage(
            id = id, senderId = myUserId, text = body, isMine = true,
            timestamp = formatNow(), status = MessageStatus.PENDING,
            timestampMillis = System.currentTimeMillis(),
        )
        // Shown and stored like any text message, with messageType left at its default.
        messages = messages + pending
        viewModelScope.launch { persist(pending) }
        // The single "*" entry mentions the whole group instead of listing member ids.
        sendEncrypted(localId = id, text = body, messageType = "text", urgent = true, mentions = listOf("*"))
    }

    /** Mentioned member ids, resolved against the other members. */
    private fun mentionsIn(text: String): List<String> =
        GroupsV2.mentionsIn(text, currentGroup.members.filter { it.userId != myUserId }
            .associate { it.userId to it.username })

    /** Posts a notice; needs [canAnnounce]. */
    fun sendNotice(notice: Notice) {
        // Without the right the call is a silent no-op: no row is shown or stored.
        if (!canAnnounce) return
        // The notice JSON is both the stored text and the source for later acks.
        val id = "local-${UUID.randomUUID()}"
        val pending = DecryptedMessage(
            id = id, senderId = myUserId, text = notice.toJson(), isMine = true,
            timestamp = formatNow(), status = MessageStatus.PENDING,
            messageType = "notice", timestampMillis = System.currentTimeMillis(),
        )
        messages = messages + pending
        viewModelScope.launch { persist(pending) }
        // Notices take their own send path because GroupsV2 sends them with sendNotice, not as
        // text.
        sendNoticeEncrypted(id, notice)
    }

    /**
     * Shared by sendNotice and retryFailedMessage; the row must already be in the list for its
     * status to change.
     */
    private fun sendNoticeEncrypted(localId: String, notice: Notice) {
        viewModelScope.launch {
            val (ok, serverTs) = try {
                // The id sent to GroupsV2 is the local id without its "local-" prefix.
                GroupsV2.sendNotice(context, group.groupId, localId.removePrefix("local-"), notice)
            } catch (e: Exception) {
                // Any exception turns into a failed send with no server time, so the row ends up
                // FAILED.
                ErrorReporter.report("groups2_send_failed", e); false to null
            }
            // The server time is applied only when the send succeeded and its time could be read.
            val server = DisappearingMessages.serverMillis(serverTs)
            if (ok && server != null) messages = messages.map {
                if (it.id == localId) it.copy(timestampMillis = server) else it
            }
            // A null serverId keeps the row's existing server id, because updateMessageStatus
            // falls back to it.
            updateMessageStatus(localId, if (ok) MessageStatus.SENT else MessageStatus.FAILED, null)
        }
    }

    /** Acknowledges someone else's notice locally and sends an "ack" control. */
    fun ackNotice(target: DecryptedMessage) {
        // Only someone else's live notice can be acknowledged; our own notices and deleted ones
        // are ignored.
        if (target.messageType != "notice" || target.isDeleted || target.isMine) return
        // Text that does not parse as a notice is ignored without any message.
        val notice = Notice.parse(target.text) ?: return
        // A second ack from us is never stored or sent.
        if (notice.acks.containsKey(myUserId)) return
        // Our ack with the current time is written into the notice JSON locally before the control
        // leaves.
        replaceAndPersist(target.copy(text = notice.withAck(myUserId, System.currentTimeMillis()).toJson()))
        sendControl("ack", target)
    }

    /** Everyone in the group except the author, with the school name
     *  when known, otherwise the username. */
    fun noticeAudience(message: DecryptedMessage): List<Pair<String, String>> =
        currentGroup.members.filter { it.userId != message.senderId }.map { m ->
            val name = School.memberFor(m.userId)?.name ?: m.username
            // A member absent from the school directory is listed under the group username
            // instead.
            m.userId to name
        }

    /** Records our vote locally and syncs it with a "vote" control. */
    fun vote(target: DecryptedMessage, picked: List<Int>) {
        // Only live polls accept votes; any other message type returns without change.
        if (target.messageType != "poll" || target.isDeleted) return
        // A poll body that fails to parse is left as it is and no vote is sent.
        val poll = Poll.parse(target.text) ?: return
        // withVote is given our id and the picked options, so the local poll reflects our choice
        // at once.
        replaceAndPersist(target.copy(text = poll.withVote(myUserId, picked).toJson()))
        // The picked option indices travel under key "o" as a JSON array.
        sendControl("vote", target) { it.put("o", JSONArray(picked)) }
    }

    /**
     * Called after a group change so that amAdmin, the member list and adminsOnly all read fresh
     * values.
     */
    internal fun reloadV2Group() {
        // A group missing from the repository leaves currentGroup unchanged.
        groupsRepo.getGroup(group.groupId)?.let { currentGroup = it }
        adminsOnly = GroupsV2.get(context, group.groupId)?.adminsOnly == true
    }

    /** Contacts that aren't members of the group yet. */
    fun addableContacts(): List<Contact> {
        // Built as a set so each contact check is a lookup, not a scan of the member list.
        val memberIds = currentGroup.members.map { it.userId }.toSet()
        // Reads every contact from the repository on each call.
        return ContactsRepository(context).getAllContacts().filter { it.userId !in memberIds }
    }

    /** Sends a contact request to the sender, a member who isn't a contact yet. */
    fun onAddUnknownContact(message: DecryptedMessage) {
        // The member may be missing, in which case the request is sent with an empty key.
        val member = currentGroup.members.firstOrNull { it.userId == message.senderId }
        // Runs in a coroutine; a failure is only reported and no result reaches the caller.
        viewModelScope.launch {
            try {
                // The display name comes from the current group, so it matches what the chat shows
                // for that sender.
                ContactBook.requestUser(context, message.senderId, currentGroup.nameOf(message.senderId),
                    member?.publicKeyBase64.orEmpty())
            } catch (e: Exception) { ErrorReporter.report("contact_request_failed", e) }
        }
    }

    /** Renames the group (admins only). */
    fun rename(title: String) = manageV2 { GroupsV2.rename(context, group.groupId, title.trim()) }

    /**
     * Promotes one member to admin through the same manageV2 path as the other group changes.
     */
    fun makeAdmin(userId: String) = manageV2 {
        GroupsV2.change(context, group.groupId, makeAdmin = listOf(userId))
    }

    /** Adds contacts to the group; fails when some of them run a build without group support. */
    fun addMembers(userIds: List<String>) = manageV2 {
        // Checked before any change, so if any listed contact is unsupported nobody is added.
        val unsupported = GroupsV2.unsupported(context, userIds)
        // The exception text becomes the failure message, naming each unsupported contact.
        if (unsupported.isNotEmpty()) {
            // A contact not in addableContacts is named by a fixed fallback word instead of a
            // username.
            val names = addableContacts().associate { it.userId to it.username }
            throw IllegalStateException(
                unsupported.joinToString { names[it] ?: "un contact" } +
                    " trebuie s\u0103-\u0219i actualizeze LTT Chat"
            )
        }
        // Only ids that are still addable contacts get through, so members or unknown ids in
        // userIds are dropped.
        val add = addableContacts().filter { it.userId in userIds }.associate { it.userId to it.username }
        // Sends the chosen contacts as an id-to-username map in one change.
        GroupsV2.change(context, group.groupId, add = add)
    }

    /**
     * Turns on the busy flag and clears the old error before the block starts, so the screen
     * updates at once.
     */
    private fun manageV2(block: suspend () -> Any?) {
        isManagingMembers = true
        memberManagementError = null
        // The block and this ViewModel go to ManageV2Action, which runs the block.
        viewModelScope.launch { ManageV2Action(block, this@GroupChatViewModel).run() }
    }

    /** Pinned posts: the poll rides as an opaque body; votes follow as controls. */
    fun sendPoll(poll: Poll) {
        // Same pending-row pattern as text messages, with the poll JSON as the body.
        val id = "local-${UUID.randomUUID()}"
        val pending = DecryptedMessage(
            id = id, senderId = myUserId, text = poll.toJson(), isMine = true,
            timestamp = formatNow(), status = MessageStatus.PENDING,
            messageType = "poll", timestampMillis = System.currentTimeMillis(),
        )
        messages = messages + pending
        viewModelScope.launch { persist(pending) }
        // Polls are sent through their own path because GroupsV2 uses sendPoll for them.
        sendPollEncrypted(id, poll)
    }

    /**
     * Shared with retryFailedMessage, which passes a poll whose votes were cleared.
     */
    private fun sendPollEncrypted(localId: String, poll: Poll) {
        viewModelScope.launch {
            val (ok, serverTs) = try {
                // The "local-" prefix is removed so the id sent out matches the one used for
                // controls.
                GroupsV2.sendPoll(context, group.groupId, localId.removePrefix("local-"), poll)
            } catch (e: Exception) {
                ErrorReporter.report("groups2_send_failed", e); false to null
            }
            // The server time replaces the local one only after a successful send.
            if (ok) DisappearingMessages.serverMillis(serverTs)?.let { ts ->
                messages = messages.map { if (it.id == localId) it.copy(timestampMillis = ts) else it }
            }
            // A failed send leaves the row FAILED, which makes it eligible for retryFailedMessage.
            updateMessageStatus(localId, if (ok) MessageStatus.SENT else MessageStatus.FAILED, null)
        }
    }

    /**
     * Wraps the package-level send so callers can pass a callback that never receives null.
     */
    private fun sendEncrypted(
        localId: String,
        text: String,
        messageType: String,
        reply: GroupsV2.ReplyRef? = null,
        mentions: List<String> = emptyList(),
        urgent: Boolean = false,
        onServerTime: ((String) -> Unit)? = null,
    ) {
        viewModelScope.launch {
            // The qualified name selects the package-level function instead of this member; the
            // wrapper calls f only for a non-null time.
            ro.lorrevel.messenger.ui.groupchat.sendEncrypted(localId, messageType, this@GroupChatViewModel, text,
                reply, mentions, urgent, onServerTime?.let { f -> { ts: String? -> if (ts != null) f(ts) } })
        }
    }

    /** Removes a member (or leaves, for ourselves); reports success and whether it was us. */
    fun removeMember(userId: String, onResult: (ok: Boolean, wasSelf: Boolean) -> Unit) {
        // Same busy and error handling as manageV2, but written inline so the result reaches the
        // caller.
        isManagingMembers = true; memberManagementError = null
        viewModelScope.launch {
            try {
                // A null record means the change did not go through, which is reported as not ok.
                val record = GroupsV2.change(context, group.groupId, remove = listOf(userId))
                // Reloads before the callback, so the callback already sees the updated member
                // list.
                reloadV2Group()
                // wasSelf is true when we removed ourselves, which lets the caller leave the
                // screen.
                onResult(record != null, userId == myUserId)
            } catch (e: Exception) { memberManagementError = context.getString(ro.lorrevel.messenger.R.string.action_failed); onResult(false, false) } finally { isManagingMembers = false }
        }
    }

    /**
     * Only clears the text and does not touch isManagingMembers.
     */
    fun clearMemberManagementError() { memberManagementError = null }

    /**
     * A message no longer in the list, such as one swept as expired, is neither updated nor
     * stored.
     */
    internal suspend fun updateMessageStatus(localId: String, status: MessageStatus, serverId: String?) {
        val msg = messages.firstOrNull { it.id == localId } ?: return
        // A null serverId keeps the existing value, so status-only updates never erase a known
        // server id.
        val updated = msg.copy(status = status, serverId = serverId ?: msg.serverId)
        messages = messages.map { if (it.id == localId) updated else it }
        // The update is written to the store before the coroutine ends.
        persist(updated)
    }

    /**
     * Every local write goes through here, so the type mapping and the view-once guard apply to
     * all stored rows.
     */
    internal suspend fun persist(msg: DecryptedMessage) {
        // Any type other than the four listed, for example an unknown one, is stored as "text".
        val safe = msg.copy(messageType = when (msg.messageType) {
            "timer", "file", "poll", "notice" -> msg.messageType; else -> "text"
        })
        withContext(Dispatchers.IO) {
            // upsert lets the same id be stored many times as its status changes, without
            // duplicate rows.
            messageDao.upsert(ViewOnce.guard(context, safe.toEntity(group.groupId, true)))
        }
    }

    /** Sets our reaction, or clears it when [emoji] is blank. */
    fun sendReaction(target: DecryptedMessage, emoji: String?) {
        // Deleted messages and timer lines cannot get reactions.
        if (target.isDeleted || target.messageType == "timer") return
        val reactions = target.reactions.toMutableMap()
        // Null or blank clears our reaction; any other value replaces our earlier one, so we keep
        // at most one.
        if (!emoji.isNullOrBlank()) reactions[myUserId] = emoji else reactions.remove(myUserId)
        replaceAndPersist(target.copy(reactions = reactions))
        // A cleared reaction goes out as an empty "e" value.
        sendControl("react", target) { it.put("e", emoji.orEmpty()) }
    }

    /** Own message, not deleted and not a timer line, within 15 minutes. */
    fun canEditOrDelete(message: DecryptedMessage): Boolean =
        message.isMine && !message.isDeleted &&
            message.messageType != "timer" &&
            System.currentTimeMillis() - message.timestampMillis < 900_000L

    /**
     * Only text messages can be edited; polls, notices and files keep their bodies.
     */
    fun editMessage(target: DecryptedMessage, newText: String) {
        // Goes through canEditOrDelete, so editing stops 900,000 ms (15 minutes) after the message
        // time.
        if (!canEditOrDelete(target) || target.messageType != "text" || newText.isBlank()) return
        replaceAndPersist(target.copy(text = newText, isEdited = true))
        // The new body travels under key "b" and the row is marked edited.
        sendControl("edit", target) { it.put("b", newText) }
    }

    /** Own messages within the edit window; in v2 groups admins may also
     *  delete others' messages for 7 days. */
    fun canDeleteForEveryone(message: DecryptedMessage): Boolean {
        // Our own messages follow the 15-minute window; the code below covers others' messages.
        if (canEditOrDelete(message)) return true
        // 604,800,000 ms is seven days; for example a message from eight days ago cannot be
        // deleted by an admin.
        return currentGroup.v2 && !message.isMine && !message.isDeleted &&
            message.messageType != "timer" &&
            System.currentTimeMillis() - message.timestampMillis < 604_800_000L &&
            currentGroup.members.any { it.userId == myUserId && it.role == "admin" }
    }

    /**
     * Refused silently when the permission checks fail.
     */
    fun deleteMessageForEveryone(target: DecryptedMessage) {
        if (!canDeleteForEveryone(target)) return
        // Content, file key, nonce, reactions and pin are cleared, while the row stays as a
        // deleted marker.
        replaceAndPersist(target.copy(
            text = "", attachmentPath = null, symmetricKeyBase64 = null, fileNonce = null,
            localFileUri = null, isDeleted = true, reactions = emptyMap(), pinnedAt = null,
        ))
        // Only the message reference is sent, so receivers must remove their own copy.
        sendControl("del", target)
    }

    /** Pins or unpins a message; at most three stay pinned. */
    fun setPinned(target: DecryptedMessage, pin: Boolean) {
        // Deleted messages and timer lines can neither be pinned nor unpinned.
        if (target.isDeleted || target.messageType == "timer") return
        // Example: three pinned and a fourth pinned now gives three others; drop(2) unpins the
        // last one in pinned order, leaving three.
        if (pin) {
            // Unpin the oldest others so at most three remain.
            val others = pinnedMessages.filter { it.id != target.id }
            // Each unpin calls this method with pin = false, so it sends its own "pin" control and
            // cannot recurse further.
            others.drop(2).forEach { setPinned(it, false) }
        }
        // The pin time goes into pinnedAt, which marks the row as pinned.
        replaceAndPersist(target.copy(pinnedAt = if (pin) System.currentTimeMillis() else null))
        // The state travels under key "p" as 1 or 0.
        sendControl("pin", target) { it.put("p", if (pin) 1 else 0) }
    }

    /**
     * Replaces by id, so an id missing from the list changes nothing on screen but is still
     * stored.
     */
    private fun replaceAndPersist(updated: DecryptedMessage) {
        messages = messages.map { if (it.id == updated.id) updated else it }
        // Storing runs in a separate coroutine; the screen shows the change before it is written.
        viewModelScope.launch { persist(updated) }
    }

    /**
     * The target is sent by its shared id, so local and server copies are matched.
     */
    private fun sendControl(kind: String, target: DecryptedMessage, extra: (JSONObject) -> Unit = {}) {
        // Carried through when the chat closes right after a vote or reaction: the change is already shown and stored.
        viewModelScope.launch(NonCancellable) {
            // A failure is only reported; the local change stays and is not retried.
            try { GroupsV2.sendControl(context, group.groupId, kind, GroupsV2.sharedId(target.id), extra) }
            catch (e: Exception) { ErrorReporter.report("groups2_control_failed", e) }
        }
    }

    /**
     * Only our own FAILED messages qualify; any other id returns without change.
     */
    fun retryFailedMessage(id: String) {
        // The message is read from the current list, not from a copy the caller holds.
        val msg = messages.firstOrNull { it.id == id && it.isMine && it.status == MessageStatus.FAILED } ?: return
        // The row shows PENDING again before its resend starts.
        viewModelScope.launch { updateMessageStatus(id, MessageStatus.PENDING, null) }
        if (msg.messageType == "text") {
            // The reply reference is rebuilt from the fields stored on the row, with empty text
            // for missing parts.
            val reply = msg.replyToMessageId?.let {
                GroupsV2.ReplyRef(it, msg.replyToPreviewText.orEmpty(), msg.replyToSenderId.orEmpty())
            }
            // Mentions are worked out again against the current members.
            sendEncrypted(id, msg.text, "text", reply, mentionsIn(msg.text))
        } else if (msg.messageType == "poll") {
            // Resend the poll with its votes cleared.
            Poll.parse(msg.text)?.let { sendPollEncrypted(id, it.copy(votes = emptyMap())) }
        } else if (msg.messageType == "notice") {
            // Resend with acks cleared; a malformed row can't be resent.
            val original = Notice.parse(msg.text)
            // The same local id is reused, so the status update lands on the existing row.
            if (original != null) sendNoticeEncrypted(id, original.copy(acks = emptyMap()))
            else viewModelScope.launch { updateMessageStatus(id, MessageStatus.FAILED, null) }
        } else if (msg.messageType == "file" && msg.attachmentPath != null &&
            msg.symmetricKeyBase64 != null && msg.fileNonce != null) {
            // Already uploaded: send the existing attachment again.
            viewModelScope.launch { resendFailedMessage(msg, this@GroupChatViewModel, id) }
        } else if (msg.messageType == "file" && msg.localFileUri != null) {
            // Never encrypted: drop the row and send the kept file again.
            messages = messages.filter { it.id != id }
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    // The store deletion runs on the IO dispatcher.
                    deleteFailedMessage(this@GroupChatViewModel, id)
                }
            }
            // A missing mime type or name falls back to a generic type and a fixed default name.
            sendFile(Uri.parse(msg.localFileUri), msg.mimeType ?: "application/octet-stream",
                msg.fileName ?: "fisier", msg.voiceDurationMs, msg.voiceWaveform)
        } else {
            // Timer lines, and files with neither an upload nor a kept local copy, are marked
            // FAILED again.
            viewModelScope.launch { updateMessageStatus(id, MessageStatus.FAILED, null) }
        }
    }

    /** Forwards [message] to a contact or another group; view-once messages are refused. */
    fun forward(message: DecryptedMessage, toContact: Contact?, toGroupId: String?, done: (Boolean) -> Unit) {
        // The callback runs at once with false, and nothing is sent.
        if (message.viewOnce) { done(false); return }
        // The target group, message, this ViewModel and the callback are all handed to
        // ForwardAction.
        viewModelScope.launch { ForwardAction(toGroupId, message, this@GroupChatViewModel, done, toContact).run() }
    }

    /** Disposes [vm] once its background work is done. */
    internal fun disposeLater(vm: ChatViewModel?) {
        // A null ViewModel is ignored; otherwise DelayedDispose runs in this ViewModel's scope.
        if (vm != null) viewModelScope.launch { DelayedDispose(vm).run() }
    }

    /** Sends a file to the group; view-once files need every member to support them. */
    fun sendFile(
        uri: Uri,
        mimeType: String,
        fileName: String,
        voiceDurationMs: Long? = null,
        voiceWaveform: List<Int>? = null,
        hd: Boolean = false,
        viewOnce: Boolean = false,
    ) {
        // The server receives the bare opId, while the list and store use it with the "local-"
        // prefix.
        val opId = UUID.randomUUID().toString()
        val localId = "local-$opId"
        val timestamp = formatNow()
        val now = System.currentTimeMillis()
        // A view-once row keeps no local uri and starts as NOT_DOWNLOADED, so we cannot open our
        // own copy.
        val pending = DecryptedMessage(
            id = localId, senderId = myUserId, text = "", isMine = true,
            timestamp = timestamp, status = MessageStatus.PENDING,
            messageType = "file", fileName = fileName, mimeType = mimeType,
            attachmentState = if (viewOnce) AttachmentState.NOT_DOWNLOADED else AttachmentState.DOWNLOADED,
            localFileUri = if (viewOnce) null else uri.toString(),
            timestampMillis = now, voiceDurationMs = voiceDurationMs,
            voiceWaveform = voiceWaveform, viewOnce = viewOnce,
        )
        // The row is on screen before any check, so a refusal shows as a FAILED message instead of
        // vanishing.
        messages = messages + pending
        viewModelScope.launch {
            persist(pending)
            // Member capability metadata is read once and passed to prepare.
            val allMetaV2 = GroupsV2.allMetaV2(context, group.groupId)
            // If any member lacks view-once support the send stops, and the temporary source is
            // discarded.
            if (viewOnce && !viewOnceSupported()) {
                updateMessageStatus(localId, MessageStatus.FAILED, null)
                AttachmentTransfer.discardTemporarySource(context, uri)
                return@launch
            }
            // prepare encrypts and uploads the file; a null result marks the row FAILED.
            val prepared = AttachmentTransfer.prepare(
                context, uri, mimeType, fileName, allMetaV2, hd, viewOnce,
            )
            if (prepared == null) { updateMessageStatus(localId, MessageStatus.FAILED, null); return@launch }
            // For view-once only the type and size are kept, so no path, key or nonce stays in
            // memory or in the store.
            messages = messages.map {
                if (it.id != localId) it else if (viewOnce) it.copy(
                    mimeType = prepared.mimeType, fileSize = prepared.size,
                ) else it.copy(
                    attachmentPath = prepared.attachmentPath,
                    mimeType = prepared.mimeType, fileSize = prepared.size,
                    symmetricKeyBase64 = prepared.keyBase64, fileNonce = prepared.nonce,
                    localFileUri = prepared.ownCopyUri ?: it.localFileUri,
                )
            }
            // The current copy is stored before sending, so a crash mid-send still leaves an
            // upload that can be resent.
            messages.firstOrNull { it.id == localId }?.let { persist(it) }
            val (ok, serverTs) = try {
                // The metadata JSON carries the voice details and the view-once flag along with
                // the upload path and size.
                GroupsV2.sendFile(context, group.groupId, opId,
                    prepared.metadataJson(voiceDurationMs, voiceWaveform, viewOnce),
                    prepared.attachmentPath, prepared.size)
            } catch (e: Exception) { ErrorReporter.report("groups2_send_file_failed", e); false to null }
            // Unlike the notice path, the server time is applied here whenever it can be read,
            // even if the send failed.
            DisappearingMessages.serverMillis(serverTs)?.let { ts ->
                messages = messages.map { if (it.id == localId) it.copy(timestampMillis = ts) else it }
            }
            // The final status is written to the store through updateMessageStatus.
            updateMessageStatus(localId, if (ok) MessageStatus.SENT else MessageStatus.FAILED, null)
        }
    }

    /**
     * Returns false without a group record or member list.
     */
    suspend fun viewOnceSupported(): Boolean {
        val record = GroupsV2.get(context, group.groupId) ?: return false
        val members = record.members ?: return false
        // Our own id is added and duplicates removed; every id must support view-once, so one old
        // member blocks it.
        return (members.map { it.userId } + myUserId).distinct()
            .all { SignalKeyManager.contactSupports(context, it, "view_once") }
    }

    /**
     * Reads the list copy, so a stale copy passed in cannot reopen a consumed message.
     */
    suspend fun openViewOnce(message: DecryptedMessage): Bitmap? {
        val current = messages.firstOrNull { it.id == message.id } ?: return null
        // Returns null for our own, for non-view-once and for already consumed messages.
        if (!current.viewOnce || current.isMine || ViewOnce.isConsumed(current)) return null
        // A decode failure returns null without consuming, so the message can be tried again.
        val image = ViewOnce.decode(context, current) ?: return null
        // Consumed before the list changes, and only after a successful decode.
        ViewOnce.consume(context, current.id)
        val consumed = ViewOnce.consumed(current)
        messages = messages.map { if (it.id == consumed.id) consumed else it }
        return image
    }

    /** Returns a readable local uri for the attachment, downloading it when needed. */
    suspend fun ensureDownloaded(message: DecryptedMessage): String? {
        // A message missing from the list is used as passed in.
        val current = messages.firstOrNull { it.id == message.id } ?: message
        // View-once media never goes through this path, whichever copy carries the flag.
        if (current.viewOnce || message.viewOnce) return null
        // A DOWNLOADED state alone is not enough; the file must still be readable, otherwise it is
        // fetched again.
        if (current.attachmentState == AttachmentState.DOWNLOADED &&
            current.localFileUri != null && withContext(Dispatchers.IO) {
                AttachmentStore.isReadable(context, current.localFileUri)
            }) return current.localFileUri
        // With no server path there is nothing to fetch, so the local uri, possibly null, is
        // returned.
        val serverId = current.attachmentPath ?: return current.localFileUri
        // A missing key or nonce means the file cannot be decrypted, so null is returned.
        val key = current.symmetricKeyBase64 ?: return null
        val nonce = current.fileNonce ?: return null
        // DOWNLOADING is shown and stored before the network call.
        setAttachment(current.id, AttachmentState.DOWNLOADING, current.localFileUri)
        val uri = AttachmentTransfer.download(
            context, serverId, key, nonce, current.fileName,
        )
        // On failure the old local uri is kept and the state becomes FAILED.
        setAttachment(current.id, if (uri != null) AttachmentState.DOWNLOADED else AttachmentState.FAILED,
            uri ?: current.localFileUri)
        val mime = current.mimeType.orEmpty()
        // Auto-save applies only to others' images and videos on their first download, and only
        // when the setting is on.
        if (uri != null && current.attachmentState != AttachmentState.DOWNLOADED && !current.isMine &&
            (mime.startsWith("image/") || mime.startsWith("video/")) && FileExport.autoSaveEnabled(context)
        ) FileExport.save(context, Uri.parse(uri), current.fileName, mime)
        return uri
    }

    /**
     * Fire-and-forget: the caller gets no result, only the updated list.
     */
    fun downloadAttachment(message: DecryptedMessage) { viewModelScope.launch { ensureDownloaded(message) } }

    /**
     * Changes the list first, then stores the updated copy.
     */
    private suspend fun setAttachment(id: String, state: AttachmentState, uri: String?) {
        messages = messages.map { if (it.id == id) it.copy(attachmentState = state, localFileUri = uri) else it }
        messages.firstOrNull { it.id == id }?.let { persist(it) }
    }

    /**
     * HH:mm is a display string only; ordering and expiry use timestampMillis.
     */
    private fun formatNow() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    /** Marks the open conversation as read: reports the ids of newly seen
     *  messages and stores the read time. */
    fun markConversationReadNow() {
        // The previous read time decides which messages count as new.
        val prev = secureStorage.getConversationLastReadAt(myUserId, group.groupId)
        // Example: prev = 1,000 reports others' messages at 1,200 but not at 900; unsent "local-"
        // rows are never reported.
        val seenIds = messages.filter { !it.isMine && it.timestampMillis > prev && !it.id.startsWith("local-") }.map { it.id }
        SocketManager.sendMessagesSeen(seenIds, false)
        // Stored after reporting, so the next call only reports messages newer than now.
        secureStorage.setConversationLastReadAt(myUserId, group.groupId, System.currentTimeMillis())
    }

    fun dispose() {}
}
