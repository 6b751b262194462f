package ro.lorrevel.messenger.ui.home

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import ro.lorrevel.messenger.data.GroupsRepository
import ro.lorrevel.messenger.awaitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.post
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.screenshot
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.ui.chat.ask
import ro.lorrevel.messenger.ui.chat.awaitKeys
import ro.lorrevel.messenger.ui.chat.befriend
import ro.lorrevel.messenger.ui.chat.sendText
import ro.lorrevel.messenger.ui.chat.until
import ro.lorrevel.messenger.ui.groupchat.back
import ro.lorrevel.messenger.ui.groupchat.clickDesc

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ro-rRO-w320dp-h840dp")
class HomeTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /** The socket of an earlier test's account lives on in this JVM; a new process starts without one. */
    @Before fun newProcess() = SocketManager.disconnect()


    @Test
    fun chatsListSearchStarredAndSharedText() {
        val n = System.nanoTime() % 100000
        val (a, b) = listOf("ana$n", "bogdan$n")
        val hello = "Ne vedem la ora cinci"; val note = "Cumpără pâine"
        rule.befriend(a, b)
        rule.click(b)
        rule.sendText(hello)
        rule.await(hello).performTouchInput { longClick() }
        rule.click(text(R.string.star))
        rule.back()
        rule.clickDesc(text(R.string.contacts))
        rule.click(text(R.string.notes_to_self))
        rule.sendText(note)
        rule.back()
        // Two rows, each with its last message.
        rule.shows(b, hello); rule.shows(text(R.string.notes_to_self), note)
        rule.screenshot("home-chats")

        rule.clickDesc(text(R.string.search_messages))
        rule.onNode(hasSetTextAction()).performTextInput("ORA CINCI")
        rule.until { rule.onAllNodes(hasText(hello, substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(hello, substring = true) and hasClickAction()).performClick()
        rule.await(text(R.string.message_hint)); rule.await(hello)
        rule.screenshot("home-search-hit")
        rule.back()

        rule.clickDesc(text(R.string.options))
        rule.click(text(R.string.starred_messages))
        rule.shows(hello)
        rule.back()

        // Another app shares a text: it reaches the running (singleTop) activity as its new intent.
        // ActivityScenario knows its activity by the launch intent, which is put back afterwards.
        val shared = "https://exemplu.ro/articol"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared)
        rule.runOnUiThread {
            val launch = rule.activity.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, send)
            rule.activity.intent = launch
        }
        rule.await(text(R.string.send_to))
        rule.click(b)
        rule.until { rule.onAllNodes(hasSetTextAction() and hasText(shared)).fetchSemanticsNodes().isNotEmpty() }

        // Other accounts on this phone: Contacts lists the signed-in account's contacts alone, and a request to it shows.
        rule.back(); rule.logout()
        val (c, d) = listOf("carla$n", "dan$n")
        rule.register(c); rule.awaitKeys(); rule.logout()
        rule.register(d); rule.awaitKeys()
        rule.clickDesc(text(R.string.contacts))
        rule.await(text(R.string.notes_to_self))
        assertTrue(rule.onAllNodes(hasText(b)).fetchSemanticsNodes().isEmpty())
        rule.ask(c)
        rule.back(); rule.logout()
        rule.login(c)
        rule.clickDesc(text(R.string.contacts))
        rule.await(d, 30_000); rule.await(text(R.string.accept))
    }
}

/** Its own class, so its own JVM: the app's singletons bind to the first test's Application. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ro-rRO-w320dp-h840dp")
class ContactQrTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun friendAddedByQrCodeAndSchoolDirectoryListsStaff() {
        val n = System.nanoTime() % 100000
        val (a, c) = listOf("ana$n", "carla$n")
        rule.register(c); rule.awaitKeys()
        // What c's "my QR code" dialog shows.
        val qr = ContactQr.payload(c, SecureKeyStorage(app).getPublicKey()!!)
        rule.logout()
        rule.register(a); rule.awaitKeys()
        rule.clickDesc(text(R.string.contacts))
        rule.clickDesc(text(R.string.my_qr_code))
        rule.click(text(R.string.qr_scan))
        val activity = shadowOf(rule.activity)
        val scan = activity.nextStartedActivityForResult
        activity.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
        rule.await(text(R.string.qr_request_sent, c))
        rule.click(text(R.string.ok))
        rule.back()
        rule.logout()
        rule.login(c)
        rule.clickDesc(text(R.string.contacts))
        rule.click(text(R.string.accept))
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text(R.string.accept))).fetchSemanticsNodes().isEmpty() }
        rule.await(a)
        rule.back()

        // Only staff see the directory, which leaves out one's own entry.
        post("stub/school", """{"username":"$c","name":"Carla Pop","category":"didactic","job":"Director","role":"director","schoolName":"Liceul Teoretic Test"}""")
        post("stub/school", """{"username":"$a","name":"Ana Pop","category":"didactic","job":"Profesor de română"}""")
        rule.clickDesc(text(R.string.options))
        rule.click(text(R.string.school_directory))
        rule.await(text(R.string.school_section_teachers))
        rule.shows("Ana Pop", "Profesor de română")
        // The title names the school on the first visit.
        rule.await("Liceul Teoretic Test")
        rule.screenshot("home-school")
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.logout()

        // The director's sign-in makes the school's groups; the teacher receives hers.
        rule.login(c)
        rule.await("Cadre didactice - LTT", 60_000)
        // The teacher is added once the group stands: the director stays signed in until then.
        rule.awaitUntil(30_000) { GroupsRepository(app).getAllGroups().firstOrNull { it.name == "Cadre didactice - LTT" }?.members?.size == 2 }
        rule.logout()
        rule.login(a)
        rule.await("Cadre didactice - LTT", 60_000)
    }
}

/** Waits until one node shows all of [texts]. */
private fun AndroidComposeTestRule<*, *>.shows(vararg texts: String) =
    until { onAllNodes(texts.map { hasText(it, substring = true) }.reduce { x, y -> x and y }).fetchSemanticsNodes().isNotEmpty() }
