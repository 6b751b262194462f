package ro.lorrevel.messenger.call

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.runners.MethodSorters
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.PASSWORD
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.StubServer
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.invite
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.notifications.uniqueName
import ro.lorrevel.messenger.post
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.text
import kotlinx.coroutines.runBlocking
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.Curve
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import ro.lorrevel.messenger.data.local.FirDatabase
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue

private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

/**
 * The other side of a call: an account on the stand-in server whose phone is played by the test
 * over its own socket.io connection (one app per JVM: the app under test is the first side).
 */
class Peer {
    val name = uniqueName("bob")
    val id: String
    val socket: Socket
    val events = ConcurrentLinkedQueue<Pair<String, JSONObject>>()
    val identity: IdentityKeyPair = IdentityKeyPair.generate()
    val publicKey: String = b64(identity.publicKey.publicKey.publicKeyBytes)

    init {
        all.add(this)
        post("auth/register", JSONObject().put("username", name).put("password", PASSWORD).put("publicKey", publicKey)
            .put("inviteCode", invite()).toString())
        val login = JSONObject(post("auth/login", JSONObject().put("identifier", name).put("password", PASSWORD)
            .put("installId", name).put("deviceName", "Telefon").toString()))
        id = login.getString("userId")
        // Signal keys as a real app uploads them, so the app can send this side a message (the call log).
        fun signed(pub: ByteArray) = JSONObject().put("keyId", 1).put("publicKey", b64(pub))
            .put("signature", b64(identity.privateKey.calculateSignature(pub)))
        val keys = JSONObject().put("registrationId", 7).put("signedPreKey", signed(Curve.generateKeyPair().publicKey.serialize()))
            .put("lastResortKyberPreKey", signed(KEMKeyPair.generate(KEMKeyType.KYBER_1024).publicKey.serialize()))
        (URL(StubServer.url + "keys/v3/upload").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer " + login.getString("token"))
            outputStream.use { it.write(keys.toString().toByteArray()) }
            check(responseCode == 200)
        }
        socket = IO.socket(StubServer.url.trimEnd('/'), IO.Options().apply { auth = mapOf("token" to login.getString("token")); forceNew = true })
        for (e in listOf("incomingCall", "callAnswered", "callRejected", "callEnded", "message")) socket.on(e) { events.add(e to it[0] as JSONObject) }
        socket.connect()
    }

    companion object {
        /** The sides made in this JVM, whose sockets go away with their test. */
        val all = ConcurrentLinkedQueue<Peer>()
    }

    fun received(event: String) = events.firstOrNull { it.first == event }?.second

    /** The auth a real app sends with its offer (CallAuth.signOffer). */
    fun signOffer(callee: String, callType: String, sdp: String): String {
        val ts = System.currentTimeMillis()
        val sig = identity.privateKey.calculateSignature("fir-call-offer-v1\n$id\n$callee\n$callType\n$ts\n$sdp".toByteArray())
        return JSONObject().put("v", 1).put("ts", ts).put("sig", b64(sig)).toString()
    }

    /** The auth a real app sends with its answer (CallAuth.signAnswer). */
    fun signAnswer(caller: String, offerSdp: String, answerSdp: String): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(offerSdp.toByteArray()).joinToString("") { "%02x".format(it) }
        val sig = identity.privateKey.calculateSignature("fir-call-answer-v1\n$id\n$caller\n$hash\n$answerSdp".toByteArray())
        return JSONObject().put("v", 1).put("sig", b64(sig)).toString()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// By name: the missed call moves the main clock 46 s on and runs last; the answered call runs before the in-app ring.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class CallTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /** The socket of an earlier test's account lives on in this JVM; a new process starts without one. */
    @Before fun newProcess() = SocketManager.disconnect()

    /**
     * The other side's phone goes away with its test. The sockets of one JVM share one HTTP client, which runs five
     * requests to a host at a time: the open long polls of earlier tests' sides held the later ones' sends back until the
     * server's next ping (up to 25 s).
     */
    @After fun peersHangUp() { Peer.all.forEach { it.socket.close() }; Peer.all.clear() }

    private fun signedInWithPeer(): Pair<String, Peer> {
        rule.register(uniqueName("ana"))
        rule.await(text(R.string.filter_all))
        val peer = Peer()
        rule.waitUntil(10_000) { peer.socket.connected() && SocketManager.isConnected }
        return SecureKeyStorage(app).getUserId()!! to peer
    }

    /** Runs the main looper (the call posts its steps there) until [done]. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }

    private fun awaitEvent(peer: Peer, event: String): JSONObject {
        waitFor { peer.received(event) != null }
        return peer.received(event)!!
    }

    private fun call(peer: Peer): CallViewModel {
        lateinit var vm: CallViewModel
        rule.runOnUiThread { vm = CallViewModel(app, peer.id, peer.name, "audio", isIncoming = false) }
        return vm
    }

    @Test
    fun callIsOfferedRingsOnTheOtherSideAndIsHungUp() {
        val (me, peer) = signedInWithPeer()
        val vm = call(peer)
        val offer = awaitEvent(peer, "incomingCall")
        assertEquals(me, offer.getString("fromUserId"))
        assertEquals("audio", offer.getString("callType"))
        assertTrue(offer.getString("sdp").startsWith("v=0"))
        assertEquals(CallState.CALLING, vm.callState)
        rule.runOnUiThread { vm.endCall() }
        assertEquals(me, awaitEvent(peer, "callEnded").getString("fromUserId"))
        assertEquals(CallState.ENDED, vm.callState)
    }

    @Test
    fun signedAnswerConnectsTheCallAndATamperedOneIsRefused() {
        val (me, peer) = signedInWithPeer()
        ContactBook.addContact(app, Contact(peer.id, peer.name, peer.publicKey))
        val vm = call(peer)
        val offer = awaitEvent(peer, "incomingCall").getString("sdp")
        val answer = "v=0\r\no=- 2 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n" +
            "a=candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host\r\n"
        val auth = peer.signAnswer(me, offer, answer)
        // Relayed in order: an answer whose SDP no longer matches its signature is dropped (the call would
        // otherwise connect to it and ignore the real one, whose candidate alone brings the media up).
        peer.socket.emit("callAnswer", JSONObject().put("receiverId", me).put("sdp", answer.substringBefore("a=candidate")).put("auth", auth))
        peer.socket.emit("callAnswer", JSONObject().put("receiverId", me).put("sdp", answer).put("auth", auth))
        waitFor { vm.mediaConnected }
        assertEquals(CallState.CONNECTED, vm.callState)
        rule.runOnUiThread { vm.endCall() }
        assertEquals(me, awaitEvent(peer, "callEnded").getString("fromUserId"))
    }

    @Test
    fun declinedCallEndsOnBothSides() {
        val (me, peer) = signedInWithPeer()
        // The app calls, the other side declines: the app's call ends.
        val vm = call(peer)
        awaitEvent(peer, "incomingCall")
        peer.socket.emit("callReject", JSONObject().put("receiverId", me))
        waitFor { vm.callState == CallState.ENDED }
        // The other side calls, the app declines from the notification: the caller hears it.
        peer.socket.emit("callOffer", JSONObject().put("receiverId", me).put("sdp", offerSdp).put("callType", "audio"))
        app.sendBroadcast(Intent(app, CallDeclineReceiver::class.java)
            .putExtra("from_user_id", peer.id).putExtra("call_type", "audio"))
        assertEquals(me, awaitEvent(peer, "callRejected").getString("fromUserId"))
        // The declined call is logged in both chats: sent to the caller and kept in the app's chat with it.
        assertEquals("call", awaitEvent(peer, "message").getString("message_type"))
        waitFor { runBlocking { FirDatabase.getInstance(app).messageDao().getConversation(peer.id) }.any { it.messageType == "call" } }
    }

    @Test
    fun theOpenAppRingsForAnIncomingCall() {
        val (me, peer) = signedInWithPeer()
        ContactBook.addContact(app, Contact(peer.id, peer.name, peer.publicKey))
        peer.socket.emit("callOffer", JSONObject().put("receiverId", me).put("sdp", offerSdp).put("callType", "audio")
            .put("auth", peer.signOffer(me, "audio", offerSdp)))
        // The open app shows the ringing call itself, with accept and decline.
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription(text(R.string.accept))).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription(text(R.string.decline))).performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription(text(R.string.accept))).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun unansweredCallLeavesAMissedCallNotification() {
        rule.register(uniqueName("ana"))
        rule.await(text(R.string.filter_all))
        val peer = Peer()
        // The app in the background rings through the ringing service, started as the live call listener starts it.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        Robolectric.buildService(IncomingCallService::class.java, Intent(app, IncomingCallService::class.java)
            .putExtra("from_user_id", peer.id).putExtra("from_username", peer.name).putExtra("call_type", "audio").putExtra("sdp", offerSdp))
            .create().startCommand(0, 1)
        // Nobody answers within 45 s.
        ShadowLooper.idleMainLooper(46, TimeUnit.SECONDS)
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(text(R.string.missed_call) in notes.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    private val offerSdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
}
