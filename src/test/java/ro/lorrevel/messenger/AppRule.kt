package ro.lorrevel.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Tests of the app: the stand-in server and device parts are in place before FirApplication starts. */
abstract class AppTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startServerAndDevice() {
            StubServer.start()
            stubs.keystore.AndroidKeyStoreProvider.install()
        }
    }
}

/** The app's launcher activity under Compose's test rule. */
fun appRule(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> = createAndroidComposeRule<MainActivity>()

val app get() = RuntimeEnvironment.getApplication()

fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

/** Waits (the app works on background threads and the network) until [text] shows. */
fun AndroidComposeTestRule<*, *>.await(text: String, timeoutMs: Long = 20_000): SemanticsNodeInteraction {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring = true))[0]
}

fun AndroidComposeTestRule<*, *>.click(text: String) { await(text).performClick(); waitForIdle() }

fun AndroidComposeTestRule<*, *>.type(label: String, value: String) = onNodeWithText(label).performTextInput(value)

/** Saves what the screen shows as target/screenshots/[name].png. */
fun AndroidComposeTestRule<*, *>.screenshot(name: String) {
    waitForIdle()
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/screenshots").mkdirs()
    File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
