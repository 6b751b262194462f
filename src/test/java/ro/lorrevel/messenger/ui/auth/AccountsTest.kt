/*
 * Drives sign-up, sign-in, device approval, key backup restore, password recovery and account
 * deletion through the Compose UI, checking the server's side with direct HTTP calls made by call.
 * Each test registers a fresh account and disconnects the process-wide socket first. The private
 * helpers at the end find fields and buttons by label, taking the last match where a dialog
 * repeats a label from the screen behind.
 */
package ro.lorrevel.messenger.ui.auth

import android.content.ClipboardManager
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
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.PASSWORD
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.StubServer
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.awaitUntil
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.invite
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.screenshot
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.ui.home.ChatsSyncState
import ro.lorrevel.messenger.ui.home.ChatsViewModel
import ro.lorrevel.messenger.type
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountsTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /** The socket is process-wide: the previous test's account must not stay connected in this one. */
    @Before fun closeLastTestsSocket() = SocketManager.disconnect()

    /**
     * nanoTime modulo 100000 appends up to five digits, for example ana42817, so each test gets a
     * new name.
     */
    private fun unique(prefix: String) = prefix + System.nanoTime() % 100000

    @Test
    fun newUserRegistersLogsOutAndLogsInAgain() {
        val name = unique("ana")
        rule.register(name)
        rule.await(text(R.string.filter_all))
        rule.screenshot("accounts-registered")
        // A chats list pass that runs after sign-out (here one queued behind the list's first pass) must leave the
        // next sign-in its full catch-up.
        val list = ChatsViewModel(app)
        rule.logout()
        list.refresh()
        rule.awaitUntil(45_000) { !list.isRefreshing }
        list.dispose()
        assertFalse(ChatsSyncState.hasDoneInitialFullSync)
        rule.login(name)
        rule.await(text(R.string.filter_all))
    }

    @Test
    fun emptyUsernameOrWrongPasswordShowsTheErrorInsteadOfSigningIn() {
        rule.click(text(R.string.sign_in))
        rule.await(text(R.string.fill_username_password))
        val name = unique("eva")
        rule.register(name)
        rule.await(text(R.string.filter_all))
        rule.logout()
        rule.login(name, "parola-gresita")
        rule.await(text(R.string.invalid_credentials))
        rule.screenshot("accounts-wrong-password")
        // The failed sign-in leaves no auth token stored.
        assertEquals(null, SecureKeyStorage(app).getAuthToken())
    }

    @Test
    fun secondLoginIsApprovedFromTheSignedInPhone() {
        val name = unique("dan")
        rule.register(name)
        rule.await(text(R.string.filter_all))
        // The new device's request appears on this phone while it is connected, so the test waits
        // for the socket first.
        rule.waitUntil(20_000) { SocketManager.isConnected }

        // A new phone signs in: the server holds it until this phone allows it.
        val (code, body) = call("POST", "auth/login", """{"identifier":"$name","password":"$PASSWORD","installId":"telefon-nou","deviceName":"Pixel 9"}""")
        assertEquals(202, code)
        val approval = JSONObject(body).getJSONObject("approval")
        rule.await("Pixel 9")
        rule.screenshot("accounts-login-request")
        rule.click(text(R.string.allow))
        rule.await(text(R.string.login_approved))
        val status = JSONObject(call("POST", "auth/approval/status", approval.toString()).second)
        assertEquals("approved", status.getString("status"))
        assertTrue(status.getString("token").isNotEmpty())
    }

    @Test
    fun keysAreRestoredFromTheirBackup() {
        val name = unique("ion")
        rule.register(name)
        rule.await(text(R.string.filter_all))
        // The private key is read before the backup and compared after the restore, to show the
        // same key came back.
        val keys = SecureKeyStorage(app).getPrivateKey()

        // Backup from the chats menu, copied as the user would.
        rule.onNode(hasContentDescription(text(R.string.options))).performClick()
        rule.click(text(R.string.key_backup))
        rule.type(text(R.string.backup_password), "fraza-copiei")
        rule.click(text(R.string.generate))
        rule.click(text(R.string.copy))
        // The backup text is taken from the clipboard's first item, as the copy button left it.
        val backup = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        rule.click(text(R.string.close))
        rule.logout()

        rule.click(text(R.string.have_backup_restore))
        // Restore asks for username, password, backup text and backup phrase in that order of
        // fields; a wrong phrase is refused first, then replaced in place.
        rule.type(text(R.string.key_input_word1), name)
        rule.type(text(R.string.key_input_word2), PASSWORD)
        rule.type(text(R.string.key_input_word3), backup)
        rule.type(text(R.string.key_input_word4), "fraza-gresita")
        rule.button(text(R.string.restore))
        rule.await(text(R.string.backup_wrong))
        rule.replaceInDialog(text(R.string.key_input_word4), "fraza-copiei")
        rule.button(text(R.string.restore))
        rule.await(text(R.string.filter_all))
        assertEquals(keys, SecureKeyStorage(app).getPrivateKey())
    }

    @Test
    fun recoveryIsRequestedByUsernameAndRecoveryEmail() {
        val name = unique("ema")
        rule.click(text(R.string.no_account_create))
        rule.type(text(R.string.username), name)
        rule.type(text(R.string.password), PASSWORD)
        // The recovery email is given at sign-up so the later request can be matched against it.
        rule.type(text(R.string.recovery_email_optional), "$name@scoala.example")
        rule.type(text(R.string.invite_code_label), invite())
        rule.click(text(R.string.create_account))
        rule.await(text(R.string.filter_all))
        rule.logout()

        rule.click(text(R.string.forgot_password))
        rule.typeInDialog(text(R.string.username), name)
        rule.typeInDialog(text(R.string.recovery_email), "altcineva@scoala.example")
        rule.click(text(R.string.send_link))
        // A mismatched email gives the generic check message; replacing the field's text with the
        // right one sends the link.
        rule.await(text(R.string.check_username_email))
        rule.replaceInDialog(text(R.string.recovery_email), "$name@scoala.example")
        rule.click(text(R.string.send_link))
        rule.await(text(R.string.recovery_sent))
        rule.screenshot("accounts-recovery-sent")
    }

    @Test
    fun accountDeletionIsRequestedAndCancelled() {
        val name = unique("ada")
        rule.register(name)
        rule.await(text(R.string.filter_all))
        rule.onNode(hasContentDescription(text(R.string.options))).performClick()
        rule.click(text(R.string.settings))
        rule.item(text(R.string.delete_account))
        rule.typeInDialog(text(R.string.account_password), PASSWORD)
        // The settings row and the dialog's confirm both read delete account and are clickable, so
        // the last match is the dialog's button.
        rule.onAllNodes(hasText(text(R.string.delete_account)) and hasClickAction()).onLast().performClick()
        rule.await("Contul va fi șters")
        rule.screenshot("accounts-deletion-scheduled")
        val token = SecureKeyStorage(app).getAuthToken()
        // The server reports the deletion as pending for this account's token.
        assertEquals(true, JSONObject(call("GET", "account/deletion", token = token).second).getBoolean("pending"))
        rule.click(text(R.string.dialog_ok))
        // Closes the settings screen through the back dispatcher before signing out.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        // Signing in again, the pending deletion is shown first and can be undone.
        rule.logout()
        rule.login(name)
        // The pending deletion is shown after sign-in; reactivating removes the notice, and the
        // server's pending flag turns false.
        rule.await(text(R.string.deletion_pending_title))
        rule.click(text(R.string.deletion_reactivate))
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text(R.string.deletion_pending_title))).fetchSemanticsNodes().isEmpty() }
        assertFalse(JSONObject(call("GET", "account/deletion", token = SecureKeyStorage(app).getAuthToken()).second).getBoolean("pending"))
    }
}

/** Clicks the list row whose first line is [label], scrolled into view. */
private fun AndroidComposeTestRule<*, *>.item(label: String) {
    await(label)
    // Substring match finds the row by its first line even when a second line follows; the row is
    // scrolled into view before the click.
    onAllNodes(hasText(label, substring = true) and hasClickAction())[0].performScrollTo().performClick()
    waitForIdle()
}

/** Clicks the button labelled exactly [label]. */
private fun AndroidComposeTestRule<*, *>.button(label: String) {
    // Of the clickable nodes with exactly this text, the last is clicked, and the UI is let settle
    // before the next step.
    onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()
    waitForIdle()
}

/** Types into the last field labelled [label]: a dialog's, where the screen behind has one labelled alike. */
private fun AndroidComposeTestRule<*, *>.typeInDialog(label: String, value: String) {
    await(label)
    // performTextInput adds to what the field already holds.
    onAllNodes(hasText(label) and hasSetTextAction()).onLast().performTextInput(value)
}

/**
 * Like typeInDialog but replaces the field's whole text, for a second try after a wrong value.
 */
private fun AndroidComposeTestRule<*, *>.replaceInDialog(label: String, value: String) {
    await(label)
    onAllNodes(hasText(label) and hasSetTextAction()).onLast().performTextReplacement(value)
}

/** A request to the stand-in server as another device of the user would make it: (status, body). */
private fun call(method: String, path: String, json: String? = null, token: String? = null): Pair<Int, String> {
    val c = URL(StubServer.url + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    if (json != null) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
    }
    // Reading responseCode sends the request and waits for the answer.
    val code = c.responseCode
    // Codes of 400 and up are read from the error stream; a missing stream gives an empty body
    // instead of null.
    return code to ((if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() } ?: "")
}
