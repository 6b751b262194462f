package ro.lorrevel.messenger.ui.auth

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.screenshot
import ro.lorrevel.messenger.text

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountsTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun newUserRegistersLogsOutAndLogsInAgain() {
        val name = "ana" + System.nanoTime() % 100000
        rule.register(name)
        rule.await(text(R.string.filter_all))
        rule.screenshot("accounts-registered")
        rule.logout()
        rule.login(name)
        rule.await(text(R.string.filter_all))
    }
}
