package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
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
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.screenshot
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.type
import ro.lorrevel.messenger.ui.chat.awaitKeys
import ro.lorrevel.messenger.ui.chat.plainBytes
import ro.lorrevel.messenger.ui.chat.saveDocumentAndPhoto
import ro.lorrevel.messenger.ui.chat.sendText
import ro.lorrevel.messenger.ui.chat.until
import ro.lorrevel.messenger.data.GroupsRepository
import ro.lorrevel.messenger.data.Poll
import ro.lorrevel.messenger.data.model.MessageStatus

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupChatTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun groupIsCreatedAndAMessageAndAPollAreSent() {
        val n = System.nanoTime() % 100000
        val (a, b, c) = listOf("ana$n", "bogdan$n", "carla$n")
        rule.befriend(a, b, c)
        rule.login(a)
        rule.clickDesc(text(R.string.contacts))
        rule.await(b); rule.await(c)
        rule.clickDesc(text(R.string.new_group))
        rule.type(text(R.string.group_name), "Clasa $n")
        // The dialog's rows are the last of their name (the contacts list lies under it).
        for (m in listOf(b, c)) rule.onAllNodes(hasText(m)).onLast().performClick()
        rule.onAllNodes(hasText(text(R.string.create)) and hasClickAction()).onLast().performClick()
        rule.await(app.resources.getQuantityString(R.plurals.n_members, 3, 3))
        rule.sendText("Salut, clasă")
        val vm = GroupChatViewModel(app, GroupsRepository(app).getAllGroups().first { it.name == "Clasa $n" })
        rule.until { vm.messages.any { it.text == "Salut, clasă" } }
        vm.sendPoll(Poll("Excursie?", listOf("Da", "Nu"), false))
        rule.until { vm.messages.any { it.messageType == "poll" && it.status == MessageStatus.SENT } }
        rule.screenshot("group-sent")

        // A document and a photo sent to the group are saved from their menus in the group chat, opened again to
        // show what the view model above stored.
        val doc = File(app.cacheDir, "adeverinta.pdf").apply { writeBytes(ByteArray(3000) { (it * 5).toByte() }) }
        vm.sendFile(Uri.fromFile(doc), "application/pdf", "adeverinta.pdf")
        val photo = File(app.cacheDir, "poza.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        vm.sendFile(Uri.fromFile(photo), "image/png", "poza.png")
        rule.until { vm.messages.count { it.messageType == "file" && it.status == MessageStatus.SENT } == 2 }
        val sentPhoto = plainBytes(vm.messages.first { it.mimeType?.startsWith("image/") == true }.localFileUri!!)
        rule.back()
        rule.await("Clasa $n").performClick()
        rule.saveDocumentAndPhoto("adeverinta.pdf", doc.readBytes(), sentPhoto)
    }
}

fun AndroidComposeTestRule<*, *>.clickDesc(desc: String) {
    waitUntil(20_000) { onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasContentDescription(desc))[0].performClick(); waitForIdle()
}

fun AndroidComposeTestRule<*, *>.back() = clickDesc(text(R.string.back))

/** Registers [others] and then [first], who asks each of them to be a contact; each accepts. Ends logged out. */
fun AndroidComposeTestRule<*, *>.befriend(first: String, vararg others: String) {
    for (o in others) { register(o); awaitKeys(); logout() }
    register(first); awaitKeys()
    clickDesc(text(R.string.contacts))
    for (o in others) {
        clickDesc(text(R.string.add_contact))
        type(text(R.string.username), o)
        onAllNodes(hasText(text(R.string.send)) and hasClickAction())[0].performClick()
        await(text(R.string.request_sent_to, o))
        click(text(R.string.close))
    }
    back(); logout()
    for (o in others) {
        login(o)
        clickDesc(text(R.string.contacts))
        click(text(R.string.accept))
        await(first)
        waitUntil(20_000) { onAllNodes(hasText(text(R.string.accept))).fetchSemanticsNodes().isEmpty() }
        back(); logout()
    }
}
