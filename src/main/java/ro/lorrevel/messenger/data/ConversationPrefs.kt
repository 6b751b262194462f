/*
 * Keeps per-account mute and archive settings for conversations, loaded lazily from
 * SecureKeyStorage and published as a StateFlow. Readers go through ensureLoaded, which reloads
 * whenever the signed-in user differs from the one last loaded. Writers pass a transform to
 * update, which applies it under the lock, drops expired mutes, persists both maps and publishes
 * the result, then optionally pushes settings through SealedSender. applySync takes the same save
 * path for values arriving from sync.
 */
package ro.lorrevel.messenger.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.notifications.MessageNotifier

object ConversationPrefs {

    /** Sentinel "muted until" value, far in the future. */
    const val FOREVER = Long.MAX_VALUE

    data class State(
        /** conversationId -> muted until epochMillis (FOREVER = until unmuted). */
        val mutedUntil: Map<String, Long> = emptyMap(),
        /** conversationId -> epochMillis at archive time. */
        val archivedAt: Map<String, Long> = emptyMap()
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private val lock = Any()

    private fun me(context: Context): String? = SecureKeyStorage(context).getUserId()

    /**
     * Records which user's data _state holds; volatile so the unlocked first check sees writes
     * made by other threads.
     */
    @Volatile private var loadedFor: String? = null

    private fun ensureLoaded(context: Context): State {
        // With no signed-in user an empty State is returned without touching _state.
        val user = me(context) ?: return State()
        if (loadedFor != user) {
            synchronized(lock) {
                // Checked again under the lock so two threads switching users at once load only
                // once.
                if (loadedFor != user) {
                    val s = SecureKeyStorage(context)
                    _state.value = State(
                        decode(s.getConversationPrefs(user, "mutes")),
                        decode(s.getConversationPrefs(user, "archived"))
                    )
                    loadedFor = user
                }
            }
        }
        return _state.value
    }

    fun current(context: Context): State = ensureLoaded(context)

    /**
     * A missing entry counts as 0, so false; expired entries stay stored until the next write and
     * also read as false.
     */
    fun isMuted(context: Context, conversationId: String): Boolean =
        (ensureLoaded(context).mutedUntil[conversationId] ?: 0L) > System.currentTimeMillis()

    fun mutedUntil(context: Context, conversationId: String): Long? =
        ensureLoaded(context).mutedUntil[conversationId]?.takeIf { it > System.currentTimeMillis() }

    fun isArchived(context: Context, conversationId: String): Boolean =
        ensureLoaded(context).archivedAt.containsKey(conversationId)

    /** [untilMillis] null => unmute; otherwise mute until that instant (use FOREVER for indefinite). */
    fun setMuted(context: Context, conversationId: String, untilMillis: Long?, sync: Boolean = true) {
        update(context, sync) { s ->
            val next = s.mutedUntil.toMutableMap()
            if (untilMillis == null) next.remove(conversationId) else next[conversationId] = untilMillis
            s.copy(mutedUntil = next)
        }
        // Only muting removes the conversation's current notification.
        if (untilMillis != null) MessageNotifier.cancel(context, conversationId)
    }

    fun setArchived(context: Context, conversationId: String, archived: Boolean, sync: Boolean = true) {
        update(context, sync) { s ->
            val next = s.archivedAt.toMutableMap()
            if (archived) next[conversationId] = System.currentTimeMillis() else next.remove(conversationId)
            s.copy(archivedAt = next)
        }
    }

    private fun update(context: Context, sync: Boolean, change: (State) -> State) {
        val user = me(context) ?: return
        // Loading first makes the change apply to this user's stored state rather than to another
        // account's.
        ensureLoaded(context)
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val next = change(_state.value).let { s ->
                // Drop expired mutes as we write.
                s.copy(mutedUntil = s.mutedUntil.filterValues { it > now })
            }
            save(context, user, next)
        }
        // Pushed outside the lock; applySync never pushes, so applied synced values are not sent
        // back out.
        if (sync) SealedSender.pushSettings(context)
    }

    private fun save(context: Context, user: String, s: State) {
        val store = SecureKeyStorage(context)
        store.setConversationPrefs(user, "mutes", encode(s.mutedUntil))
        store.setConversationPrefs(user, "archived", encode(s.archivedAt))
        // Published only after both maps are written.
        _state.value = s
    }

    // --- Settings sync ---

    fun toSyncJson(context: Context): Pair<JSONObject, JSONObject> {
        val s = ensureLoaded(context)
        // Expired mutes that no write has dropped yet are included.
        return JSONObject(s.mutedUntil) to JSONObject(s.archivedAt)
    }

    /** Replaces the mutes and/or archive state with the synced values that are present. */
    fun applySync(context: Context, mutes: JSONObject?, archived: JSONObject?) {
        val user = me(context) ?: return
        ensureLoaded(context)
        synchronized(lock) {
            var next = _state.value
            // A null argument leaves that map unchanged; a present one replaces it wholesale, with
            // past mutes dropped.
            mutes?.let {
                val m = decode(it.toString())
                next = next.copy(mutedUntil = m.filterValues { v -> v > System.currentTimeMillis() })
            }
            archived?.let { next = next.copy(archivedAt = decode(it.toString())) }
            save(context, user, next)
        }
    }

    // --- JSON helpers ---

    private fun encode(m: Map<String, Long>): String = JSONObject(m).toString()

    /**
     * Keys must be 1 to 128 characters, at most 5000 are read, and values must be positive
     * numbers: {"a":0,"c":5} decodes to {c=5}. Any parse error gives an empty map.
     */
    private fun decode(json: String?): Map<String, Long> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val obj = JSONObject(json)
            obj.keys().asSequence()
                .filter { it.length in 1..128 }
                .take(5000)
                .mapNotNull { k -> obj.optLong(k, -1L).takeIf { it > 0 }?.let { k to it } }
                .toMap()
        } catch (_: Exception) {
            emptyMap()
        }
    }
}
