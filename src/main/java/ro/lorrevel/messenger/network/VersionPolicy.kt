package ro.lorrevel.messenger.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

/**
 * Reads the server's version policy for this build (version code 139): whether it is expired and
 * when its deadline is.
 *
 * The answer is cached in SharedPreferences tagged with the version code; a cached answer stored for
 * another version code is ignored. [refresh] re-reads the server and falls back to the last cached
 * answer on any error.
 */
object VersionPolicy {

    private const val PREFS = "fir_prefs"
    private const val KEY = "version_policy"
    private const val KEY_WARNED_AT = "version_policy_warned_at"
    private const val DAY_MS = 86_400_000L

    /** Warn once there are this many days or fewer left before the deadline. */
    const val WARN_DAYS = 7

    /**
     * @property expired true if the server reported this version as expired.
     * @property deadlineMillis epoch ms after which it's expired; null = no deadline.
     */
    data class Policy(
        val expired: Boolean,
        val deadlineMillis: Long?,
        val latestVersionName: String,
        val apkFileName: String,
        val notes: String,
        /** Size of the update APK in bytes; 0 when the server did not say. */
        val sizeBytes: Long = 0L,
    ) {
        /** A policy is only kept for an outdated or expired build, so an update is there to install. */
        val updateAvailable: Boolean get() = apkFileName.isNotBlank()

        /** Whole days left until [deadlineMillis] (rounded up), 0+, or null if there's no deadline. */
        fun daysLeft(now: Long = System.currentTimeMillis()): Int? {
            val d = deadlineMillis ?: return null
            // A passed deadline counts as 0 days, never a negative number.
            val ms = (d - now).coerceAtLeast(0)
            // Rounds up: 1 ms left gives 1 day, 86_400_001 ms gives 2 days, and 0 gives 0.
            return ((ms + DAY_MS - 1) / DAY_MS).toInt()
        }

        /** True if the expired flag is set or the deadline has passed. */
        fun isExpired(now: Long = System.currentTimeMillis()): Boolean =
            expired || (deadlineMillis != null && now >= deadlineMillis)
    }

    /** The last cached answer for this version code, or null if there is none. */
    fun cached(context: Context): Policy? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        return try {
            val o = JSONObject(raw)
            // optInt gives 0 when "forVersion" is missing, so such entries are also ignored.
            if (o.optInt("forVersion") != 139) return null
            Policy(
                expired = o.optBoolean("expired"),
                deadlineMillis = if (o.has("deadline")) o.getLong("deadline") else null,
                latestVersionName = o.optString("latestVersionName"),
                apkFileName = o.optString("apkFileName"),
                notes = o.optString("notes"),
                sizeBytes = o.optLong("sizeBytes"),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Fetch the current policy from the server and persist it. Falls back to [cached] on any error
     * or a non-200 response.
     */
    suspend fun refresh(context: Context): Policy? = withContext(Dispatchers.IO) {
        val body = try {
            val url = URL("${ServerConfig.updatesUrl}/updates/policy?versionCode=139")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
            }
            if (conn.responseCode != 200) return@withContext cached(context)
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            // This leaves refresh entirely, so nothing below runs and the stored policy is kept.
            return@withContext cached(context)
        }
        try {
            val o = JSONObject(body)
            val status = o.optString("status")
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Unlike errors, an unrecognised status does not fall back to the cache: it clears it
            // and returns null.
            if (status != "outdated" && status != "expired") {
                // any other status: forget the cached policy
                prefs.edit().remove(KEY).apply()
                return@withContext null
            }
            val deadline = if (o.isNull("deadline")) null
                           else runCatching { Instant.parse(o.getString("deadline")).toEpochMilli() }.getOrNull()
            val policy = Policy(
                expired = status == "expired",
                deadlineMillis = deadline,
                latestVersionName = o.optString("latestVersionName"),
                apkFileName = o.optString("apkFileName"),
                notes = o.optString("notes"),
                sizeBytes = o.optLong("sizeBytes"),
            )
            prefs.edit().putString(KEY, JSONObject().apply {
                put("forVersion", 139)
                put("expired", policy.expired)
                put("latestVersionName", policy.latestVersionName)
                put("apkFileName", policy.apkFileName)
                put("notes", policy.notes)
                put("sizeBytes", policy.sizeBytes)
                // A null deadline is left out, so [cached] sees has("deadline") false and reads
                // null.
                deadline?.let { put("deadline", it) }
            }.toString()).apply()
            policy
        } catch (_: Exception) {
            cached(context)
        }
    }

    /** Whether to warn now: at most once a day while within [WARN_DAYS] of the deadline. */
    fun shouldWarn(context: Context, policy: Policy?): Boolean {
        val p = policy ?: return false
        // Once expired there is no countdown to warn about.
        if (p.isExpired()) return false
        val days = p.daysLeft() ?: return false
        if (days > WARN_DAYS) return false
        // With no stored time the default of 0 lets the first warning through.
        val last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_WARNED_AT, 0L)
        return System.currentTimeMillis() - last >= DAY_MS
    }

    /**
     * Call this after showing the warning, because [shouldWarn] records nothing and would keep
     * returning true.
     */
    fun markWarned(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_WARNED_AT, System.currentTimeMillis()).apply()
    }
}
