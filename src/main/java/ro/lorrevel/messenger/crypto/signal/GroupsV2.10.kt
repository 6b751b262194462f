package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.data.model.MessageStatus

// This file shows part of the GroupsV2 object. This part builds the JSON payload for
// linked groups, posts an outgoing text message and persists it around the send,
// and strips local and group prefixes from row ids.
// Used here, declared in other parts:
//   fun all(context: Context): List<Record>
//   private fun myId(context: Context): String?
//   suspend fun sendText(context: Context, s: String, s1: String, s2: String, ref: ReplyRef?, list: List<*>?, z: Boolean): Pair<Boolean, *>
//   private suspend fun persist(context: Context, groupId: String, m: DecryptedMessage)
//   private fun clock(millis: Long): String
//   class Record
object GroupsV2 {

    /** Groups not left, for the link-device sync (master key + trust roster). */
    fun linkPayload(context: Context): JSONArray {
        val arr = JSONArray()
        // Groups we have left are not synced.
        for (r in all(context).filter { !it.left }) {
            val obj = JSONObject()
                .put("id", r.id)
                .put("mk", r.masterKey)
                .put("v", r.version)
            // Groups without a trust roster get no "tv" or "tm" keys.
            if (r.trust != null) {
                obj.put("tv", r.trust.v)
                obj.put("tm", JSONObject(r.trust.members))
            }
            arr.put(obj)
        }
        return arr
    }

    /** Send our own text into a group; it is stored as pending, then as sent or failed. */
    suspend fun postOwnText(context: Context, groupId: String, text: String): Boolean {
        val me = myId(context) ?: return false
        // Despite its name this is a random UUID; it becomes the row id after "local-" and is
        // passed to sendText, so sharedId of the row yields the same value.
        val timestamp = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val message = DecryptedMessage(
            id = "local-$timestamp", sender = me, text = text, fromMe = true,
            time = clock(now), status = MessageStatus.PENDING,
            timestampMillis = now)
        persist(context, groupId, message)
        // Any exception counts as a failed send, so the row is still moved out of PENDING.
        val result = try {
            sendText(context, groupId, timestamp, text)
        } catch (e: Exception) {
            false to null
        }
        // copy keeps the id, so this persists under the same id as the pending row.
        persist(context, groupId, message.copy(
            status = if (result.first) MessageStatus.SENT else MessageStatus.FAILED))
        return result.first
    }

    /** Drop the local-/g2- row prefixes. */
    fun sharedId(rowId: String): String = rowId.removePrefix("local-").removePrefix("g2-")
}
