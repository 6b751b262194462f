package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONArray
import org.json.JSONObject
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.model.DecryptedMessage
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object GroupsV2 {

    /** Feature key. */
    const val FEATURE = "groups_v2"

    /** Marker key inside the payload. */
    private const val MARK = "fir_g2"

    private const val DAY_SECONDS = 86400L

    private const val ROLE_ADMIN = 1
    private const val ROLE_MEMBER = 0

    private const val SEND_ATTEMPTS = 3

    @Volatile
    private var lastCreatedAt: String? = null

    private val random = SecureRandom()

    /** One lock per group id. */
    private val mutexes = ConcurrentHashMap<String, Mutex>()

    // Process-wide flows.
    private val _incoming = MutableSharedFlow<Pair<String, DecryptedMessage>>(extraBufferCapacity = 64)
    /** Decrypted content addressed to group threads: threadKey → message. */
    val incoming: SharedFlow<Pair<String, DecryptedMessage>> = _incoming

    private val _changed = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Group ids whose local state changed. */
    val changed: SharedFlow<String> = _changed

    /**
     * Routed group deliveries, keyed by serverMessageId.
     * Access-ordered LRU capped at 200 entries so it never grows unbounded.
     */
    private val routed = object : LinkedHashMap<String, Pair<String, String>>(64, 0.75f, true) {
        // The eldest is dropped once a put makes the size 201, keeping at most 200 deliveries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<String, String>>?) =
            size > 200
    }

    private val routedBySender = ConcurrentHashMap<String, Triple<Long, String, String>>()

    private val mentionedAt = ConcurrentHashMap<String, Long>()
    private val mentionBypassAt = ConcurrentHashMap<String, Long>()
    private val urgentAt = ConcurrentHashMap<String, Long>()
    private val urgentBypassAt = ConcurrentHashMap<String, Long>()

    private val saveLock = Any()

    private val credentialMutex = Mutex()

    internal val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * Concurrent callers for one group id get the same Mutex instance.
     */
    private fun mutexFor(groupId: String): Mutex = mutexes.getOrPut(groupId) { Mutex() }

    /**
     * Access order means even a lookup reorders the map, so reads need the lock too.
     */
    fun routedInfo(serverMessageId: String): Pair<String, String>? =
        synchronized(routed) { routed[serverMessageId] }

    /**
     * Most recently routed group message from [senderId] if it is no older
     * than [sinceMillis]; the first element is the routing time in millis.
     */
    fun routedFromSince(senderId: String, sinceMillis: Long): Triple<Long, String, String>? =
        routedBySender[senderId]?.takeIf { it.first >= sinceMillis }

    /** Consume an active mention for a group (returns true once). */
    fun consumeMention(groupId: String): Boolean {
        val now = System.currentTimeMillis()
        // Removing first means a mention is spent even when it is then rejected as expired or
        // rate-limited, so a stale one never waits for a later call.
        val at = mentionedAt.remove(groupId) ?: return false
        // A mention counts only within 120 s; at exactly 120 000 ms it is already expired.
        if (now - at >= 120_000L) return false
        val last = mentionBypassAt[groupId] ?: 0L
        // At most one bypass per group per 60 s. With no earlier bypass, last is 0, so the first
        // one always passes; e.g. bypasses at t=0 s and t=59 s allow only the first.
        if (now - last < 60_000L) return false   // rate-limited
        mentionBypassAt[groupId] = now
        return true
    }

    /** Consume an active @urgent for a group (returns true once). */
    fun consumeUrgent(groupId: String): Boolean {
        // Same rules as consumeMention: the mark is spent on read, lives 120 s and allows one
        // bypass per 60 s.
        val now = System.currentTimeMillis()
        val at = urgentAt.remove(groupId) ?: return false
        if (now - at >= 120_000L) return false
        val last = urgentBypassAt[groupId] ?: 0L
        if (now - last < 60_000L) return false
        urgentBypassAt[groupId] = now
        return true
    }

    /** Mention marker for everyone in the group. */
    const val ALL_MENTION = "*"

    /** User ids of members mentioned as "@name", plus [ALL_MENTION] for "@toți/toti/all/everyone". */
    fun mentionsIn(text: String, members: Map<String, String>): List<String> {
        // Keyed by user id and insertion-ordered, so each member appears once, in the order of
        // members.
        val names = LinkedHashMap<String, String>()
        members.forEach { (uid, name) ->
            if (name.isBlank()) return@forEach
            // Escaping makes names with regex symbols match literally. The lookarounds reject
            // matches inside words, so "@Ana" does not match in "@Anabel" or "x@Ana".
            val re = Regex("(?<![\\p{L}\\p{N}_])@${Regex.escape(name)}(?![\\p{L}\\p{N}_])",
                RegexOption.IGNORE_CASE)
            if (re.containsMatchIn(text)) names[uid] = name
        }
        val out = names.keys.toMutableList()
        val allRe = Regex("(?<![\\p{L}\\p{N}_])@(toți|toti|all|everyone)(?![\\p{L}\\p{N}_])",
            RegexOption.IGNORE_CASE)
        // Added once at the end, however many "@all" forms the text holds.
        if (allRe.containsMatchIn(text)) out.add(ALL_MENTION)
        return out
    }

    // ── Persistence (encrypted prefs, keyed by own userId) ───────────────

    private fun prefs(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
        context, "fir_groups_v2",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    private fun myId(context: Context): String? = SecureKeyStorage(context).getUserId()

    /**
     * Localized admin-change notice. [promoted] = made admin, else demoted.
     */
    private fun adminLine(context: Context, userId: String, names: Map<String, String>,
                          promoted: Boolean = true): String =
        if (userId == myId(context))
            context.getString(
                if (promoted) ro.lorrevel.messenger.R.string.group_you_admin
                else ro.lorrevel.messenger.R.string.group_you_not_admin)
        else {
            val name = names[userId] ?: context.getString(ro.lorrevel.messenger.R.string.someone)
            context.getString(
                if (promoted) ro.lorrevel.messenger.R.string.group_member_admin
                else ro.lorrevel.messenger.R.string.group_member_not_admin, name)
        }

    /**
     * Promotion/demotion of people who STAY in the group (separate
     * from membership changes): returned list [(userId, nowAdmin)].
     * We compare old vs (fresh − added) so the add + role changes
     * issued in the same event don't mix.
     */
    private fun roleChanges(
        old: List<Member>, fresh: List<Member>, added: Collection<String>,
    ): List<Pair<String, Boolean>> {
        val oldAdmins = old.filter { it.role == ROLE_ADMIN }.map { it.userId }.toSet()
        val oldIds = old.map { it.userId }.toSet()
        // Example: old {A admin, B member}, fresh {A member, B admin, C admin}, added {C} gives
        // [(A,false),(B,true)]. C is skipped as newly added, and members who left are absent from
        // fresh.
        return fresh
            .filter { it.userId !in added && it.userId in oldIds }
            .filter { (it.role == ROLE_ADMIN) != (it.userId in oldAdmins) }
            .map { it.userId to (it.role == ROLE_ADMIN) }
    }

    fun all(context: Context): List<Record> {
        // Groups are stored per own user id, so with no user id nothing is visible.
        val me = myId(context) ?: return emptyList()
        val json = prefs(context).getString("groups_$me", null) ?: return emptyList()
        // Malformed stored JSON makes this throw rather than return a partial list.
        return JSONArray(json).let { a -> (0 until a.length()).map { decode(a.getJSONObject(it)) } }
    }

    fun get(context: Context, groupId: String): Record? =
        all(context).firstOrNull { it.id == groupId }

    private fun save(context: Context, r: Record) {
        val me = myId(context) ?: return
        // Persist before emitting changed. Synchronized so concurrent saves
        // don't overwrite each other through read-modify-write of the JSON
        // array; commit() is blocking, so the data is stored before the emit.
        synchronized(saveLock) {
            val arr = JSONArray()
            (all(context).filter { it.id != r.id } + r).forEach { arr.put(encode(it)) }
            prefs(context).edit().putString("groups_$me", arr.toString()).commit()
        }
        // With full buffers and slow collectors this returns false and the id is not emitted, but
        // the data is already stored.
        _changed.tryEmit(r.id)
    }

    private fun encode(r: Record) = JSONObject().apply {
        put("id", r.id); put("mk", r.masterKey); put("v", r.version); put("title", r.title)
        put("left", r.left)
        put("members", JSONArray().apply {
            r.members.forEach { put(JSONObject().put("u", it.userId).put("r", it.role)) }
        })
        put("names", JSONObject(r.names as Map<*, *>))
        // Trust fields are written only when trust is set, so a missing "tv" means no trust.
        r.trust?.let { t -> put("tv", t.v); put("tm", JSONObject(t.members as Map<*, *>)) }
        put("log", JSONArray().apply { r.log.forEach { put(entryJson(it)) } })
        put("unv", JSONArray(r.unverified))
        put("ao", r.adminsOnly)
    }
}
