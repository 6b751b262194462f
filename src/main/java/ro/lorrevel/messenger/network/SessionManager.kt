package ro.lorrevel.messenger.network

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.SignalKeyManager
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.SchoolGroups
import ro.lorrevel.messenger.data.model.EnrollBody

/**
 * Session lifecycle: auth failure handling, token refresh, install
 * enrollment and logout.
 *
 * init(context) registers the socket callbacks below.
 */
object SessionManager {

    private const val PREFS = "fir_session"
    private const val KEY_LAST_REFRESH = "last_token_refresh_ms"
    private const val KEY_ENROLLED = "install_enrolled"

    /** Proactive refresh threshold. */
    private const val REFRESH_INTERVAL_MS = 20L * 60 * 60 * 1000

    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired

    private var appContext: Context? = null
    private val refreshMutex = Mutex()

    /** Register all global callbacks. Idempotent. */
    fun init(context: Context) {
        // Only the first call takes effect. A later call with another context is ignored, so the
        // callbacks are registered once.
        if (appContext != null) return
        appContext = context.applicationContext

        SocketManager.onAuthFailed = { token -> handleAuthFailure(token) }

        // A different stored token means a newer login: connect with it;
        // the same token means a plain reconnect.
        SocketManager.onServerDisconnect = { usedToken ->
            val stored = appContext?.let { SecureKeyStorage(it).authToken }
            // With no stored token (logged out or expired), a server disconnect never triggers a
            // reconnect.
            if (stored != null) {
                if (stored != usedToken) SocketManager.connect(stored)
                else SocketManager.reconnect()
            }
        }
    }

    /** Call after a fresh login: clears the expired state and starts per-login work. */
    fun onLoggedIn() {
        _sessionExpired.value = false
        val ctx = appContext ?: return
        // A fresh login restarts the 20 h refresh window even if the token or user id read below
        // is missing.
        markRefreshed(ctx)
        val storage = SecureKeyStorage(ctx)
        val token = storage.authToken ?: return
        val uid = storage.userId ?: return
        // Fire-and-forget scope not tied to any lifecycle. Any failure is swallowed and is not
        // retried here.
        CoroutineScope(Dispatchers.IO).launch {
            try { SignalKeyManager.ensureAll(ctx, token, uid) }
            catch (e: Exception) { /* best effort */ }
            // A school manager's groups exist and reach the colleagues.
            SchoolGroups.reconcile(ctx, true)
        }
    }

    /**
     * Trusted-install enroll, once per account on this install. Failure is
     * silent.
     */
    suspend fun enrollInstallIfNeeded() {
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Scoped per account.
        val uid = SecureKeyStorage(ctx).userId ?: return
        // One flag per account, e.g. uid 42 gives "install_enrolled_42". Switching accounts on
        // this install enrolls again.
        val key = "${KEY_ENROLLED}_$uid"
        if (prefs.getBoolean(key, false)) return
        val storage = SecureKeyStorage(ctx)
        val token = storage.authToken ?: return
        try {
            val resp = RetrofitClient.api.enrollInstall(
                "Bearer $token",
                EnrollBody(storage.getOrCreateInstallId())
            )
            // The flag is set only when the server reports the install as trusted. An error or an
            // untrusted reply leaves it unset, so the next call tries again.
            if (resp.isSuccessful && resp.body()?.trusted == true) {
                prefs.edit().putBoolean(key, true).apply()
            }
        } catch (_: Exception) { /* retried on the next call */ }
    }

    /**
     * Best-effort server-side logout with the given token.
     */
    fun logoutOnServer(token: String?) {
        if (token == null) return
        CoroutineScope(Dispatchers.IO).launch {
            try { RetrofitClient.api.logout("Bearer $token") } catch (_: Exception) { }
        }
    }

    /**
     * Rotate the token once the last refresh is older than REFRESH_INTERVAL_MS.
     */
    suspend fun refreshIfDue() {
        val ctx = appContext ?: return
        // Concurrent callers queue here. The second one sees the timestamp the first one saved and
        // returns without a second refresh.
        refreshMutex.withLock {
            val storage = SecureKeyStorage(ctx)
            val current = storage.authToken ?: return
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val last = prefs.getLong(KEY_LAST_REFRESH, 0L)
            // A missing timestamp reads as 0, so the first call is always due. REFRESH_INTERVAL_MS
            // is 20 × 3,600,000 = 72,000,000 ms.
            if (System.currentTimeMillis() - last < REFRESH_INTERVAL_MS) return

            try {
                val resp = RetrofitClient.api.refreshToken("Bearer $current")
                val newToken = resp.body()?.token
                if (resp.isSuccessful && newToken != null) {
                    // Don't clobber a brand-new login done concurrently.
                    if (storage.authToken == current) {
                        storage.saveAuthToken(newToken)
                        // The timestamp moves only after a successful save. A failed or discarded
                        // refresh keeps the next call due.
                        markRefreshed(ctx)
                    }
                }
            } catch (_: Exception) {
                // Refresh is retried on the next call.
            }
        }
    }

    fun handleAuthFailure(usedToken: String?) {
        val ctx = appContext ?: return
        val storage = SecureKeyStorage(ctx)
        val current = storage.authToken ?: return
        // A failure on a stale token does not mean the session is dead — a
        // newer login may have landed. Reconnect with the current token instead
        // of clearing storage.
        if (usedToken != null && usedToken != current) {
            SocketManager.connect(current)
            return
        }
        // Terminal: clear all credentials and local contact state, flip the flag.
        ErrorReporter.report("session_expired", IllegalStateException("Token respins de server"))
        SocketKeepAliveService.stop(ctx)
        SocketManager.disconnect()
        storage.clearSession()
        ContactsRepository(ctx).clearAllContacts()
        // The flag flips last, so observers see it only after the credentials and contacts are
        // gone.
        _sessionExpired.value = true
    }

    private fun markRefreshed(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_LAST_REFRESH, System.currentTimeMillis()).apply()
    }
}
