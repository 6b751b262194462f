package ro.lorrevel.messenger.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.text.Charsets
import org.bouncycastle.crypto.engines.XSalsa20Engine
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.signal.libsignal.protocol.ecc.Curve
import ro.lorrevel.messenger.crypto.signal.MetadataV2

/**
 * Criptare:
 *  - Identitate / DH: Curve25519 (libsignal-client)
 *  - Simetric: XSalsa20-Poly1305 = "SecretBox"
 *      Poly1305-key = primii 32 bytes din keystream XSalsa20(nonce, key)
 *      Ciphertext   = mesajul xor keystream-ul de după primii 32 bytes
 *      Tag          = Poly1305(ciphertext, key=poly-key)
 *      Pachet       = tag ‖ ciphertext
 *  - Backup-key: Argon2id.
 */
class CryptoService {

    private val random = SecureRandom()

    data class IdentityKeys(val publicKeyBase64: String, val privateKeyBase64: String)

    /** Generează pereche de chei Curve25519 (X25519/ECDH). */
    fun generateIdentityKeys(): IdentityKeys {
        val keypair = Curve.generateKeyPair()
        return IdentityKeys(
            publicKeyBase64 = keypair.publicKey.publicKeyBytes.b64(),
            privateKeyBase64 = keypair.privateKey.serialize().b64()
        )
    }

    // =====================================================================
    //  Criptare fișiere (XSalsa20-Poly1305 / SecretBox)
    // =====================================================================

    fun generateFileKey(): ByteArray = randomBytes(KEY_BYTES)

    fun fileKeyToBase64(key: ByteArray): String = key.b64()

    fun fileKeyFromBase64(base64: String): ByteArray = base64.unb64()

    /**
     * Criptează conținutul unui fișier cu SecretBox.
     * Nonce-ul de 24 bytes este generat aleator și întors separat, în base64.
     *
     * @return Pair(ciphertext, nonce24B64)
     */
    fun encryptFile(fileBytes: ByteArray, key: ByteArray): Pair<ByteArray, String> {
        // A new random nonce per file keeps two encryptions under the same file key from sharing
        // keystream.
        val nonce = randomBytes(NONCE_BYTES)
        val ciphertext = SecretBox.seal(fileBytes, nonce, key)
        return Pair(ciphertext, nonce.b64())
    }

    /**
     * Ca [encryptFile], dar ciphertext-ul este completat (padding) prin [MetadataV2.padFile],
     * ca dimensiunea reală să nu fie vizibilă. Al doilea element are forma
     * "`nonceB64`.`dimensiuneCiphertext`".
     *
     * @return Pair(ciphertext padded, nonce24B64.dimensiuneCiphertext)
     */
    fun encryptFilePadded(fileBytes: ByteArray, key: ByteArray): Pair<ByteArray, String> {
        val (ciphertext, nonce) = encryptFile(fileBytes, key)
        val padded = MetadataV2.padFile(ciphertext)
        // The recorded size is the unpadded ciphertext with its tag, so a 1000-byte file gives
        // "nonceB64.1016".
        return Pair(padded, "$nonce.${ciphertext.size}")
    }

    /**
     * Decriptează conținutul unui fișier cu SecretBox.
     * Autentificarea Poly1305 e verificată în [SecretBox.open].
     *
     * @param cipherBytes Octeții fișierului criptat
     * @param nonceBase64 Nonce-ul base64, opțional urmat de ".dimensiuneCiphertext"
     * @param key Cheia simetrică a fișierului
     * @return Bytes plain ai fișierului, sau null la eșec
     */
    fun decryptFile(cipherBytes: ByteArray, nonceBase64: String, key: ByteArray): ByteArray? {
        return try {
            // Base64 has no '.', so the first dot separates the nonce from the size; without a dot
            // origSize is null.
            val nonceB64 = nonceBase64.substringBefore('.')
            val origSize = nonceBase64.substringAfter('.', "").toIntOrNull()
            val unpadded = MetadataV2.unpadFile(cipherBytes, origSize)
            SecretBox.open(unpadded, nonceB64.unb64(), key)
        } catch (e: Exception) {
            null
        }
    }

    // =====================================================================
    //  Backup cheie privată (Argon2id + SecretBox)
    // =====================================================================

    /**
     * Criptează cheia privată cu o passphrase (Argon2id):
     *   cryptoKey = Argon2id(passphrase, salt, OPSLIMIT=2, MEMLIMIT=64MiB) → 32 bytes
     *   keyEnc    = SecretBox(privKey, nonce, cryptoKey)
     *
     * @return String de forma: saltB64:nonce24B64:cipherHex:publicKeyB64
     */
    fun createBackup(privateKeyBase64: String, publicKeyBase64: String, passphrase: String): String {
        // A fresh salt and nonce per backup mean two backups of the same key with the same
        // passphrase differ.
        val salt = randomBytes(SALT_BYTES)
        val nonce = randomBytes(NONCE_BYTES)
        val cryptoKey = deriveBackupKey(passphrase, salt)
        val keyEnc = SecretBox.seal(privateKeyBase64.toByteArray(), nonce, cryptoKey)
        return "${salt.b64()}:${nonce.b64()}:${keyEnc.toHex()}:$publicKeyBase64"
    }

    /**
     * Decriptează cheia privată dintr-un backup.
     * @return Pair(privateKeyBase64, publicKeyBase64) sau null la parolă greșită ori backup invalid.
     */
    fun restoreFromBackup(backupString: String, passphrase: String): Pair<String, String>? {
        return try {
            // Base64 and hex never contain ':', so a well-formed backup splits into exactly four
            // fields.
            val parts = backupString.split(":")
            if (parts.size != 4) return null
            val salt = parts[0].unb64()
            val cryptoKey = deriveBackupKey(passphrase, salt)
            val keyEnc = parts[2].fromHex()
            val nonce = parts[1].unb64()
            val privKeyBytes = SecretBox.open(keyEnc, nonce, cryptoKey) ?: return null
            // The sealed payload is the base64 text of the private key, not its raw bytes.
            val privateKeyB64 = String(privKeyBytes)
            // The decrypted key must regenerate the stored public key, otherwise the backup is
            // rejected even though the tag verified.
            if (!X25519PrivateKeyParameters(privateKeyB64.unb64(), 0)
                    .generatePublicKey().encoded.contentEquals(parts[3].unb64())) return null
            Pair(privateKeyB64, parts[3])
        } catch (e: Exception) {
            null
        }
    }

    /** Argon2id(passphrase, salt) → 32 bytes, cu parametrii „interactive”. */
    private fun deriveBackupKey(passphrase: String, salt: ByteArray): ByteArray {
        // Only the salt is stored in the backup, so changing these parameters makes existing
        // backups fail to restore.
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(PWHASH_OPSLIMIT_INTERACTIVE)          // 2 iterații
            .withMemoryAsKB(PWHASH_MEMLIMIT_INTERACTIVE_KB)       // 64 MiB
            .withParallelism(1)
            .withSalt(salt)
            .build()
        val out = ByteArray(KEY_BYTES)
        Argon2BytesGenerator().apply { init(params) }
            .generateBytes(passphrase.toByteArray(Charsets.UTF_8), out)
        return out
    }

    // =====================================================================
    //  Secretbox XSalsa20-Poly1305
    // =====================================================================

    object SecretBox {

        private const val MAC_BYTES = 16

        /** Criptează: tag(16) ‖ ciphertext.  */
        fun seal(message: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray {
            val xs = stream(nonce, key)
            val polyKey = keystream(xs, 32)          // primii 32 bytes = cheia Poly1305
            val ciphertext = ByteArray(message.size)
            xs.processBytes(message, 0, message.size, ciphertext, 0)
            val tag = mac(polyKey, ciphertext)
            // Output is always 16 bytes longer than the message, e.g. a 1000-byte message gives
            // 1016 bytes.
            return tag + ciphertext
        }

        /** Decriptează și verifică Poly1305; returnează null dacă tag-ul e invalid. */
        fun open(boxed: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray? {
            if (boxed.size < MAC_BYTES) return null
            val xs = stream(nonce, key)
            // Taking the 32 poly-key bytes first advances the stream exactly as seal did, so the
            // later XOR uses the same keystream bytes.
            val polyKey = keystream(xs, 32)
            val ciphertext = boxed.copyOfRange(MAC_BYTES, boxed.size)
            val expectedTag = mac(polyKey, ciphertext)
            val providedTag = boxed.copyOfRange(0, MAC_BYTES)
            // The tag is checked before anything is decrypted, so a corrupted or forged box yields
            // null and no plaintext.
            if (!MessageDigest.isEqual(expectedTag, providedTag)) return null
            val plain = ByteArray(ciphertext.size)
            xs.processBytes(ciphertext, 0, ciphertext.size, plain, 0)
            return plain
        }

        private fun stream(nonce: ByteArray, key: ByteArray): XSalsa20Engine {
            // A wrong key or nonce length throws IllegalArgumentException; decryptFile and
            // restoreFromBackup turn it into null, while the encrypting callers let it propagate.
            require(key.size == KEY_BYTES && nonce.size == NONCE_BYTES) { "Cheie/nonce de lungime greșită" }
            val xs = XSalsa20Engine()
            xs.init(true, ParametersWithIV(KeyParameter(key), nonce))
            return xs
        }

        /** Produce n bytes de keystream. */
        private fun keystream(xs: XSalsa20Engine, n: Int): ByteArray {
            val out = ByteArray(n)
            xs.processBytes(ByteArray(n), 0, n, out, 0)   // XOR cu zero = keystream
            return out
        }

        private fun mac(polyKey: ByteArray, data: ByteArray): ByteArray {
            val poly = Poly1305().apply { init(KeyParameter(polyKey)) }
            poly.update(data, 0, data.size)
            return ByteArray(MAC_BYTES).also { poly.doFinal(it, 0) }
        }
    }

    // =====================================================================
    //  Utilitare
    // =====================================================================

    private fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    companion object {
        private const val KEY_BYTES = 32
        private const val NONCE_BYTES = 24
        private const val SALT_BYTES = 16
        // Parametrii „interactive” pentru pwhash (Argon2id)
        private const val PWHASH_OPSLIMIT_INTERACTIVE = 2          // iterații (t=2)
        private const val PWHASH_MEMLIMIT_INTERACTIVE_KB = 64 * 1024 // 64 MiB

        /**
         * NO_WRAP keeps each encoding on one line, so values can be joined with the ':' and '.'
         * separators.
         */
        private fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)
        private fun String.unb64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)
    }

    /**
     * Each byte becomes exactly two uppercase digits, negative bytes included, e.g. -1 becomes
     * "FF".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }

    private fun String.fromHex(): ByteArray {
        // An odd length throws, which restoreFromBackup turns into null; digits of either case are
        // accepted.
        require(length % 2 == 0) { "Hex invalid" }
        return ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
