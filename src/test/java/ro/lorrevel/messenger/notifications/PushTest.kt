package ro.lorrevel.messenger.notifications

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.MainActivity
import ro.lorrevel.messenger.PASSWORD
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.StubServer
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.awaitUntil
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.ui.auth.AuthUiState
import ro.lorrevel.messenger.ui.auth.LoginViewModel
import ro.lorrevel.messenger.ui.chat.ChatViewModel
import ro.lorrevel.messenger.ui.chat.befriend

fun uniqueName(prefix: String) = prefix + UUID.randomUUID().toString().take(6)

/** From the chats list: the contacts screen. */
internal fun AndroidComposeTestRule<*, *>.openContacts() {
    await(text(R.string.filter_all))
    onNode(hasContentDescription(text(R.string.contacts))).performClick()
    await(text(R.string.notes_to_self))
}

internal fun AndroidComposeTestRule<*, *>.back() {
    runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** The push service as the host runs it. */
internal fun pushService(): FirMessagingService = Robolectric.buildService(FirMessagingService::class.java).create().get()

/**
 * [a] and [b] are friends; [b] signs in on this phone, whose push token (as Play services hand it) goes to the
 * server at sign-in. Then the app goes away (no socket, activity stopped) and [a] writes [message] ([friendWrites]);
 * [b] stays signed in. Returns [b] as [a]'s contact.
 */
internal fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.friendWritesWhileAway(a: String, b: String, message: String): Contact {
    befriend(a, b)
    back()
    logout()
    FirebaseMessaging.deviceToken = "fcm-$b"
    login(b); await(text(R.string.filter_all))
    // Each account keeps its own contacts: b's holds a (the acceptance reached b) before the app goes away.
    waitFor { ContactsRepository(app).getAllContacts().any { it.username == a } }
    // b's phone ends its catch-up (the list's progress bar goes) before a's phone, played in this process, signs in.
    awaitUntil { onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
    val keys = SecureKeyStorage(app)
    val bContact = Contact(keys.getUserId()!!, b, keys.getPublicKey()!!)
    activityRule.scenario.moveToState(Lifecycle.State.CREATED)
    friendWrites(a, bContact, message)
    return bContact
}

/** [a], on a phone of its own (played here by the app's sign-in and chat code), writes [message] to [b], who is signed in again after. */
internal fun friendWrites(a: String, b: Contact, message: String) {
    SocketManager.disconnect()
    signIn(a)
    val keys = SecureKeyStorage(app)
    SocketManager.connect(keys.getAuthToken()!!)
    waitFor { SocketManager.isConnected }
    val chat = ChatViewModel(app, b, false)
    chat.sendMessage(message)
    waitFor { chat.messages.any { it.text == message && it.serverId != null } }
    chat.dispose()
    SocketManager.disconnect()
    signIn(b.username)
}

/** Signs in in the background, with the app's own sign-in code. */
private fun signIn(name: String) {
    val vm = LoginViewModel(app)
    vm.login(name, PASSWORD)
    waitFor { vm.uiState == AuthUiState.Success }
}

/** Waits for [condition], running the main thread's posted work meanwhile (with the activity stopped, Compose's idling waits on it). */
internal fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The texts of the message notifications from [sender]. */
internal fun notified(sender: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    .mapNotNull { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }
    .flatMap { style -> style.messages.filter { it.person?.name == sender }.map { it.text.toString() } }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /** The socket of an earlier test's account lives on in this JVM; a new process starts without one. */
    @Before fun newProcess() = SocketManager.disconnect()

    @Test
    fun pushWhileAwayShowsTheFriendsMessage() {
        // The level that shows the text, as chosen under Settings, notification content.
        MessageNotifier.setContent(app, MessageNotifier.Content.FULL)
        val a = uniqueName("ana"); val b = uniqueName("bob")
        val bContact = rule.friendWritesWhileAway(a, b, "Ne vedem la 5?")
        // The server took b's token at sign-in and handed the push service a push for it.
        val pushes = JSONArray(URL(StubServer.url + "stub/pushes").readText())
        val sent = (0 until pushes.length()).map { pushes.getJSONObject(it) }.last { it.getString("token") == "fcm-$b" }
        val data = sent.getJSONObject("data").let { d -> d.keys().asSequence().associateWith { d.getString(it) } }
        // Firebase calls onMessageReceived off the main thread.
        val service = pushService()
        thread { service.onMessageReceived(RemoteMessage.Builder("fir@fcm.googleapis.com").setData(data).build()) }
        waitFor { "Ne vedem la 5?" in notified(a) }
        // Back on the socket, a message that comes live (the chat not open) is notified with its text as well.
        friendWrites(a, bContact, "Vii la film?")
        SocketManager.connect(SecureKeyStorage(app).getAuthToken()!!)
        waitFor { "Vii la film?" in notified(a) }
    }
}
