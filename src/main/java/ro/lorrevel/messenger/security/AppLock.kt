package ro.lorrevel.messenger.security

import android.app.KeyguardManager
import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App lock: when enabled, the app asks for the device credential on start and when it returns to
 * the foreground after the chosen timeout. Screen security (FLAG_SECURE) is kept here as well.
 */
object AppLock {
    private const val PREFS = "fir_applock"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_TIMEOUT = "timeout_ms"
    private const val KEY_SCREEN_SECURITY = "screen_security"

    /** Choices offered in Settings: 30 s, 1 min, 5 min, 30 min. */
    val TIMEOUTS_MS = longArrayOf(30_000L, 60_000L, 5 * 60_000L, 30 * 60_000L)

    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked

    /**
     * True while a system credential screen started by the app is showing. Leaving the app for it
     * must not lock the app.
     */
    @Volatile
    @set:JvmName("updatePrompting")
    var prompting = false

    fun setPrompting(value: Boolean) { prompting = value }

    /** elapsedRealtime when the app went to the background; null on a fresh start. */
    private var backgroundAt: Long? = null

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
        if (!enabled) _locked.value = false
    }

    fun timeoutMs(context: Context): Long = prefs(context).getLong(KEY_TIMEOUT, TIMEOUTS_MS[0])

    fun setTimeoutMs(context: Context, ms: Long) { prefs(context).edit().putLong(KEY_TIMEOUT, ms).apply() }

    fun isScreenSecurity(context: Context): Boolean = prefs(context).getBoolean(KEY_SCREEN_SECURITY, false)

    fun setScreenSecurity(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SCREEN_SECURITY, enabled).apply()
    }

    /** True when the device has a PIN, pattern, password or biometric lock. */
    fun deviceHasLock(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    /** The app came to the foreground: lock on a fresh start or once the timeout has passed. */
    fun onForeground(context: Context) {
        val since = backgroundAt
        backgroundAt = null
        // Returning from our own credential prompt never locks.
        if (prompting) return
        if (!isEnabled(context) || !deviceHasLock(context)) return
        if (since == null || SystemClock.elapsedRealtime() - since >= timeoutMs(context)) {
            _locked.value = true
        }
    }

    /** The app went to the background. */
    fun onBackground() {
        if (!prompting) backgroundAt = SystemClock.elapsedRealtime()
    }

    /** The device credential was confirmed. */
    fun unlocked() {
        _locked.value = false
        backgroundAt = null
    }
}
