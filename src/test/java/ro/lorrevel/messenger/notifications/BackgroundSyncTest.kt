package ro.lorrevel.messenger.notifications

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.runWork
import ro.lorrevel.messenger.data.model.MessageStatus
import ro.lorrevel.messenger.ui.chat.ChatViewModel
import ro.lorrevel.messenger.ui.chat.befriend
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.KeyMaintenanceWorker
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.SocketManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundSyncTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /** The socket of an earlier test's account lives on in this JVM; a new process starts without one. */
    @Before fun newProcess() = SocketManager.disconnect()

    @Test
    fun backgroundWorkFetchesWhatCameWhileAwayAndTopsUpKeys() {
        MessageNotifier.setContent(app, MessageNotifier.Content.FULL)
        val a = uniqueName("ana"); val b = uniqueName("bob")
        rule.friendWritesWhileAway(a, b, "Adu cartea mâine")
        // The sync the sign-in scheduled runs once the network is there.
        runWork("pending_messages")
        waitFor { "Adu cartea mâine" in notified(a) }
        val from = ContactsRepository(app).getAllContacts().first { it.username == a }.userId
        assertTrue(runBlocking { FirDatabase.getInstance(app).messageDao().getConversation(from) }.any { it.text.contains("Adu cartea mâine") })
        // Others starting sessions use up b's one-time keys; the daily maintenance puts new ones on the server.
        val keys = SecureKeyStorage(app)
        val auth = "Bearer ${keys.getAuthToken()}"
        val status = { runBlocking { RetrofitClient.api.getSignalKeyStatus(auth).body()!! } }
        runBlocking { repeat(100) { RetrofitClient.api.getSignalBundle(keys.getUserId()!!, auth) } }
        assertTrue(status().preKeyIds!!.isEmpty())
        // FirApplication schedules it at start, before the test's WorkManager stands (on a phone androidx.startup
        // brings WorkManager up first): scheduled here as FirApplication does.
        KeyMaintenanceWorker.schedule(app)
        runWork("signal_key_maintenance")
        waitFor { status().let { it.preKeyIds!!.size >= 100 && it.kyberPreKeyIds!!.size >= 20 } }
    }
}

/** In a JVM of its own (see the pom's surefire settings): the app's singletons keep the first test's account. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PendingMessageTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun aTextWrittenWhileTheServerIsOutOfReachGoesOutWhenTheWorkerRuns() {
        val a = uniqueName("ana"); val b = uniqueName("bob")
        rule.befriend(a, b)
        val chat = ChatViewModel(app, ContactsRepository(app).getAllContacts().first { it.username == b })
        SocketManager.disconnect()
        chat.sendMessage("Scris fără rețea")
        // Three tries, two and four seconds apart on the main thread's clock, then the message stays unsent.
        waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); chat.messages.single().status == MessageStatus.FAILED }
        chat.dispose()
        SocketManager.connect(SecureKeyStorage(app).getAuthToken()!!)
        waitFor { SocketManager.isConnected }
        runWork("pending_messages")
        val dao = FirDatabase.getInstance(app).messageDao()
        waitFor { runBlocking { dao.getById(chat.messages.single().id) }?.serverId != null }
        rule.back()
        rule.logout()
        rule.login(b)
        rule.openContacts()
        rule.click(a)
        rule.await("Scris fără rețea")
    }
}
