package ro.lorrevel.messenger.data

import android.content.Context

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Backup-ul cartii de contacte: lista de contacte + lista blocate, pe server, criptate
 * cu o "cheie de recuperare" de 24 de caractere, afisata utilizatorului.
 *
 * Daca exista backup se afla de la server (GET 404 => nu exista), nu doar dintr-un flag local.
 */
object ContactBackup {

    /**
     * 24 symbols show as six groups of four in formatted().
     */
    private const val LENGTH = 24

    // Fara 0, O, 1, I: codul se citeste si se tasteaza; 30^24 variante.
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTVWXYZ23456789"

    // AAD fix legat de protocol: blob-ul e legat de acest backup, nu schimbabil cu altul.
    private val AAD = "fir-contacts-backup".toByteArray()

    // Scope propriu: upload-ul tarziu nu depinde de viata activity-ului care a cerut salvarea.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Debounce al upload-urilor: multe schimbari la rand = un singur PUT.
    @Volatile
    private var pending: Job? = null

    // Chei per utilizator (sufix <id>): doua conturi pe acelasi telefon nu impartasesc codul.
    private fun prefs(context: Context) =
        context.getSharedPreferences("fir_contact_backup", Context.MODE_PRIVATE)

    private fun me(context: Context): String = SecureKeyStorage(context).getUserId().orEmpty()

    /**
     * Codul cheii de recuperare; il genereaza SINCRON (commit) la primul apel.
     * @Synchronized: poate fi cerut concurent, de exemplu din upload pe IO.
     */
    @Synchronized
    fun code(context: Context): String {
        val k = "code_${me(context)}"
        val p = prefs(context)
        return p.getString(k, null) ?: run {
            val rnd = SecureRandom()
            // nextInt(30) picks each symbol uniformly. 24 symbols at about 4.9 bits each give
            // about 118 bits.
            val c = String(CharArray(LENGTH) { ALPHABET[rnd.nextInt(ALPHABET.length)] })
            // commit, not apply, so the code is on disk before anything is encrypted with it.
            p.edit().putString(k, c).commit()
            c
        }
    }

    /** Cod deja generat local (fara a crea unul). */
    fun hasLocalCode(context: Context): Boolean = prefs(context).contains("code_${me(context)}")

    /** "Q7KD PX4M …" — ca sa-l poti citi fara sa numeri. */
    fun formatted(code: String): String = code.chunked(4).joinToString(" ")

    /** Normalizeaza input-ul de la utilizator: majuscule, doar caracterele din alfabet. */
    fun normalize(input: String): String =
        input.uppercase().filter { it in ALPHABET }

    // --- remindere (Settings) ---

    fun codeSeen(context: Context): Boolean = prefs(context).getBoolean("seen_${me(context)}", false)
    fun markCodeSeen(context: Context) = prefs(context).edit().putBoolean("seen_${me(context)}", true).apply()

    /** Remindere nestricte: cel mult unul pe saptamana, doar pana confirma ca a vazut codul. */
    fun remindDue(context: Context): Boolean {
        if (codeSeen(context)) return false
        val k = "reminded_${me(context)}"
        val now = System.currentTimeMillis()
        // The window is 604,800,000 ms, one week. A missing timestamp reads as 0, so the first
        // call returns true.
        if (now - prefs(context).getLong(k, 0) < 7 * 24 * 60 * 60 * 1000L) return false
        prefs(context).edit().putLong(k, now).apply()
        return true
    }

    // --- crypto: AES-256-GCM, cheie derivata din cod cu HMAC-SHA256 ---

    private fun key(code: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // HKDF-SHA256: extract cu sare de zerouri, apoi expand cu info + contor 1.
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        // The code is normalized first, so "q7kd px4m..." and "Q7KDPX4M..." derive the same key.
        val fixed = mac.doFinal(normalize(code).toByteArray())
        mac.init(SecretKeySpec(fixed, "HmacSHA256"))
        mac.update("fir-contacts-backup-v1".toByteArray())
        // Counter byte 1 gives a single 32-byte HMAC block, which is exactly the AES-256 key
        // length.
        mac.update(byteArrayOf(1))
        return mac.doFinal()
    }

    /** json-ul => bytes blob: nonce(12) || ciphertext(gzip) || tag — tag-ul e in Cipher. */
    fun encrypt(json: JSONObject, code: String): ByteArray {
        val gz = ByteArrayOutputStream().also {
            GZIPOutputStream(it).use { g -> g.write(json.toString().toByteArray()) }
        }.toByteArray()
        // A fresh random nonce on every call is needed because every upload reuses the same key
        // for as long as the code stays the same.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(code), "AES"), GCMParameterSpec(128, nonce))
            updateAAD(AAD)
        }
        // The blob is 12 nonce bytes, then the gzip length, then 16 tag bytes.
        return nonce + cipher.doFinal(gz)
    }

    fun decrypt(blob: ByteArray, code: String): JSONObject? = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The first 12 bytes of the blob are the nonce. A blob shorter than 12 bytes throws
            // here, and the catch turns that into null.
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key(code), "AES"),
                GCMParameterSpec(128, blob, 0, 12))
            updateAAD(AAD)
        }
        // Cap la decomprimare: peste limita merita intrerupt, e fisier corupt sau o bomba zip.
        val plain = GZIPInputStream(ByteArrayInputStream(cipher.doFinal(blob, 12, blob.size - 12)))
            .use { readNBytesCompat(it, 4 * 1024 * 1024) }
        JSONObject(String(plain))
    } catch (_: Exception) {
        null // cod gresit sau blob corupt — GCM refuza tot ce n-a fost cifrat cu codul asta
    }

    private fun readNBytesCompat(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val r = input.read(buf)
            if (r < 0) break
            out.write(buf, 0, r)
            // The buffer is checked after each 8192-byte read, so up to 8 KiB past the 4 MiB
            // (4,194,304-byte) cap can be held before the check throws. Decrypt then returns null.
            check(out.size() <= max) { "prea mare" }
        }
        return out.toByteArray()
    }

    internal fun content(context: Context): JSONObject {
        val contacts = JSONArray()
        ContactsRepository(context).getAllContacts().forEach { c ->
            contacts.put(JSONObject()
                .put("id", c.userId)
                .put("name", c.username)
                .put("pk", c.publicKeyBase64)
                .also { o -> SealedSender.contactAccessKey(context, c.userId)?.let { o.put("ak", it) } })
        }
        val blocked = JSONArray()
        ContactBook.blocked(context).forEach { (id, name) ->
            blocked.put(JSONObject().put("id", id).put("name", name))
        }
        // "v" marks the payload format.
        return JSONObject().put("v", 1).put("list", contacts).put("blocked", blocked)
    }

    /** Re-upload amanat (debounce 5s). */
    fun schedule(context: Context) {
        // The application context keeps the delayed job from holding the caller's context.
        val app = context.applicationContext
        // Cancelling the previous job resets the 5-second wait, so only the last call in a burst
        // uploads.
        pending?.cancel()
        pending = scope.launch { delay(5_000); upload(app) }
    }

    /** Urca cartea criptata. true doar la succes real pe server. */
    suspend fun upload(context: Context): Boolean = withContext(Dispatchers.IO) {
        val token = SecureKeyStorage(context).getAuthToken() ?: return@withContext false
        // Restaurare in asteptare: nu suprascriem backup-ul de pe server.
        if (prefs(context).getBoolean("restore_pending_${me(context)}", false)) return@withContext false
        val body = RequestBody.create(
            "application/octet-stream".toMediaTypeOrNull(),
            encrypt(content(context), code(context))
        )
        try {
            val ok = RetrofitClient.api.putContactsBackup("Bearer $token", body).isSuccessful
            if (ok) {
                // Flag local: ensureInitial nu mai intreaba serverul.
                prefs(context).edit().putBoolean("uploaded_${me(context)}", true).apply()
            }
            ok
        } catch (_: Exception) { false }
    }

    /**
     * Urca backup-ul initial daca exista contacte sau blocate si pe server nu exista
     * inca backup (GET 404). Cu un cod local deja generat se urca direct.
     */
    suspend fun ensureInitial(context: Context) {
        val needs = withContext(Dispatchers.IO) {
            // Local checks run first, and the network is only asked when no local code exists.
            if (prefs(context).getBoolean("uploaded_${me(context)}", false)) return@withContext false
            if (restorePending(context)) return@withContext false
            val book = ContactsRepository(context).getAllContacts()
            if (book.isEmpty() && ContactBook.blocked(context).isEmpty()) return@withContext false // nimic de salvat
            if (hasLocalCode(context)) return@withContext true // cod deja generat: urca direct
            val token = SecureKeyStorage(context).getAuthToken() ?: return@withContext false
            try {
                val resp = RetrofitClient.api.getContactsBackup("Bearer $token")
                // The body is closed only to release the connection. Only the status code matters.
                resp.body()?.close()
                resp.code() == 404 // 404 = nu exista backup pe server
            } catch (_: Exception) { false }
        }
        if (needs) upload(context)
    }

    /** Blob-ul de pe server; null = nu exista / nereachable. */
    suspend fun remoteBlob(context: Context): ByteArray? = withContext(Dispatchers.IO) {
        val token = SecureKeyStorage(context).getAuthToken() ?: return@withContext null
        try {
            val r = RetrofitClient.api.getContactsBackup("Bearer $token")
            if (r.isSuccessful) r.body()?.bytes() else null
        } catch (_: Exception) { null }
    }

    // Cat timp restaurarea e in asteptare, upload si ensureInitial nu urca nimic.
    fun setRestorePending(context: Context, pending: Boolean) =
        prefs(context).edit().putBoolean("restore_pending_${me(context)}", pending).apply()

    fun restorePending(context: Context): Boolean =
        prefs(context).getBoolean("restore_pending_${me(context)}", false)

    /**
     * Restaureaza cartea + blocatele din backup. true = backup-ul a fost descifrat cu
     * codul dat (chiar daca restaurarea listei a esuat).
     */
    suspend fun restore(context: Context, input: String): Boolean = withContext(Dispatchers.IO) {
        val blob = remoteBlob(context) ?: return@withContext false
        val json = decrypt(blob, input) ?: return@withContext false
        // codul bun preluat din restore nu trebuie sa mai fie afisat de doua ori userului
        prefs(context).edit()
            .putString("code_${me(context)}", normalize(input))
            .putBoolean("seen_${me(context)}", true)
            .apply()
        // This is cleared before ContactBook.restore, so uploads resume even if restoring the list
        // throws.
        setRestorePending(context, false)
        try {
            ContactBook.restore(context, json)
        } catch (e: Exception) {
            ErrorReporter.report("contacts_restore_failed", e)
        }
        true
    }

    /** Genereaza un cod nou si urca backup-ul cifrat cu el. */
    suspend fun regenerate(context: Context): String {
        // Both keys are removed with commit before code(), so code() creates a new code and the
        // reminder applies again.
        prefs(context).edit().remove("code_${me(context)}").remove("seen_${me(context)}").commit()
        val c = code(context) // genereaza si salveaza
        // The new code is returned whatever upload returns.
        upload(context)
        return c
    }
}
