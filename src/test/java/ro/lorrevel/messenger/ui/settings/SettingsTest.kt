package ro.lorrevel.messenger.ui.settings

import android.app.Activity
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
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    private fun user() = "ion" + System.nanoTime() % 100000

    private fun AndroidComposeTestRule<*, *>.openSettings(name: String = user(), before: () -> Unit = {}) {
        register(name)
        await(text(R.string.filter_all))
        before()
        onNode(hasContentDescription(text(R.string.options))).performClick()
        click(text(R.string.settings))
        await(text(R.string.settings_title))
    }

    /** Clicks the clickable node whose text is exactly [label], scrolled into view. */
    private fun AndroidComposeTestRule<*, *>.tap(label: String) {
        waitUntil(20_000) { onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val node = onAllNodes(hasText(label) and hasClickAction())[0]
        runCatching { node.performScrollTo() }
        node.performClick(); waitForIdle()
    }

    /** The colour the screen shows at its centre. */
    private fun AndroidComposeTestRule<*, *>.centrePixel(): Int {
        waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 2, view.height - 5)
    }

    @Test
    fun blackThemeShowsAndSwitchesTheLauncherIcon() {
        rule.openSettings()
        val before = rule.centrePixel()
        rule.click(text(R.string.theme_black))
        assertNotEquals(before, rule.centrePixel())
        rule.screenshot("settings-theme-black")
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
        rule.login(name)
        rule.await(text(R.string.invalid_credentials))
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
        val qr = "fir-link:1:$channel:" + Base64.encodeToString(browser.publicKey.serialize(),
            Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
        rule.tap(text(R.string.link_device))
        rule.tap(text(R.string.link_scan))
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", qr))
        rule.tap(text(R.string.link_confirm))
        rule.await(text(R.string.link_done))
        // The browser opens the sealed envelope and signs in with the link code in it.
        val envelope = JSONObject(get("devices/provision/$channel")).getString("envelope")
        val code = JSONObject(open(browser.privateKey, envelope)).getString("code")
        post("devices/link", JSONObject().put("code", code).put("name", "Laptop-ul Anei").toString())
        rule.await("Laptop-ul Anei", 30_000)
        rule.screenshot("settings-linked-device")
        rule.tap(text(R.string.unlink))
        rule.onAllNodes(hasText(text(R.string.unlink)) and hasClickAction()).onLast().performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Laptop-ul Anei")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun blockedUserIsUnblockedFromSettings() {
        val other = user()
        val id = JSONObject(post("auth/register", JSONObject().put("username", other).put("password", PASSWORD)
            .put("publicKey", "cheie").put("inviteCode", invite()).toString())).getString("id")
        // Blocked as "remove and block" on the contacts screen does.
        rule.openSettings { runBlocking { ContactBook.block(app, id, other) } }
        rule.tap(text(R.string.blocked_contacts))
        rule.tap(text(R.string.unblock))
        rule.await(text(R.string.blocked_none))
        assertFalse(ContactBook.isBlocked(app, id))
    }

    private fun get(path: String): String =
        (URL(StubServer.url + path).openConnection() as HttpURLConnection).inputStream.use { it.readBytes().decodeToString() }

    /** The browser's half of DeviceLinking.seal: version ‖ ephemeral key ‖ nonce ‖ AES-GCM ciphertext. */
    private fun open(key: ECPrivateKey, envelope: String): String {
        val b = Base64.decode(envelope, Base64.NO_WRAP)
        val info = "Fir provisioning v1".toByteArray()
        val shared = key.calculateAgreement(Curve.decodePoint(b, 1))
        val aes = ByteArray(32).also { HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(shared, null, info)) }.generateBytes(it, 0, 32) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aes, "AES"), GCMParameterSpec(128, b, 34, 12))
        cipher.updateAAD(info)
        return cipher.doFinal(b, 46, b.size - 46).decodeToString()
    }
}
