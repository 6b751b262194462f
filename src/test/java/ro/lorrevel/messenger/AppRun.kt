package ro.lorrevel.messenger

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The run harness of the README's start command: the stand-in server and the app from MainActivity,
 * walked as a user would, with a screenshot of each screen in target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun menu(item: Int, shot: String) {
        rule.onNode(hasContentDescription(text(R.string.options))).performClick()
        rule.click(text(item))
        rule.screenshot(shot)
        back()
        rule.await(text(R.string.filter_all))
    }

    @Test
    fun walk() {
        rule.await(text(R.string.sign_in))
        rule.screenshot("run-01-login")
        val name = "ana" + System.nanoTime() % 100000
        rule.register(name)
        rule.await(text(R.string.filter_all))
        // The school's secretary: the directory and the payslips are hers to see.
        post("stub/school", """{"username":"$name","name":"Ana Pop","category":"nedidactic","job":"Secretar-șef","role":"staff"}""")
        rule.screenshot("run-02-chats")
        rule.onNode(hasContentDescription(text(R.string.contacts))).performClick()
        rule.screenshot("run-03-contacts")
        back()
        rule.await(text(R.string.filter_all))
        menu(R.string.school_directory, "run-04-school-directory")
        menu(R.string.payslips_title, "run-05-payslips")
        menu(R.string.starred_messages, "run-06-starred")
        menu(R.string.settings, "run-07-settings")
        rule.logout()
    }
}
