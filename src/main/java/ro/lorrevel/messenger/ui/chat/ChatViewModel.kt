package ro.lorrevel.messenger.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.protocol.DuplicateMessageException
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.CryptoService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.MultiDeviceSender
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.crypto.signal.SignalKeyManager
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.crypto.signal.KeyTransparency
import ro.lorrevel.messenger.crypto.signal.SignalMessenger
import ro.lorrevel.messenger.data.AttachmentStore
import ro.lorrevel.messenger.data.AttachmentTransfer
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.DisappearingMessages
import ro.lorrevel.messenger.data.ViewOnce
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.toDecrypted
import ro.lorrevel.messenger.data.local.toEntity
import ro.lorrevel.messenger.data.model.AttachmentState
import ro.lorrevel.messenger.data.model.Message
import ro.lorrevel.messenger.data.model.MessageStatus
import ro.lorrevel.messenger.data.model.PurgeMessagesBody
import ro.lorrevel.messenger.media.FileExport
import ro.lorrevel.messenger.network.ActiveChatRegistry
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.ui.common.ImageOrientation
import ro.lorrevel.messenger.ui.common.SendOptions
import ro.lorrevel.messenger.data.Notice
import ro.lorrevel.messenger.data.Poll
import ro.lorrevel.messenger.data.model.DecryptedMessage

/**
 * Render a replied-to message's subtitle. File messages have no text, so they show an icon and
 * the file name or a label instead; polls and notices show their question or text.
 */
fun replyLabel(context: Context, m: DecryptedMessage): String = when {
    // A reply quoting a view-once photo must not expose any content.
    m.viewOnce -> "👁 ${context.getString(R.string.view_once_photo)}"
    // If the poll or notice body doesn't parse, the generic label is shown instead.
    m.messageType == "poll" -> "📊 ${Poll.parse(m.text)?.question ?: context.getString(R.string.poll)}"
    m.messageType == "notice" -> "📢 ${Notice.parse(m.text)?.text ?: context.getString(R.string.notice_label)}"
    // A file with no mime type falls through to its file name, or to the plain label when that is
    // also null.
    m.messageType == "file" -> when {
        m.mimeType?.startsWith("image/") == true -> "📷 ${context.getString(R.string.photo)}"
        m.mimeType?.startsWith("video/") == true -> "🎥 ${context.getString(R.string.video)}"
        m.mimeType?.startsWith("audio/") == true -> "🎤 ${context.getString(R.string.voice_message)}"
        else -> "📎 ${m.fileName ?: context.getString(R.string.file)}"
    }
    else -> m.text
}

/**
 * 1:1 chat state: cached history, server sync, sending (text, files, voice notes, photos, polls,
 * timer changes) and message actions (reply, edit, delete, reactions, pin, forward, view-once).
 * Wire payloads are JSON; controls address their target by the shared server reference id.
 */
class ChatViewModel(
    internal val context: Context,
    val contact: Contact,
    private val startPolling: Boolean = true,
) : ViewModel() {

    internal val secureStorage = SecureKeyStorage(context)
    internal val messageDao = FirDatabase.getInstance(context).messageDao()
    internal val cryptoService = CryptoService()
    val myUserId: String = secureStorage.getUserId() ?: ""

    var messages by mutableStateOf<List<DecryptedMessage>>(emptyList()); internal set
    /** Current disappearing-messages timer of the chat, in seconds (0 = off). */
    var disappearingSeconds by mutableStateOf(DisappearingMessages.current(context, contact.userId)); internal set

    private val historySynced = CompletableDeferred<Unit>()
    private val pendingJobs = mutableListOf<Job>()
    private var sweepJob: Job? = null
    // Rows of a conversation are applied one at a time, by this and every other view model of it (the chats
    // list's sync, a notification's preview), so a row fetched twice is decrypted once and in order.
    private val applyLock = applyLocks.getOrPut(contact.userId) { Mutex() }

    private val messageListener: (JSONObject) -> Unit = { json ->
        viewModelScope.launch { handleIncomingMessage(json) }
    }
    private val deliveredListener: (String) -> Unit = { id -> viewModelScope.launch { markDelivered(id) } }
    private val seenListener: (List<String>) -> Unit = { ids -> viewModelScope.launch { markMessagesSeen(this@ChatViewModel, ids) } }

    init {
        SocketManager.addMessageListener(messageListener)
        SocketManager.addMessageDeliveredListener(deliveredListener)
        SocketManager.addMessagesSeenListener(seenListener)
        viewModelScope.launch {
            mergeCached()
            try { syncHistory() } catch (e: Exception) { ErrorReporter.report("chat_history_sync_failed", e) }
            // A row that another view model of this conversation stored and acknowledged between the two reads is read here.
            mergeCached()
            historySynced.complete(Unit)
        }
        if (startPolling) sweepJob = viewModelScope.launch {
            // Expiry sweep every 5 s while the chat is open.
            while (true) {
                delay(5_000)
                removeExpiredMessages()
            }
        }
    }

    /** Merges the stored history in: rows that came over the socket while it was read are kept. */
    private suspend fun mergeCached() {
        val cached = withContext(Dispatchers.IO) { loadCachedHistory() }.map { it.toDecrypted() }
        messages = (messages + cached).distinctBy { it.id }.sortedWith(MessageTimestampComparator())
    }

    /** Suspends until the first server sync is done, at most [timeoutMs]. */
    suspend fun awaitHistorySynced(timeoutMs: Long = 15_000L) {
        withTimeoutOrNull(timeoutMs) { historySynced.await() }
    }

    /** Fetches the rows waiting on the server (plain and sealed) and applies them in order. */
    private suspend fun syncHistory() {
        val token = secureStorage.getAuthToken() ?: return
        val plain = withContext(Dispatchers.IO) {
            try {
                RetrofitClient.api.getConversation(contact.userId, "Bearer $token").body().orEmpty()
            } catch (e: Exception) { emptyList() }
        }
        val sealed = try { SealedSender.historyFor(context, contact.userId) } catch (e: Exception) { emptyList() }
        (plain + sealed).distinctBy { it.id }.filter { it.message_type in CHAT_TYPES }
            .sortedWith(createdAtAscending).forEach { applyRow(it) }
    }

    private suspend fun removeExpiredMessages() {
        val segs = DisappearingMessages.segments(context, contact.userId)
        if (segs.isEmpty()) return
        val now = System.currentTimeMillis()
        val expired = messages.filter {
            (DisappearingMessages.expiresAt(segs, it.timestampMillis) ?: return@filter false) <= now
        }.map { it.id }.toSet()
        if (expired.isEmpty()) return
        messages = messages.filter { it.id !in expired }
        DisappearingMessages.purgeExpired(context)
    }

    /** Up to 3 pinned messages, newest pin first. */
    val pinnedMessages: List<DecryptedMessage> get() =
        messages.filter { it.pinnedAt != null && !it.isDeleted }.sortedWith(pinnedAtDescending).take(3)

    // ── incoming ───────────────────────────────────────────────────────────

    /** A socket row: applied when it belongs to this conversation. */
    internal suspend fun handleIncomingMessage(json: JSONObject) {
        val peer = json.optString("sync_peer_id").takeIf { it.isNotBlank() && it != "null" }
        val sender = json.optString("sender_id")
        if (peer != contact.userId && !(peer == null && sender == contact.userId)) return
        // Group rows and kinds handled elsewhere (contact cards, session resets) are left alone.
        if (!json.isNull("group_id") && json.optString("group_id").isNotBlank()) return
        if (json.optString("message_type", "text") !in CHAT_TYPES) return
        applyRow(rowOf(json))
        ActiveChatRegistry.isActive(contact.userId).let { if (it && startPolling) markConversationReadNow() }
    }

    private fun rowOf(o: JSONObject) = Message(
        o.optString("id"), o.optString("sender_id"), o.optString("receiver_id"),
        o.optString("ciphertext"), o.optBoolean("delivered"), o.optBoolean("seen"),
        o.optString("created_at"), o.optString("message_type", "text"),
        o.optString("attachment_path").takeIf { it.isNotBlank() && it != "null" },
        if (o.isNull("attachment_size")) null else o.optLong("attachment_size"),
        o.optInt("protocol_version"), o.optString("ratchet_envelope"),
        o.optInt("sender_device_id", 1),
        o.optString("sync_peer_id").takeIf { it.isNotBlank() && it != "null" },
        o.optString("ref_id").takeIf { it.isNotBlank() && it != "null" },
        o.optString("plain").takeIf { o.has("plain") && !o.isNull("plain") },
    )

    /** Decrypts one server row, applies it to the conversation and acknowledges it. */
    private suspend fun applyRow(row: Message): Unit =
        // Once begun, a row is carried through even if this view model is disposed: its decryption can't be redone.
        applyLock.withLock { withContext(NonCancellable) { applyRowLocked(row) } }

    private suspend fun applyRowLocked(row: Message) {
        // A view model of an account signed out since (its sync still running) leaves the row to the signed-in account's.
        if (secureStorage.getUserId() != myUserId) return
        val ref = row.refId
        // Already applied (e.g. delivered again after a reconnect): only acknowledged.
        if (messages.any { it.serverId == ref }) { acknowledge(row); return }
        // Applied by another view model of this conversation (the chats list's sync): shown from the cache.
        withContext(Dispatchers.IO) { messageDao.getById(ref) }?.let { stored ->
            messages = (messages.filter { it.id != stored.id } + stored.toDecrypted()).sortedWith(MessageTimestampComparator())
            acknowledge(row); return
        }
        val body = try {
            row.plain ?: SignalMessenger.mutexFor(row.sender_id).withLock {
                withContext(Dispatchers.IO) {
                    String(SignalMessenger.decrypt(context, row.sender_id, row.senderDevice,
                        row.ratchet_envelope.orEmpty(), row.ciphertext), Charsets.UTF_8)
                }
            }
        } catch (e: DuplicateMessageException) {
            // Another view model of this conversation (the chats list's sync) decrypted it first: take its stored result.
            takeStored()
            acknowledge(row); return
        } catch (e: Exception) {
            ErrorReporter.report("chat_decrypt_failed", e)
            acknowledge(row); return
        }
        val isMine = row.sender_id == myUserId
        // A group envelope rides in a 1:1 row: GroupsV2 takes it, the conversation doesn't show it.
        if (GroupsV2.tryHandleIncoming(context, row.sender_id, isMine, body, ref, row.created_at)) { acknowledge(row); return }
        val millis = DisappearingMessages.serverMillis(row.created_at) ?: System.currentTimeMillis()
        val base = DecryptedMessage(
            id = ref, senderId = row.sender_id, text = "", isMine = isMine,
            timestamp = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis)),
            status = if (isMine) MessageStatus.SENT else MessageStatus.DELIVERED,
            serverId = ref, messageType = row.message_type, timestampMillis = millis,
        )
        when (row.message_type) {
            "text" -> {
                val o = decodeOutgoingText(body)
                add(base.copy(text = o.optString("b"),
                    replyToMessageId = o.optString("ri").takeIf { it.isNotBlank() },
                    replyToPreviewText = o.optString("rp").takeIf { it.isNotBlank() },
                    replyToSenderId = o.optString("rs").takeIf { it.isNotBlank() }))
            }
            "file" -> {
                val m = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
                add(base.copy(
                    attachmentPath = row.attachment_path ?: m.optString("ap").takeIf { it.isNotBlank() },
                    fileSize = row.attachment_size ?: m.optLong("as").takeIf { m.has("as") },
                    symmetricKeyBase64 = m.optString("symmetricKeyBase64").takeIf { it.isNotBlank() },
                    fileNonce = m.optString("fileNonce").takeIf { it.isNotBlank() },
                    fileName = m.optString("fileName").takeIf { it.isNotBlank() },
                    mimeType = m.optString("mimeType").takeIf { it.isNotBlank() },
                    voiceDurationMs = if (m.has("durationMs")) m.optLong("durationMs") else null,
                    voiceWaveform = m.optString("waveform").takeIf { it.isNotBlank() }
                        ?.split(",")?.mapNotNull { it.trim().toIntOrNull() },
                    viewOnce = m.optBoolean("viewOnce"),
                ))
            }
            "call" -> {
                val video = try { JSONObject(body).optString("callType") == "video" } catch (e: Exception) { false }
                add(base.copy(text = context.getString(if (video) R.string.call_missed_video else R.string.call_missed_audio)))
            }
            "timer" -> DisappearingMessages.parseControl(body)?.let { seg ->
                if (DisappearingMessages.apply(context, contact.userId, seg.seconds, seg.since)) {
                    disappearingSeconds = seg.seconds
                    add(base.copy(text = DisappearingMessages.systemText(context, seg.seconds, isMine, contact.username)))
                }
            }
            "poll" -> add(base.copy(text = body))
            // Shown nowhere: the contact's access key, receipts for what we sent sealed, the contact's log head.
            "access_key" -> if (!isMine) SealedSender.onAccessKey(context, row.sender_id, body)
            "receipt" -> if (!isMine) try { JSONObject(body) } catch (e: Exception) { null }?.let { r ->
                val ids = r.optJSONArray("ids")?.let { a -> List(a.length()) { a.optString(it) } }.orEmpty()
                // A message that got its server id after this view model read the history (sent from the chat) is in the store.
                if (ids.any { id -> messages.none { it.serverId == id } }) takeStored()
                if (r.optString("k") == "seen") markMessagesSeen(this, ids) else ids.forEach { markDelivered(it) }
            }
            "kt_gossip" -> if (!isMine) KeyTransparency.onGossip(context, row.sender_id, body)
            else -> applyControl(row.message_type, body, row.sender_id)
        }
        acknowledge(row)
    }

    /** Acknowledges an applied row and drops the server's copy, so it is not fetched again. */
    private fun acknowledge(row: Message) {
        SocketManager.acknowledgeMessage(row.id)
        SealedSender.processed(context, listOf(row.id))
        val token = secureStorage.getAuthToken() ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try { RetrofitClient.api.purgeMessages(PurgeMessagesBody(listOf(row.id)), "Bearer $token") } catch (e: Exception) { }
        }
    }

    /**
     * Merges the stored history in, the stored copy of a message winning over the one in memory; not a stored copy
     * without a server id over a sent one (the send's result is shown before it is stored).
     */
    private suspend fun takeStored() {
        val cached = withContext(Dispatchers.IO) { loadCachedHistory() }.map { it.toDecrypted() }
        val sent = messages.filter { it.serverId != null }.map { it.id }.toSet()
        messages = (cached.filter { it.serverId != null || it.id !in sent } + messages).distinctBy { it.id }
            .sortedWith(MessageTimestampComparator())
    }

    private suspend fun add(m: DecryptedMessage) {
        messages = (messages.filter { it.id != m.id } + m).sortedWith(MessageTimestampComparator())
        persist(m)
    }

    /** edit / delete / reaction / pin / vote sent by either side. */
    private suspend fun applyControl(kind: String, body: String, senderId: String) {
        val o = try { JSONObject(body) } catch (e: Exception) { return }
        // Its target may have been applied by another view model of this conversation: read the store then.
        if (messages.none { it.serverId == o.optString("t") }) takeStored()
        val target = messages.firstOrNull { it.serverId == o.optString("t") } ?: return
        val updated = when (kind) {
            "edit" -> if (target.senderId == senderId) target.copy(text = o.optString("b"), isEdited = true) else null
            "delete" -> if (target.senderId == senderId) target.copy(
                text = "", attachmentPath = null, symmetricKeyBase64 = null, fileNonce = null,
                localFileUri = null, isDeleted = true, reactions = emptyMap(), pinnedAt = null,
            ) else null
            "reaction" -> target.copy(reactions = target.reactions.toMutableMap().apply {
                val e = o.optString("e")
                if (e.isBlank()) remove(senderId) else put(senderId, e)
            })
            "pin" -> target.copy(pinnedAt = if (o.optInt("p") == 1) System.currentTimeMillis() else null)
            "vote" -> Poll.parse(target.text)?.let { poll ->
                val arr = o.optJSONArray("o") ?: JSONArray()
                target.copy(text = poll.withVote(senderId, (0 until arr.length()).map { arr.getInt(it) }).toJson())
            }
            else -> null
        } ?: return
        messages = messages.map { if (it.id == updated.id) updated else it }
        persist(updated)
    }

    // ── outgoing ───────────────────────────────────────────────────────────

    fun sendMessage(text: String, replyTo: DecryptedMessage? = null) {
        // Blank text is ignored, so an empty message sends nothing.
        if (text.isBlank()) return
        val id = "local-${UUID.randomUUID()}"
        val reply = replyTo?.takeIf { !it.isDeleted && it.serverId != null }
        val pending = DecryptedMessage(
            id = id, senderId = myUserId, text = text, isMine = true,
            timestamp = formatNow(), status = MessageStatus.PENDING,
            timestampMillis = System.currentTimeMillis(),
            replyToMessageId = reply?.serverId,
            replyToPreviewText = reply?.let { replyLabel(context, it).take(200) },
            replyToSenderId = reply?.senderId,
        )
        messages = messages + pending
        track(viewModelScope.launch {
            persist(pending)
            encryptAndSend(UUID.randomUUID().toString(), id,
                encodeOutgoingText(text, pending.replyToMessageId, pending.replyToPreviewText, pending.replyToSenderId),
                "text", null, null, 0)
        })
    }

    fun sendFile(
        uri: Uri,
        mimeType: String,
        fileName: String,
        voiceDurationMs: Long? = null,
        voiceWaveform: List<Int>? = null,
        hd: Boolean = false,
        viewOnce: Boolean = false,
    ) {
        val localId = "local-${UUID.randomUUID()}"
        val pending = DecryptedMessage(
            id = localId, senderId = myUserId, text = "", isMine = true,
            timestamp = formatNow(), status = MessageStatus.PENDING,
            messageType = "file", fileName = fileName, mimeType = mimeType,
            attachmentState = if (viewOnce) AttachmentState.NOT_DOWNLOADED else AttachmentState.DOWNLOADED,
            localFileUri = if (viewOnce) null else uri.toString(),
            timestampMillis = System.currentTimeMillis(),
            voiceDurationMs = voiceDurationMs, voiceWaveform = voiceWaveform, viewOnce = viewOnce,
        )
        messages = messages + pending
        track(viewModelScope.launch {
            persist(pending)
            sendFileBody(viewOnce, localId, Ref.BooleanRef(), mimeType, fileName,
                UUID.randomUUID().toString(), uri, hd, voiceDurationMs, voiceWaveform)
        })
    }

    /** A photo picked in the composer, with its send options. */
    fun sendPhoto(uri: Uri, mimeType: String, fileName: String, options: SendOptions) =
        sendFile(uri, mimeType, fileName, hd = options.hd, viewOnce = options.viewOnce)

    /** Sends a copy of [message] here; used when forwarding from a group. */
    suspend fun sendForwarded(message: DecryptedMessage): Boolean {
        if (message.viewOnce) return false
        when (message.messageType) {
            "text" -> sendMessage(message.text)
            "file" -> {
                val uri = message.localFileUri ?: return false
                sendFile(Uri.parse(uri), message.mimeType ?: "application/octet-stream",
                    message.fileName ?: "fisier", message.voiceDurationMs, message.voiceWaveform)
            }
            else -> return false
        }
        return true
    }

    /** Encrypts [payload] for every device of the contact and records the outcome. */
    internal suspend fun encryptAndSend(
        clientMessageId: String, localId: String, payload: String, messageType: String,
        attachmentPath: String?, attachmentSize: Long?, attempt: Int,
    ) {
        val result = try {
            MultiDeviceSender.send(context, contact.userId, clientMessageId,
                payload.toByteArray(Charsets.UTF_8), messageType, attachmentPath, attachmentSize)
        } catch (e: Exception) {
            ErrorReporter.report("chat_send_failed", e); MultiDeviceSender.Result.Failed
        }
        if (result is MultiDeviceSender.Result.Sent) {
            DisappearingMessages.serverMillis(result.createdAt)?.let { ts ->
                messages = messages.map { if (it.id == localId) it.copy(timestampMillis = ts) else it }
            }
            updateMessageStatus(localId, MessageStatus.SENT, result.serverId)
            // Our verified log head goes along when due (a row the contact doesn't show).
            KeyTransparency.gossipToSend(context, contact.userId)?.let { head ->
                try { MultiDeviceSender.send(context, contact.userId, UUID.randomUUID().toString(), head.toByteArray(), "kt_gossip") }
                catch (e: Exception) { ErrorReporter.report("chat_send_failed", e) }
            }
        } else if (result is MultiDeviceSender.Result.Failed && attempt < 2) {
            // A failed send (e.g. the socket was reconnecting) is tried again with the same id.
            delay(2_000L * (attempt + 1))
            encryptAndSend(clientMessageId, localId, payload, messageType, attachmentPath, attachmentSize, attempt + 1)
        } else {
            updateMessageStatus(localId, MessageStatus.FAILED)
        }
    }

    internal suspend fun updateMessageStatus(localId: String, status: MessageStatus, serverId: String? = null) {
        val msg = messages.firstOrNull { it.id == localId } ?: return
        val updated = msg.copy(status = status, serverId = serverId ?: msg.serverId)
        messages = messages.map { if (it.id == localId) updated else it }
        persist(updated)
    }

    internal suspend fun persist(msg: DecryptedMessage) {
        val safe = msg.copy(messageType = when (msg.messageType) {
            "timer", "file", "poll", "call" -> msg.messageType; else -> "text"
        })
        withContext(Dispatchers.IO) {
            messageDao.upsert(ViewOnce.guard(context, safe.toEntity(contact.userId)))
        }
    }

    /** Downscales an image to [maxDim] on its long edge and re-encodes it as JPEG. */
    internal fun downsampleImage(uri: Uri, maxDim: Int, quality: Int): ByteArray? = try {
        val bmp = decodeSampledBitmap(context, uri, maxDim)?.let {
            ViewOnce.fitInside(ImageOrientation.apply(context, uri, it), maxDim)
        }
        bmp?.let { ByteArrayOutputStream().apply { it.compress(Bitmap.CompressFormat.JPEG, quality, this) }.toByteArray() }
    } catch (e: Exception) { null }

    suspend fun viewOnceSupported(): Boolean =
        SignalKeyManager.contactSupports(context, contact.userId, ViewOnce.FEATURE) &&
            SignalKeyManager.contactSupports(context, myUserId, ViewOnce.FEATURE)

    private fun sendControl(kind: String, target: DecryptedMessage, extra: (JSONObject) -> Unit = {}) {
        val ref = target.serverId ?: return
        viewModelScope.launch {
            val body = JSONObject().put("t", ref).also(extra).toString()
            try {
                MultiDeviceSender.send(context, contact.userId, UUID.randomUUID().toString(),
                    body.toByteArray(Charsets.UTF_8), kind)
            } catch (e: Exception) { ErrorReporter.report("chat_control_failed", e) }
        }
    }

    private fun replaceAndPersist(updated: DecryptedMessage) {
        messages = messages.map { if (it.id == updated.id) updated else it }
        viewModelScope.launch { persist(updated) }
    }

    // ── actions ────────────────────────────────────────────────────────────

    /** Own message, not deleted and not a system row, within 15 minutes. */
    fun canEditOrDelete(message: DecryptedMessage): Boolean =
        message.isMine && !message.isDeleted && message.messageType !in SYSTEM_ROW_TYPES &&
            System.currentTimeMillis() - message.timestampMillis < 900_000L

    fun editMessage(target: DecryptedMessage, newText: String) {
        if (!canEditOrDelete(target) || target.messageType != "text" || newText.isBlank()) return
        replaceAndPersist(target.copy(text = newText, isEdited = true))
        sendControl("edit", target) { it.put("b", newText) }
    }

    fun deleteMessageForEveryone(target: DecryptedMessage) {
        if (!canEditOrDelete(target)) return
        replaceAndPersist(target.copy(
            text = "", attachmentPath = null, symmetricKeyBase64 = null, fileNonce = null,
            localFileUri = null, isDeleted = true, reactions = emptyMap(), pinnedAt = null,
        ))
        sendControl("delete", target)
    }

    /** Removes the message from this device only. */
    fun deleteMessageForMe(target: DecryptedMessage) {
        messages = messages.filter { it.id != target.id }
        viewModelScope.launch { withContext(Dispatchers.IO) { messageDao.deleteByIds(listOf(target.id)) } }
    }

    /** Sets our reaction, or clears it when [emoji] is blank or the same as before. */
    fun sendReaction(target: DecryptedMessage, emoji: String?) {
        if (target.isDeleted || target.messageType in SYSTEM_ROW_TYPES) return
        val e = emoji?.takeIf { it.isNotBlank() && target.reactions[myUserId] != it }
        val reactions = target.reactions.toMutableMap()
        if (e != null) reactions[myUserId] = e else reactions.remove(myUserId)
        replaceAndPersist(target.copy(reactions = reactions))
        sendControl("reaction", target) { it.put("e", e.orEmpty()) }
    }

    /** Pins or unpins a message; at most three stay pinned. */
    fun setPinned(target: DecryptedMessage, pin: Boolean) {
        if (target.isDeleted || target.messageType in SYSTEM_ROW_TYPES) return
        if (pin) pinnedMessages.filter { it.id != target.id }.drop(2).forEach { setPinned(it, false) }
        replaceAndPersist(target.copy(pinnedAt = if (pin) System.currentTimeMillis() else null))
        sendControl("pin", target) { it.put("p", if (pin) 1 else 0) }
    }

    fun sendPoll(poll: Poll) {
        val id = "local-${UUID.randomUUID()}"
        val pending = DecryptedMessage(
            id = id, senderId = myUserId, text = poll.toJson(), isMine = true,
            timestamp = formatNow(), status = MessageStatus.PENDING,
            messageType = "poll", timestampMillis = System.currentTimeMillis(),
        )
        messages = messages + pending
        viewModelScope.launch {
            persist(pending)
            encryptAndSend(UUID.randomUUID().toString(), id, poll.toJson(), "poll", null, null, 0)
        }
    }

    fun vote(target: DecryptedMessage, picked: List<Int>) {
        if (target.messageType != "poll" || target.isDeleted) return
        val poll = Poll.parse(target.text) ?: return
        replaceAndPersist(target.copy(text = poll.withVote(myUserId, picked).toJson()))
        sendControl("vote", target) { it.put("o", JSONArray(picked)) }
    }

    /** Changes the disappearing-messages timer, shows a timer line and sends the change. */
    fun setDisappearingTimer(seconds: Int) {
        if (seconds == disappearingSeconds) return
        val now = System.currentTimeMillis()
        if (!DisappearingMessages.apply(context, contact.userId, seconds, now)) return
        disappearingSeconds = seconds
        val id = "local-${UUID.randomUUID()}"
        val line = DecryptedMessage(
            id = id, senderId = myUserId, text = DisappearingMessages.systemText(context, seconds, true, ""),
            isMine = true, timestamp = formatNow(), status = MessageStatus.PENDING,
            messageType = "timer", timestampMillis = now,
        )
        messages = messages + line
        viewModelScope.launch {
            persist(line)
            encryptAndSend(UUID.randomUUID().toString(), id, DisappearingMessages.controlPayload(seconds, now), "timer", null, null, 0)
        }
    }

    fun retryFailedMessage(id: String) {
        val msg = messages.firstOrNull { it.id == id && it.isMine && it.status == MessageStatus.FAILED } ?: return
        viewModelScope.launch {
            updateMessageStatus(id, MessageStatus.PENDING)
            when {
                msg.messageType == "text" -> encryptAndSend(UUID.randomUUID().toString(), id,
                    encodeOutgoingText(msg.text, msg.replyToMessageId, msg.replyToPreviewText, msg.replyToSenderId),
                    "text", null, null, 0)
                msg.messageType == "poll" -> encryptAndSend(UUID.randomUUID().toString(), id, msg.text, "poll", null, null, 0)
                msg.messageType == "file" && msg.localFileUri != null -> {
                    // The kept file is sent again as a new message.
                    deleteMessageForMe(msg)
                    sendFile(Uri.parse(msg.localFileUri), msg.mimeType ?: "application/octet-stream",
                        msg.fileName ?: "fisier", msg.voiceDurationMs, msg.voiceWaveform)
                }
                else -> updateMessageStatus(id, MessageStatus.FAILED)
            }
        }
    }

    /** Forwards [message] to a contact or a group; view-once messages are refused. */
    fun forward(message: DecryptedMessage, toContact: Contact?, toGroupId: String?, done: (Boolean) -> Unit) {
        if (message.viewOnce) { done(false); return }
        viewModelScope.launch { forwardMessage(toGroupId, message, toContact, done) }
    }

    /** Disposes [vm] once its background work is done. */
    internal fun disposeLater(vm: ChatViewModel?) {
        viewModelScope.launch { vm?.disposeWhenIdle() }
    }

    suspend fun openViewOnce(message: DecryptedMessage): Bitmap? {
        val current = messages.firstOrNull { it.id == message.id } ?: return null
        if (!current.viewOnce || current.isMine || ViewOnce.isConsumed(current)) return null
        val image = ViewOnce.decode(context, current) ?: return null
        ViewOnce.consume(context, current.id)
        val consumed = ViewOnce.consumed(current)
        messages = messages.map { if (it.id == consumed.id) consumed else it }
        return image
    }

    /** Returns a readable local uri for the attachment, downloading it when needed. */
    suspend fun ensureDownloaded(message: DecryptedMessage): String? {
        val current = messages.firstOrNull { it.id == message.id } ?: message
        if (current.viewOnce) return null
        if (current.attachmentState == AttachmentState.DOWNLOADED && current.localFileUri != null &&
            withContext(Dispatchers.IO) { AttachmentStore.isReadable(context, current.localFileUri) }
        ) return current.localFileUri
        val path = current.attachmentPath ?: return current.localFileUri
        val key = current.symmetricKeyBase64 ?: return null
        val nonce = current.fileNonce ?: return null
        setAttachment(current.id, AttachmentState.DOWNLOADING, current.localFileUri)
        val uri = AttachmentTransfer.download(context, path, key, nonce, current.fileName)
        setAttachment(current.id, if (uri != null) AttachmentState.DOWNLOADED else AttachmentState.FAILED,
            uri ?: current.localFileUri)
        val mime = current.mimeType.orEmpty()
        if (uri != null && current.attachmentState != AttachmentState.DOWNLOADED && !current.isMine &&
            (mime.startsWith("image/") || mime.startsWith("video/")) && FileExport.autoSaveEnabled(context)
        ) FileExport.save(context, Uri.parse(uri), current.fileName, mime)
        return uri
    }

    fun downloadAttachment(message: DecryptedMessage) { viewModelScope.launch { ensureDownloaded(message) } }

    private suspend fun setAttachment(id: String, state: AttachmentState, uri: String?) {
        messages = messages.map { if (it.id == id) it.copy(attachmentState = state, localFileUri = uri) else it }
        messages.firstOrNull { it.id == id }?.let { persist(it) }
    }

    /** Reports the contact, optionally with the last messages as evidence. */
    fun report(includeRecentMessages: Boolean, reason: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch { reportChat(this@ChatViewModel, includeRecentMessages, reason, onDone) }
    }

    /** Deletes the local history of this conversation. */
    fun deleteConversation(onDone: () -> Unit) {
        viewModelScope.launch {
            runDeleteConversation(onDone)
            messages = emptyList()
        }
    }

    /** The read time as this chat found it, and the messages it has reported seen since. */
    private var readFrom: Long? = null
    private val reportedSeen = mutableSetOf<String>()

    /** Reports the newly seen incoming messages and stores the read time. */
    fun markConversationReadNow() {
        // Before the stored history is loaded nothing has been seen, so the read time stays.
        if (messages.isEmpty()) return
        val prev = secureStorage.getConversationLastReadAt(myUserId, contact.userId)
        val from = readFrom ?: prev.also { readFrom = it }
        val seenIds = messages.filter {
            !it.isMine && it.timestampMillis > from && it.serverId != null && it.messageType !in SYSTEM_ROW_TYPES
        }.mapNotNull { it.serverId }.filter { reportedSeen.add(it) }
        SocketManager.sendMessagesSeen(seenIds, secureStorage.isReadReceiptsEnabled(myUserId))
        // The server can't tell who sent a sealed message: its read receipt goes back sealed.
        if (secureStorage.isReadReceiptsEnabled(myUserId)) seenIds.forEach { SealedSender.queueReceipt(context, contact.userId, "seen", it) }
        // Read up to the newest message shown; one shown later with an older time (stored meanwhile) is newer than the
        // read time this chat found, so it is still reported.
        secureStorage.setConversationLastReadAt(myUserId, contact.userId, maxOf(prev, messages.maxOf { it.timestampMillis }))
    }

    private fun formatNow() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    private fun track(job: Job) {
        synchronized(pendingJobs) { pendingJobs.add(job) }
    }

    /** Waits for running sends, then disposes. */
    suspend fun disposeWhenIdle() {
        synchronized(pendingJobs) { pendingJobs.toList() }.joinAll()
        dispose()
    }

    fun dispose() {
        sweepJob?.cancel()
        SocketManager.removeMessageListener(messageListener)
        SocketManager.removeMessageDeliveredListener(deliveredListener)
        SocketManager.removeMessagesSeenListener(seenListener)
    }

    override fun onCleared() { dispose() }

    companion object {
        private val applyLocks = java.util.concurrent.ConcurrentHashMap<String, Mutex>()
        /** Row kinds this conversation decrypts and applies. */
        private val CHAT_TYPES = setOf("text", "file", "call", "timer", "poll", "edit", "delete", "reaction", "pin", "vote",
            "access_key", "receipt", "kt_gossip")

        /** Text payload: the body plus the reply reference, as one JSON object. */
        fun encodeOutgoingText(
            text: String, replyToMessageId: String?, replyToPreviewText: String?, replyToSenderId: String?,
        ): String = JSONObject().put("fir_text", 1).put("b", text).apply {
            if (replyToMessageId != null) {
                put("ri", replyToMessageId); put("rp", replyToPreviewText.orEmpty()); put("rs", replyToSenderId.orEmpty())
            }
        }.toString()

        /** Reverse of [encodeOutgoingText]; a plain string is taken as the body. */
        fun decodeOutgoingText(payload: String): JSONObject =
            try { JSONObject(payload).takeIf { it.optInt("fir_text") == 1 } } catch (e: Exception) { null }
                ?: JSONObject().put("b", payload)
    }
}
