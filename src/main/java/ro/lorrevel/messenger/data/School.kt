/*
 * Keeps an in-memory copy of the caller's school membership and the staff directory, fetched from
 * two authenticated endpoints, and answers quiet-hours, manager, announcer and colleague questions
 * from it. Only refresh assigns me and directory. It runs under a mutex on the IO dispatcher and
 * skips work while the directory is under five minutes old. It also writes the quiet policy, and
 * sets of manager and announcer user ids, to SharedPreferences, so quietNow and the offline role
 * checks still answer when the directory is empty. Readers such as memberFor read the volatile
 * fields without locking.
 */
package ro.lorrevel.messenger.data

import android.content.Context
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Școli — directorul intern (cine e coleg cu cine), politica de liniște și
 * rolurile de manager. Cache pe disc + refresh la ~5 min.
 */
object School {
    val enabled: Boolean
        get() = true

    data class Member(
        val id: Int,
        val name: String,
        val category: String,     // didactic | auxiliar | nedidactic
        val job: String?,
        val department: String?,
        val role: String,         // admin | director | staff
        val userId: String?,
        val username: String?,
        val schoolName: String? = null,
        val className: String? = null,
    ) {
        /**
         * Declared outside the constructor, so it is left out of equals, hashCode, copy and
         * toString; parse sets it after construction.
         */
        var announcer: Boolean = false  // braț de anunțuri
        /**
         * Uses the job when it is non-blank, otherwise the readable category name, then adds the
         * department if non-blank; e.g. job null, category "auxiliar", department "IT" gives
         * "Personal didactic auxiliar · IT".
         */
        val label: String
            get() = listOfNotNull(
                job?.takeIf { it.isNotBlank() } ?: categoryLabel(category),
                department?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
        /**
         * Any other role, including staff or an unknown value, is not a manager.
         */
        val isManager: Boolean get() = role == "admin" || role == "director"
    }

    /**
     * Unknown categories are returned unchanged.
     */
    fun categoryLabel(c: String) = when (c) {
        "didactic" -> "Cadru didactic"
        "auxiliar" -> "Personal didactic auxiliar"
        "nedidactic" -> "Personal nedidactic"
        else -> c
    }

    @Volatile var me: Member? = null
        private set
    @Volatile var directory: List<Member> = emptyList()
        private set
    /**
     * Zero means no directory has loaded yet, so the first refresh always finds the data stale.
     */
    @Volatile private var loadedAt = 0L
    /**
     * Serializes refreshes; a caller that waited for the lock rechecks freshness and usually
     * returns without fetching.
     */
    private val mutex = Mutex()

    private fun prefs(context: Context) =
        context.getSharedPreferences("school_policy", Context.MODE_PRIVATE)

    /** Salvează local politica de liniște primită de la server. */
    private fun savePolicy(context: Context, o: JSONObject) {
        // Without a policy object the stored policy is kept as is. Missing fields store quiet off,
        // 20:00, 07:00 and weekend on.
        val p = o.optJSONObject("policy") ?: return
        prefs(context).edit()
            .putBoolean("on", p.optBoolean("quietEnabled"))
            .putString("from", p.optString("quietFrom", "20:00"))
            .putString("to", p.optString("quietTo", "07:00"))
            .putBoolean("weekend", p.optBoolean("quietWeekend", true))
            .apply()
    }

    // ── Politica de liniște ────────
    private fun minutes(hhmm: String?): Int? {
        // Returns null for null text, anything other than exactly one colon, or a non-integer
        // side; e.g. "07:30" gives 450.
        val parts = hhmm?.split(":")?.takeIf { it.size == 2 } ?: return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        return h * 60 + m
    }

    /**
     * Reads only the stored policy, so it works offline and stays false until a refresh has stored
     * quietEnabled as true.
     */
    fun quietNow(context: Context, now: Calendar = Calendar.getInstance()): Boolean {
        if (!enabled) return false
        val sp = prefs(context)
        if (!sp.getBoolean("on", false)) return false
        val dow = now.get(Calendar.DAY_OF_WEEK)
        // The weekend rule covers all of Saturday and Sunday, whatever the hours.
        if (sp.getBoolean("weekend", true) && (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY)) return true
        // An unparsable start or end time disables the hourly window.
        val from = minutes(sp.getString("from", null)) ?: return false
        val to = minutes(sp.getString("to", null)) ?: return false
        val cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // When from > to the window wraps past midnight: for 20:00–07:00, from=1200 and to=420, so
        // 22:00 (1320) and 06:59 (419) are quiet but 07:00 (420) is not. Equal times give an empty
        // window.
        return if (from <= to) cur in from until to else (cur >= from || cur < to)
    }

    /** Rolul de manager — din director; proiecția locală doar pentru cei care nu sunt în director. */
    fun isManagerOffline(context: Context, userId: String): Boolean =
        memberFor(userId)?.isManager
            ?: (prefs(context).getStringSet("managers", emptySet()) ?: emptySet()).contains(userId)

    /** Brațele de anunțuri — din director; proiecția locală doar pentru cei care nu sunt în director. */
    fun isAnnouncerOffline(context: Context, userId: String): Boolean =
        memberFor(userId)?.announcer
            ?: (prefs(context).getStringSet("announcers", emptySet()) ?: emptySet()).contains(userId)

    /**
     * Null, missing or blank optional strings become null. A missing role becomes staff, a missing
     * id 0 and a missing name or category an empty string.
     */
    private fun parse(o: JSONObject) = Member(
        id = o.optInt("id"),
        name = o.optString("name"),
        category = o.optString("category"),
        job = if (o.isNull("job")) null else o.optString("job").takeIf { it.isNotBlank() },
        department = if (o.isNull("department")) null else o.optString("department").takeIf { it.isNotBlank() },
        role = o.optString("role", "staff"),
        userId = if (o.isNull("userId")) null else o.optString("userId").takeIf { it.isNotBlank() },
        username = if (o.isNull("username")) null else o.optString("username").takeIf { it.isNotBlank() },
        schoolName = if (o.isNull("schoolName")) null else o.optString("schoolName").takeIf { it.isNotBlank() },
        className = if (o.isNull("className")) null else o.optString("className").takeIf { it.isNotBlank() },
    ).also { it.announcer = o.optBoolean("announcer") }

    /**
     * force skips the freshness check; without an auth token nothing happens. Exceptions are
     * swallowed, so a failure keeps whatever the steps before it had already stored.
     */
    suspend fun refresh(context: Context, force: Boolean = false) = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext
        mutex.withLock {
            // 300_000 ms is five minutes; an empty directory is refetched even when fresh.
            val stale = System.currentTimeMillis() - loadedAt >= 300_000
            if (!force && !stale && directory.isNotEmpty()) return@withLock
            val token = SecureKeyStorage(context).getAuthToken() ?: return@withLock
            try {
                val authHeader = "Bearer $token"

                val meResp = RetrofitClient.api.schoolMe(authHeader)
                if (meResp.isSuccessful) {
                    val json = JSONObject(meResp.body()?.string() ?: "{}")
                    // The active flag counts as true when absent. A failed response leaves me
                    // unchanged.
                    me = if (json.optBoolean("member") && json.optBoolean("active", true)) parse(json) else null
                    savePolicy(context, json)
                }
                // Directorul se cere doar dacă sunt membru.
                if (me == null) return@withLock

                val dirResp = RetrofitClient.api.schoolDirectory(authHeader)
                if (dirResp.isSuccessful) {
                    val arr = JSONObject(dirResp.body()?.string() ?: "{}").optJSONArray("staff")
                    // A missing staff array yields an empty directory. loadedAt advances only
                    // here, so a failed directory call keeps the data stale for the next refresh.
                    directory = (0 until (arr?.length() ?: 0)).map { parse(arr!!.getJSONObject(it)) }
                    loadedAt = System.currentTimeMillis()
                    // Proiecția locală pentru citirile offline.
                    val editor = prefs(context).edit()
                    // Members without a userId cannot appear in the offline sets; both sets go
                    // through one editor and are written by the single apply.
                    editor.putStringSet("managers", directory.filter { it.isManager }.mapNotNull { it.userId }.toSet())
                    editor.putStringSet("announcers", directory.filter { it.announcer }.mapNotNull { it.userId }.toSet())
                        .apply()
                }
            } catch (_: Exception) { /* best-effort */ }
        }
    }

    /**
     * Linear scan; a null userId or an empty directory gives null.
     */
    fun memberFor(userId: String?): Member? =
        userId?.let { id -> directory.firstOrNull { it.userId == id } }

    /** "Nume · Titulatură" sau null. */
    fun labelFor(userId: String?): String? =
        memberFor(userId)?.let { "${it.name} · ${it.label}" }

    /**
     * An unknown user forces a network refresh on every call. The result is true only if the
     * caller is a member and the user is in the directory afterwards.
     */
    suspend fun isColleague(context: Context, userId: String): Boolean {
        if (!enabled) return false
        if (memberFor(userId) == null) refresh(context, force = true)
        return me != null && memberFor(userId) != null
    }
}
