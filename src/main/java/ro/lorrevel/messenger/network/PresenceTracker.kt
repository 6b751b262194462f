/*
 * Keeps a Compose-observable, in-memory view of contacts' presence and typing state, fed by socket
 * listeners. init registers the listeners once and first pushes the stored visibility choice to
 * SocketManager. Both listeners post their map writes to the main looper, so the two maps are only
 * changed on the main thread. Visibility is stored in shared preferences, and hiding it also
 * empties the presence cache. A typing entry counts as active only for six seconds after its last
 * start event.
 */
package ro.lorrevel.messenger.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import org.json.JSONObject

object PresenceTracker {
    private const val PREFS = "fir_ui_prefs"
    private const val KEY_VISIBLE = "presence_visible"
    /**
     * A typing entry expires this long after the last start event, even if no stop event ever
     * arrives.
     */
    private const val TYPING_TIMEOUT_MS = 6000L

    /** Live presence cache: userId → latest state, observable by Compose. */
    val presence: SnapshotStateMap<String, ContactPresence> = mutableStateMapOf()

    /** userId → ms (System.currentTimeMillis) when the person started typing. Cleared on stop. */
    val typingSince: SnapshotStateMap<String, Long> = mutableStateMapOf()

    private var initialized = false

    fun isTyping(userId: String, now: Long = System.currentTimeMillis()): Boolean {
        val since = typingSince[userId] ?: return false
        // With since=1000, now=6999 gives 5999 and true, while now=7000 gives false; expired
        // entries stay in the map until a stop event or clearTyping removes them.
        return now - since < TYPING_TIMEOUT_MS
    }

    fun clearTyping(userId: String) {
        typingSince.remove(userId)
    }

    /** Registers the socket listeners; later calls do nothing. */
    fun init(context: Context) {
        // Repeated calls return here, so the listeners are never added twice.
        if (initialized) return
        initialized = true

        // The stored preference reaches the socket layer before any listener is added.
        SocketManager.setPresenceVisible(isVisible(context))

        val mainHandler = Handler(Looper.getMainLooper())
        SocketManager.addPresenceListener { json ->
            mainHandler.post { onPresence(json) }
        }
        SocketManager.addTypingListener { json ->
            val fromId = json.optString("fromUserId")
            // optString gives "" for a missing field, so events without a sender are dropped
            // before anything is posted.
            if (fromId.isBlank()) return@addTypingListener
            val isTyping = json.optBoolean("isTyping")
            mainHandler.post {
                // The timestamp is taken when the posted block runs on the main thread, not when
                // the event arrived.
                if (isTyping) typingSince[fromId] = System.currentTimeMillis()
                else typingSince.remove(fromId)
            }
        }
    }

    fun isVisible(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If the key was never written, the user is visible.
        return prefs.getBoolean(KEY_VISIBLE, true)
    }

    fun setVisible(context: Context, visible: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_VISIBLE, visible).apply()
        SocketManager.setPresenceVisible(visible)
        // Presence events that arrive later are still stored.
        if (!visible) presence.clear()
    }

    private fun onPresence(json: JSONObject) {
        val userId = json.optString("userId")
        if (userId.isBlank()) return
        if (json.optBoolean("hidden")) {
            // A hidden entry replaces any earlier state and carries no online flag or last-seen
            // time.
            presence[userId] = ContactPresence(hidden = true)
            return
        }
        val online = json.optBoolean("online")
        val lastSeenRaw = json.optString("lastSeen")
        // optString turns a JSON null into the text "null", so that and blank both mean no
        // last-seen time.
        val lastSeenAt = if (lastSeenRaw.isBlank() || lastSeenRaw == "null") null
                         else parseIso(lastSeenRaw)
        presence[userId] = ContactPresence(online = online, lastSeenMillis = lastSeenAt)
    }

    private fun parseIso(iso: String): Long? = try {
        // Text that Instant.parse rejects yields null instead of an exception.
        Instant.parse(iso).toEpochMilli()
    } catch (_: Exception) {
        null
    }
}
