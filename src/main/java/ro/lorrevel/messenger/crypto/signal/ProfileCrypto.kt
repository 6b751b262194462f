package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.FileManager

/**
 * Encrypted profile photos.
 *
 * Photos are encrypted with an AES-GCM key derived via HKDF-SHA256 (a single block,
 * 32 bytes) from the sealed-sender access key, so a party who does not hold the
 * access key cannot decrypt them.
 */
object ProfileCrypto {

    /**
     * Both INFO and AAD are fixed into every uploaded blob; changing either makes photos already
     * uploaded undecryptable with the same access key.
     */
    private const val INFO = "fir-profile-v1"
    private val AAD = "fir-profile-photo-v1".toByteArray()

    /**
     * Derive the 32-byte AES key from the base64 access key.
     * HKDF-SHA256, single expand block: HMAC(HMAC(0x00*32, ak), info || 0x01).
     */
    fun key(accessKeyB64: String): ByteArray {
        val ak = Base64.decode(accessKeyB64, Base64.NO_WRAP)
        return keyFrom(ak)
    }

    /** HKDF core over the raw access-key bytes. */
    internal fun keyFrom(ak: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // The HKDF extract step uses a salt of 32 zero bytes, so the pseudorandom key depends only
        // on the access key.
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val prk = mac.doFinal(ak)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(INFO.toByteArray())
        // The 0x01 counter makes this the first and only HKDF expand block; one SHA-256 output
        // already gives the 32 bytes AES-256 needs.
        mac.update(0x01.toByte())
        return mac.doFinal()
    }

    /** AES-256-GCM encrypt → `nonce(12) || ciphertext || tag(16)`. */
    fun encrypt(jpeg: ByteArray, accessKeyB64: String): ByteArray {
        // A fresh random nonce is drawn on every call, so encrypting the same JPEG under the same
        // key twice yields different blobs.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key(accessKeyB64), "AES"),
            GCMParameterSpec(128, nonce),
        )
        cipher.updateAAD(AAD)
        // The nonce is prepended because decrypt reads it back from the first 12 bytes.
        return nonce + cipher.doFinal(jpeg)
    }

    /**
     * Decrypt a `nonce||ct||tag` envelope with the contact's access key. Returns the
     * plaintext JPEG, or null if the key is wrong / tampered / not a JPEG — a wrong key
     * degrades to "no photo", never a crash.
     */
    fun decrypt(blob: ByteArray, accessKeyB64: String): ByteArray? = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key(accessKeyB64), "AES"),
            GCMParameterSpec(128, blob, 0, 12),
        )
        cipher.updateAAD(AAD)
        // A blob shorter than 12 bytes, a wrong key or a changed byte throws here or in init; the
        // catch turns every such case into null.
        val pt = cipher.doFinal(blob, 12, blob.size - 12)
        if (isJpeg(pt)) pt else null
    } catch (_: Exception) {
        null
    }

    /** Cheap integrity sanity check: decrypted bytes are a real JPEG. */
    fun isJpeg(b: ByteArray): Boolean =
        b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte()

    private fun ownFile(context: Context): File {
        val uid = SecureKeyStorage(context).getUserId() ?: "_"
        val dir = File(context.filesDir, "profile").apply { mkdirs() }
        // Keeping only letters, digits and '-' stops the user id from adding path separators; a
        // missing id falls back to "_".
        return File(dir, "own_${uid.filter { it.isLetterOrDigit() || it == '-' }}.jpg")
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("fir_profile", Context.MODE_PRIVATE)

    /** The own decrypted plaintext photo (local disk), or null if none is set. */
    fun ownJpeg(context: Context): ByteArray? {
        val f = ownFile(context).takeIf { it.exists() } ?: return null
        return f.readBytes()
    }

    /**
     * Publish an own photo: encrypt with the own sealed-sender key and upload; only on
     * success write the local copy and remember the key it was uploaded under.
     * Returns the upload result.
     */
    suspend fun uploadOwn(context: Context, jpeg: ByteArray): Boolean = withContext(Dispatchers.IO) {
        val token = SecureKeyStorage(context).getAuthToken() ?: return@withContext false
        val ak = SealedSender.myAccessKey(context)
        val ok = FileManager.uploadProfilePhoto(token, encrypt(jpeg, ak))
        if (ok) {
            ownFile(context).writeBytes(jpeg)
            // The stored access key lets maintain detect a later key rotation and re-upload.
            prefs(context).edit().putString("uploaded_${SecureKeyStorage(context).getUserId()}", ak).apply()
        }
        ok
    }

    /** Remove the own blob + local copy; only touch local state on server confirm. */
    suspend fun deleteOwn(context: Context): Boolean = withContext(Dispatchers.IO) {
        val token = SecureKeyStorage(context).getAuthToken() ?: return@withContext false
        val ok = FileManager.deleteProfilePhoto(token)
        if (ok) {
            ownFile(context).delete()
            prefs(context).edit().remove("uploaded_${SecureKeyStorage(context).getUserId()}").apply()
        }
        ok
    }

    /**
     * Idempotent maintenance:
     *
     *  - one-time migration: pull any existing server photo to the local copy, push it
     *    encrypted, and mark the user migrated only after the upload confirms.
     *  - re-upload after an access-key rotation: if the held JPEG was uploaded under a
     *    different key, re-encrypt with the current key.
     */
    suspend fun maintain(context: Context): Unit = withContext(Dispatchers.IO) {
        val store = SecureKeyStorage(context)
        val uid = store.getUserId() ?: return@withContext
        val p = prefs(context)
        val ak = SealedSender.myAccessKey(context)
        val own = ownFile(context)
        try {
            if (!p.getBoolean("migrated_$uid", false)) {
                val token = store.getAuthToken() ?: return@withContext
                if (!own.exists()) {
                    // Pull-back one time (server photo → local plaintext), validated.
                    FileManager.downloadProfilePicture(token, uid)
                        ?.takeIf { isJpeg(it) }
                        ?.let { own.writeBytes(it) }
                }
                // Checked again because the pull-back above may or may not have written the file.
                if (!own.exists()) {
                    // No photo ever set — nothing to migrate; stop attempting.
                    p.edit().putBoolean("migrated_$uid", true).apply()
                    return@withContext
                }
                // Mark migrated only once the encrypted upload succeeded.
                if (!uploadOwn(context, own.readBytes())) return@withContext
                p.edit().putBoolean("migrated_$uid", true).apply()
            } else if (own.exists() && p.getString("uploaded_$uid", null) != ak) {
                // Access key rotated → re-encrypt to the new key.
                uploadOwn(context, own.readBytes())
            }
        } catch (e: Exception) {
            // Failures inside the try are reported and swallowed, so maintain can simply run again
            // later.
            ErrorReporter.report("profile_photo_maintain_failed", e)
        }
    }
}
