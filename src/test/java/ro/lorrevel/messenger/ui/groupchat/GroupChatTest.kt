package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ro.lorrevel.messenger.data.local.FirDatabase
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.net.URL
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.StubServer
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.awaitUntil
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.runWork
import ro.lorrevel.messenger.screenshot
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.type
import ro.lorrevel.messenger.ui.chat.awaitKeys
import ro.lorrevel.messenger.ui.chat.plainBytes
import ro.lorrevel.messenger.ui.chat.saveDocumentAndPhoto
import ro.lorrevel.messenger.ui.chat.sendText
import ro.lorrevel.messenger.ui.chat.until
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.data.ContactsRepository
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

        // A document and a photo, which the first member saves from their menus.
        val doc = File(app.cacheDir, "adeverinta.pdf").apply { writeBytes(ByteArray(3000) { (it * 5).toByte() }) }
        vm.sendFile(Uri.fromFile(doc), "application/pdf", "adeverinta.pdf")
        val photo = File(app.cacheDir, "poza.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        vm.sendFile(Uri.fromFile(photo), "image/png", "poza.png")
        rule.until { vm.messages.count { it.messageType == "file" && it.status == MessageStatus.SENT } == 2 }
        val sentPhoto = plainBytes(vm.messages.first { it.mimeType?.startsWith("image/") == true }.localFileUri!!)
        // Own texts are stored as sent; the background send of unsent 1:1 texts runs and leaves them so (checked at the end).
        val ownTexts = { runBlocking(Dispatchers.IO) { FirDatabase.getInstance(app).messageDao().getConversation(vm.group.groupId) }
            .filter { it.isMine && it.messageType == "text" }.map { it.status } }
        rule.until { ownTexts() == listOf(MessageStatus.SENT.name) }
        runWork("pending_messages")
        rule.back(); rule.logout()

        // The members sign in later: the group and its messages wait for them; each votes.
        for ((i, m) in listOf(b, c).withIndex()) {
            rule.reopenAs(m, "Clasa $n")
            rule.scrollTo("Salut, clasă")
            val others = listOf(a, b, c) - m
            val waiting = others.map { queued(it) }
            rule.click("Da")
            rule.await(app.resources.getQuantityString(R.plurals.poll_votes, i + 1, i + 1))
            // The vote has left for the other two before this member signs out.
            rule.awaitUntil { others.map { queued(it) }.zip(waiting).all { (now, before) -> now > before } }
            if (i == 0) rule.scrollTo("adeverinta.pdf")
            if (i == 0) rule.saveDocumentAndPhoto("adeverinta.pdf", doc.readBytes(), sentPhoto)
            rule.screenshot("group-received-$m")
            rule.back(); rule.logout()
        }

        rule.reopenAs(a, "Clasa $n")
        rule.await(app.resources.getQuantityString(R.plurals.poll_votes, 2, 2))
        val group = GroupChatViewModel(app, GroupsRepository(app).getAllGroups().first { it.name == "Clasa $n" })
        rule.until { group.messages.any { it.messageType == "poll" && it.status == MessageStatus.SENT } }
        val carla = ContactsRepository(app).getAllContacts().first { it.username == c }
        var removed: Boolean? = null
        group.removeMember(carla.userId) { ok, _ -> removed = ok }
        rule.until { removed == true }
        group.sendMessage("Fără Carla")
        rule.until { group.messages.any { it.text == "Fără Carla" && it.status == MessageStatus.SENT } }
        rule.until { ownTexts() == listOf(MessageStatus.SENT.name, MessageStatus.SENT.name) }
        rule.back(); rule.logout()

        // The removed member learns it, and what was sent after does not reach her.
        rule.reopenAs(c, "Clasa $n")
        rule.until { GroupsV2.get(app, vm.group.groupId)?.left == true }
        assertTrue(rule.onAllNodes(hasText("Fără Carla")).fetchSemanticsNodes().isEmpty())
    }
}

/** How many rows wait on the stand-in server for [user]'s phone ([kind] "sealed": how many of them are sealed). */
fun queued(user: String, kind: String = "count") = JSONObject(URL(StubServer.url + "stub/queued/$user").readText()).getInt(kind)

/** Signs [user] in again and opens [group] once the catch-up at sign-in (the chats list's progress bar) is done. */
fun AndroidComposeTestRule<*, *>.reopenAs(user: String, group: String) {
    login(user)
    await(group, 60_000)
    awaitUntil(60_000) { onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    click(group)
}

/** Waits until the open chat's list holds [text] and scrolls it into view (rows out of view are not composed). */
private fun AndroidComposeTestRule<*, *>.scrollTo(text: String) = awaitUntil(60_000) {
    runCatching { onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true)) }.isSuccess
}

fun AndroidComposeTestRule<*, *>.clickDesc(desc: String) {
    awaitUntil(20_000) { onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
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
        awaitUntil(20_000) { onAllNodes(hasText(text(R.string.accept))).fetchSemanticsNodes().isEmpty() }
        back(); logout()
    }
}
