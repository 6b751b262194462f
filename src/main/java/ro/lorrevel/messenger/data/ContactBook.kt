/*
 * Keeps per-account contact state (pending incoming and outgoing requests, blocks, recent
 * rejections) as JSON objects in private preferences, and runs a request/accept exchange with
 * other users over encrypted contact messages. Outgoing requests resolve the target through the
 * lookup API, record an outgoing entry, then send a "request" payload; incoming rows pass through
 * process, which decrypts them one at a time, and onDecrypted, which deduplicates them and
 * dispatches on the "k" field. Reads and writes of the stored objects share one monitor lock, and
 * each write emits on changed. Any change to the contact list goes through onChanged, which sends
 * a snapshot of contacts, blocks and the own access key to the user's other devices.
 */
package ro.lorrevel.messenger.data

import android.content.Context
import java.time.Instant
import java.util.Collections
import java.util.LinkedHashSet
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.protocol.DuplicateMessageException
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.MultiDeviceSender
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.crypto.signal.SignalMessenger
import ro.lorrevel.messenger.data.model.UserLookupResponse
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.notifications.MessageNotifier

/**
 * Local contact book: incoming/outgoing requests, blocks and the
 * Signal-encrypted contact protocol, plus sync of the contact list
 * to the user's own devices.
 */
object ContactBook {

    // Until this instant the server-side contact list is still in use.
    val CONTACTS_SERVER_UNTIL: Long =
        Instant.parse("2026-12-15T00:00:00Z").toEpochMilli()
    /**
     * True while the current wall-clock time is before CONTACTS_SERVER_UNTIL.
     */
    fun serverListActive() = System.currentTimeMillis() < CONTACTS_SERVER_UNTIL

    /**
     * Outcome of a contact request: Sent carries the resolved username, and every other case is a
     * fixed result.
     */
    sealed class SendResult {
        data class Sent(val username: String) : SendResult()
        object Self : SendResult()
        object AlreadyContact : SendResult()
        object AlreadySent : SendResult()
        object NotFound : SendResult()
        object Failed : SendResult()
    }

    /**
     * A pending request from another user; at is the local receive time in epoch millis, set when
     * the request payload is stored.
     */
    data class Incoming(
        val userId: String,
        val username: String,
        val publicKey: String,
        val at: Long,
    )

    /**
     * One buffered slot with DROP_OLDEST means tryEmit never fails, and a burst of writes reaches
     * collectors as at least one signal rather than one per write.
     */
    val changed = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val REJECT_COOLDOWN_MS = 24L * 60 * 60 * 1000
    const val LOCAL_PREFIX = "m:"
    private fun prefs(context: Context) = context.getSharedPreferences("fir_contact_book", Context.MODE_PRIVATE)
    /**
     * Empty string when no user id is stored, so keys then end in "_".
     */
    internal fun me(context: Context) = SecureKeyStorage(context).getUserId().orEmpty()
    private val lock = Any()
    /**
     * SupervisorJob keeps one failed background job from cancelling the others launched on this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Missing or unparsable stored JSON yields an empty object, so callers never see an exception
     * and treat the store as empty.
     */
    private fun readObj(context: Context, key: String): JSONObject = runCatching {
        // Keyed by the signed-in account so accounts on one phone don't share state.
        JSONObject(prefs(context).getString("${key}_${me(context)}", null) ?: "{}")
    }.getOrDefault(JSONObject())
    /**
     * Must be called inside synchronized(lock) with a freshly read object; apply() persists in the
     * background.
     */
    private fun writeObj(context: Context, key: String, o: JSONObject) {
        prefs(context).edit().putString("${key}_${me(context)}", o.toString()).apply()
        changed.tryEmit(Unit)
    }

    /**
     * Entries whose value is not a JSON object are skipped; missing fields become "" or 0.
     */
    fun incoming(context: Context): List<Incoming> = synchronized(lock) {
        val o = readObj(context, "in")
        o.keys().asSequence().mapNotNull { id ->
            o.optJSONObject(id)?.let { Incoming(id, it.optString("name"), it.optString("pk"), it.optLong("at")) }
        }.sortedWith(IncomingAtDescending()).toList()
    }

    private fun putIncoming(context: Context, r: Incoming) = synchronized(lock) {
        val o = readObj(context, "in")
        o.put(r.userId, JSONObject().put("name", r.username).put("pk", r.publicKey).put("at", r.at))
        writeObj(context, "in", o)
    }

    internal fun removeIncoming(context: Context, userId: String) = synchronized(lock) {
        val o = readObj(context, "in")
        if (o.has(userId)) { o.remove(userId); writeObj(context, "in", o) }
    }

    /**
     * A missing name maps to an empty string.
     */
    fun outgoing(context: Context): Map<String, String> = synchronized(lock) { // userId -> username
        val o = readObj(context, "out")
        o.keys().asSequence().associateWith { o.optJSONObject(it)?.optString("name").orEmpty() }
    }

    internal fun putOutgoing(context: Context, userId: String, username: String) = synchronized(lock) {
        val o = readObj(context, "out")
        o.put(userId, JSONObject().put("name", username).put("at", System.currentTimeMillis()))
        writeObj(context, "out", o)
    }

    internal fun removeOutgoing(context: Context, userId: String) = synchronized(lock) {
        val o = readObj(context, "out")
        if (o.has(userId)) { o.remove(userId); writeObj(context, "out", o) }
    }

    fun blocked(context: Context): Map<String, String> = synchronized(lock) {
        val o = readObj(context, "blocked")
        o.keys().asSequence().associateWith { o.optString(it) }
    }

    fun isBlocked(context: Context, userId: String) = synchronized(lock) { readObj(context, "blocked").has(userId) }

    /**
     * A null username lifts the block; any non-null name, even "", records it.
     */
    internal fun setBlocked(context: Context, userId: String, username: String?) = synchronized(lock) {
        val o = readObj(context, "blocked")
        if (username == null) o.remove(userId) else o.put(userId, username)
        writeObj(context, "blocked", o)
    }

    /**
     * Input is trimmed, then checked against local contacts by id or case-insensitive username
     * before any network call. A failed or empty lookup gives NotFound, and any exception gives
     * Failed.
     */
    suspend fun request(context: Context, identifier: String): SendResult = withContext(Dispatchers.IO) {
        val me = me(context)
        val token = SecureKeyStorage(context).getAuthToken().orEmpty()
        val trimmed = identifier.trim()

        // A known contact typed in search must not trigger a duplicate request.
        ContactsRepository(context).getAllContacts().firstOrNull {
            it.userId == trimmed || it.username.equals(trimmed, ignoreCase = true)
        }?.let { return@withContext SendResult.AlreadyContact }

        return@withContext try {
            // A leading "@" means a username lookup. Any other input is looked up as typed (a user
            // id or a username).
            val user = if (trimmed.startsWith("@")) {
                RetrofitClient.api.lookupUser(trimmed.drop(1), "Bearer $token").takeIf { it.isSuccessful }?.body()
            } else {
                RetrofitClient.api.lookupUser(trimmed, "Bearer $token").takeIf { it.isSuccessful }?.body()
            }
            if (user == null) return@withContext SendResult.NotFound
            if (user.id == me) return@withContext SendResult.Self
            if (ContactsRepository(context).getAllContacts().any { it.userId == user.id })
                return@withContext SendResult.AlreadyContact

            // Colleagues are added without a user-visible request.
            if (School.isColleague(context, user.id)) {
                return@withContext requestUser(context, user.id, user.username, user.public_key).also {
                    if (it is SendResult.Sent) SchoolGroups.onColleagueContact(context)
                }
            }

            // The outgoing entry is written before sending so that an accept arriving quickly is
            // recognised by onDecrypted's outgoing check; it is rolled back if delivery fails.
            putOutgoing(context, user.id, user.username)
            if (!send(context, user.id, JSONObject().put("fir_contact", 1).put("k", "request"))) {
                removeOutgoing(context, user.id)
                return@withContext SendResult.Failed
            }
            SendResult.Sent(user.username)
        } catch (e: Exception) {
            SendResult.Failed
        }
    }

    // Sends a request to an already known user, skipping identifier resolution.
    suspend fun requestUser(
        context: Context, userId: String, username: String, publicKey: String,
    ): SendResult = withContext(Dispatchers.IO) {
        // Checks run in order: self, existing contact, already pending or rejected by us within
        // the cooldown, then a pending incoming request from them.
        if (userId == me(context)) return@withContext SendResult.Self
        if (ContactsRepository(context).getAllContacts().any { it.userId == userId }) return@withContext SendResult.AlreadyContact
        if (userId in outgoing(context) || recentlyRejected(context, userId)) return@withContext SendResult.AlreadySent
        // They already asked us: accepting beats sending another request.
        if (incoming(context).any { it.userId == userId })
            return@withContext if (accept(context, userId)) SendResult.Sent(username) else SendResult.Failed
        putOutgoing(context, userId, username)
        val sent = send(context, userId, JSONObject().put("fir_contact", 1).put("k", "request"))
        if (!sent) removeOutgoing(context, userId)
        if (sent) SendResult.Sent(username) else SendResult.Failed
    }

    suspend fun accept(context: Context, userId: String): Boolean = withContext(Dispatchers.IO) {
        // The request stays pending when the accept could not be sent, so it can be retried.
        acceptContact(context, userId)
    }

    /**
     * Also stamps the rejection time, which suppresses new requests from that user in onDecrypted
     * and outgoing requests in requestUser for REJECT_COOLDOWN_MS.
     */
    fun reject(context: Context, userId: String) {
        removeIncoming(context, userId)
        synchronized(lock) {
            val o = readObj(context, "rejected")
            o.put(userId, System.currentTimeMillis())
            writeObj(context, "rejected", o)
        }
    }

    /**
     * With no stored time, at is 0 and the difference is huge, so this is false. Rejected at T and
     * checked at T+1h: 3,600,000 < 86,400,000, so true.
     */
    private fun recentlyRejected(context: Context, userId: String) = synchronized(lock) {
        val at = readObj(context, "rejected").optLong(userId, 0)
        System.currentTimeMillis() - at < REJECT_COOLDOWN_MS
    }

    suspend fun block(context: Context, userId: String, username: String) = withContext(Dispatchers.IO) {
        // Drops the contact and requests, records the block, forgets their access key and tells
        // the server while its list is active; then the conversation is wiped.
        blockUser(context, userId, username)
        EncryptedMessageRepository(context).wipeConversation(userId)
    }

    suspend fun unblock(context: Context, userId: String) = withContext(Dispatchers.IO) {
        unblockAndRefresh(context, userId)
    }

    /**
     * Clearing the outgoing entry ends the pending request; onChanged then syncs the new list to
     * own devices.
     */
    fun addContact(context: Context, contact: Contact) {
        ContactsRepository(context).saveContact(contact)
        removeOutgoing(context, contact.userId)
        onChanged(context)
    }

    /** Sends a contact-protocol payload; true only if it was delivered. */
    internal suspend fun send(context: Context, userId: String, payload: JSONObject): Boolean =
        MultiDeviceSender.send(context, userId, UUID.randomUUID().toString(), payload.toString().toByteArray(),
            messageType = "contact") is MultiDeviceSender.Result.Sent

    /**
     * Holding only the application context keeps the launched coroutine from retaining an Activity
     * or other short-lived context.
     */
    fun onRow(context: Context, row: JSONObject) {
        val app = context.applicationContext
        scope.launch { processRow(app, row) }
    }

    suspend fun fetchPending(context: Context, senders: List<String>) = withContext(Dispatchers.IO) {
        // Empty sender list returns at once without any network work.
        if (senders.isEmpty()) return@withContext
        // Each sender's undelivered rows are fetched and processed one after another.
        ro.lorrevel.messenger.data.fetchPending(context, senders)
    }

    internal suspend fun process(
        app: Context, id: String, sender: String, device: Int, envelope: String, ciphertext: String,
    ) {
        // A row with a blank id is dropped without acknowledgement.
        if (id.isBlank()) return
        // Rows from the user's own id, or with no sender, are acknowledged without being
        // decrypted.
        if (sender.isBlank() || sender == me(app)) {
            SocketManager.acknowledgeMessage(id); return
        }
        // decryptMutex makes the handled check, decryption and dispatch one step across all rows,
        // and the per-sender mutex keeps this decrypt from overlapping other decryptions for the
        // same sender.
        decryptMutex.withLock {
            if (id in handled) return@withLock
            val plain = try {
                SignalMessenger.mutexFor(sender).withLock { SignalMessenger.decrypt(app, sender, device, envelope, ciphertext) }
            } catch (e: DuplicateMessageException) {
                null // already decrypted once
            } catch (e: Exception) {
                ErrorReporter.report("contact_message_decrypt_failed", e)
                null
            }
            if (plain != null) onDecrypted(app, sender, String(plain), id)
            // Acknowledged whether decryption succeeded or not.
            SocketManager.acknowledgeMessage(id)
        }
    }

    private val decryptMutex = Mutex() // serializes decryption of contact rows
    /**
     * Insertion-ordered, so the iterator's first element is the oldest id, which is what the trim
     * in onDecrypted removes.
     */
    private val handled: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /**
     * handled.add returns false for a repeat id, so each message id is acted on once.
     */
    suspend fun onDecrypted(context: Context, senderId: String, decrypted: String, messageId: String) {
        if (!handled.add(messageId)) return
        // Keeps the set near 500 entries: adding the 501st id removes the oldest one.
        if (handled.size > 500) synchronized(handled) { handled.iterator().let { it.next(); it.remove() } }
        val o = runCatching { JSONObject(decrypted) }.getOrNull() ?: return
        // Only payloads carrying fir_contact = 1 are contact-protocol messages; anything else, and
        // anything from a blocked sender, is ignored.
        if (o.optInt("fir_contact") != 1) return
        if (isBlocked(context, senderId)) return
        val repo = ContactsRepository(context)
        when (o.optString("k")) {
            "request" -> {
                // Already a contact: answer with an accept instead.
                if (repo.getAllContacts().any { it.userId == senderId }) {
                    send(context, senderId, JSONObject().put("fir_contact", 1).put("k", "accept").put("ak", SealedSender.myAccessKey(context)))
                    return
                }
                if (recentlyRejected(context, senderId)) return
                if (incoming(context).any { it.userId == senderId }) return
                val profile = lookup(context, senderId) ?: return
                // The incoming entry is stored before the outgoing check, so even a mutual request
                // is first recorded as pending.
                putIncoming(context, Incoming(senderId, profile.username, profile.public_key, System.currentTimeMillis()))
                if (outgoing(context).containsKey(senderId)) {
                    // We asked them as well: accept without prompting.
                    accept(context, senderId)
                    return
                }
                // Colleagues are accepted automatically; otherwise the user is prompted.
                if (School.isColleague(context, senderId)) {
                    // If the automatic accept cannot be sent, the user is shown the normal request
                    // notification instead.
                    if (accept(context, senderId)) SchoolGroups.onColleagueContact(context)
                    else MessageNotifier.showContactRequestNotification(context, senderId, profile.username)
                    return
                }
                MessageNotifier.showContactRequestNotification(context, senderId, profile.username)
            }
            "accept" -> {
                // ak is "" when absent, and a blank key is not stored.
                val ak = o.optString("ak")
                val contact = repo.getAllContacts().find { it.userId == senderId }
                // Only accepts for our own requests or from colleagues create a contact.
                if (contact == null && senderId !in outgoing(context) && !School.isColleague(context, senderId)) return
                // learn their sealed-sender access key from the accept
                if (ak.isNotBlank()) SealedSender.onAccessKey(context, senderId, JSONObject().put("v", 1).put("k", ak).toString())
                // Already a contact: only listeners and the device sync are refreshed; no second
                // contact is saved.
                if (contact != null) {
                    onChanged(context)
                    return
                }
                val profile = lookup(context, senderId) ?: return
                addContact(context, Contact(senderId, profile.username, profile.public_key))
                SchoolGroups.onColleagueContact(context)
            }
        }
    }

    /**
     * Any exception or non-successful response yields null, which makes callers drop the message.
     */
    private suspend fun lookup(context: Context, userId: String): UserLookupResponse? = runCatching {
        val token = SecureKeyStorage(context).getAuthToken().orEmpty()
        RetrofitClient.api.lookupUserById(userId, "Bearer $token").takeIf { it.isSuccessful }?.body()
    }.getOrNull()

    /** Imports the server-side contact list into the local repository, skipping blocked users. */
    suspend fun importFromServer(context: Context) = withContext(Dispatchers.IO) {
        // The server friends and blocks are read while the server list is active.
        ro.lorrevel.messenger.data.importFromServer(context)
    }

    /**
     * Runs the sync on the background scope, so callers on the main thread are not blocked.
     */
    fun onChanged(context: Context) {
        val app = context.applicationContext
        changed.tryEmit(Unit)
        SealedSender.onContactsChanged(app)
        scope.launch { syncAndScheduleBackup(app) }
    }

    /**
     * Builds the payload sent to own devices: fir_contacts = 1, a list of id/name/pk entries,
     * blocked id/name pairs, and this device's access key.
     */
    fun snapshot(context: Context): JSONObject = JSONObject()
        .put("fir_contacts", 1)
        .put("list", JSONArray().also { a ->
            ContactsRepository(context).getAllContacts().forEach {
                a.put(JSONObject().put("id", it.userId).put("name", it.username).put("pk", it.publicKeyBase64))
            }
        })
        .put("blocked", JSONArray().also { a ->
            blocked(context).forEach { (id, name) -> a.put(JSONObject().put("id", id).put("name", name)) }
        })
        .put("ak", SealedSender.myAccessKey(context))

    /** Merges a contacts snapshot: adds missing contacts, their access keys and blocks. */
    fun restore(context: Context, o: JSONObject) {
        // have is computed once, so existing contacts are never overwritten and duplicate ids
        // later in the list are saved again.
        val repo = ContactsRepository(context)
        val have = repo.getAllContacts().map { it.userId }.toSet()
        o.optJSONArray("list")?.let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                val id = c.optString("id")
                if (id.isBlank()) continue
                if (id !in have) repo.saveContact(Contact(id, c.optString("name"), c.optString("pk")))
                val ak = c.optString("ak")
                // Each access key is wrapped in the same {"v":1,"k":...} form used for accept
                // messages.
                if (ak.isNotBlank()) SealedSender.onAccessKey(context, id, JSONObject().put("v", 1).put("k", ak).toString())
            }
        }
        o.optJSONArray("blocked")?.let { arr ->
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                val id = b.optString("id")
                if (id.isBlank()) continue
                // optString gives "" for a missing name, which still records a block because only
                // null lifts one.
                setBlocked(context, id, b.optString("name"))
            }
        }
        // Triggers a fresh sync, so a restored list is pushed back out to own devices.
        onChanged(context)
    }

    internal suspend fun syncToOwnDevices(context: Context) {
        // Devices without metaV2 support for this account get no sync.
        if (!MultiDeviceSender.metaV2(context, me(context))) return
        // A failed send is only reported; it is not retried here.
        if (!MultiDeviceSender.sendToOwnDevices(context, snapshot(context).toString().toByteArray())) {
            ErrorReporter.report("contacts_sync_not_sent", IllegalStateException("own devices offline or old"))
        }
    }

}
