/*
 * Robolectric UI test that shares a location into a notes-to-self chat, plus helpers that other
 * tests in the package can call. openNotesToSelf registers a fresh account and opens that chat.
 * openAttachMenu and sendText find the composer's unlabeled buttons through composerButtons. The
 * test fakes a GPS fix, opens the attach menu, confirms the share and waits for the map link in
 * the sent message.
 */
package ro.lorrevel.messenger.ui.common

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasContentDescription
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.app
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.type
import java.util.UUID

/** A new account with its notes-to-self chat open. */
internal fun AndroidComposeTestRule<*, *>.openNotesToSelf() {
    // A random eight-character suffix keeps the username new on each run.
    register("u" + UUID.randomUUID().toString().take(8))
    await(text(R.string.filter_all))
    onNode(hasContentDescription(text(R.string.contacts))).performClick()
    click(text(R.string.notes_to_self))
    await(text(R.string.message_hint))
}

/** The composer's buttons beside its text field (no labels): the attach button first, the send button last. */
private fun AndroidComposeTestRule<*, *>.composerButtons() =
    onAllNodes(hasClickAction() and hasAnySibling(hasSetTextAction()))

/**
 * Index 0 is the attach button, so this depends on the order of the composer's buttons in the
 * semantics tree.
 */
internal fun AndroidComposeTestRule<*, *>.openAttachMenu() { composerButtons()[0].performClick(); waitForIdle() }

internal fun AndroidComposeTestRule<*, *>.sendText(message: String) {
    type(text(R.string.message_hint), message)
    val buttons = composerButtons()
    // The last matching node is the send button.
    buttons[buttons.fetchSemanticsNodes().size - 1].performClick()
    waitForIdle()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationShareTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    /** The socket of an earlier test's account lives on in this JVM; a new process starts without one. */
    @Before fun newProcess() = SocketManager.disconnect()

    @Test
    fun sharedLocationArrivesAsMessageWithItsLink() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix's wall time and boot-clock time are both set to now, so it is no older than the
        // test's clocks.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 44.4268; longitude = 26.1025; accuracy = 12f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        rule.openNotesToSelf()
        rule.openAttachMenu()
        rule.click(text(R.string.attach_location))
        // The confirmation names the chat and the accuracy, which is 12 from the fix's 12f metres.
        rule.await(text(R.string.location_confirm_body, text(R.string.notes_to_self), 12))
        rule.click(text(R.string.compose_send))
        // The coordinates appear with five decimals: 44.4268 as 44.42680 and 26.1025 as 26.10250.
        rule.await("openstreetmap.org/?mlat=44.42680&mlon=26.10250")
    }
}
