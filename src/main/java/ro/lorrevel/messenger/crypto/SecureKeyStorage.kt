package ro.lorrevel.messenger.crypto

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import ro.lorrevel.messenger.data.local.FirDatabase

/**
 * Stocare locală a materialului criptografic și a tokenului de autentificare.
 *
 * Foloseste EncryptedSharedPreferences (Jetpack Security).
 */
@Suppress("DEPRECATION")
class SecureKeyStorage(context: Context) {

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "fir_secure_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    companion object {
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_DATA_OWNER = "data_owner_user_id"
        private const val KEY_ACTIVE_PRIVATE = "active_private_key"
        private const val KEY_ACTIVE_PUBLIC = "active_public_key"
        private const val KEY_DB_PASSPHRASE = "db_passphrase"
        private const val KEY_ATTACHMENT_KEY = "attachment_file_key"
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_PENDING_APPROVAL = "pending_login_approval"
        private const val KEY_DB_KDF_ITER_MIGRATED = "db_kdf_iter_migrated"

        /**
         * Lacăt la nivel de proces pentru inițializarea cheii de atașamente.
         */
        private val ATTACHMENT_KEY_LOCK = Any()

        /**
         * Lacăt la nivel de proces pentru inițializarea parolei bazei.
         */
        private val DB_PASSPHRASE_LOCK = Any()
    }

    // ---- Material cheie per utilizator ----

    fun saveKeysForUser(userId: String, publicKeyBase64: String, privateKeyBase64: String) {
        // Per-user pairs live under "priv_<id>" and "pub_<id>", separate from the active slots, so
        // they survive clearSession.
        prefs.edit()
            .putString("priv_$userId", privateKeyBase64)
            .putString("pub_$userId", publicKeyBase64)
            .apply()
    }

    fun getPrivateKeyForUser(userId: String): String? = prefs.getString("priv_$userId", null)
    fun getPublicKeyForUser(userId: String): String? = prefs.getString("pub_$userId", null)

    fun savePrivateKey(privateKeyBase64: String) {
        prefs.edit().putString(KEY_ACTIVE_PRIVATE, privateKeyBase64).apply()
    }

    fun getPrivateKey(): String? = prefs.getString(KEY_ACTIVE_PRIVATE, null)

    fun savePublicKey(publicKeyBase64: String) {
        prefs.edit().putString(KEY_ACTIVE_PUBLIC, publicKeyBase64).apply()
    }

    fun getPublicKey(): String? = prefs.getString(KEY_ACTIVE_PUBLIC, null)

    fun saveAuthToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun getAuthToken(): String? = prefs.getString(KEY_TOKEN, null)

    @get:JvmName("authTokenValue")
    val authToken: String? get() = getAuthToken()

    fun saveUserId(userId: String) {
        // commit blocks until the write finishes, so the new id is stored before
        // FirDatabase.onAccountChanged is told about it.
        prefs.edit().putString(KEY_USER_ID, userId).commit()
        FirDatabase.onAccountChanged(userId)
    }

    // ID-ul utilizatorului căruia îi aparțin datele locale.
    fun getDataOwner(): String? = prefs.getString(KEY_DATA_OWNER, null)

    fun setDataOwner(userId: String) {
        prefs.edit().putString(KEY_DATA_OWNER, userId).apply()
    }

    var dataOwner: String?
        @JvmName("dataOwnerValue") get() = getDataOwner()
        @JvmName("dataOwnerAssign") set(value) { value?.let { setDataOwner(it) } }

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    @get:JvmName("userIdValue")
    val userId: String? get() = getUserId()

    /**
     * Parola bazei SQLCipher, generată aleatoriu la primul acces și apoi
     * stabilă.
     */
    fun getOrCreateDbPassphrase(): ByteArray =
        // 32 random bytes give a 256-bit passphrase, stored as 44 Base64 characters.
        getOrCreateSecret(KEY_DB_PASSPHRASE, DB_PASSPHRASE_LOCK) { "parola bazei nu s-a putut salva" }

    /**
     * Cheia AES-256 a fișierelor de atașamente, generată la primul acces.
     */
    fun getOrCreateAttachmentKey(): ByteArray =
        getOrCreateSecret(KEY_ATTACHMENT_KEY, ATTACHMENT_KEY_LOCK) { "cheia fișierelor nu s-a putut salva" }

    /** 32 random bytes stored under [key] at first access, read back afterwards. */
    private fun getOrCreateSecret(key: String, lock: Any, notSaved: () -> String): ByteArray {
        // Lacăt: evită două generări concurente de cheie.
        synchronized(lock) {
            // Re-read inside the lock so a caller that waited gets the key the first caller stored
            // instead of generating another. The lock lives in the companion, so it is shared by
            // every SecureKeyStorage instance in the process.
            val stored = prefs.getString(key, null)
            // NO_WRAP matches the encoding used when it was written.
            if (stored != null) return android.util.Base64.decode(stored, android.util.Base64.NO_WRAP)
            val arr = ByteArray(32)
            java.security.SecureRandom().nextBytes(arr)
            // commit, nu apply: cheia trebuie persistată sigur înainte de folosire.
            val ok = prefs.edit()
                .putString(key, android.util.Base64.encodeToString(arr, android.util.Base64.NO_WRAP))
                .commit()
            // Throws IllegalStateException when commit returns false, so a key that was not
            // persisted is never handed out. Data encrypted with it could not be read after a
            // restart.
            check(ok, notSaved)
            return arr
        }
    }

    /**
     * Marcaj: migrarea iterațiilor KDF ale bazei a fost făcută.
     */
    val isDbKdfIterMigrated: Boolean
        get() = prefs.getBoolean(KEY_DB_KDF_ITER_MIGRATED, false)

    fun setDbKdfIterMigrated() {
        prefs.edit().putBoolean(KEY_DB_KDF_ITER_MIGRATED, true).apply()
    }

    /**
     * Receipts are off until enabled, and the setting is kept separately for each user.
     */
    fun isReadReceiptsEnabled(userId: String): Boolean = prefs.getBoolean("read_receipts_$userId", false)
    fun setReadReceiptsEnabled(userId: String, enabled: Boolean) = prefs.edit().putBoolean("read_receipts_$userId", enabled).apply()

    /**
     * "BLUE" is the default. The elvis only satisfies the nullable return type.
     */
    fun getThemeVariant(): String = prefs.getString("theme_variant", "BLUE") ?: "BLUE"
    fun setThemeVariant(variant: String) = prefs.edit().putString("theme_variant", variant).apply()

    // --- Cursor "Șterge chat" local per conversație (context = user curent) ---
    // Momentul înainte de care mesajele sunt ascunse pe acest dispozitiv.

    fun getConversationClearedBefore(myUserId: String, contactUserId: String): Long =
        prefs.getLong("cleared_before_${myUserId}_$contactUserId", 0L)

    fun setConversationClearedBefore(myUserId: String, contactUserId: String, timestampMillis: Long) =
        prefs.edit().putLong("cleared_before_${myUserId}_$contactUserId", timestampMillis).apply()

    // Momentul ultimei citiri locale a conversației, per utilizator curent.
    fun getConversationLastReadAt(myUserId: String, contactUserId: String): Long =
        prefs.getLong("last_read_${myUserId}_$contactUserId", 0L)

    fun setConversationLastReadAt(myUserId: String, contactUserId: String, timestampMillis: Long) =
        prefs.edit().putLong("last_read_${myUserId}_$contactUserId", timestampMillis).apply()

    // Preferințe de conversații, stocate ca JSON per tip și utilizator.
    fun getConversationPrefs(myUserId: String, kind: String): String? =
        prefs.getString("conv_${kind}_$myUserId", null)

    fun setConversationPrefs(myUserId: String, kind: String, json: String) {
        prefs.edit().putString("conv_${kind}_$myUserId", json).apply()
    }

    // Identificator stabil per instalare. Generat la prima cerere, persistat în
    // prefs-urile criptate.
    fun getOrCreateInstallId(): String {
        prefs.getString(KEY_INSTALL_ID, null)?.let { return it }
        val bytes = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
        // 32 bytes become 43 URL-safe characters with no padding, so there is no '+', '/' or '='.
        val id = android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
        prefs.edit().putString(KEY_INSTALL_ID, id).apply()
        return id
    }

    // --- Aprobare de login în așteptare ---

    fun savePendingApproval(json: String?) {
        prefs.edit().apply {
            // Passing null removes the entry, so getPendingApproval then returns null.
            if (json == null) remove(KEY_PENDING_APPROVAL) else putString(KEY_PENDING_APPROVAL, json)
        }.apply()
    }

    fun getPendingApproval(): String? = prefs.getString(KEY_PENDING_APPROVAL, null)

    /** Șterge sesiunea curentă și anunță FirDatabase de schimbarea contului. */
    fun clearSession() {
        // Removes only the token, user id and active key pair. Per-user keys, data owner,
        // passphrase, attachment key, install id and per-conversation entries stay.
        prefs.edit()
            .remove(KEY_TOKEN).remove(KEY_USER_ID)
            .remove(KEY_ACTIVE_PRIVATE).remove(KEY_ACTIVE_PUBLIC)
            .apply()
        FirDatabase.onAccountChanged(null)
    }
}
