/*
 * Keeps the school's server-side groups in step with the school directory. Under a mutex,
 * reconcile fetches group ids from the server and creates and registers any group that is missing.
 * It then adds directory colleagues of the matching category who have a public key and are neither
 * members nor already recorded as keyed. Added users are stored per group id in a private
 * SharedPreferences string set, so later runs skip them. onColleagueContact starts a forced run
 * for managers only.
 */
package ro.lorrevel.messenger.data

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Grupurile școlare și evidența, pe grup, a membrilor cărora li s-a dat deja cheia.
 */
object SchoolGroups {
    /**
     * Zero means no reconcile has started in this process; any other value makes unforced calls
     * return at once.
     */
    @Volatile private var lastRun = 0L

    /** Grupurile școlii (cheie, nume afișat). */
    private val GROUPS = listOf(
        "didactic" to "Cadre didactice - LTT",
        "auxiliar" to "Auxiliar",
    )

    /** O singură reconciliere odată. */
    private val mutex = Mutex()

    suspend fun reconcile(context: Context, force: Boolean = false) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (!force && lastRun != 0L) return@withLock
                // Set before the manager, token and network checks, so an unforced call that stops
                // early still blocks later unforced calls.
                lastRun = System.currentTimeMillis()
                // Doar un manager al școlii ține grupurile la zi.
                School.refresh(context, true)
                // Each return@withLock leaves the locked block and so ends the whole reconcile.
                val me = School.me?.takeIf { it.isManager } ?: return@withLock
                val token = SecureKeyStorage(context).getAuthToken() ?: return@withLock
                val ids = fetchIds(token) ?: return@withLock
                for ((key, name) in GROUPS) {
                    // Grupul lipsă se creează prin GroupsV2 și se înregistrează sub cheia lui.
                    val groupId = ids[key] ?: runCatching { GroupsV2.create(context, name, emptyMap()).id }
                        .getOrNull()?.takeIf { register(token, key, it) } ?: continue
                    // Groups whose local record is marked as left are skipped.
                    val rec = GroupsV2.get(context, groupId)?.takeUnless { it.left } ?: continue
                    // Colegii din director care n-au primit încă cheia grupului.
                    val keyed = keyedSet(context, groupId) + rec.members.map { it.userId }
                    // For key "didactic", a directory entry A in that category with a public key,
                    // and B already a member, gives add = {A}; an entry in "auxiliar" is ignored.
                    val add = School.directory
                        .filter { it.category == key && it.userId != null && it.userId != me.userId && it.userId !in keyed }
                        .filter { lookupKey(token, it.userId!!) != null }
                        .associate { it.userId!! to (it.username ?: it.name) }
                    if (add.isEmpty()) continue
                    // Users are recorded only when change returns non-null without throwing;
                    // otherwise they stay candidates for the next run.
                    if (runCatching { GroupsV2.change(context, groupId, add = add) }.getOrNull() != null) {
                        markKeyed(context, groupId, add.keys.toList())
                    }
                }
            }
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("school_groups_keyed", Context.MODE_PRIVATE)

    private fun keyedSet(context: Context, groupId: String): Set<String> =
        prefs(context).getStringSet(groupId, emptySet()).orEmpty()

    /**
     * Builds a new set from the stored one plus userIds, rather than changing the set returned by
     * getStringSet.
     */
    private fun markKeyed(context: Context, groupId: String, userIds: List<String>) =
        prefs(context).edit()
            .putStringSet(groupId, keyedSet(context, groupId) + userIds).apply()

    /** Cheia publică a lui userId, sau null dacă nu se poate afla. */
    private suspend fun lookupKey(token: String, userId: String): String? {
        return try {
            val r = RetrofitClient.api
                .lookupUserById(userId, "Bearer $token")
            if (!r.isSuccessful) return null
            r.body()?.public_key
        } catch (_: Exception) {
            null
        }
    }

    /** La contactul cu un coleg, un manager al școlii forțează o reconciliere. */
    fun onColleagueContact(context: Context) {
        // Reading School.enabled first means nothing runs when the school mode is off.
        if (!School.enabled) return
        val me = School.me
        if (me != null && me.isManager) {
            // applicationContext is passed because the launched coroutine can outlive the caller.
            CoroutineScope(Dispatchers.IO).launch {
                reconcile(context.applicationContext, true)
            }
        }
    }

    /** Id-urile grupurilor de pe server, după cheie, sau null la eroare. */
    private suspend fun fetchIds(token: String): Map<String, String>? {
        return try {
            val r = RetrofitClient.api.schoolGroups("Bearer $token")
            if (!r.isSuccessful) return null
            // An absent body or a missing "groups" object gives an empty map, so reconcile treats
            // every group as missing.
            val groups = JSONObject(r.body()?.string() ?: "{}").optJSONObject("groups") ?: JSONObject()
            groups.keys().asSequence().associateWith { groups.getString(it) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns true only for a successful response. false, or any exception, makes reconcile skip
     * that group for this run.
     */
    private suspend fun register(token: String, key: String, groupId: String): Boolean {
        return try {
            val body = RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                JSONObject().put("groupId", groupId).toString()
            )
            RetrofitClient.api.schoolRegisterGroup(key, body, "Bearer $token").isSuccessful
        } catch (_: Exception) {
            false
        }
    }
}
