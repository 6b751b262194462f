package ro.lorrevel.messenger.call

import android.content.Intent
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
import ro.lorrevel.messenger.invite
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.notifications.uniqueName
import ro.lorrevel.messenger.post
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.text
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The other side of a call: an account on the stand-in server whose phone is played by the test
 * over its own socket.io connection (one app per JVM: the app under test is the first side).
 */
class Peer {
    val name = uniqueName("bob")
    val id: String
    val socket: Socket
    val events = ConcurrentLinkedQueue<Pair<String, JSONObject>>()

    init {
        post("auth/register", JSONObject().put("username", name).put("password", PASSWORD).put("publicKey", "cheie")
            .put("inviteCode", invite()).toString())
        val login = JSONObject(post("auth/login", JSONObject().put("identifier", name).put("password", PASSWORD)
            .put("installId", name).put("deviceName", "Telefon").toString()))
        id = login.getString("userId")
        socket = IO.socket(StubServer.url.trimEnd('/'), IO.Options().apply { auth = mapOf("token" to login.getString("token")); forceNew = true })
        for (e in listOf("incomingCall", "callAnswered", "callRejected", "callEnded")) socket.on(e) { events.add(e to it[0] as JSONObject) }
        socket.connect()
    }

    fun received(event: String) = events.firstOrNull { it.first == event }?.second
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /** The socket of an earlier test's account lives on in this JVM; a new process starts without one. */
    @Before fun newProcess() = SocketManager.disconnect()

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
    }

    private val offerSdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
}
