/*
 * Caches each recipient's device IDs for ten minutes, fetching them with the stored auth token
 * when the entry is missing or stale; update overwrites an entry directly and invalidate drops it
 * so the next lookup refetches.
 */
package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Cache scurt (TTL) al listei de dispozitive pentru un destinatar.
 */
object DeviceDirectory {
    private const val TTL_MS = 10 * 60 * 1000L

    private val cache = ConcurrentHashMap<String, Pair<Long, List<Int>>>()

    suspend fun devices(context: Context, userId: String): List<Int> {
        val now = System.currentTimeMillis()
        // An entry is reused only while its age is below 600000 ms, so one stored 599999 ms ago is
        // returned and one stored 600000 ms ago is fetched again.
        cache[userId]?.let { (at, devs) -> if (now - at < TTL_MS) return devs }
        // Fără token — fallback pe dispozitivul 1.
        val token = SecureKeyStorage(context).getAuthToken() ?: return listOf(1)
        val resp = RetrofitClient.api.getSignalDevices(userId, "Bearer $token")
        if (!resp.isSuccessful) {
            throw IllegalStateException("Lista de dispozitive indisponibilă (HTTP ${resp.code()})")
        }
        // A missing body yields an empty list, which is still cached.
        val devs = (resp.body()?.devices ?: emptyList()).sorted()
        cache[userId] = System.currentTimeMillis() to devs
        return devs
    }

    /** Actualizează manual lista de dispozitive din cache. */
    fun update(userId: String, devices: List<Int>) {
        cache[userId] = System.currentTimeMillis() to devices.distinct().sorted()
    }

    fun invalidate(userId: String) {
        cache.remove(userId)
    }
}
