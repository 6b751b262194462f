package ro.lorrevel.messenger.notifications

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.data.DisappearingWorker
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.ui.common.openNotesToSelf
import ro.lorrevel.messenger.ui.common.sendText
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun disappearingMessageIsGoneAfterItsTimer() {
        rule.openNotesToSelf()
        rule.onNode(hasContentDescription(text(R.string.more_options))).performClick()
        rule.click(text(R.string.disappearing_messages))
        rule.click(text(R.string.dm_5m))
        rule.await(text(R.string.dm_you_set, text(R.string.dm_5m)))
        rule.sendText("mesaj efemer")
        rule.await("mesaj efemer")
        println("T4 clock before " + System.currentTimeMillis())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        println("T4 clock after " + System.currentTimeMillis())
        val result = runBlocking { TestListenableWorkerBuilder<DisappearingWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("mesaj efemer")).fetchSemanticsNodes().isEmpty() }
    }
}
