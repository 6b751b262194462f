package ro.lorrevel.messenger.ui.chat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.signal.libsignal.protocol.SessionCipher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.FirSignalStore
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.crypto.signal.SignalKeyManager
import ro.lorrevel.messenger.crypto.signal.SignalMessenger
import ro.lorrevel.messenger.data.AttachmentCrypto
import ro.lorrevel.messenger.data.AttachmentStore
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.model.MessageStatus
import ro.lorrevel.messenger.ui.common.SendOptions
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.awaitUntil
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.screenshot
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.type

/** Registers [a] and [b]; [b] asks [a] by username from the contacts screen, [a] accepts. Ends signed in as [a], on the contacts. */
fun AndroidComposeTestRule<*, *>.befriend(a: String, b: String) {
    register(a); awaitKeys(); logout()
    register(b); awaitKeys()
    onNode(hasContentDescription(text(R.string.contacts))).performClick()
    onNode(hasContentDescription(text(R.string.add_contact))).performClick()
    type(text(R.string.username), a)
    tap(text(R.string.send))
    await(text(R.string.request_sent_to, a))
    tap(text(R.string.close))
    onNode(hasContentDescription(text(R.string.back))).performClick()
    logout()
    login(a); await(text(R.string.filter_all))
    onNode(hasContentDescription(text(R.string.contacts))).performClick()
    click(text(R.string.accept))
    waitUntil(20_000) { onAllNodes(hasText(text(R.string.accept))).fetchSemanticsNodes().isEmpty() }
    await(b)
}

/** Waits on the home screen until the signed-in account's Signal keys are on the server (the app uploads them after sign-in). */
fun AndroidComposeTestRule<*, *>.awaitKeys() {
    await(text(R.string.filter_all))
    val keys = SecureKeyStorage(app)
    // Sign-in uploads the keys in the background (SessionManager.onLoggedIn); a later test in the same JVM finds
    // SessionManager bound to an earlier test's Application, so the upload is run here as sign-in runs it.
    runBlocking(Dispatchers.IO) { SignalKeyManager.ensureAll(app, keys.getAuthToken()!!, keys.getUserId()!!) }
    waitUntil(30_000) {
        runBlocking { RetrofitClient.api.getSignalDevices(keys.getUserId()!!, "Bearer ${keys.getAuthToken()}").body()?.devices }
            .orEmpty().isNotEmpty()
    }
}

/** Opens the chat with [name] from the contacts screen. */
fun AndroidComposeTestRule<*, *>.openChat(name: String) {
    onNode(hasContentDescription(text(R.string.contacts))).performClick()
    click(name)
}

/** Waits until [condition] holds, letting the main thread run the app's posted work meanwhile. */
fun AndroidComposeTestRule<*, *>.until(condition: () -> Boolean) = awaitUntil(30_000) { waitForIdle(); condition() }

/** Taps the button whose text is exactly [label]. */
fun AndroidComposeTestRule<*, *>.tap(label: String) {
    await(label)
    onAllNodes(hasText(label) and hasClickAction())[0].performClick()
    waitForIdle()
}

/** Types [message] in the composer and taps send (the bottom-right button). */
fun AndroidComposeTestRule<*, *>.sendText(message: String) {
    onAllNodes(hasText(text(R.string.message_hint)) and hasSetTextAction())[0].performTextInput(message)
    waitForIdle()
    val nodes = onAllNodes(hasClickAction()).fetchSemanticsNodes()
    onAllNodes(hasClickAction())[nodes.indices.maxBy { nodes[it].boundsInRoot.bottom + nodes[it].boundsInRoot.right }].performClick()
    waitForIdle()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h840dp")
class ChatTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun replyEditReactionDeletePhotoAndVoiceReachTheOtherSide() {
        val n = System.nanoTime() % 100000
        val a = "ana$n"; val b = "bogdan$n"
        rule.befriend(a, b)
        val vm = ChatViewModel(app, ContactsRepository(app).getAllContacts().first { it.username == b })
        val sent = { t: String -> rule.until { vm.messages.any { it.text == t && it.serverId != null } }; vm.messages.first { it.text == t } }
        vm.sendMessage("   ")
        assertTrue(vm.messages.isEmpty())
        vm.sendMessage("Prima")
        val first = sent("Prima")
        vm.sendMessage("Răspuns", first)
        vm.editMessage(first, "Prima, corectată")
        vm.sendReaction(first, "👍")
        vm.sendMessage("De șters")
        vm.deleteMessageForEveryone(sent("De șters"))
        // The picker and the recorder hand the view model a file Uri.
        val photo = File(app.cacheDir, "poza.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        vm.sendPhoto(Uri.fromFile(photo), "image/png", "poza.png", SendOptions())
        val voice = File(app.cacheDir, "voce.m4a").apply { writeBytes(ByteArray(2000) { it.toByte() }) }
        vm.sendFile(Uri.fromFile(voice), "audio/mp4", "voce.m4a", 3_000L, listOf(1, 5, 9))
        rule.until { vm.messages.none { it.status == MessageStatus.PENDING } }
        assertTrue(vm.messages.none { it.status == MessageStatus.FAILED })
        vm.dispose()
        // An envelope sealed for the friend, as the sending path seals it, kept to be opened on the other side.
        val sealed = runBlocking(Dispatchers.IO) {
            val inner = SignalMessenger.mutexFor(vm.contact.userId).withLock {
                SessionCipher(SignalKeyManager.store(app)!!, FirSignalStore.address(vm.contact.userId)).encrypt("Sigilat".toByteArray())
            }
            SealedSender.seal(app, vm.contact.userId, 1, SealedSender.certificate(app)!!, "text", inner)
        }
        val aId = SecureKeyStorage(app).getUserId()

        rule.onNode(hasContentDescription(text(R.string.back))).performClick()
        rule.logout()
        rule.login(b); rule.awaitKeys()
        rule.openChat(a)
        rule.await("Prima, corectată")
        rule.await("Răspuns")
        rule.await("👍")
        rule.await(text(R.string.message_deleted))
        rule.await("Mesaj vocal 0:03")
        // The photo is fetched as its bubble shows and kept encrypted; read as the app's file provider reads it (whose
        // proxy descriptor Robolectric lacks), it is the picture that was sent.
        rule.until {
            runBlocking(Dispatchers.IO) { FirDatabase.getInstance(app).messageDao().getConversation(aId!!) }
                .firstOrNull { it.mimeType?.startsWith("image/") == true }?.localFileUri
                ?.let { AttachmentStore.fileFor(app, it) }?.let { f -> AttachmentCrypto.Reader(app, f).use { it.readAll() } }
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.width } == 40
        }
        // The envelope opens with its sender; with one byte changed it is refused.
        val row = { bytes: ByteArray -> JSONObject().put("id", "t").put("ciphertext", Base64.encodeToString(bytes, Base64.NO_WRAP)) }
        assertEquals(aId, SealedSender.synthetic(app, row(sealed))?.optString("sender_id"))
        sealed[sealed.size - 1] = (sealed.last().toInt() xor 1).toByte()
        assertNull(SealedSender.synthetic(app, row(sealed)))
        rule.screenshot("chat-received")
    }
}
