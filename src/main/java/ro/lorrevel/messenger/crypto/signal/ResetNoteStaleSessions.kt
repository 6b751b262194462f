package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import kotlinx.coroutines.sync.withLock

/**
 * Resets the sessions with each of our own [stale] devices while holding the mutex for
 * [myUserId].
 */
internal suspend fun resetNoteStaleSessions(
    myUserId: String,
    stale: List<Int>,
    context: Context,
) {
    // Locked once for the whole loop, so nothing under this mutex sees partly reset sessions.
    SignalMessenger.mutexFor(myUserId).withLock {
        for (peer in stale) SignalMessenger.resetSession(context, myUserId, peer)
    }
}
