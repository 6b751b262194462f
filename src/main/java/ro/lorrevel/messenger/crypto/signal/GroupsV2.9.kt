package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import ro.lorrevel.messenger.R

object GroupsV2 {

    /** Bring a group up to date with the server, save it, and append system
     *  lines for membership and role changes. Returns the updated record, or
     *  null for an unknown group. When the fetch yields no record, the group
     *  is saved as left with no members. */
    suspend fun refresh(context: Context, groupId: String): Record? {
        // One lock per group, so overlapping refreshes cannot both diff against the same old
        // record and post the same lines twice.
        val mutex = mutexFor(groupId)
        mutex.lock()
        try {
            val known = get(context, groupId) ?: return null
            if (known.left) return known
            val (_, fresh) = fetch(context, known.masterKey, known)
            if (fresh == null) {
                val left = known.copy(members = emptyList(), left = true)
                save(context, left)
                return left
            }
            save(context, fresh)
            unverifiedLines(context, groupId, known, fresh)
            val unknown = context.getString(R.string.someone)
            // With known [a, b] and fresh [b, c], added is [c] and left is [a].
            val addedIds = fresh.members.map { it.userId } - known.members.map { it.userId }.toSet()
            val leftIds = known.members.map { it.userId } - fresh.members.map { it.userId }.toSet()
            for (id in addedIds) {
                val name = fresh.names[id] ?: unknown
                addSystemLine(context, groupId, id, context.getString(R.string.group_member_added, name), false)
            }
            for (id in leftIds) {
                val name = known.names[id] ?: unknown
                addSystemLine(context, groupId, id, context.getString(R.string.group_member_left, name), false)
            }
            // Role changes get their own lines.
            for ((id, promoted) in roleChanges(known.members, fresh.members, addedIds)) {
                addSystemLine(context, groupId, id, adminLine(context, id, fresh.names, promoted), false)
            }
            // The fetched record is already saved, so a signing failure still returns it.
            return try {
                signIfUnsigned(context, fresh)
            } catch (e: Exception) {
                fresh // signing is best-effort; keep the fetched record
            }
        } finally {
            mutex.unlock()
        }
    }
}
