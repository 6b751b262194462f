/*
 * Writes a PDF of JPEG page images by hand, then runs the payslip flow through the UI. Two new
 * friends get school staff profiles, and the PDF reaches the picker through Robolectric's
 * activity-result shadow. Each slip is given a recipient by hand, and one is ticked off and on
 * before the send is confirmed. Signing in as each account then finds its slip in the expected
 * chat.
 */
package ro.lorrevel.messenger.data

import androidx.compose.ui.test.isToggleable
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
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
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.post
import ro.lorrevel.messenger.type
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.ui.chat.befriend
import ro.lorrevel.messenger.notifications.back
import ro.lorrevel.messenger.ui.chat.until
import ro.lorrevel.messenger.notifications.openContacts
import ro.lorrevel.messenger.ui.common.openAttachMenu
import ro.lorrevel.messenger.ui.common.openNotesToSelf
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * A PDF of [pages] A4 pages, each one scanned page image (JPEG) with a line of text on it, as a
 * scanner or a payroll program writes them (Robolectric has no PdfDocument back end).
 */
fun pdfFile(name: String, pages: Int): File {
    // Each page is a 620x877 white bitmap with one black line of text, compressed to JPEG at
    // quality 80; these bytes go unchanged into the image streams below.
    val jpegs = (1..pages).map { i ->
        val bitmap = Bitmap.createBitmap(620, 877, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText("NUME: Angajat $i   Luna 7.2026", 40f, 60f, Paint().apply { color = Color.BLACK; textSize = 24f })
        }
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    }
    val out = ByteArrayOutputStream()
    val offsets = mutableListOf<Int>()
    // Records the object's byte offset first and takes the offset count as its number, so objects
    // are numbered 1, 2, 3 in call order and every reference below relies on that order.
    fun obj(body: String, stream: ByteArray? = null) {
        offsets.add(out.size())
        out.write("${offsets.size} 0 obj\n$body\n".toByteArray(Charsets.ISO_8859_1))
        if (stream != null) { out.write("stream\n".toByteArray()); out.write(stream); out.write("\nendstream\n".toByteArray()) }
        out.write("endobj\n".toByteArray())
    }
    out.write("%PDF-1.4\n".toByteArray())
    // Page objects are every third number from 3: for pages = 2 the kids are "3 0 R 6 0 R", with
    // objects 4 and 7 the images and 5 and 8 the content streams.
    val kids = (0 until pages).joinToString(" ") { "${3 + it * 3} 0 R" }
    obj("<< /Type /Catalog /Pages 2 0 R >>")
    obj("<< /Type /Pages /Kids [$kids] /Count $pages >>")
    jpegs.forEachIndexed { i, jpeg ->
        val page = 3 + i * 3
        obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /XObject << /Im$i ${page + 1} 0 R >> >> /Contents ${page + 2} 0 R >>")
        obj("<< /Type /XObject /Subtype /Image /Width 620 /Height 877 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        // The cm matrix stretches the image's unit square over the whole 595x842 MediaBox (A4 in
        // points) before Do paints it.
        val draw = "q 595 0 0 842 0 0 cm /Im$i Do Q".toByteArray()
        obj("<< /Length ${draw.size} >>", draw)
    }
    val xref = out.size()
    // Entry 0 is the free head, then one fixed-width line per object with its ten-digit offset, so
    // for two pages Size is 9; startxref points at where the table itself begins.
    out.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
        "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
    return File(app.cacheDir, name).apply { writeBytes(out.toByteArray()) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PayslipsTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /** The socket of an earlier test's account lives on in this JVM; a new process starts without one. */
    @Before fun newProcess() = SocketManager.disconnect()

    @Test
    fun payslipsAreSplitPickedByHandSentAndArriveInTheMembersChats() {
        val me = "secr" + java.util.UUID.randomUUID().toString().take(6)
        val colleague = "prof" + java.util.UUID.randomUUID().toString().take(6)
        rule.befriend(me, colleague)
        rule.back()
        // Gives both accounts a school profile; the second is in the didactic category, which the
        // later check shows gets no payslips entry.
        post("stub/school", """{"username":"$me","name":"Ioana Secretara","category":"nedidactic","job":"Secretar-șef","role":"staff"}""")
        post("stub/school", """{"username":"$colleague","name":"Mihai Pop","category":"didactic","job":"Profesor","role":"staff"}""")
        rule.onNode(hasContentDescription(text(R.string.options))).performClick()
        rule.click(text(R.string.payslips_title))
        rule.click(text(R.string.payslips_pick))
        val activity = shadowOf(rule.activity)
        val started = activity.nextStartedActivityForResult
        // The pick button started an activity for result; handing it RESULT_OK with the PDF's file
        // URI plays the user choosing that file.
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdfFile("fluturasi.pdf", 2))))
        // The text recognizer stand-in reads nothing: two slips, none matched.
        rule.await(text(R.string.payslips_summary, 2, 0, 2))
        // Once a slip has a recipient its row no longer shows the no-recipient label, so index 0
        // again finds the next unassigned slip.
        rule.onAllNodes(hasText("→ " + text(R.string.payslips_no_recipient)))[0].performClick()
        rule.click("Ioana Secretara")
        rule.onAllNodes(hasText("→ " + text(R.string.payslips_no_recipient)))[0].performClick()
        rule.click("Mihai Pop")
        // Unticking a slip takes it out of the send, ticking it puts it back.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.await(text(R.string.payslips_send_n, 1))
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.type(text(R.string.payslips_month), "7.2026")
        rule.click(text(R.string.payslips_send_n, 2))
        rule.await(text(R.string.payslips_confirm, 2, "7.2026"))
        rule.onNode(hasText(text(R.string.payslips_confirm_go)) and hasClickAction()).performClick()
        rule.await(text(R.string.payslips_sent, 2), 30_000)
        rule.back()
        rule.logout()
        rule.login(colleague)
        // A teacher may not send payslips: her menu has no such entry.
        rule.await(text(R.string.filter_all))
        rule.onNode(hasContentDescription(text(R.string.options))).performClick()
        // The menu can be on screen before the signed-in profile switches, so the check waits for
        // both the new username and the missing entry.
        rule.until { School.me?.username == colleague && rule.onAllNodes(hasText(text(R.string.payslips_title))).fetchSemanticsNodes().isEmpty() }
        rule.click(text(R.string.starred_messages))
        rule.back()
        rule.openContacts()
        rule.click(me)
        // The slip arrives as a PDF named with the month typed earlier and the recipient's name in
        // capitals.
        rule.await("Fluturas salariu 7.2026 - MIHAI POP.pdf", 30_000)
        // The slip sent to herself is in her own notes.
        rule.back()
        rule.logout()
        rule.login(me)
        rule.openContacts()
        rule.click(text(R.string.notes_to_self))
        rule.await("Fluturas salariu 7.2026 - IOANA SECRETARA.pdf")
    }
}
