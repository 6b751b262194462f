package ro.lorrevel.messenger

import android.content.Context

import ro.lorrevel.messenger.crypto.signal.SignalKeyManager
import ro.lorrevel.messenger.network.ErrorReporter

// Bootstrap the Signal keys. A failure is not swallowed silently: it is
// reported via ErrorReporter.
internal suspend fun ensureSignalKeys(ctx: Context, authToken: String, userId: String) {
    try {
        SignalKeyManager.ensureAll(ctx.applicationContext, authToken, userId)
    } catch (e: Exception) {
        // The error is reported, not rethrown, so the caller continues after a failed key
        // bootstrap.
        ErrorReporter.report("signal_ensure_all_failed", e)
    }
}
