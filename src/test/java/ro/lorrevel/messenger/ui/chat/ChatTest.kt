package ro.lorrevel.messenger.ui.chat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.signal.libsignal.protocol.SessionCipher
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.Curve
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore
import ro.lorrevel.messenger.StubServer
import ro.lorrevel.messenger.post
import ro.lorrevel.messenger.crypto.signal.DeviceDirectory
import ro.lorrevel.messenger.crypto.signal.MetadataV2
import ro.lorrevel.messenger.data.School
import ro.lorrevel.messenger.data.pdfFile
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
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
import ro.lorrevel.messenger.media.VoicePlaybackController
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
import ro.lorrevel.messenger.ui.groupchat.back
import ro.lorrevel.messenger.ui.groupchat.queued

/** Registers [a] and [b]; [b] asks [a] by username from the contacts screen, [a] accepts. Ends signed in as [a], on the contacts. */
fun AndroidComposeTestRule<*, *>.befriend(a: String, b: String) {
    register(a); awaitKeys(); logout()
    register(b); awaitKeys()
    onNode(hasContentDescription(text(R.string.contacts))).performClick()
    ask(a)
    onNode(hasContentDescription(text(R.string.back))).performClick()
    logout()
    login(a); await(text(R.string.filter_all))
    onNode(hasContentDescription(text(R.string.contacts))).performClick()
    click(text(R.string.accept))
    waitUntil(20_000) { onAllNodes(hasText(text(R.string.accept))).fetchSemanticsNodes().isEmpty() }
    await(b)
}

/** From the contacts screen, sends [name] a contact request by username. */
fun AndroidComposeTestRule<*, *>.ask(name: String) {
    onNode(hasContentDescription(text(R.string.add_contact))).performClick()
    type(text(R.string.username), name)
    tap(text(R.string.send))
    await(text(R.string.request_sent_to, name))
    tap(text(R.string.close))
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

/** The decrypted bytes of an attachment the app keeps under [uri]. */
fun plainBytes(uri: String): ByteArray = AttachmentCrypto.Reader(app, AttachmentStore.fileFor(app, uri)!!).use { it.readAll() }

/**
 * In an open chat, saves the document [name] and the one photo from their menus, opened by a long press on the file's
 * name and on the photo: the document where the picker points, the photo to the gallery. Both hold the bytes given.
 */
fun AndroidComposeTestRule<*, *>.saveDocumentAndPhoto(name: String, doc: ByteArray, photo: ByteArray) {
    await(name).performTouchInput { longClick() }
    click(text(R.string.export_save_title))
    await(text(R.string.export_save_text))
    tap(text(R.string.save))
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
    val target = File(app.cacheDir, "salvat-$name")
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
    until { ShadowToast.getTextOfLatestToast() == text(R.string.document_saved) }
    assertArrayEquals(doc, target.readBytes())
    // The gallery: the media store's entry writes into `gallery`.
    val gallery = ByteArrayOutputStream()
    shadowOf(activity.contentResolver).setNextDatabaseIdForInserts(0)
    shadowOf(activity.contentResolver).registerOutputStream(
        Uri.parse("${MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1"), gallery)
    // The photo is the largest square that takes a press.
    val nodes = onAllNodes(hasClickAction()).fetchSemanticsNodes()
    onAllNodes(hasClickAction())[nodes.indices.maxBy { i -> nodes[i].size.let { if (it.width == it.height) it.width else 0 } }]
        .performTouchInput { longClick() }
    click(text(R.string.save_to_gallery))
    until { ShadowToast.getTextOfLatestToast() == text(R.string.saved_in, text(R.string.saved_where_photos)) }
    assertArrayEquals(photo, gallery.toByteArray())
}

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

/**
 * The signed-in account's linked computer, a program outside this app, played by the test: linked as the account's
 * second device with the account's identity, it answers the remote sign requests (ltt_sign) that reach it, unless
 * [silent].
 */
class LinkedComputer(private val fields: List<String>) {
    private val me = SecureKeyStorage(app).getUserId()!!
    private val identity: IdentityKeyPair = SignalKeyManager.store(app)!!.identityKeyPair
    private val store = InMemorySignalProtocolStore(identity, 9)
    private val phone = SignalProtocolAddress(me, 1)
    private val socket: Socket
    @Volatile var silent = false
    val pins = ConcurrentLinkedQueue<String>()

    init {
        val phoneAuth = "Bearer " + SecureKeyStorage(app).getAuthToken()
        val code = JSONObject(post("devices/link-code", "{}", phoneAuth)).getString("code")
        val token = JSONObject(post("devices/link", JSONObject().put("code", code).put("name", "Calculator").toString())).getString("token")
        val spk = Curve.generateKeyPair()
        val kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        store.storeSignedPreKey(1, SignedPreKeyRecord(1, 0, spk, identity.privateKey.calculateSignature(spk.publicKey.serialize())))
        store.storeKyberPreKey(1, KyberPreKeyRecord(1, 0, kyber, identity.privateKey.calculateSignature(kyber.publicKey.serialize())))
        fun signed(pub: ByteArray) = JSONObject().put("keyId", 1).put("publicKey", b64(pub)).put("signature", b64(identity.privateKey.calculateSignature(pub)))
        post("keys/v3/upload", JSONObject().put("registrationId", 9).put("signedPreKey", signed(spk.publicKey.serialize()))
            .put("lastResortKyberPreKey", signed(kyber.publicKey.serialize())).put("features", JSONArray(SignalKeyManager.FEATURES)).toString(), "Bearer $token")
        // The phone learns of the new device as its linked-devices screen does.
        DeviceDirectory.invalidate(me)
        socket = IO.socket(StubServer.url.trimEnd('/'), IO.Options().apply { auth = mapOf("token" to token); forceNew = true })
        socket.on("message") { answer(it[0] as JSONObject) }
        socket.connect()
    }

    private fun answer(row: JSONObject) {
        val type = JSONObject(row.getString("ratchet_envelope")).getInt("t")
        val raw = Base64.decode(row.getString("ciphertext"), Base64.NO_WRAP)
        val cipher = SessionCipher(store, phone)
        val ask = JSONObject(String(MetadataV2.unpad(
            if (type == CiphertextMessage.PREKEY_TYPE) cipher.decrypt(PreKeySignalMessage(raw)) else cipher.decrypt(SignalMessage(raw)))))
        if (silent || ask.optInt("ltt_sign") != 1) return
        val reply = JSONObject().put("ltt_sign", 1).put("id", ask.getString("id")).put("ok", true)
        if (ask.getString("op") == "probe") reply.put("op", "probeRes").put("cert", "CN=Director Scoala").put("certId", "c1").put("fields", JSONArray(fields))
        else { reply.put("op", "signRes"); pins.add(ask.getString("pin")) }
        val out = cipher.encrypt(MetadataV2.pad(reply.toString().toByteArray()))
        socket.emit("sendMessage", JSONObject().put("clientMessageId", UUID.randomUUID().toString()).put("messageType", "text")
            .put("protocolVersion", 3).put("opaque", true).put("syncMessages", JSONArray().put(JSONObject().put("deviceId", 1)
                .put("ciphertext", b64(out.serialize())).put("ratchetEnvelope", JSONObject().put("v", 3).put("t", out.type).toString()))))
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ro-rRO-w320dp-h840dp")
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
        val doc = File(app.cacheDir, "fisa.pdf").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        vm.sendFile(Uri.fromFile(doc), "application/pdf", "fisa.pdf")
        rule.until { vm.messages.none { it.status == MessageStatus.PENDING } }
        assertTrue(vm.messages.none { it.status == MessageStatus.FAILED })
        // What the app sent of the photo: its own copy of the downsampled picture.
        val sentPhoto = plainBytes(vm.messages.first { it.mimeType?.startsWith("image/") == true }.localFileUri!!)
        vm.dispose()
        // An envelope sealed for the friend, as the sending path seals it, kept to be opened on the other side.
        val sealed = runBlocking(Dispatchers.IO) {
            val inner = SignalMessenger.mutexFor(vm.contact.userId).withLock {
                SessionCipher(SignalKeyManager.store(app)!!, FirSignalStore.address(vm.contact.userId)).encrypt("Sigilat".toByteArray())
            }
            SealedSender.seal(app, vm.contact.userId, 1, SealedSender.certificate(app)!!, "text", inner)
        }
        val aId = SecureKeyStorage(app).getUserId()
        // A voice note held on the mic until the recording bar counts a second on the app's clock, then released.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.click(b)
        val mic = rule.onNode(hasContentDescription(text(R.string.record_voice)))
        mic.performTouchInput { down(center) }
        rule.waitUntil(20_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            rule.onAllNodes(hasText(" 0:01 ", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        mic.performTouchInput { up() }
        val held = { id: String -> runBlocking(Dispatchers.IO) { FirDatabase.getInstance(app).messageDao().getConversation(id) }
            .firstOrNull { it.fileName?.startsWith("voice_") == true } }
        rule.until { held(vm.contact.userId)?.serverId != null }

        rule.onNode(hasContentDescription(text(R.string.back))).performClick()
        rule.logout()
        rule.login(b); rule.awaitKeys()
        // Sealed and sent while b's phone is online, a text comes over the socket: before the chat is opened, b's
        // phone has sent a its sealed "delivered" receipt (once a's access key, among a's rows, lets it seal to a).
        rule.until { SealedSender.contactAccessKey(app, aId!!) != null }
        val receipts = queued(a, "sealed")
        val bId = SecureKeyStorage(app).getUserId()!!
        val live = JSONObject().put("receiverId", bId).put("clientMessageId", UUID.randomUUID().toString()).put("messages",
            JSONArray().put(JSONObject().put("deviceId", 1).put("ciphertext", Base64.encodeToString(sealed, Base64.NO_WRAP))))
        // Sent once the server holds b's access key, which b's phone puts there after signing in.
        rule.until { runBlocking { SealedSender.post(app, bId, SealedSender.myAccessKey(app), live) }.first == 200 }
        rule.until { queued(a, "sealed") > receipts }
        rule.openChat(a)
        rule.await("Sigilat")
        rule.await("Prima, corectată")
        rule.await("Răspuns")
        rule.await("👍")
        rule.await(text(R.string.message_deleted))
        rule.await("Mesaj vocal 0:03")
        // The photo is fetched as its bubble shows and kept encrypted; read as the app's file provider reads it, it is
        // the picture that was sent.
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
        // The note held on the mic plays; Robolectric's player decodes nothing, so every source plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        rule.until { held(aId!!)?.localFileUri?.let { plainBytes(it).size } == 44 + 16_000 }
        rule.until {
            if (VoicePlaybackController.currentlyPlayingMessageId == null) rule.await(text(R.string.voice_message) + " 0:01").performClick()
            VoicePlaybackController.currentlyPlayingMessageId != null
        }
        rule.saveDocumentAndPhoto("fisa.pdf", doc.readBytes(), sentPhoto)
        rule.screenshot("chat-received")
        // Each holds the other's access key now: a's texts from the chat, left at once, go sealed; b reads them, and its
        // receipts, sealed back, reach a's phone with no chat open: the texts end seen.
        rule.back(); rule.logout(); rule.login(a)
        rule.until { SealedSender.contactAccessKey(app, vm.contact.userId) != null }
        val texts = listOf("Ai văzut?", "Și asta?")
        rule.openChat(b); texts.forEach { rule.sendText(it) }; rule.back()
        val statuses = { runBlocking(Dispatchers.IO) { FirDatabase.getInstance(app).messageDao().getConversation(vm.contact.userId) }
            .filter { it.text in texts }.map { if (it.serverId == null) null else it.status } }
        rule.until { statuses().let { it.size == 2 && null !in it } }
        rule.logout(); rule.login(b); rule.await(text(R.string.filter_all))
        // b has read receipts on (they are off until chosen in the settings).
        SecureKeyStorage(app).let { it.setReadReceiptsEnabled(it.getUserId()!!, true) }
        val seen = queued(a, "sealed")
        // b's chat shows the newer text first and the older one after it (another view model of the chat stored it
        // meanwhile): each is reported seen.
        val chat = ChatViewModel(app, ContactsRepository(app).getAllContacts().first { it.username == a }, false)
        rule.until { chat.messages.count { it.text in texts } == 2 }
        val older = chat.messages.first { it.text == texts[0] }
        for ((i, shown) in listOf(chat.messages - older, chat.messages).withIndex()) {
            chat.messages = shown; chat.markConversationReadNow()
            rule.until { queued(a, "sealed") > seen + i }
        }
        chat.dispose()
        rule.logout(); rule.login(a)
        rule.until { statuses() == listOf(MessageStatus.SEEN.name, MessageStatus.SEEN.name) }
    }
}

/** In a JVM of its own (see the pom's surefire settings): the app's singletons keep the first test's account. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteSignTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun aReceivedPdfIsSignedOnTheLinkedComputer() {
        val n = System.nanoTime() % 100000
        val a = "ana$n"; val b = "dir$n"
        rule.befriend(a, b)
        val vm = ChatViewModel(app, ContactsRepository(app).getAllContacts().first { it.username == b })
        vm.sendFile(Uri.fromFile(pdfFile("contract.pdf", 1)), "application/pdf", "contract.pdf")
        rule.until { vm.messages.any { it.serverId != null } }
        vm.dispose()
        rule.onNode(hasContentDescription(text(R.string.back))).performClick()
        rule.logout()
        rule.login(b); rule.awaitKeys()
        post("stub/school", """{"username":"$b","name":"Dana Ionescu","category":"didactic","role":"director"}""")
        runBlocking { School.refresh(app, true) }
        val computer = LinkedComputer(listOf("form1[0].Director[0]"))
        rule.openChat(a)
        val sign = {
            rule.await("contract.pdf")
            rule.onAllNodes(hasAnyDescendant(hasText("contract.pdf", substring = true)) and
                SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).onLast().performSemanticsAction(SemanticsActions.OnLongClick)
            rule.click(text(R.string.rsign_button))
        }
        sign()
        rule.await("Director", 30_000)
        rule.await(text(R.string.rsign_warning))
        rule.onNode(hasText(text(R.string.rsign_pin)) and hasSetTextAction()).performTextInput("1234")
        rule.click(text(R.string.rsign_sign))
        rule.await(text(R.string.rsign_done), 30_000)
        assertEquals(listOf("1234"), computer.pins.toList())
        // The dialog's own OK (the battery prompt may show one too).
        rule.onNode(hasText(app.getString(android.R.string.ok)) and hasAnyAncestor(hasAnyDescendant(hasText(text(R.string.rsign_done)))))
            .performClick()
        // With the computer silent, the request gives up after its 30 seconds.
        computer.silent = true
        sign()
        rule.awaitUntil(60_000) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            rule.onAllNodes(hasText(text(R.string.rsign_no_answer))).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
