package ro.lorrevel.messenger.notifications

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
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
        val work = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The sync the sign-in scheduled runs once the network is there.
        driver.setAllConstraintsMet(work.getWorkInfosForUniqueWork("pending_messages").get().single().id)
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
        driver.setAllConstraintsMet(work.getWorkInfosForUniqueWork("signal_key_maintenance").get().single().id)
        waitFor { status().let { it.preKeyIds!!.size >= 100 && it.kyberPreKeyIds!!.size >= 20 } }
    }
}
