/*
 * Immutable presence snapshot; defaults give offline, no last-seen time, not hidden.
 */
package ro.lorrevel.messenger.network

data class ContactPresence(
    val online: Boolean = false,
    val lastSeenMillis: Long? = null,
    val hidden: Boolean = false,
)
