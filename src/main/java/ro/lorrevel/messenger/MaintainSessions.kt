package ro.lorrevel.messenger

import android.content.Context

import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.network.SessionManager

// Refreshes the session if due, enrolls the install if needed, then runs
// sealed-sender maintenance.
internal suspend fun maintainSessions(ctx: Context) {
    SessionManager.refreshIfDue()
    SessionManager.enrollInstallIfNeeded()
    // Only this step is guarded; refresh or enrollment failures still reach the caller.
    try {
        SealedSender.maintain(ctx.applicationContext)
    } catch (_: Exception) {
        // Silent: sealed-sender maintenance is best-effort.
    }
}
