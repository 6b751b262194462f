/*
 * Keeps the set of starred message ids for the signed-in user in a StateFlow, loaded lazily from
 * that user's conversation prefs under key "starred" as a JSON array of strings. Each public call
 * goes through ensureLoaded first, which reloads whenever the stored user id differs from the last
 * one loaded. set and forget then replace the flow value and write the whole set back.
 */
package ro.lorrevel.messenger.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import ro.lorrevel.messenger.crypto.SecureKeyStorage

/**
 * Mesaje marcate cu stea.
 *
 * Persistat pe device în preferințele de conversație ale utilizatorului, cheia
 * `starred`. USER-SCOPED: alt cont → gol, steluțele contului anterior nu se văd.
 */
object StarredMessages {

    /**
     * When an add pushes the set over this cap, takeLast keeps the last MAX ids in the set's
     * iteration order.
     */
    private const val MAX = 2000

    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids

    @Volatile private var loadedFor: String? = null

    private fun ensureLoaded(context: Context): Set<String> {
        val u = SecureKeyStorage(context).userId ?: return emptySet()
        if (loadedFor == u) return _ids.value
        synchronized(this) {
            // Second check inside the lock, so two threads racing for the same user parse the
            // prefs only once.
            if (loadedFor == u) return _ids.value
            val raw = SecureKeyStorage(context).getConversationPrefs(u, "starred")
            // Missing or malformed JSON gives an empty set instead of throwing.
            val set = runCatching {
                val arr = JSONArray(raw ?: "[]")
                (0 until arr.length()).map { arr.getString(it) }.toSet()
            }.getOrDefault(emptySet())
            _ids.value = set
            loadedFor = u
            return set
        }
    }

    fun all(context: Context): Set<String> = ensureLoaded(context)

    fun isStarred(context: Context, id: String): Boolean = ensureLoaded(context).contains(id)

    fun set(context: Context, id: String, starred: Boolean) {
        val u = SecureKeyStorage(context).userId ?: return
        val cur = ensureLoaded(context)
        val next = if (starred) {
            (cur + id).let { if (it.size <= MAX) it else it.toList().takeLast(MAX).toSet() }
        } else cur - id
        _ids.value = next
        SecureKeyStorage(context).setConversationPrefs(
            u, "starred", JSONArray(next.toList()).toString()
        )
    }

    /** Scoate din set mesajele șterse; un id steluțat care nu mai există e
     *  orfan, iar curățarea ține setul mic. */
    fun forget(context: Context, ids: Collection<String>) {
        val cur = ensureLoaded(context)
        // Returns before any write when none of the given ids is currently starred.
        if (ids.isEmpty() || ids.none { it in cur }) return
        val u = SecureKeyStorage(context).userId ?: return
        val next = cur - ids.toSet()
        _ids.value = next
        SecureKeyStorage(context).setConversationPrefs(
            u, "starred", JSONArray(next.toList()).toString()
        )
    }
}
