package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import org.json.JSONObject
import ro.lorrevel.messenger.R

object GroupsV2 {

    /** Turns the admins-only send setting on or off; only an admin of a group we haven't left may change it. */
    suspend fun setAdminsOnly(context: Context, groupId: String, on: Boolean): Record? {
        // The per-group lock serializes changes, so the version sent matches the record read here;
        // finally releases it even when the request throws.
        val mutex = mutexFor(groupId)
        mutex.lock()
        try {
            val record = get(context, groupId) ?: return null
            val myId = myId(context) ?: return null
            if (record.left || !record.members.any { it.userId == myId && it.role == 1 }) return null
            // Already in the requested state: no request and no broadcast.
            if (record.adminsOnly == on) return record
            val body = JSONObject().put("version", record.version)
                .put("state", encryptState(record.masterKey, stateJson(record.title, record.names, record.log, on)))
            val pres = presentation(context, record.masterKey)
            val code = http("POST", "groups2/$groupId/changes", body, pres).first.toInt()
            // A non-200 response throws instead of returning null, so callers can tell a failed
            // request from a refused one.
            if (code != 200) throw IllegalStateException("groups2 changes HTTP $code")
            // Confirm + derive the new record, fan the update out to all members.
            val (_, updated) = fetch(context, record.masterKey, record)
            // If the fetch yields no record, nothing is saved, broadcast or logged.
            val fresh = updated ?: return null
            save(context, fresh)
            broadcastUpdate(context, fresh, fresh.members.map { it.userId })
            val line = adminsOnlyLine(context, myId, fresh.names, on)
            addSystemLine(context, groupId, myId, line, true)
            return fresh
        } finally {
            mutex.unlock()
        }
    }

    private fun adminsOnlyLine(context: Context, by: String, names: Map<String, String>, on: Boolean): String {
        val who = if (by == myId(context)) context.getString(R.string.you_short)
        else names[by] ?: context.getString(R.string.someone)
        return context.getString(if (on) R.string.group_admins_only_on else R.string.group_admins_only_off, who)
    }

    /** May the local identity SEND in [groupId]? In admins-only groups only admins may send;
     *  true for unknown groups or when the local identity is unknown. */
    fun canSend(context: Context, groupId: String): Boolean {
        // Unknown groups and an unknown identity both allow sending.
        val g = get(context, groupId) ?: return true
        val myId = myId(context) ?: return true
        if (g.adminsOnly && g.members.none { it.userId == myId && it.role == 1 }) return false
        return true
    }

    /** Is the local identity (or [userId]) an ADMIN of [groupId]? */
    fun isAdmin(context: Context, groupId: String, userId: String? = null): Boolean {
        val g = get(context, groupId) ?: return false
        val id = userId ?: myId(context) ?: return false
        return g.members.any { it.userId == id && it.role == 1 }
    }
}
