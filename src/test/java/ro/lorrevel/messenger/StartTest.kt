package ro.lorrevel.messenger

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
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
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)
        AppLock.setEnabled(app, true)
        // Away for longer than the lock timeout, then back.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.screenshot("start-locked")
        rule.click("Deblochează")
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        rule.await(text(R.string.sign_in))
    }
}
