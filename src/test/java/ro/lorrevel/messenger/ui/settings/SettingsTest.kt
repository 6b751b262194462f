/*
 * Drives the app's Settings screen under Robolectric against the stub server, one fresh account
 * per test, and checks each setting's effect outside the screen as well: the launcher alias,
 * server endpoints, notifications, a second socket.io client and drawn pixels. Most tests start
 * with openSettings, which registers, waits for the home list and walks the options menu. tap and
 * await do all the waiting, with timeouts. Tests run in name order and share one JVM, so the
 * @Before and @After hooks reset the process-wide socket and app lock between them. HTTP helpers
 * and the envelope opener stand in for a browser or another phone.
 */
package ro.lorrevel.messenger.ui.settings

import android.app.NotificationManager
import android.app.Notification
import android.app.Activity
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.Lifecycle
import io.socket.client.IO
import io.socket.client.Socket
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.security.AppLock
import ro.lorrevel.messenger.ui.chat.befriend
import ro.lorrevel.messenger.ui.chat.openChat
import ro.lorrevel.messenger.ui.chat.sendText
import android.os.LocaleList
import android.app.LocaleManager
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.runners.MethodSorters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.signal.libsignal.protocol.ecc.Curve
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.PASSWORD
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.StubServer
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.invite
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.awaitUntil
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.post
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.screenshot
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.type
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The two-party case runs first: befriend needs the JVM's first Application, which the app's socket listeners keep. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SettingsTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /**
     * Each call builds a new name from a fresh nanoTime, with a five-digit suffix in 0..99999. For
     * example, a nanoTime ending in 04217 gives "ion4217", so tests in one run rarely collide on
     * the server.
     */
    private fun user() = "ion" + System.nanoTime() % 100000

    /**
     * The default name is evaluated on each call, so every openSettings() without an argument
     * registers a new account. before runs once the home list shows and before Settings opens, so
     * whatever it stores is already there when the screen first reads it.
     */
    private fun AndroidComposeTestRule<*, *>.openSettings(name: String = user(), before: () -> Unit = {}) {
        register(name)
        await(text(R.string.filter_all))
        before()
        settingsFromHome()
    }

    /**
     * Needs the home screen in front, since it clicks the options menu by its content description.
     */
    private fun AndroidComposeTestRule<*, *>.settingsFromHome() {
        onNode(hasContentDescription(text(R.string.options))).performClick()
        click(text(R.string.settings))
        await(text(R.string.settings_title))
    }

    /** Clicks the clickable node whose text is exactly [label], scrolled into view. */
    private fun AndroidComposeTestRule<*, *>.tap(label: String) {
        // Waits up to 20 s for a clickable node with exactly this text; it throws if none appears.
        waitUntil(20_000) { onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val node = onAllNodes(hasText(label) and hasClickAction())[0]
        // The scroll fails on nodes that are not inside a scrollable container, so its failure is
        // ignored and the click still runs.
        runCatching { node.performScrollTo() }
        // Takes the first match. When a dialog repeats a label that lies under it, callers pick
        // onLast themselves, as the unlink step does.
        node.performClick(); waitForIdle()
    }

    /** The colour the screen shows at its centre. */
    private fun AndroidComposeTestRule<*, *>.centrePixel(): Int {
        // Lets pending composition and drawing finish, so the bitmap shows the state after the
        // last click.
        waitForIdle()
        val view = activity.window.decorView
        // Draws the whole decor view into an offscreen bitmap of the same size, so the status bar
        // and window background are in it too.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 2, view.height - 5)
    }

    @Test
    fun blackThemeShowsAndSwitchesTheLauncherIcon() {
        rule.openSettings()
        val before = rule.centrePixel()
        // The theme applies at once; the test compares the same pixel before and after rather than
        // against a fixed colour.
        rule.click(text(R.string.theme_black))
        assertNotEquals(before, rule.centrePixel())
        rule.screenshot("settings-theme-black")
        // The black theme also enables an activity alias under the package name, and its enabled
        // state is read back from the package manager.
        val dark = ComponentName(app.packageName, app.packageName + ".activityalias.IconDark")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(dark))
    }

    @Test
    fun changedPasswordSignsInAndTheOldOneFails() {
        val name = user()
        rule.openSettings(name)
        rule.tap(text(R.string.change_password))
        rule.type(text(R.string.current_password), PASSWORD)
        rule.type(text(R.string.new_password_min), "parola-noua-22")
        rule.type(text(R.string.repeat_new_password), "parola-noua-22")
        rule.tap(text(R.string.change))
        rule.await(text(R.string.password_changed))
        rule.tap(text(R.string.dialog_ok))
        rule.onNode(hasContentDescription(text(R.string.back))).performClick()
        rule.logout()
        // login signs in with the shared PASSWORD, which has just been replaced, so the
        // invalid-credentials message is expected here.
        rule.login(name)
        rule.await(text(R.string.invalid_credentials))
        // Replaces the text already in the password field rather than appending to it, then signs
        // in again with the new password.
        rule.onAllNodes(hasText(text(R.string.password)) and hasSetTextAction())[0].performTextReplacement("parola-noua-22")
        rule.tap(text(R.string.sign_in))
        rule.await(text(R.string.filter_all))
    }

    @Test
    fun secondDeviceIsLinkedByItsCodeAndUnlinked() {
        rule.openSettings()
        rule.tap(text(R.string.linked_devices))
        // The new device (a browser) opens a channel and shows its code as a QR; the phone scans it.
        val channel = JSONObject(post("devices/provision", "{}")).getString("id")
        val browser = Curve.generateKeyPair()
        // The QR text is "fir-link:1:<channel>:<key>". The key is base64 that is URL-safe,
        // unwrapped and unpadded, so it holds no '/', '+', '=' or newline that could clash with
        // the ':' separators.
        val qr = "fir-link:1:$channel:" + Base64.encodeToString(browser.publicKey.serialize(),
            Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
        rule.tap(text(R.string.link_device))
        rule.tap(text(R.string.link_scan))
        val activity = shadowOf(rule.activity)
        // The scanner's result is handed straight back to the activity that asked for it, as a
        // SCAN_RESULT extra.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", qr))
        rule.tap(text(R.string.link_confirm))
        rule.await(text(R.string.link_done))
        // The browser opens the sealed envelope and signs in with the link code in it.
        val envelope = JSONObject(get("devices/provision/$channel")).getString("envelope")
        // Only the browser's private key can open the envelope. The code inside is what links the
        // device, and the name posted with it is what the device list then shows.
        val code = JSONObject(open(browser.privateKey, envelope)).getString("code")
        post("devices/link", JSONObject().put("code", code).put("name", "Laptop-ul Anei").toString())
        rule.await("Laptop-ul Anei", 30_000)
        // The phone posts a notice of the device that was linked.
        val notice = text(R.string.notif_device_linked_text, "Laptop-ul Anei")
        rule.waitUntil(20_000) {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == notice }
        }
        rule.screenshot("settings-linked-device")
        rule.tap(text(R.string.unlink))
        // The first tap opens the confirmation. The second clicks the dialog's own Unlink, the
        // last clickable node with that text because the dialog lies above the row.
        rule.onAllNodes(hasText(text(R.string.unlink)) and hasClickAction()).onLast().performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Laptop-ul Anei")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun blockedUserIsUnblockedFromSettings() {
        val other = user()
        // Registers the other account straight on the server. The app never signs in as it, so
        // only its id and name are known to the app.
        val id = JSONObject(post("auth/register", JSONObject().put("username", other).put("password", PASSWORD)
            .put("publicKey", "cheie").put("inviteCode", invite()).toString())).getString("id")
        // Blocked as "remove and block" on the contacts screen does.
        rule.openSettings { runBlocking { ContactBook.block(app, id, other) } }
        rule.tap(text(R.string.blocked_contacts))
        rule.tap(text(R.string.unblock))
        rule.await(text(R.string.blocked_none))
        // Checks the local contact book as well as the screen, so an unblock that only hid the row
        // would fail here.
        assertFalse(ContactBook.isBlocked(app, id))
    }

    /** The socket of an earlier test's account lives on in this JVM; a new process starts without one. */
    @Before fun newProcess() = SocketManager.disconnect()

    /** The lock is process-wide: a later test of this class starts unlocked. */
    @After fun unlock() = AppLock.setEnabled(app, false)

    @Test
    fun appLockShowsTheLockScreenOnlyAfterItsTimeout() {
        // The shadow keyguard reports a device credential, so the lock and its device-credential
        // unlock have one to use.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        rule.openSettings()
        rule.tap(text(R.string.applock_enable))
        rule.tap(text(R.string.applock_after_1m))
        val scenario = rule.activityRule.scenario
        // Back within the minute: no lock; back after it: the lock screen.
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.await(text(R.string.applock_disable))
        assertTrue(rule.onAllNodes(hasText(text(R.string.fir_locked))).fetchSemanticsNodes().isEmpty())
        scenario.moveToState(Lifecycle.State.CREATED)
        // This time the clock moves on 61 s, past the 60-second timeout, so resuming has to show
        // the lock screen.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.await(text(R.string.fir_locked))
        rule.screenshot("settings-app-locked")
        // Unlocked by the device credential.
        rule.tap(text(R.string.unlock))
        val activity = shadowOf(rule.activity)
        // The device-credential prompt answers RESULT_OK with no data, which the app takes as
        // unlocked.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        rule.await(text(R.string.applock_disable))
    }

    @Test
    fun pinSetInSettingsApprovesANewPhone() {
        val name = user()
        rule.openSettings(name)
        rule.tap(text(R.string.pin))
        rule.type(text(R.string.account_password), PASSWORD)
        rule.type(text(R.string.new_pin), "4321")
        // The repeat differs in its last digit (4329 against 4321), which has to raise the
        // mismatch error before anything is saved.
        rule.type(text(R.string.repeat_pin), "4329")
        rule.tap(text(R.string.save))
        rule.await(text(R.string.pins_mismatch))
        rule.onAllNodes(hasText(text(R.string.repeat_pin)) and hasSetTextAction())[0].performTextReplacement("4321")
        rule.tap(text(R.string.save))
        // "Niciun PIN setat" holds "PIN setat": the row reads set once the unset text is gone.
        rule.awaitUntil { rule.onAllNodes(hasText(text(R.string.pin_unset), substring = true)).fetchSemanticsNodes().isEmpty() }
        rule.await(text(R.string.pin_set))
        val token = SecureKeyStorage(app).getAuthToken()!!
        // Asks the server directly with this account's token, so the check does not rest on what
        // the screen shows.
        val status = (URL(StubServer.url + "account/pin").openConnection() as HttpURLConnection).run {
            setRequestProperty("Authorization", "Bearer $token"); inputStream.use { it.readBytes().decodeToString() }
        }
        assertTrue(JSONObject(status).getBoolean("set"))
        // A new phone signs in; the PIN approves it.
        val approval = JSONObject(post("auth/login", JSONObject().put("identifier", name).put("password", PASSWORD)
            .put("installId", "telefon-nou").put("deviceName", "Pixel 9").toString())).getJSONObject("approval")
        assertTrue(approval.getBoolean("pin"))
        post("auth/approval/pin", JSONObject().put("id", approval.getString("id")).put("secret", approval.getString("secret"))
            .put("pin", "4321").toString())
        // Posts the whole approval object (id, secret, pin flag) back and expects it to be
        // approved after the correct PIN.
        assertEquals("approved", JSONObject(post("auth/approval/status", approval.toString())).getString("status"))
    }

    /** [name]'s phone (signed out of this app), played over its own socket.io connection, collecting [events]. */
    private fun friendSocket(name: String, events: ConcurrentLinkedQueue<Pair<String, JSONObject>>, vararg names: String): Socket {
        val token = JSONObject(post("auth/login", JSONObject().put("identifier", name).put("password", PASSWORD)
            .put("installId", SecureKeyStorage(app).getOrCreateInstallId()).put("deviceName", "Telefon").toString())).getString("token")
        // forceNew gives this client its own connection instead of sharing the app's. trimEnd
        // drops the trailing slash that the path concatenations elsewhere rely on.
        val socket = IO.socket(StubServer.url.trimEnd('/'), IO.Options().apply { auth = mapOf("token" to token); forceNew = true })
        // Listeners are attached before connect, so no event that arrives right after connecting
        // is missed. Each payload's first argument is stored with its event name.
        for (e in names) socket.on(e) { events.add(e to it[0] as JSONObject) }
        socket.connect()
        rule.waitUntil(20_000) { socket.connected() }
        return socket
    }

    /**
     * With NAME_ASCENDING this runs first: "aF" sorts before "ap" because 'F' (70) comes before
     * 'p' (112), and every other name starts later in the alphabet.
     */
    @Test
    fun aFriendSeesTheMessageReadOnceReadReceiptsAreOn() {
        val n = System.nanoTime() % 100000
        val a = "ana$n"; val b = "bogdan$n"
        rule.befriend(a, b)
        rule.click(b)
        rule.sendText("Ai citit?")
        // The tick shows the message has left a's phone before a signs out.
        rule.await(" ✓")
        rule.onNode(hasContentDescription(text(R.string.back))).performClick()
        rule.logout()
        rule.login(b); rule.await(text(R.string.filter_all))
        rule.settingsFromHome()
        // The tap toggles read receipts on for b, the reader, before b opens the chat.
        rule.tap(text(R.string.read_receipts))
        rule.onNode(hasContentDescription(text(R.string.back))).performClick()
        val events = ConcurrentLinkedQueue<Pair<String, JSONObject>>()
        val friend = friendSocket(a, events, "messagesSeen")
        rule.openChat(a)
        rule.await("Ai citit?")
        // Opening the chat as b makes the app report the message as seen, and a's separate socket
        // must receive that within 20 s.
        rule.waitUntil(20_000) { events.any { it.first == "messagesSeen" } }
        friend.disconnect()
    }

    @Test
    fun hiddenPresenceShowsTheFriendNoOnlineStatus() {
        rule.openSettings()
        val friendName = user()
        post("auth/register", JSONObject().put("username", friendName).put("password", PASSWORD).put("publicKey", "cheie")
            .put("inviteCode", invite()).toString())
        val events = ConcurrentLinkedQueue<Pair<String, JSONObject>>()
        val friend = friendSocket(friendName, events, "presence")
        // The friend holds this account's access key, as contacts exchange it; sign-in uploads it in a pass that runs
        // once an hour per process, so it is uploaded here as that pass does.
        runBlocking { SealedSender.ensureAccessKeyUploaded(app) }
        val me = JSONObject().put("userId", SecureKeyStorage(app).getUserId()).put("ak", SealedSender.myAccessKey(app))
        rule.waitUntil(20_000) {
            // The presence subscription is sent again every 300 ms until an online event arrives.
            // The `also` block runs only while none has come, and always yields false.
            events.any { it.second.optBoolean("online") } || false.also { friend.emit("subscribePresence", me); Thread.sleep(300) }
        }
        rule.tap(text(R.string.presence))
        // Turning presence off has to push a hidden event to the subscribed friend, and the latest
        // event must not claim online.
        rule.waitUntil(20_000) { events.last().second.optBoolean("hidden") }
        assertFalse(events.last().second.optBoolean("online"))
        friend.disconnect()
    }

    @Test
    fun chosenWallpaperIsDrawnInTheChat() {
        rule.openSettings()
        rule.tap(text(R.string.wallpaper_gradient))
        rule.onNode(hasContentDescription(text(R.string.back))).performClick()
        rule.onNode(hasContentDescription(text(R.string.contacts))).performClick()
        rule.click(text(R.string.notes_to_self))
        rule.await(text(R.string.message_hint))
        rule.screenshot("settings-wallpaper-gradient")
        // The gradient darkens the message list downwards.
        assertNotEquals(rule.pixel(0.3f), rule.pixel(0.7f))
    }

    /** The colour the screen shows at its left edge, [height] of the way down. */
    private fun AndroidComposeTestRule<*, *>.pixel(height: Float): Int {
        waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // x = 2 keeps the sample just inside the left edge, and the row is the given fraction of
        // the height, rounded down.
        return bitmap.getPixel(2, (view.height * height).toInt())
    }

    @Test
    fun englishShowsEnglishTextAndRomanianBringsItBack() {
        rule.openSettings()
        rule.tap(text(R.string.language))
        rule.tap("English")
        // The system applies the app's locale (here the device's qualifiers) and recreates the activity, which reopens
        // Settings.
        val locales = app.getSystemService(LocaleManager::class.java)!!
        // Choosing English sets the per-app locale through LocaleManager, and that is checked
        // before any text changes.
        assertEquals(LocaleList.forLanguageTags("en"), locales.applicationLocales)
        // Robolectric does not switch resources on its own, so the qualifiers are changed to match
        // before the English texts are awaited.
        RuntimeEnvironment.setQualifiers("+en-rUS")
        rule.await("Settings")
        rule.await("Change password")
        rule.screenshot("settings-english")
        rule.tap("Language")
        rule.tap("Română")
        assertEquals(LocaleList.forLanguageTags("ro"), locales.applicationLocales)
        // Setting the qualifiers back to Romanian lets the screen show the Romanian texts again.
        RuntimeEnvironment.setQualifiers("+ro-rRO")
        rule.await("Setări")
        rule.await("Schimbă parola")
    }

    private fun get(path: String): String =
        (URL(StubServer.url + path).openConnection() as HttpURLConnection).inputStream.use { it.readBytes().decodeToString() }

    /** The browser's half of DeviceLinking.seal: version ‖ ephemeral key ‖ nonce ‖ AES-GCM ciphertext. */
    private fun open(key: ECPrivateKey, envelope: String): String {
        // Layout by offset: byte 0 is the version, bytes 1..33 are the 33-byte serialized
        // ephemeral key, 34..45 the 12-byte nonce, and the ciphertext with its tag starts at 46.
        val b = Base64.decode(envelope, Base64.NO_WRAP)
        val info = "Fir provisioning v1".toByteArray()
        val shared = key.calculateAgreement(Curve.decodePoint(b, 1))
        // HKDF-SHA256 with no salt and the same info string turns the X25519 shared secret into a
        // 32-byte AES-256 key.
        val aes = ByteArray(32).also { HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(shared, null, info)) }.generateBytes(it, 0, 32) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aes, "AES"), GCMParameterSpec(128, b, 34, 12))
        // The info string also serves as associated data, so decryption fails unless the sealing
        // side bound the same string.
        cipher.updateAAD(info)
        // doFinal checks the 128-bit GCM tag and throws on any mismatch, so a wrong key or a
        // changed envelope fails the test here.
        return cipher.doFinal(b, 46, b.size - 46).decodeToString()
    }
}
