/*
 * Keeps one shared Socket.IO connection for the app and passes its server events on to single
 * callbacks and to listener lists. connect builds the socket once per token and attaches every
 * event handler. On each connect it re-sends presence visibility, app state and presence
 * subscriptions from fields that the setters keep current. Incoming messages take one of three
 * paths: sealed ones are opened locally, opaque sync ones are opened on a serial background scope,
 * and the rest pass through unchanged. disconnect detaches all handlers and clears the socket, so
 * the next connect builds a new one.
 */
package ro.lorrevel.messenger.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.ui.auth.LoginRequests

object SocketManager {
    /**
     * Null until connect creates it and again after disconnect. Nearly every send goes through
     * socket?., so a call made while it is null is dropped without any signal; only sendMessage
     * and sendRaw report that case.
     */
    private var socket: Socket? = null
    /**
     * A copy-on-write list lets dispatch iterate on a socket thread while other threads add or
     * remove listeners.
     */
    private val messageListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    /**
     * Needed to open sealed and opaque sync messages and to look up access keys. While it is null,
     * sealed messages are dropped, opaque sync messages reach listeners as raw objects, and
     * accessKeyFor returns null without caching it.
     */
    @Volatile var appContext: Context? = null

    /** Handshake respins cu eroare de autentificare; primește token-ul folosit. */
    @Volatile var onAuthFailed: ((String) -> Unit)? = null
    /** Serverul a semnalat o cerere de recuperare. */
    var onRecoveryRequested: (() -> Unit)? = null
    /** Serverul a anunțat ștergerea planificată a contului; primește `dueAt`,
     *  dacă există. */
    var onDeletionRequested: ((String?) -> Unit)? = null
    /** Cerere nouă de logare de pe alt dispozitiv; primește numele
     *  dispozitivului, dacă există. */
    var onLoginRequested: ((String?) -> Unit)? = null
    /** Lista de dispozitive s-a schimbat. */
    @Volatile var onDevicesChanged: ((JSONObject?) -> Unit)? = null
    /** Serverul a închis conexiunea ("io server disconnect"); primește
     *  token-ul folosit. */
    @Volatile var onServerDisconnect: ((String) -> Unit)? = null
    /**
     * The last value given to setAppActive, re-sent as appState on every connect; it is false
     * until the first call.
     */
    @Volatile private var appActive: Boolean = false

    /**
     * Calls the listeners in list order with the same value. An exception from one listener is
     * reported and does not stop the rest. It runs on the thread that delivered the socket event,
     * or on opaqueSyncScope for opened sync messages.
     */
    private fun <T> dispatch(listeners: List<(T) -> Unit>, value: T) {
        listeners.forEach {
            try {
                it(value)
            } catch (e: Exception) {
                ErrorReporter.report("socket_listener_failed", e)
            }
        }
    }

    /**
     * False both when no socket exists and when one exists but is not connected.
     */
    val isConnected: Boolean get() = socket?.connected() == true

    /** Suspendă până conexiunea socket e activă (sau expiră). */
    suspend fun awaitConnected(timeoutMs: Long): Boolean {
        // Fast path: an already connected socket returns without registering any listener.
        if (isConnected) return true
        // withTimeoutOrNull yields null when the time runs out, and the elvis at the end turns
        // that into false.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                val s = socket
                // With no socket nothing could ever connect, so the call returns false at once
                // instead of waiting out the timeout.
                if (s == null) { cont.resume(false); return@suspendCancellableCoroutine }
                // Listener de unică folosință; anularea (timeout sau cancel)
                // îl îndepărtează -- fără scurgeri.
                val done = AtomicBoolean(false)
                // lateinit lets the listener refer to itself, so it can unregister itself from
                // inside its own body.
                lateinit var l: Emitter.Listener
                l = Emitter.Listener {
                    s.off(Socket.EVENT_CONNECT, l)
                    // done stops a second resume when both the real connect event and the direct
                    // call below fire for the same wait.
                    if (done.compareAndSet(false, true) && cont.isActive) cont.resume(true)
                }
                s.on(Socket.EVENT_CONNECT, l)
                // The socket may have connected before the listener was registered.
                if (s.connected()) l.call()
                cont.invokeOnCancellation { s.off(Socket.EVENT_CONNECT, l) }
            }
        } ?: false
    }
    // Implicit "https://messenger.example"; ServerConfig îl poate înlocui.
    private val SOCKET_URL: String get() = ServerConfig.socketUrl

    /**
     * The checks run in order. An existing, unconnected socket built for a different token is
     * discarded. A connected socket is kept as it is, even if the token differs. An existing,
     * unconnected socket with the same token is only reconnected. A new socket is built with the
     * token in the handshake auth only when none is left.
     */
    fun connect(token: String) {
        if (socket != null && token != socketToken && (socket?.connected() != true)) {
            disconnect()
        }
        if (socket?.connected() == true) return
        if (socket != null) {
            socket?.connect()
            return
        }

        // With reconnection on, the library retries by itself and the handlers below stay
        // attached. That is why the connect handler re-sends state on every connect, not only the
        // first.
        val options = IO.Options().apply {
            auth = mapOf("token" to token)
            reconnection = true
        }
        socket = IO.socket(SOCKET_URL, options)
        // Recorded so that the next connect call can tell whether the requested token matches the
        // one this socket was built with.
        socketToken = token

        // Handshake-ul eșuat cu "Autentificare eșuată" înseamnă token respins.
        socket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val err = args.getOrNull(0) as? JSONObject
            // Only this exact message counts as a rejected token; any other connect error is
            // ignored here. The token passed on is the one this socket was built with.
            if (err?.optString("message") == "Autentificare eșuată") {
                onAuthFailed?.invoke(token)
            }
        }
        // Runs on the first connect and on every automatic reconnect, so the server always gets
        // the latest values held in the fields.
        socket?.on(Socket.EVENT_CONNECT) {
            println("Fir: socket conectat")
            // re-emite starea curentă (vizibilitate, app activ/inactiv) după reconectare
            socket?.emit("setPresenceVisibility", JSONObject().put("visible", presenceVisible))
            socket?.emit("appState", JSONObject().put("active", appActive))
            // re-emite abonările de prezență după reconectare
            for (userId in presenceSubscriptions) {
                // presenceTarget is recomputed for every subscription, so the access key comes
                // from the 30-second cache or from a fresh lookup.
                socket?.emit("subscribePresence", presenceTarget(userId))
            }
        }
        socket?.on("readSync") { args ->
            (args.getOrNull(0) as? JSONObject)?.let { dispatch(readSyncListeners, it) }
        }
        // Each single callback is wrapped, so an exception in app code is reported and not thrown
        // out of the socket handler.
        socket?.on("recoveryRequested") {
            try {
                onRecoveryRequested?.invoke()
            } catch (e: Exception) {
                ErrorReporter.report("socket_listener_failed", e)
            }
        }
        socket?.on("loginRequestClosed") {
            // The event payload is not read; only the fact that a change happened is signalled.
            LoginRequests.changed.tryEmit(Unit)
        }
        socket?.on("accountDeletionRequested") { args ->
            try {
                // dueAt is null when the payload is missing or is not a JSONObject.
                onDeletionRequested?.invoke((args.getOrNull(0) as? JSONObject)?.optStringOrNull("dueAt"))
            } catch (e: Exception) {
                ErrorReporter.report("socket_listener_failed", e)
            }
        }
        socket?.on("loginRequested") { args ->
            try {
                onLoginRequested?.invoke((args.getOrNull(0) as? JSONObject)?.optStringOrNull("deviceName"))
            } catch (e: Exception) {
                ErrorReporter.report("socket_listener_failed", e)
            }
        }
        socket?.on("devicesChanged") { args ->
            try {
                onDevicesChanged?.invoke(args.getOrNull(0) as? JSONObject)
            } catch (e: Exception) {
                ErrorReporter.report("socket_listener_failed", e)
            }
        }

        socket?.on("presence") { args ->
            (args.getOrNull(0) as? JSONObject)?.let { dispatch(presenceListeners, it) }
        }
        socket?.on("typing") { args ->
            (args.getOrNull(0) as? JSONObject)?.let { dispatch(typingListeners, it) }
        }
        socket?.on(Socket.EVENT_DISCONNECT) { args ->
            println("Fir: socket deconectat")
            // doar disconnect-ul iniţiat de server ajunge la callback;
            // celelalte motive ("transport close" etc.) sunt ignorate aici.
            if (args.getOrNull(0) == "io server disconnect") {
                try {
                    onServerDisconnect?.invoke(token)
                } catch (e: Exception) {
                    ErrorReporter.report("socket_listener_failed", e)
                }
            }
        }
        // Events whose first argument is not a JSONObject are ignored.
        socket?.on("message") { args ->
            if (args.isNotEmpty() && args[0] is JSONObject) {
                val raw = args[0] as JSONObject
                // Sealed path: a message that cannot be opened (synthetic returns null) is
                // dropped. An opened one is stored and queued as delivered before any listener
                // sees it.
                if (SealedSender.isSealed(raw)) {
                    // Mesaj sigilat: se deschide local, se memorează, apoi se livrează.
                    val ctx = appContext ?: return@on
                    val synth = SealedSender.synthetic(ctx, raw) ?: return@on
                    SealedSender.remember(ctx, synth)
                    SealedSender.queueDelivered(ctx, synth)
                    dispatch(messageListeners, synth)
                } else {
                    val ctx = appContext
                    // A SecureKeyStorage is created for each message to read the current user id
                    // for the opaque sync check.
                    if (ctx != null && SealedSender.isOpaqueSync(raw, SecureKeyStorage(ctx).getUserId())) {
                        // Sync opac: deschiderea se serializează pe scope-ul
                        // dedicat, în afara firului socket-ului.
                        opaqueSyncScope.launch {
                            // Because the scope runs one job at a time, a repeat of the same id is
                            // checked only after the earlier open has finished. A stored result is
                            // then dispatched again instead of being opened a second time.
                            val seen = SealedSender.alreadyOpened(ctx, raw.optString("id"))
                            if (seen != null) { dispatch(messageListeners, seen); return@launch }
                            // A sync message that cannot be opened is dropped silently.
                            val opened = SealedSender.openSync(ctx, raw) ?: return@launch
                            dispatch(messageListeners, opened)
                        }
                    } else {
                        // Plain path: listeners receive the object exactly as the server sent it.
                        dispatch(messageListeners, raw)
                    }
                }
            }
        }
        socket?.on("messageDelivered") { args ->
            val data = args.getOrNull(0) as? JSONObject ?: return@on
            // optString returns an empty string for a missing key, so a payload without messageId
            // reaches no listener.
            val messageId = data.optString("messageId").takeIf { it.isNotEmpty() } ?: return@on
            dispatch(messageDeliveredListeners, messageId)
        }
        socket?.on("messagesSeen") { args ->
            val data = args.getOrNull(0) as? JSONObject ?: return@on
            val array = data.optJSONArray("messageIds") ?: return@on
            // For example, {"messageIds":["a","b"]} gives the listeners ["a","b"]; a payload
            // without the array sends nothing.
            val ids = (0 until array.length()).map { array.getString(it) }
            dispatch(messagesSeenListeners, ids)
        }
        socket?.on("contactRequest") { args ->
            (args.getOrNull(0) as? JSONObject)?.let { dispatch(friendRequestListeners, it) }
        }
        socket?.on("contactAccepted") { args ->
            (args.getOrNull(0) as? JSONObject)?.let { dispatch(friendAcceptedListeners, it) }
        }
        socket?.on("incomingCall") { args ->
            (args.getOrNull(0) as? JSONObject)?.let { dispatch(incomingCallListeners, it) }
        }
        socket?.on("callAnswered") { args ->
            (args.getOrNull(0) as? JSONObject)?.let { dispatch(callAnsweredListeners, it) }
        }
        socket?.on("iceCandidate") { args ->
            (args.getOrNull(0) as? JSONObject)?.let { dispatch(callIceCandidateListeners, it) }
        }
        socket?.on("callRejected") { args ->
            (args.getOrNull(0) as? JSONObject)?.let { dispatch(callRejectedListeners, it) }
        }
        socket?.on("callEnded") { args ->
            (args.getOrNull(0) as? JSONObject)?.let { dispatch(callEndedListeners, it) }
        }

        // Called only after every handler is attached, so no early event arrives before its
        // handler exists.
        socket?.connect()
    }

    /**
     * Reports exactly once through onResult. It reports false at once when not connected, and
     * false on an error reply or a timeout. On a good ACK it reports true with the server message
     * id. Null optional arguments are left out of the payload instead of being sent as null.
     */
    fun sendMessage(
        clientMessageId: String,
        receiverId: String? = null,
        ciphertext: String,
        messageType: String = "text",
        attachmentPath: String? = null,
        attachmentSize: Long? = null,
        protocolVersion: Int,
        ratchetEnvelope: String? = null,
        groupId: String? = null,
        onServerTime: ((String?) -> Unit)? = null,
        onResult: (success: Boolean, serverMessageId: String?) -> Unit
    ) {
        // The local copy makes the null check and the emit use the same instance even if
        // disconnect runs on another thread in between.
        val socket = socket
        if (socket == null || !socket.connected()) {
            onResult(false, null)
            return
        }
        val payload = JSONObject().apply {
            put("clientMessageId", clientMessageId)
            if (receiverId != null) put("receiverId", receiverId)
            if (groupId != null) put("groupId", groupId)
            put("ciphertext", ciphertext)
            put("messageType", messageType)
            if (attachmentPath != null) put("attachmentPath", attachmentPath)
            if (attachmentSize != null) put("attachmentSize", attachmentSize)
            put("protocolVersion", protocolVersion)
            if (ratchetEnvelope != null) put("ratchetEnvelope", ratchetEnvelope)
        }
        // timeout pe trimitere: dacă ACK-ul nu vine la timp se raportează
        // eșec; un ACK sosit ulterior e ignorat.
        val settled = AtomicBoolean(false)
        // The timeout runs on the main thread, while the ACK arrives on a socket thread. onResult
        // can therefore be called on either one, and the settled flag decides which one wins.
        val timeout = java.lang.Runnable {
            if (settled.compareAndSet(false, true)) onResult(false, null)
        }
        timeoutHandler.postDelayed(timeout, SEND_TIMEOUT_MS)
        socket.emit("sendMessage", payload, Ack { args ->
            timeoutHandler.removeCallbacks(timeout)
            if (!settled.compareAndSet(false, true)) return@Ack // timeout a bătut primul
            val response = args.getOrNull(0) as? JSONObject
            // Any error key means failure, whatever else the response contains.
            if (response == null || response.has("error")) {
                onResult(false, null)
            } else {
                // If message is absent, onServerTime gets null and onResult gets (true, null). The
                // text "null" is filtered out because optString turns a JSON null into that
                // string.
                val msgObj = response.optJSONObject("message")
                // created_at al serverului, dacă e prezent
                onServerTime?.invoke(msgObj?.optString("created_at")?.takeIf { it.isNotBlank() && it != "null" })
                onResult(true, msgObj?.optString("id"))
            }
        })
    }

    /** Trimite payload-ul brut și așteaptă ACK-ul socket-ului; null = lipsă
     *  de conexiune, termen depășit sau răspuns care nu e obiect JSON. */
    suspend fun sendRaw(payload: JSONObject): JSONObject? {
        // Uses the same sendMessage event with a fixed 15 second limit. If the limit passes first,
        // a late ACK finds the continuation inactive and is dropped.
        val socket = socket ?: return null
        if (!socket.connected()) return null
        return withTimeoutOrNull(15_000) {
            suspendCancellableCoroutine { cont ->
                socket.emit("sendMessage", payload, Ack { args ->
                    if (cont.isActive) cont.resume(args.getOrNull(0) as? JSONObject)
                })
            }
        }
    }

    /**
     * The silent form adds a second argument with silent=true; the plain form sends only the id.
     */
    fun acknowledgeMessage(messageId: String, silent: Boolean = false) {
        if (silent) socket?.emit("ack", messageId, JSONObject().put("silent", true))
        else socket?.emit("ack", messageId)
    }

    /**
     * `receipt`: dacă se cere și confirmarea de citire; `conversations` se
     * trimite doar când nu e goală.
     */
    fun sendMessagesSeen(messageIds: List<String>, receipt: Boolean = true, conversations: List<String> = emptyList()) {
        // An empty id list sends nothing at all, whatever receipt and conversations hold.
        if (messageIds.isNotEmpty()) {
            socket?.emit("markSeen", JSONObject().apply {
                put("messageIds", JSONArray(messageIds))
                put("receipt", receipt)
                if (conversations.isNotEmpty()) put("conversations", JSONArray(conversations))
            })
        }
    }

    // ── sincronizare între dispozitive ───────────────────────────────────
    private val readSyncListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()

    // Scope serial pentru deschiderea mesajelor sync opace.
    private val opaqueSyncScope = CoroutineScope(
        Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

    /**
     * Each list below is fed by its own socket event handler in connect and changed only through
     * its matching add and remove functions.
     */
    private val messageDeliveredListeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val messagesSeenListeners = CopyOnWriteArrayList<(List<String>) -> Unit>()
    private val friendRequestListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val friendAcceptedListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val incomingCallListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val callAnsweredListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val callIceCandidateListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val callRejectedListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val callEndedListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    // timeout-urile de trimitere rulează pe firul principal
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Used only by sendMessage; sendRaw has its own literal limit of the same length.
     */
    private const val SEND_TIMEOUT_MS = 15_000L

    /** Listeneri pentru evenimentele `readSync`. */
    fun addReadSyncListener(listener: (JSONObject) -> Unit) { readSyncListeners.add(listener) }
    fun removeReadSyncListener(listener: (JSONObject) -> Unit) { readSyncListeners.remove(listener) }

    /** Confirmă serverului livrarea unui apel; id-urile goale sunt ignorate. */
    fun acknowledgeCallDelivered(callId: String?) {
        // Null, empty and whitespace-only ids send nothing.
        if (!callId.isNullOrBlank()) socket?.emit("callDelivered", callId)
    }

    // ── call signaling ───────────────────────────────────────────────────
    // Cache de access key per contact, valabil 30 s.
    private val akCache = ConcurrentHashMap<String, Pair<Long, String?>>()
    /**
     * Results are cached for 30 seconds, null ones included, so a failed or missing lookup is not
     * repeated inside that window. For example, a key fetched at t=0 is reused up to t=29 999 ms
     * and fetched again from t=30 000 ms. An exception in the lookup is cached as null.
     */
    private fun accessKeyFor(userId: String): String? {
        val hit = akCache[userId]; val now = System.currentTimeMillis()
        if (hit != null && now - hit.first < 30_000) return hit.second
        val ctx = appContext ?: return null
        val ak = try {
            SealedSender.contactAccessKey(ctx, userId)
        } catch (e: Exception) {
            null
        }
        akCache[userId] = Pair(System.currentTimeMillis(), ak)
        return ak
    }
    /**
     * Puts ak into the given object only when a key was found, and returns that same object so
     * callers can keep chaining put.
     */
    private fun withAk(obj: JSONObject, userId: String): JSONObject {
        accessKeyFor(userId)?.let { obj.put("ak", it) }
        return obj
    }

    /**
     * auth is left out when null; isRetry is always sent and is false by default.
     */
    fun sendCallOffer(receiverId: String, sdp: String, callType: String, auth: String?, isRetry: Boolean = false) {
        val payload = withAk(JSONObject(), receiverId).put("receiverId", receiverId).put("sdp", sdp).apply {
            auth?.let { put("auth", it) }; put("callType", callType); put("isRetry", isRetry)
        }
        socket?.emit("callOffer", payload)
    }

    fun sendCallAnswer(receiverId: String, sdp: String, auth: String?) {
        val payload = withAk(JSONObject(), receiverId).put("receiverId", receiverId).put("sdp", sdp).apply { auth?.let { put("auth", it) } }
        socket?.emit("callAnswer", payload)
    }

    fun sendIceCandidate(receiverId: String, sdpMid: String, sdpMLineIndex: Int, candidate: String) {
        // The candidate goes as a nested object inside the payload, not as top-level fields.
        val c = JSONObject().put("sdpMid", sdpMid).put("sdpMLineIndex", sdpMLineIndex).put("candidate", candidate)
        val payload = withAk(JSONObject(), receiverId).put("receiverId", receiverId).put("candidate", c)
        socket?.emit("iceCandidate", payload)
    }

    fun sendCallReject(receiverId: String) {
        socket?.emit("callReject", withAk(JSONObject(), receiverId).put("receiverId", receiverId))
    }

    fun sendCallEnd(receiverId: String) {
        socket?.emit("callEnd", withAk(JSONObject(), receiverId).put("receiverId", receiverId))
    }

    /** Anunță serverului dacă aplicația e activă; starea se re-emite la reconectare. */
    fun setAppActive(active: Boolean) {
        // The value is stored before the emit, so it is re-sent on the next connect even if no
        // socket exists right now.
        appActive = active
        socket?.emit("appState", JSONObject().put("active", active))
    }

    // Presenţă/typing -- prin același socket; abonările și vizibilitatea
    // se re-emit la fiecare conectare.
    private val presenceListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val typingListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()

    private val presenceSubscriptions = ConcurrentHashMap.newKeySet<String>()

    /**
     * Starts as visible; this is what the connect handler sends until setPresenceVisible is
     * called.
     */
    @Volatile private var presenceVisible: Boolean = true

    /** Setează vizibilitatea prezenței; valoarea se re-emite la reconectare. */
    fun setPresenceVisible(visible: Boolean) {
        presenceVisible = visible
        socket?.emit("setPresenceVisibility", JSONObject().put("visible", visible))
    }

    /** Ținta abonării: {userId, ak} dacă există access key, altfel doar userId. */
    private fun presenceTarget(userId: String): Any {
     // The result has one of two shapes: an object with userId and ak when a key exists, otherwise
     // the bare userId string.
     val ak = accessKeyFor(userId)
     return if (ak != null) JSONObject().put("userId", userId).put("ak", ak) else userId
    }

    /** Abonarea se reține și se re-emite la fiecare conectare. */
    fun subscribePresence(userId: String) {
        // The id is kept in the set even with no socket, so it is subscribed on the next connect.
        // The set ignores duplicates, but the emit is repeated.
        presenceSubscriptions.add(userId)
        socket?.emit("subscribePresence", presenceTarget(userId))
    }
    fun unsubscribePresence(userId: String) {
        presenceSubscriptions.remove(userId)
        // Removing the id stops re-subscription on later connects. The unsubscribe always sends
        // the bare id, never with an access key.
        socket?.emit("unsubscribePresence", userId)
    }
    /** Trimite starea de typing către destinatar, cu access key dacă există. */
    fun sendTyping(receiverId: String, isTyping: Boolean) {
        socket?.emit("typing", withAk(JSONObject(), receiverId).put("receiverId", receiverId).put("isTyping", isTyping))
    }
    fun addPresenceListener(listener: (JSONObject) -> Unit) { presenceListeners.add(listener) }
    fun removePresenceListener(listener: (JSONObject) -> Unit) { presenceListeners.remove(listener) }
    fun addTypingListener(listener: (JSONObject) -> Unit) { typingListeners.add(listener) }
    fun removeTypingListener(listener: (JSONObject) -> Unit) { typingListeners.remove(listener) }

    fun addIncomingCallListener(listener: (JSONObject) -> Unit) { incomingCallListeners.add(listener) }
    fun addCallAnsweredListener(listener: (JSONObject) -> Unit) { callAnsweredListeners.add(listener) }

    fun removeIncomingCallListener(listener: (JSONObject) -> Unit) { incomingCallListeners.remove(listener) }
    fun removeCallAnsweredListener(listener: (JSONObject) -> Unit) { callAnsweredListeners.remove(listener) }
    fun removeCallIceCandidateListener(listener: (JSONObject) -> Unit) { callIceCandidateListeners.remove(listener) }
    fun removeCallRejectedListener(listener: (JSONObject) -> Unit) { callRejectedListeners.remove(listener) }
    fun removeCallEndedListener(listener: (JSONObject) -> Unit) { callEndedListeners.remove(listener) }

    fun addCallIceCandidateListener(listener: (JSONObject) -> Unit) { callIceCandidateListeners.add(listener) }
    fun addCallRejectedListener(listener: (JSONObject) -> Unit) { callRejectedListeners.add(listener) }
    fun addCallEndedListener(listener: (JSONObject) -> Unit) { callEndedListeners.add(listener) }

    fun addMessageListener(listener: (JSONObject) -> Unit) {
        messageListeners.add(listener)
    }

    fun removeMessageListener(listener: (JSONObject) -> Unit) {
        messageListeners.remove(listener)
    }

    fun addMessageDeliveredListener(listener: (String) -> Unit) {
        messageDeliveredListeners.add(listener)
    }

    fun removeMessageDeliveredListener(listener: (String) -> Unit) {
        messageDeliveredListeners.remove(listener)
    }

    fun addMessagesSeenListener(listener: (List<String>) -> Unit) {
        messagesSeenListeners.add(listener)
    }

    fun removeMessagesSeenListener(listener: (List<String>) -> Unit) {
        messagesSeenListeners.remove(listener)
    }

    fun addFriendRequestListener(listener: (JSONObject) -> Unit) {
        friendRequestListeners.add(listener)
    }

    fun removeFriendRequestListener(listener: (JSONObject) -> Unit) {
        friendRequestListeners.remove(listener)
    }

    fun addFriendAcceptedListener(listener: (JSONObject) -> Unit) {
        friendAcceptedListeners.add(listener)
    }

    fun removeFriendAcceptedListener(listener: (JSONObject) -> Unit) {
        friendAcceptedListeners.remove(listener)
    }

    /**
     * Does nothing when no socket exists; only connect can build a new one.
     */
    fun reconnect() { socket?.connect() }

    fun disconnect() {
        // All handlers are removed before disconnecting, so none of this socket's handlers run for
        // its own shutdown. connect attaches fresh handlers to the next socket.
        socket?.off()
        socket?.disconnect()
        socket = null
        socketToken = null
    }
    /**
     * The token the current socket was built with; it is null whenever socket is null.
     */
    @Volatile private var socketToken: String? = null
}
