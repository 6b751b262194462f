package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import kotlinx.coroutines.delay

object GroupsV2 {

    /**
     * Reads the stored record for a group, retrying up to 10 times with a short pause
     * between attempts. Returns null if no record appears.
     */
    private suspend fun awaitRecord(context: Context, groupId: String): Record? {
        repeat(10) {
            // Take the group's lock so this read cannot interleave with a concurrent save.
            val mutex = mutexFor(groupId)
            mutex.lock()
            val found: Record? = try {
                get(context, groupId)
            } finally {
                mutex.unlock()
            }
            if (found != null) return found
            // Sleeping outside the lock lets a pending save run during the pause.
            delay(300)
        }
        // Ten misses cost about three seconds of delays in total.
        return null
    }

}
