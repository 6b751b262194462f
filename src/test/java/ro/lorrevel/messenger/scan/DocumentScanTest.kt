/*
 * Sends a scanned document from the notes-to-self chat. The attach menu's scan entry starts the
 * scanner activity, and the test answers it with a generated two-page PDF. It then sends the PDF
 * from the preview and waits for the file in the chat.
 */
package ro.lorrevel.messenger.scan

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.data.pdfFile
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.ui.common.openAttachMenu
import ro.lorrevel.messenger.ui.common.openNotesToSelf

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentScanTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /**
     * The socket of an earlier test's account and FileProvider's cached roots (an earlier test's
     * files directory) live on in this JVM; a new process starts without them.
     */
    @Before fun newProcess() {
        SocketManager.disconnect()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun scannedDocumentIsSentIntoTheChat() {
        rule.openNotesToSelf()
        val scanned = pdfFile("scan-result.pdf", 2)
        rule.openAttachMenu()
        rule.click(text(R.string.attach_scan))
        val activity = shadowOf(rule.activity)
        val started = activity.nextStartedActivityForResult
        assertEquals("com.google.mlkit.vision.documentscanner.SCAN", started.intent.action)
        // The page_count extra matches the two pages written into the PDF.
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(scanned)).putExtra("page_count", 2))
        rule.await("Save scan")
        rule.onNode(hasText(text(R.string.send)) and hasClickAction()).performClick()
        // After sending, a .pdf name shows, and the preview labelled Save scan must close within
        // 20 seconds before the sent entry is looked for.
        rule.await(".pdf")
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Save scan")).fetchSemanticsNodes().isEmpty() }
        rule.await("Scan ")
    }
}
