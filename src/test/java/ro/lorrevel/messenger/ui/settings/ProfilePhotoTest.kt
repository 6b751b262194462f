package ro.lorrevel.messenger.ui.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.StubServer
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.notifications.back
import ro.lorrevel.messenger.notifications.openContacts
import ro.lorrevel.messenger.screenshot
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.ui.chat.befriend
import ro.lorrevel.messenger.ui.chat.openChat
import ro.lorrevel.messenger.ui.common.ProfilePictureCache
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL

/** Its own class (so its own JVM): two accounts befriend each other, which the app's singletons allow once per process. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilePhotoTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    private fun AndroidComposeTestRule<*, *>.openSettings() {
        await(text(R.string.filter_all))
        onNode(hasContentDescription(text(R.string.options))).performClick()
        click(text(R.string.settings))
        await(text(R.string.settings_title))
    }

    private fun AndroidComposeTestRule<*, *>.tap(label: String) {
        waitUntil(20_000) { onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasText(label) and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()
        waitForIdle()
    }

    @Test
    fun profilePhotoIsUploadedFromTheGallerySeenByAFriendAndRemoved() {
        val n = System.nanoTime() % 100000
        val a = "ion$n"; val b = "maria$n"
        // b asked a, so a's accept handed b the access key that a's photo is encrypted with.
        rule.befriend(a, b)
        val bContact = ContactsRepository(app).getAllContacts().first { it.username == b }
        rule.back()
        rule.openSettings()
        pickPhoto()
        val me = SecureKeyStorage(app).getUserId()
        assertEquals(200, status("profile/photo/$me"))

        // b's phone is another device: it holds no copy of the photo and fetches it for a's row in its contacts.
        rule.back(); rule.logout()
        clearPhotoCaches()
        rule.login(b)
        rule.openContacts()
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription(a)).fetchSemanticsNodes().isNotEmpty() }
        rule.screenshot("settings-photo-seen-by-friend")

        // The other way round: b's access key reached a as a row (of type access_key, not shown), so a sees b's photo.
        rule.back()
        rule.openSettings()
        pickPhoto()
        rule.back(); rule.logout()
        clearPhotoCaches()
        rule.login(a); rule.await(text(R.string.filter_all))
        // a opens the chat, which reads b's rows.
        rule.openChat(b)
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); SealedSender.contactAccessKey(app, bContact.userId) != null }
        rule.back()
        clearPhotoCaches()
        rule.openContacts()
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription(b)).fetchSemanticsNodes().isNotEmpty() }

        rule.back()
        rule.openSettings()
        rule.tap(text(R.string.delete))
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text(R.string.delete))).fetchSemanticsNodes().isEmpty() }
        assertEquals(404, status("profile/photo/$me"))
    }

    /** Picks a red photo from the gallery in Settings and waits until it is uploaded. */
    private fun pickPhoto() {
        val photo = File(app.cacheDir, "poza.jpg")
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        rule.tap(text(R.string.gallery))
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text(R.string.delete))).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Another device holds no copy of anyone's photo. */
    private fun clearPhotoCaches() {
        (ProfilePictureCache::class.java.getDeclaredField("memoryCache").apply { isAccessible = true }.get(ProfilePictureCache) as MutableMap<*, *>).clear()
        File(app.cacheDir, "profile_pictures").deleteRecursively()
    }

    private fun status(path: String): Int = (URL(StubServer.url + path).openConnection() as HttpURLConnection).run {
        setRequestProperty("Authorization", "Bearer " + SecureKeyStorage(app).getAuthToken()); responseCode
    }
}
