/*
 * Gathers contact ids marked dirty from any thread; each drain returns and clears them once.
 */
package ro.lorrevel.messenger.network

import java.util.concurrent.ConcurrentHashMap

object DirtyContactsTracker {
    private val dirty: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun markDirty(contactUserId: String) {
        dirty.add(contactUserId)
    }

    fun drainDirty(): Set<String> {
        val snapshot = HashSet(dirty)
        // Removes only the copied ids; ones added after the copy wait for the next drain.
        dirty.removeAll(snapshot)
        return snapshot
    }
}
