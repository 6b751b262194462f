/*
 * Checks that a message sent under a disappearing timer in notes to self is removed once its time
 * has passed. Instead of waiting, the test moves the stored timestamps back and then runs the
 * cleanup worker directly.
 */
package ro.lorrevel.messenger.notifications

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.DisappearingMessages
import ro.lorrevel.messenger.data.DisappearingWorker
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.ui.common.openNotesToSelf
import ro.lorrevel.messenger.ui.common.sendText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DisappearingTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /** The socket of an earlier test's account lives on in this JVM; a new process starts without one. */
    @Before fun newProcess() = SocketManager.disconnect()

    @Test
    fun disappearingMessageIsGoneAfterItsTimer() {
        rule.openNotesToSelf()
        rule.onNode(hasContentDescription(text(R.string.more_options))).performClick()
        rule.click(text(R.string.disappearing_messages))
        rule.click(text(R.string.dm_5m))
        // The chat's notice that the timer was set confirms the setting took before any message is
        // sent.
        rule.await(text(R.string.dm_you_set, text(R.string.dm_5m)))
        rule.sendText("mesaj efemer")
        rule.await("mesaj efemer")
        rule.back()
        rule.await(text(R.string.notes_to_self))
        // Six minutes pass: the timer's start and the message's time move back by as much.
        val me = SecureKeyStorage(app).getUserId()!!
        val dao = FirDatabase.getInstance(app).messageDao()
        val sixMinutes = 6 * 60_000L
        // The last segment is the timer set above; moving its start and the message time back by
        // the same 6 * 60_000 = 360_000 ms keeps the message inside that segment while making it
        // six minutes old.
        val since = DisappearingMessages.segments(app, me).last().since
        DisappearingMessages.rebase(app, me, since, since - sixMinutes)
        runBlocking {
            val row = dao.getConversation(me).single { it.text.contains("mesaj efemer") }
            dao.markSent(row.id, row.serverId, row.timestampMillis - sixMinutes)
        }
        // doWork is a suspend function, so the worker built by WorkManager's test builder runs it
        // in runBlocking, with no scheduling involved.
        val result = runBlocking { TestListenableWorkerBuilder<DisappearingWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(runBlocking { dao.getConversation(me) }.none { it.text.contains("mesaj efemer") })
        // Reopening the chat shows the timer notice still there, while the message text is gone
        // from the screen as well.
        rule.click(text(R.string.notes_to_self))
        rule.await(text(R.string.dm_you_set, text(R.string.dm_5m)))
        assertTrue(rule.onAllNodes(hasText("mesaj efemer", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
