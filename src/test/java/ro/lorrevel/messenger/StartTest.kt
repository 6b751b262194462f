/*
 * Drives the app's start-up paths under Robolectric against the stub server: the sign-in screen
 * with no session, the app lock asking for the device credential, an expired version held behind
 * the update screen, and an outdated version whose APK is downloaded and handed to the installer.
 * Each test takes its activity from appRule and steers its lifecycle through
 * rule.activityRule.scenario. The two update tests post a policy to the server before recreating
 * the activity. In finally they post the current status again, so later tests in the same JVM
 * start from a current version.
 */
package ro.lorrevel.messenger

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsEnabled
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import java.net.HttpURLConnection
import java.net.URL
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import ro.lorrevel.messenger.security.AppLock

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun withoutSessionTheAppOpensOnLogin() {
        rule.await(text(R.string.sign_in))
        rule.screenshot("start-login")
    }

    @Test
    fun lockedAppAsksForTheDeviceCredentialAndUnlocks() {
        // Makes the keyguard shadow report a secure device, and then turns the app lock on.
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)
        AppLock.setEnabled(app, true)
        // Away for longer than the lock timeout, then back.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Robolectric's system clock moves forward while the activity sits in CREATED, so the
        // return to RESUMED happens after the time away.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.screenshot("start-locked")
        rule.click("Deblochează")
        val activity = shadowOf(rule.activity)
        // Answers the activity that the unlock button started for a result with RESULT_OK, as if
        // the credential had been confirmed; after that the sign-in screen must appear.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        rule.await(text(R.string.sign_in))
    }

    @Test
    fun expiredVersionStaysBlockedBehindTheUpdate() {
        // An expired status with a newer version name; finally sets the status back to current for
        // the tests that follow.
        post("stub/policy", """{"status":"expired","latestVersionName":"2.0","apkFileName":"fir-2.0.apk"}""")
        try {
            rule.activityRule.scenario.recreate()
            rule.await(text(R.string.update_fir))
            // No node with the later text may exist, so an expired version gives no way to put the
            // update off.
            rule.onAllNodesWithText(text(R.string.later)).assertCountEquals(0)
            // A back press must not leave the update screen, and the await below checks that it is
            // still shown.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.await(text(R.string.update_fir))
            rule.screenshot("start-expired")
        } finally {
            post("stub/policy", """{"status":"current"}""")
        }
    }

    @Test
    fun updateIsDownloadedAndHandedToTheInstaller() {
        // 4096 bytes in a fixed pattern, so the installer's copy can be compared with them byte
        // for byte.
        val apk = ByteArray(4096) { it.toByte() }
        (URL(StubServer.url + "updates/fir-2.1.apk").openConnection() as HttpURLConnection).run {
            // The PUT stores the APK under updates/ on the stub server, and the policy's
            // apkFileName names the same file.
            requestMethod = "PUT"; doOutput = true
            outputStream.use { it.write(apk) }
            check(responseCode == 200)
        }
        // The package manager shadow reports that the app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        post("stub/policy", """{"status":"outdated","latestVersionName":"2.1","apkFileName":"fir-2.1.apk"}""")
        try {
            rule.activityRule.scenario.recreate()
            rule.click(text(R.string.update_action))
            // The progress bar turns until the installer takes over.
            rule.mainClock.autoAdvance = false
            val started = shadowOf(app)
            val deadline = System.currentTimeMillis() + 20_000
            var install: Intent? = null
            // Polls every 100 ms for up to 20 s. Idling the main looper runs the work posted to
            // the main thread, and the application shadow records each started activity, so the
            // first non-null one is the install intent.
            while (install == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                install = started.nextStartedActivity
                if (install == null) Thread.sleep(100)
            }
            assertEquals(Intent.ACTION_VIEW, install!!.action)
            // The content URI in the intent must yield exactly the uploaded bytes when read
            // through the app's content resolver.
            assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
            // The update can be tapped again, should the installer be cancelled.
            rule.mainClock.advanceTimeByFrame()
            rule.onNode(hasText(text(R.string.update_action))).assertIsEnabled()
        } finally {
            post("stub/policy", """{"status":"current"}""")
        }
    }
}
