package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object GroupsV2 {

    // ─── Schimbare de grup ────────────────────────────────────────────────────────

    /**
     * Aplică o schimbare lanțată (membri/roluri/nume). Retry o singură dată pe 409.
     * Return record nou, null dacă reîncărcarea după 409 nu dă un grup, sau record-ul
     * marcat șters dacă grupul e șters.
     */
    suspend fun change(
            context: Context,
            groupId: String,
            add: Map<String, String> = emptyMap(), // userId → nume
            remove: List<String> = emptyList(),
            makeAdmin: List<String> = emptyList()
    ): Record? {
        // One mutex per group, so changes to the same group run one at a time.
        val lock = mutexFor(groupId)
        lock.withLock {
            var record = get(context, groupId) ?: error("Grup necunoscut")
            val me = myId(context) ?: error("Nelogat")
            // Two passes at most. The first is the normal attempt; a 409 on it reloads the group
            // and retries once. A second 409 reaches the error check below.
            repeat(2) {
                val names = record.names + add
                val roster = record.members.associate { it.userId to it.role }.toMutableMap()
                for (userId in remove) roster -= userId
                // Removals run first and additions after, so a user listed in both stays, as role
                // 0.
                for (userId in add.keys) roster[userId] = 0
                // Promotion only touches users still in the roster, so a removed user is never
                // added back.
                for (userId in makeAdmin) if (userId in roster) roster[userId] = 1
                // Leaving alone (only self removed) never signs a log entry, even when the caller
                // is admin.
                val selfLeaves = remove == listOf(me) && add.isEmpty() && makeAdmin.isEmpty()
                val isAdmin = record.members.any { it.userId == me && it.role == 1 }
                val adminEntry = if (isAdmin && !selfLeaves)
                        // The entry is signed for version + 1, while the body carries the current
                        // version.
                        signEntry(context, groupId, record.version + 1, roster) else null
                val body =
                        JSONObject().apply {
                            put("version", record.version)
                            // State is re-encrypted only when there is a new log entry or new
                            // names to store.
                            if (adminEntry != null || add.isNotEmpty()) {
                                put(
                                        "state",
                                        encryptState(
                                                record.masterKey,
                                                stateJson(
                                                        record.title,
                                                        names,
                                                        record.log + listOfNotNull(adminEntry),
                                                        record.adminsOnly
                                                )
                                        )
                                )
                            }
                            put(
                                    "add",
                                    JSONArray().apply {
                                        for (userId in add.keys)
                                                put(JSONObject().put("member", encryptMember(record.masterKey, userId)).put("role", 0))
                                    }
                            )
                            put("remove", JSONArray().apply { for (userId in remove) put(encryptMember(record.masterKey, userId)) })
                            put(
                                    "roles",
                                    JSONArray().apply {
                                        for (userId in makeAdmin)
                                                put(JSONObject().put("member", encryptMember(record.masterKey, userId)).put("role", 1))
                                    }
                            )
                        }
                val (code, json) =
                        http("POST", "groups2/$groupId/changes", body, presentation(context, record.masterKey))
                if (code == 200 && json != null && json.optBoolean("deleted")) {
                    val deleted = record.copy(members = emptyList(), deleted = true)
                    save(context, deleted)
                    return deleted
                }
                // The group is reloaded and saved before retrying. A null reload returns null.
                if (code == 409 && it == 0) {
                    val fresh = fetch(context, record.masterKey, record).second
                        ?: return null
                    record = fresh
                    save(context, record)
                    return@repeat
                }
                if (code != 200) error(json?.optString("error")?.ifBlank { null } ?: "HTTP $code")
                // The merged names go into the record that fetch builds from.
                val provisional = record.copy(names = names)
                val (_, after) = fetch(context, record.masterKey, provisional, adminEntry)
                if (after == null) {
                    val deleted = record.copy(members = emptyList(), deleted = true)
                    save(context, deleted)
                    broadcastUpdate(
                            context,
                            record, // înainte de ștergere: lista veche de membri
                            record.members.map { it.userId }.filter { it != me }
                    )
                    return deleted
                }
                save(context, after)
                broadcastUpdate(
                        context,
                        after,
                        (after.members.map { it.userId } + remove).distinct(),
                        adminEntry
                )
                return after
            }
            return null
        }
    }
}
