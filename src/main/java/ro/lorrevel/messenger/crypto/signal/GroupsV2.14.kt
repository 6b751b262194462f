package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.zkgroup.InvalidInputException
import org.signal.libsignal.zkgroup.VerificationFailedException
import ro.lorrevel.messenger.R

object GroupsV2 {

    /**
     * Handles a group-update notice from [senderId]: re-fetches the group under the announced
     * master key, stores the new snapshot and posts system lines for what changed since the
     * stored one.
     */
    @Throws(JSONException::class, InvalidInputException::class, VerificationFailedException::class)
    private suspend fun onUpdate(context: Context, senderId: String, groupId: String, o: JSONObject) {
        // Notices for one group are handled one at a time, so two of them cannot both diff against
        // the same stored snapshot.
        mutexFor(groupId).withLock {
            val me = myId(context) ?: return
            val mk = o.optString("mk").takeUnless { it.isBlank() }
            // The master key must be the one this group id is derived from.
            if (mk == null || groupIdOf(mk) != groupId) return
            val known = get(context, groupId)
            // A stored group keeps its master key; a notice carrying a different key is dropped.
            if (known != null && known.masterKey != mk) return
            // A roster entry only counts when the sender is its author.
            val direct = parseEntry(o.optJSONObject("ros"))?.takeIf { it.by == senderId }
            val (_, fresh) = fetch(context, mk, known, direct)
            // No snapshot for a group we still count ourselves in marks it left with an empty
            // roster. This happens once, since a group already marked left falls through to the
            // return below.
            if (fresh == null && known != null && !known.left) {
                save(context, known.copy(members = emptyList(), left = true))
                addSystemLine(context, groupId, senderId, context.getString(R.string.group_you_left), false)
                return
            }
            // Ignore snapshots that do not list us as a member.
            if (fresh == null || fresh.members.none { it.userId == me }) return
            save(context, fresh)
            if (known == null) {
                val who = fresh.names[senderId] ?: context.getString(R.string.someone)
                addSystemLine(
                    context, groupId, senderId,
                    context.getString(R.string.group_added_you, who, fresh.title), false,
                )
            } else {
                val freshIds = fresh.members.map { it.userId }
                val knownIds = known.members.map { it.userId }
                // List minus set keeps the order of the fresh roster, e.g. known [a, b] and fresh
                // [b, c] give added [c] and removed [a].
                val added = freshIds - knownIds.toSet()
                val removed = knownIds - freshIds.toSet()
                for (id in added) {
                    val name = fresh.names[id] ?: context.getString(R.string.someone)
                    addSystemLine(
                        context, groupId, senderId,
                        context.getString(R.string.group_member_added, name), false,
                    )
                }
                for (id in removed) {
                    val name = known.names[id] ?: context.getString(R.string.someone)
                    addSystemLine(
                        context, groupId, senderId,
                        context.getString(R.string.group_member_left, name), false,
                    )
                }
                for ((id, promoted) in roleChanges(known.members, fresh.members, added)) {
                    addSystemLine(context, groupId, senderId, adminLine(context, id, fresh.names, promoted), false)
                }
                if (known.adminsOnly != fresh.adminsOnly) {
                    addSystemLine(
                        context, groupId, senderId,
                        adminsOnlyLine(context, senderId, fresh.names, fresh.adminsOnly), false,
                    )
                }
            }
            // This also runs for a newly joined group, with known null.
            unverifiedLines(context, groupId, known, fresh)
        }
    }
}
