package ro.lorrevel.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** Tests of the app: the stand-in server and device parts are in place before FirApplication starts. */
abstract class AppTest {
    /** Robolectric runs no content provider, so WorkManager starts here, running work at once. */
    @get:Rule(order = 0)
    val workManager = object : ExternalResource() {
        override fun before() = WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    companion object {
        @JvmStatic @BeforeClass
        fun startServerAndDevice() {
            StubServer.start()
            stubs.keystore.AndroidKeyStoreProvider.install()
        }
    }
}

/** Lets the unique periodic work [name] run now, as WorkManager does once its constraints are met. */
fun runWork(name: String) = WorkManagerTestInitHelper.getTestDriver(app)!!
    .setAllConstraintsMet(WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single().id)

/** The app's launcher activity under Compose's test rule. */
fun appRule(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> = createAndroidComposeRule<MainActivity>()

val app get() = RuntimeEnvironment.getApplication()

fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

/**
 * Waits until [condition] holds. The main looper's clock stands still under Robolectric while a test waits: it is
 * moved here with the wall clock, as a device's runs, so the app's main-thread delays and timeouts fire.
 */
fun AndroidComposeTestRule<*, *>.awaitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    var last = System.nanoTime()
    waitUntil(timeoutMs) {
        val ms = (System.nanoTime() - last) / 1_000_000
        last += ms * 1_000_000
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        condition()
    }
}

/** Waits (the app works on background threads and the network) until [text] shows. */
fun AndroidComposeTestRule<*, *>.await(text: String, timeoutMs: Long = 20_000): SemanticsNodeInteraction {
    awaitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    // A node that shows exactly [text] (a button) before one that only contains it.
    val exact = onAllNodes(hasText(text))
    return if (exact.fetchSemanticsNodes().isNotEmpty()) exact[0] else onAllNodes(hasText(text, substring = true))[0]
}

fun AndroidComposeTestRule<*, *>.click(text: String) { await(text).performClick(); waitForIdle() }

/** Types into the text field labelled [label]. */
fun AndroidComposeTestRule<*, *>.type(label: String, value: String) {
    await(label)
    onAllNodes(hasText(label) and hasSetTextAction())[0].performTextInput(value)
}

/** An invite code, as the school's administrator hands it out on the stand-in server. */
fun invite(): String = JSONObject(post("stub/invites", "{}")).getString("code")

fun post(path: String, json: String, auth: String? = null): String {
    val c = URL(StubServer.url + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
    auth?.let { c.setRequestProperty("Authorization", it) }
    c.outputStream.use { it.write(json.toByteArray()) }
    return c.inputStream.use { it.readBytes().decodeToString() }
}

/** Registers a new account from the login screen, as a new user would. */
fun AndroidComposeTestRule<*, *>.register(username: String, password: String = PASSWORD) {
    click(text(R.string.no_account_create))
    type(text(R.string.username), username)
    type(text(R.string.password), password)
    type(text(R.string.invite_code_label), invite())
    click(text(R.string.create_account))
}

/** Signs in from the login screen. */
fun AndroidComposeTestRule<*, *>.login(username: String, password: String = PASSWORD) {
    type(text(R.string.username), username)
    type(text(R.string.password), password)
    click(text(R.string.sign_in))
}

/** Logs out from the chats list's menu. */
fun AndroidComposeTestRule<*, *>.logout() {
    onNode(hasContentDescription(text(R.string.options))).performClick()
    click(text(R.string.logout))
    await(text(R.string.sign_in))
}

const val PASSWORD = "parola-sigura-1"

/** Saves what the screen shows as target/screenshots/[name].png. */
fun AndroidComposeTestRule<*, *>.screenshot(name: String) {
    waitForIdle()
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/screenshots").mkdirs()
    File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
