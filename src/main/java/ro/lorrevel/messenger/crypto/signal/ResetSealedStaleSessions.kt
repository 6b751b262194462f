package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import kotlinx.coroutines.sync.withLock

/**
 * Resets the sessions with each of the contact's [stale] devices while holding the
 * per-contact mutex.
 */
internal suspend fun resetSealedStaleSessions(
    contactUserId: String,
    stale: List<Int>,
    context: Context,
) {
    // Locked once for the whole loop, so nothing under this contact's mutex sees partly reset
    // sessions.
    SignalMessenger.mutexFor(contactUserId).withLock {
        for (device in stale) SignalMessenger.resetSession(context, contactUserId, device)
    }
}
