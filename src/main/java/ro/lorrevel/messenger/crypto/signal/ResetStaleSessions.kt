package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import kotlinx.coroutines.sync.withLock

/**
 * Resets the sessions with each of [owner]'s [stale] devices while holding that user's
 * mutex from [SignalMessenger.mutexFor].
 */
internal suspend fun resetStaleSessions(
    owner: String,
    stale: List<Int>,
    context: Context,
) {
    // Locked once for the whole loop, so nothing under this mutex sees partly reset sessions.
    SignalMessenger.mutexFor(owner).withLock {
        for (peer in stale) SignalMessenger.resetSession(context, owner, peer)
    }
}
