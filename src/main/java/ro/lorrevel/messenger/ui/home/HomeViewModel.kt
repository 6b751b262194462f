/*
 * Backs the home screen with Compose state for contacts, incoming friend requests, add-contact and
 * group-creation progress, and the result of a QR scan. Creating it connects the socket when a
 * token is stored, registers two socket listeners and starts coroutines that re-read contacts
 * whenever ContactsRepository or ContactBook signal a change. Incoming requests merge rows from
 * the local contact book, whose ids carry an "m:" prefix, with rows from the server; accept and
 * reject use that prefix to pick the local or the server path. The listener fields must stay the
 * same instances, because logout and onCleared remove exactly what init registered.
 */
package ro.lorrevel.messenger.ui.home

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.CryptoService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.crypto.signal.SignalKeyManager
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactBackup
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.GroupsRepository
import ro.lorrevel.messenger.data.model.IncomingRequest
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.SessionManager
import ro.lorrevel.messenger.network.SocketKeepAliveService
import ro.lorrevel.messenger.network.SocketManager

/**
 * The passed context builds the repositories and storage, while only its application context is
 * kept for string lookup and ContactBook calls, so no screen-level context is held here.
 */
class HomeViewModel(context: Context) : ViewModel() {

    private val appContext = context.applicationContext
    private val contactsRepo = ContactsRepository(context)
    private val groupsRepo = GroupsRepository(context)
    private val secureStorage = SecureKeyStorage(context)

    /**
     * Starts from a synchronous repository read; every later update also re-reads the whole list
     * rather than patching it.
     */
    var contacts by mutableStateOf(contactsRepo.getAllContacts())
        private set

    var isCreatingGroup by mutableStateOf(false)
        private set
    var createGroupError by mutableStateOf<String?>(null)
        private set

    var incomingRequests by mutableStateOf<List<IncomingRequest>>(emptyList())
        private set
    var addContactError by mutableStateOf<String?>(null)
        private set
    var addContactSuccess by mutableStateOf<String?>(null)
        private set
    var isAddingContact by mutableStateOf(false)
        private set

    /**
     * Kept as fields so that removal can pass the same function object that was registered; a
     * fresh lambda would not match and the listener would stay attached.
     */
    private val friendRequestListener: (JSONObject) -> Unit = { _ -> loadIncomingRequests() }
    /**
     * optString does not throw on a missing key, so a partial payload still adds a contact before
     * the list is re-read.
     */
    private val friendAcceptedListener: (JSONObject) -> Unit = { json ->
        // Add the newly accepted contact and refresh the list.
        ContactBook.addContact(
            appContext,
            Contact(
                json.optString("id"),
                json.optString("username"),
                json.optString("public_key")
            )
        )
        contacts = contactsRepo.getAllContacts()
    }

    init {
        // Connects only when a token is stored; the listeners below are registered either way.
        secureStorage.getAuthToken()?.let { SocketManager.connect(it) }
        // Listen for realtime notifications of incoming and accepted requests.
        SocketManager.addFriendRequestListener(friendRequestListener)
        SocketManager.addFriendAcceptedListener(friendAcceptedListener)
        // Fills the request list once at startup; later socket events and ContactBook changes call
        // it again.
        loadIncomingRequests()

        // Keep the contact list in sync with anything that writes to
        // ContactsRepository.
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled, so it stops with onCleared or dispose.
            ContactsRepository.changed.collect { contacts = contactsRepo.getAllContacts() }
        }
        // Contact-book changes refresh both contacts and incoming requests.
        viewModelScope.launch {
            ContactBook.changed.collect {
                contacts = contactsRepo.getAllContacts()
                loadIncomingRequests()
            }
        }
        // The import has to finish before the re-read so that imported contacts show up;
        // ensureInitial runs only after both.
        viewModelScope.launch {
            ContactBook.importFromServer(appContext)
            contacts = contactsRepo.getAllContacts()
            ContactBackup.ensureInitial(appContext)
        }
    }

    /**
     * Spreads the varargs into getString as format arguments, e.g. a username filling a
     * placeholder.
     */
    private fun stringRes(id: Int, vararg args: Any?): String {
        return appContext.getString(id, *args)
    }

    /**
     * Every call starts its own coroutine, so with overlapping calls the one that finishes last
     * sets incomingRequests.
     */
    fun loadIncomingRequests() {
        viewModelScope.launch {
            // Requests held by the local contact book.
            val mementoRequests = ContactBook.incoming(appContext).map { entry ->
                IncomingRequest(
                    "m:" + entry.userId,
                    entry.userId,
                    entry.username,
                    entry.publicKey
                )
            }
            // Server requests only in server-list mode. null ==
            // network failure: keep whatever is already on screen.
            val serverRequests = if (ContactBook.serverListActive()) {
                // Only a thrown exception yields null; a non-success HTTP response yields an empty
                // list, which clears the server rows instead of keeping them.
                try {
                    val token = secureStorage.getAuthToken() ?: ""
                    val response = RetrofitClient.api.getIncomingRequests("Bearer $token")
                    if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
                } catch (_: Exception) {
                    null
                }
            } else {
                emptyList()
            }
            // Example: the screen shows [m:A, s1] and the local book now holds A and B; a network
            // exception gives [m:A, m:B, s1], with the stale server row kept.
            if (serverRequests == null) {
                // Replace the local (m:) rows, keep the server rows last seen.
                incomingRequests = mementoRequests + incomingRequests.filter { !it.id.startsWith("m:") }
                return@launch
            }
            // Dedup by peer: a peer already listed locally is not added again,
            // and blocked peers are hidden.
            val mementoPeers = mementoRequests.map { it.from_user_id }.toSet()
            incomingRequests = mementoRequests + serverRequests.filter {
                it.from_user_id !in mementoPeers &&
                    !ContactBook.isBlocked(appContext, it.from_user_id)
            }
        }
    }

    // ── QR contact export/scan ─────────────────────────────────────────────

    /** Outcome of the last QR scan → add handshake, for the UI to show
     *  once then clear. Non-null ⟹ show a dialog with this message. */
    var qrOutcome by mutableStateOf<Pair<String, Boolean>?>(null) // (message, isError)
        private set

    fun clearQrOutcome() { qrOutcome = null }

    /**
     * Scan-to-add: look the QR's username up on the server, check the QR's
     * public key against the server's (a mismatch is refused and reported),
     * pin the contact's identity key in libsignal's store, then send a
     * friend request to that user.
     */
    fun addFromQr(parsed: ContactQr.Parsed?) {
        // A code that did not parse as a contact code is reported without any network call.
        if (parsed == null) {
            qrOutcome = stringRes(R.string.qr_not_contact_code) to true
            return
        }
        viewModelScope.launch {
            try {
                val token = secureStorage.getAuthToken() ?: ""
                val authHeader = "Bearer $token"
                val response = RetrofitClient.api.lookupUser(parsed.username, authHeader)
                val user = response.body()
                if (user == null) {
                    qrOutcome = stringRes(R.string.qr_account_missing, parsed.username) to true
                    return@launch
                }
                // Scanning your own code is shown as a plain message, not an error.
                if (user.id == secureStorage.getUserId()) {
                    qrOutcome = stringRes(R.string.qr_own_code) to false
                    return@launch
                }
                // The check runs before any key is pinned or request sent, so a mismatched key is
                // never stored as verified.
                if (!ContactQr.sameKey(user.public_key, parsed.publicKeyBase64)) {
                    ErrorReporter.report(
                        "contact_qr_key_mismatch",
                        IllegalStateException("cheia din QR diferă de cea de pe server"),
                    )
                    qrOutcome = stringRes(R.string.qr_key_mismatch, user.username) to true
                    return@launch
                }
                // Pin before anything encrypts to them.
                withContext(Dispatchers.IO) {
                    val publicKey = ECPublicKey.fromPublicKeyBytes(Base64.decode(user.public_key, Base64.DEFAULT))
                    val identityKey = IdentityKey(publicKey)
                    SignalKeyManager.store(appContext)?.setVerified(user.id, identityKey, true)
                }
                // The else branch turns any other result, such as NotFound, Self or Failed, into
                // the generic failure message.
                qrOutcome = when (ContactBook.requestUser(appContext, user.id, user.username, user.public_key)) {
                    is ContactBook.SendResult.Sent ->
                        stringRes(R.string.qr_request_sent, user.username) to false
                    ContactBook.SendResult.AlreadyContact ->
                        stringRes(R.string.qr_already_contact, user.username) to false
                    ContactBook.SendResult.AlreadySent ->
                        stringRes(R.string.qr_request_already, user.username) to false
                    else -> stringRes(R.string.request_failed) to true
                }
            } catch (_: Exception) {
                // Catches failures from the lookup, key decoding, pinning and the request alike,
                // and reports all of them as a connection error.
                qrOutcome = stringRes(R.string.error_connection) to true
            }
        }
    }

    /**
     * A blank identifier sets an error and returns before the progress flag is touched.
     */
    fun sendFriendRequest(identifier: String) {
        if (identifier.isBlank()) {
            addContactError = stringRes(R.string.enter_username)
            return
        }

        // Clearing both messages before launching keeps a previous result from showing while the
        // new request is in flight.
        isAddingContact = true
        addContactError = null
        addContactSuccess = null

        viewModelScope.launch {
            try {
                when (val result = ContactBook.request(appContext, identifier)) {
                    is ContactBook.SendResult.Sent -> {
                        addContactSuccess = stringRes(R.string.request_sent_to, result.username)
                    }
                    ContactBook.SendResult.NotFound -> {
                        addContactError = stringRes(R.string.user_not_found)
                    }
                    ContactBook.SendResult.AlreadySent -> {
                        addContactError = stringRes(R.string.request_already_sent)
                    }
                    ContactBook.SendResult.AlreadyContact -> {
                        addContactError = stringRes(R.string.already_contact)
                    }
                    ContactBook.SendResult.Self -> {
                        addContactError = stringRes(R.string.qr_own_code)
                    }
                    ContactBook.SendResult.Failed -> {
                        addContactError = stringRes(R.string.request_send_error)
                    }
                }
            } catch (e: Exception) {
                addContactError = stringRes(R.string.error_connection)
            } finally {
                // Runs on success, error and exception alike, so the progress indicator always
                // ends.
                isAddingContact = false
            }
        }
    }

    fun acceptRequest(requestId: String) {
        viewModelScope.launch {
            // requestId == "m:<peer>" → accept through the local contact book;
            // otherwise accept on the server and add the returned user locally.
            try {
                // "m:" ids come from loadIncomingRequests; the prefix is stripped to get the
                // peer's user id.
                if (requestId.startsWith("m:")) {
                    ContactBook.accept(appContext, requestId.removePrefix("m:"))
                } else {
                    val token = secureStorage.getAuthToken() ?: ""
                    val response = RetrofitClient.api.acceptFriendRequest(requestId, "Bearer $token")
                    // A non-success response adds nothing, yet the list below is still refreshed.
                    if (response.isSuccessful) {
                        val json = response.body()
                        json?.let {
                            val contact = Contact(
                                it.id,
                                it.username,
                                it.public_key
                            )
                            ContactBook.addContact(appContext, contact)
                        }
                    }
                }
            } catch (_: Exception) {
                // Row stays; user can retry.
                return@launch
            }
            // Reached only when the accept did not throw; the re-read picks up the new contact and
            // the reload drops the accepted row.
            try {
                contacts = contactsRepo.getAllContacts()
                loadIncomingRequests()
            } catch (_: Exception) {
            }
        }
    }

    fun rejectRequest(requestId: String) {
        viewModelScope.launch {
            try {
                if (requestId.startsWith("m:")) {
                    ContactBook.reject(appContext, requestId.removePrefix("m:"))
                } else {
                    val token = secureStorage.getAuthToken() ?: ""
                    // The response is not inspected; the list is reloaded whether or not the
                    // server rejected the request.
                    RetrofitClient.api.rejectFriendRequest(requestId, "Bearer $token")
                }
            } catch (_: Exception) {
                return@launch
            }
            try {
                loadIncomingRequests()
            } catch (_: Exception) {
            }
        }
    }

    /** Block an already-accepted contact: remove it from the local
     *  contact store, then record the block in the contact book. */
    fun blockContact(contact: Contact, onDone: () -> Unit = {}) {
        // Local removal and the list update happen at once on the caller's thread; the block is
        // recorded afterwards, and onDone runs only if that call returns normally.
        contactsRepo.removeContact(contact.userId)
        contacts = contactsRepo.getAllContacts()
        viewModelScope.launch {
            ContactBook.block(appContext, contact.userId, contact.username)
            onDone()
        }
    }

    fun clearError() {
        addContactError = null
        addContactSuccess = null
    }

    fun createGroup(name: String, memberUserIds: List<String>, onResult: (Group?) -> Unit) {
        // Either a blank name or no members stops creation; onResult(null) is called synchronously
        // in that case.
        if (name.isBlank() || memberUserIds.isEmpty()) {
            createGroupError = stringRes(R.string.group_name_and_member)
            onResult(null)
            return
        }
        isCreatingGroup = true
        createGroupError = null

        viewModelScope.launch {
            try {
                @Suppress("UNUSED_VARIABLE")
                val token = secureStorage.getAuthToken() ?: ""

                // Members whose clients can't join the group block creation;
                // their names are shown in the error instead.
                val contactList = contactsRepo.getAllContacts()
                val contactByUserId = contactList.associateBy { it.userId }
                // Creation goes ahead only when no member is reported as unsupported; otherwise no
                // group is made at all.
                val unsupported = GroupsV2.unsupported(appContext, memberUserIds)
                if (unsupported.isEmpty()) {
                    // Each member id maps to a display name: the contact's username or, without a
                    // contact, the id's first 8 characters, e.g. "a1b2c3d4e5" becomes "a1b2c3d4".
                    val members = memberUserIds.associateWith { contactByUserId[it]?.username ?: it.take(8) }
                    val groupRecord = GroupsV2.create(appContext, name.trim(), members)
                    // The callback gets the group as read back from groupsRepo by the new record's
                    // id.
                    onResult(groupsRepo.getGroup(groupRecord.id))
                } else {
                    // Unsupported members without a contact entry appear under a generic label
                    // instead of their id.
                    val names = unsupported.joinToString { contactByUserId[it]?.username ?: stringRes(R.string.a_contact) }
                    createGroupError = stringRes(R.string.group_needs_update, names)
                    onResult(null)
                }
            } catch (e: Exception) {
                createGroupError = stringRes(R.string.error_connection)
                onResult(null)
            } finally {
                // Clears the flag after every outcome; onResult has already been called on each
                // path.
                isCreatingGroup = false
            }
        }
    }

    /**
     * Returns null when either stored key is missing; otherwise CryptoService builds the backup on
     * the calling thread.
     */
    fun generateBackup(passphrase: String): String? {
        val privateKey = secureStorage.getPrivateKey() ?: return null
        val publicKey = secureStorage.getPublicKey() ?: return null
        val crypto = CryptoService()
        return crypto.createBackup(privateKey, publicKey, passphrase)
    }

    /**
     * Session invalidation is passed the token before clearSession removes it, so that order must
     * stay.
     */
    fun logout() {
        // Invalidate the session at the server too, then detach the
        // listeners, stop the keep-alive service and disconnect the socket.
        SessionManager.logoutOnServer(secureStorage.getAuthToken())
        SocketManager.removeFriendRequestListener(friendRequestListener)
        SocketManager.removeFriendAcceptedListener(friendAcceptedListener)
        SocketKeepAliveService.stop(appContext)
        SocketManager.disconnect()
        secureStorage.clearSession()
        // The next sign-in seeds the contacts and does its full catch-up again.
        ChatsSyncState.hasSyncedFriendList = false
        ChatsSyncState.hasDoneInitialFullSync = false
    }

    /** The screen is gone: its listeners and collectors stop with it. */
    fun dispose() { onCleared(); viewModelScope.cancel() }

    /**
     * Detaches the same listener instances that init registered, so socket events no longer reach
     * this instance.
     */
    override fun onCleared() {
        super.onCleared()
        SocketManager.removeFriendRequestListener(friendRequestListener)
        SocketManager.removeFriendAcceptedListener(friendAcceptedListener)
    }
}
