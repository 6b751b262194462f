package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import org.json.JSONObject
import ro.lorrevel.messenger.crypto.SecureKeyStorage

/**
 * Groups v2.
 *
 * The group state is stored on the server encrypted under the group's master
 * key, together with a version number (`groups2/`). The roster log rides
 * inside the encrypted state.
 */
object GroupsV2 {

    private suspend fun signIfUnsigned(context: Context, rec: Record): Record {
        val me = myId(context) ?: return rec
        if (rec.left || rec.log.isNotEmpty() || rec.members.isEmpty()) return rec
        // Only an admin self-authors the first roster entry.
        if (rec.members.none { it.userId == me && it.role == 1 }) return rec
        // The entry is signed for the next version, while the request body carries the current
        // version the change applies to.
        val v = rec.version + 1
        val members = rec.members.associate { it.userId to it.role }
        val entry = signEntry(context, rec.id, v, members) ?: return rec
        val body = JSONObject()
            .put("version", rec.version)
            .put("state", encryptState(rec.masterKey, stateJson(rec.title, rec.names, listOf(entry), rec.adminsOnly)))
        if (http("POST", "groups2/${rec.id}/changes", body, presentation(context, rec.masterKey))
                .first != 200) return rec

        // The record is taken from a fresh fetch after the write, not rebuilt locally. On any
        // failure the unsigned original is returned and nothing is saved.
        val merged = fetch(context, rec.masterKey, rec, entry).second ?: return rec
        save(context, merged)
        broadcastUpdate(context, merged, merged.members.map { it.userId }, entry)
        return merged
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    /** Cached username for [me]; looked up on the server and cached, else the id's first 8 chars. */
    private suspend fun myUsername(context: Context, me: String): String {
        val p = prefs(context)
        p.getString("name_$me", null)?.let { return it }
        val token = SecureKeyStorage(context).authToken ?: return me.take(8)
        val (_, j) = http("GET", "users/lookup-id/$me", null, null, authToken = token)
        val name = j?.optString("username")?.takeIf { it.isNotBlank() }
        // Only a non-blank name is cached. The id prefix fallback is never stored, so a later call
        // retries the lookup.
        if (name != null) { p.edit().putString("name_$me", name).apply(); return name }
        return me.take(8)
    }

    /**
     * Keeps input order. Empty input gives an empty list.
     */
    suspend fun unsupported(context: Context, userIds: List<String>): List<String> =
        userIds.filterNot { SignalKeyManager.contactSupports(context, it, "groups_v2") }
}
