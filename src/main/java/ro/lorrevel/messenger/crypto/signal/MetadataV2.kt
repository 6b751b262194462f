package ro.lorrevel.messenger.crypto.signal

import kotlin.math.pow

object MetadataV2 {
    const val FEATURE = "meta_v2"

    /** Pad to whole 160-byte blocks; at least one zero byte is always appended. */
    private const val BLOCK = 160

    fun pad(plaintext: ByteArray): ByteArray {
        // Rounds up to the next multiple of 160 strictly above the size: 0 → 160, 159 → 160, 160 →
        // 320.
        val targetLen = (plaintext.size + BLOCK) / BLOCK * BLOCK
        return plaintext.copyOf(targetLen)
    }

    /** Cut the 0x00 bytes at the end of the plaintext; returned unchanged when it ends in none. */
    fun unpad(plaintext: ByteArray): ByteArray {
        val end = plaintext.indexOfLast { it != 0.toByte() } + 1
        return if (end == plaintext.size) plaintext else plaintext.copyOf(end)
    }

    /**
     * File-size buckets: attachment sizes round up to these, so exact sizes aren't exposed.
     * A deterministic function of size (not random), so equal files share a bucket. Buckets are
     * capped at MAX_UPLOAD; files beyond it are left unpadded.
     */
    private const val MAX_UPLOAD = 30L * 1024 * 1024

    fun fileBucket(n: Int): Int {
        val min = 541
        if (n <= min) return min
        val s = 0.05
        // Smallest power of 1.05 at or above n; n = 1000 gives x = 142 and bucket 1021.
        val x = kotlin.math.ceil(kotlin.math.ln(n.toDouble()) / kotlin.math.ln(1 + s))
        // Capping before toInt keeps the value in Int range; maxOf then leaves larger files
        // unpadded.
        val bucket = kotlin.math.ceil((1 + s).pow(x)).toLong().coerceAtMost(MAX_UPLOAD).toInt()
        return maxOf(n, bucket)
    }

    /** Pad the ciphertext to its size bucket. */
    fun padFile(cipher: ByteArray): ByteArray = cipher.copyOf(fileBucket(cipher.size))

    /** Strip the bucket padding using the real ciphertext length. */
    fun unpadFile(blob: ByteArray, cipherLength: Int?): ByteArray =
        if (cipherLength != null && cipherLength in 1 until blob.size) blob.copyOf(cipherLength) else blob
}
