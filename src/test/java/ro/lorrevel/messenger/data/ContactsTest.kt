/*
 * Tests the contact book end to end under Robolectric: blocking and unblocking a contact on its
 * screens, restoring the encrypted book on a fresh install with the recovery code, and a
 * key-transparency alarm raised by a gossiped log head. Each test registers or signs in fresh
 * accounts, puts data in directly through ContactBook or SecureKeyStorage, then drives the UI and
 * checks the stored state. The socket is process-wide, so it is disconnected before each test. The
 * private helpers at the end open contacts, press back and click a labelled button, and each waits
 * for the UI to go idle afterwards.
 */
package ro.lorrevel.messenger.data

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.runners.MethodSorters
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.StubServer
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.screenshot
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.ui.home.ContactsRestoreState
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper
import ro.lorrevel.messenger.crypto.signal.KeyTransparency
import ro.lorrevel.messenger.crypto.signal.MultiDeviceSender
import ro.lorrevel.messenger.ui.chat.awaitKeys
import ro.lorrevel.messenger.ui.chat.openChat

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// By name: the gossip case sends over Signal, whose keys only the JVM's first Application keeps; it runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ContactsTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /** The socket is process-wide: the previous test's account must not stay connected in this one. */
    @Before fun closeLastTestsSocket() = SocketManager.disconnect()

    /**
     * Appends a number below 100000 taken from the nanosecond clock (bob plus 42317, for example),
     * so each run registers new names on the shared server.
     */
    private fun unique(prefix: String) = prefix + System.nanoTime() % 100000
    /**
     * Usernames come straight from the repository, so the assertions check stored contacts rather
     * than what the screen shows.
     */
    private fun contactNames() = ContactsRepository(app).getAllContacts().map { it.username }

    @Test
    fun contactIsBlockedAndUnblocked() {
        val bob = unique("bob")
        rule.register(bob)
        rule.await(text(R.string.filter_all))
        // Bob's id and public key are captured while bob is the signed-in account.
        val keys = SecureKeyStorage(app)
        val bobContact = Contact(keys.getUserId()!!, bob, keys.getPublicKey()!!)
        rule.logout()
        rule.register(unique("ana"))
        rule.await(text(R.string.filter_all))
        // Bob is added to ana's book directly, which gives the contacts screen a row to act on.
        ContactBook.addContact(app, bobContact)

        rule.openContacts()
        rule.await(bob)
        rule.onNode(hasContentDescription(text(R.string.contact_options))).performClick()
        rule.click(text(R.string.remove_and_block))
        rule.button(text(R.string.remove_and_block))
        // Blocking completes asynchronously, so the test polls the stored block list for up to 10
        // s before checking that bob has left the contacts.
        rule.waitUntil(10_000) { ContactBook.isBlocked(app, bobContact.userId) }
        assertFalse(bob in contactNames())

        rule.back()
        rule.onNode(hasContentDescription(text(R.string.options))).performClick()
        rule.click(text(R.string.settings))
        rule.await(text(R.string.blocked_contacts))
        // More than one node contains the blocked-contacts text; the first clickable one is
        // scrolled into view and opened.
        rule.onAllNodes(hasText(text(R.string.blocked_contacts), substring = true) and hasClickAction())[0].performScrollTo().performClick()
        rule.await(bob)
        rule.screenshot("contacts-blocked")
        rule.button(text(R.string.unblock))
        // The empty-list text appears once bob is unblocked.
        rule.await(text(R.string.blocked_none))
        assertFalse(ContactBook.isBlocked(app, bobContact.userId))
    }

    @Test
    fun contactBookIsRestoredOnANewPhoneWithTheRecoveryCode() {
        val ana = unique("ana")
        rule.register(ana)
        rule.await(text(R.string.filter_all))
        // The friend has a random id and borrows ana's public key, which is enough for an entry in
        // the book.
        val friend = Contact(UUID.randomUUID().toString(), unique("dan"), SecureKeyStorage(app).getPublicKey()!!)
        val blocked = UUID.randomUUID().toString()
        ContactBook.addContact(app, friend)
        // block is a suspend call, so runBlocking waits for it to finish before the backup is
        // awaited.
        runBlocking { ContactBook.block(app, blocked, "spam") }
        // The encrypted book reaches the server a few seconds after the last change.
        val token = SecureKeyStorage(app).getAuthToken()!!
        rule.waitUntil(20_000) { backupOnServer(token) }
        // The code is read before logout, while this install still holds it.
        val code = ContactBackup.code(app)
        rule.logout()

        // A new phone: no local code, no contacts; the book is on the server.
        for (kept in listOf("fir_contact_backup", "fir_contacts")) app.getSharedPreferences(kept, 0).edit().clear().commit()
        // Clears the process-wide restore flag, so the next sign-in behaves as on a new phone and
        // offers the restore screen.
        ContactsRestoreState.checked = false
        rule.login(ana)
        rule.await(text(R.string.rcode_restore_title))
        // A code that does not belong to this account must be refused with the wrong-code message.
        rule.onNode(hasText(text(R.string.rcode_code_label)) and hasSetTextAction()).performTextInput("ABCD EFGH JKMN PQRS TVWX YZ23")
        rule.button(text(R.string.rcode_restore_keychain))
        rule.await(text(R.string.rcode_code_wrong))
        // The right code, in ContactBackup's formatted form and in lower case, must be accepted.
        rule.onNode(hasText(text(R.string.rcode_code_label)) and hasSetTextAction()).performTextReplacement(ContactBackup.formatted(code).lowercase())
        rule.button(text(R.string.rcode_restore_keychain))
        // The restore must bring back the friend, the block list and the same recovery code.
        rule.waitUntil(20_000) { friend.username in contactNames() }
        assertTrue(ContactBook.isBlocked(app, blocked))
        assertEquals(code, ContactBackup.code(app))
    }

    @Test
    fun aContactsGossipedLogHeadThatDiffersRaisesTheAlarm() {
        val a = unique("ana"); val b = unique("bob")
        rule.register(b); rule.awaitKeys()
        val keys = SecureKeyStorage(app)
        val bContact = Contact(keys.getUserId()!!, b, keys.getPublicKey()!!)
        rule.logout()
        rule.register(a); rule.awaitKeys()
        // keys is read again after a's registration, so it now gives a's id and key.
        val aContact = Contact(keys.getUserId()!!, a, keys.getPublicKey()!!)
        // a's phone gossips b a head the log never had (the app's own sending; a size far past the log's).
        val head = JSONObject().put("size", 1_000_000).put("root", Base64.getEncoder().encodeToString(ByteArray(32) { 7 })).toString()
        // Sent to b as a kt_gossip message over Signal; b reads it after signing in below.
        runBlocking { MultiDeviceSender.send(app, bContact.userId, UUID.randomUUID().toString(), head.toByteArray(), "kt_gossip") }
        rule.logout()
        rule.login(b); rule.await(text(R.string.filter_all))
        ContactBook.addContact(app, aContact)
        // b's chat with a reads a's rows and checks the head against its own verified one: the alarm is raised and shown.
        rule.openChat(a)
        // Each check idles the main looper by 200 ms so the chat's posted work runs, and polling
        // stops once KeyTransparency.alarm returns a value.
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); KeyTransparency.alarm(app) != null }
        rule.back()
        // Opening the chat again must show the alarm text.
        rule.openChat(a)
        rule.await(text(R.string.kt_alarm))
    }

    /**
     * True once the server holds a contacts backup for this token.
     */
    private fun backupOnServer(token: String) = get("profile/contacts-backup", token) != null

    /** The body of a signed-in GET to the stand-in server, null unless it answers 200. */
    private fun get(path: String, token: String): String? {
        val c = URL(StubServer.url + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        // Any status other than 200 gives null, so the poll in the restore test keeps waiting.
        return if (c.responseCode == 200) c.inputStream.use { it.readBytes().decodeToString() } else null
    }
}

private fun AndroidComposeTestRule<*, *>.openContacts() {
    // The filter text shows that the chat list is loaded before the contacts button is clicked.
    await(text(R.string.filter_all))
    onNode(hasContentDescription(text(R.string.contacts))).performClick()
    waitForIdle()
}

private fun AndroidComposeTestRule<*, *>.back() {
    // Back goes through the activity's dispatcher on the UI thread, as a system back press does.
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Clicks the button labelled exactly [label] (the last one: a dialog's, over the screen). */
private fun AndroidComposeTestRule<*, *>.button(label: String) {
    // Waits for the label to appear before matching clickable nodes with exactly that text.
    await(label)
    onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()
    waitForIdle()
}
