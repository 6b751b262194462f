package ro.lorrevel.messenger.data

import android.content.Context
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Criptare „la repaus" a anexelor, cu AES-GCM pe segmente, astfel încît fiecare segment
 * poate fi citit aleatoriu. Cheia vine din SecureKeyStorage (cheia de atașamente).
 *
 * Format fișier criptat:
 *   [0..3]   "FIRA" (MAGIC)
 *   [4]      versiune (VERSION = 1)
 *   [5..12]  8 bytes aleatoare per-fișier (prefix IV)
 *   [13..20] lungimea în clar, big-endian Long
 *   apoi segmentele, fiecare: ciphertext + tag GCM de 16 bytes.
 *
 * Segmentele au chunk DE DIMENSIUNE FIXĂ: chunk-ul i are CHUNK bytes, mai puțin ultimul;
 * asta permite accesul aleatoriu: segmentul i începe la offset constant
 * (21 + i*(CHUNK + TAG)). IV-ul (nonce 12 bytes) e [prefixul de 8] + [index-ul 0..N-1],
 * iar AAD-ul e header-ul plus index-ul — orice reordonare/decupare sau schimbare între fișiere cade la tag.
 *
 * Scrierea e ATOMICĂ (fișier temporar + rename).
 */
object AttachmentCrypto {

    private const val CHUNK = 64 * 1024
    private const val TAG = 16
    const val HEADER = 4 + 1 + 8 + 8
    private val MAGIC = byteArrayOf('F'.code.toByte(), 'I'.code.toByte(), 'R'.code.toByte(), 'A'.code.toByte())
    private const val VERSION: Byte = 1

    @Volatile private var cachedKey: SecretKeySpec? = null

    /**
     * Volatile plus a second check under the lock loads the key only once.
     */
    private fun key(context: Context): SecretKeySpec = cachedKey ?: synchronized(this) {
        cachedKey ?: SecretKeySpec(
            SecureKeyStorage(context.applicationContext).getOrCreateAttachmentKey(), "AES"
        ).also { cachedKey = it }
    }

    /** Fișierul începe cu MAGIC și VERSION și are cel puțin un header și un tag. */
    fun isEncrypted(file: File): Boolean = try {
        if (file.length() < HEADER + TAG) false else
            java.io.RandomAccessFile(file, "r").use { f ->
                val magic = ByteArray(5); f.readFully(magic)
                magic.copyOfRange(0, 4).contentEquals(MAGIC) && magic[4] == VERSION
            }
    } catch (_: Exception) { false }

    /**
     * An empty file still counts as one segment, and 65536 gives 1 while 65537 gives 2.
     */
    private fun chunkCount(size: Long): Long = maxOf(1L, (size + CHUNK - 1) / CHUNK)

    private fun cipher(mode: Int, key: SecretKeySpec, header: ByteArray, index: Long): Cipher {
        // Nonce is the 8 random header bytes plus the big-endian 32-bit index, so each segment of
        // each file gets its own nonce under the shared key.
        val nonce = ByteBuffer.allocate(12).put(header, 5, 8).putInt(index.toInt()).array()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(mode, key, GCMParameterSpec(128, nonce))
        // Header and index go into the AAD, so moving a segment, changing the stored length or
        // mixing files makes the tag check fail.
        c.updateAAD(header)
        c.updateAAD(ByteBuffer.allocate(4).putInt(index.toInt()).array())
        return c
    }

    /** Scrie octeții în clar criptat în `target` (atomic, via .fenc-tmp + rename). */
    fun write(context: Context, target: File, bytes: ByteArray) =
        writeFrom(context, target, bytes.size.toLong()) { off, buf, read ->
            System.arraycopy(bytes, off.toInt(), buf, 0, read)
        }

    /** Criptează un fișier existent IN LOC (streaming) — fișierele mari nu se încarcă în memorie.
     *  Scrie întîi în .fenc-tmp/rename: la eroare, fișierul original rămîne intact. */
    fun encryptInPlace(context: Context, file: File) =
        java.io.RandomAccessFile(file, "r").use { raf ->
            writeFrom(context, file, raf.length()) { off, buf, read ->
                raf.seek(off); raf.readFully(buf, 0, read)
            }
        }

    private fun writeFrom(
        context: Context, target: File, size: Long,
        read: (offset: Long, buf: ByteArray, len: Int) -> Unit
    ) {
        val key = key(context)
        val header = ByteBuffer.allocate(HEADER)
            .put(MAGIC).put(VERSION)
            .put(ByteArray(8).also { SecureRandom().nextBytes(it) })
            .putLong(size).array()
        // The temporary file sits beside the target so the rename stays within one directory.
        val tmp = File(target.parentFile, target.name + ".fenc-tmp")
        try {
            BufferedOutputStream(FileOutputStream(tmp)).use { out ->
                out.write(header)
                val plain = ByteArray(CHUNK)
                // cel puțin un segment, și pentru fișierele goale
                val chunks = chunkCount(size)
                var index = 0L
                while (index < chunks) {
                    val offset = index * CHUNK
                    // MIN în Long ÎNAINTE de conversia la Int
                    val n = minOf(CHUNK.toLong(), size - offset).toInt().coerceAtLeast(0)
                    read(offset, plain, n)
                    out.write(cipher(Cipher.ENCRYPT_MODE, key, header, index).doFinal(plain, 0, n))
                    index++
                }
            }
            // If the first rename fails, the target is deleted and the rename retried; a second
            // failure throws, leaving the target already deleted.
            if (!tmp.renameTo(target)) {
                target.delete()
                if (!tmp.renameTo(target)) throw IOException("rename")
            }
        } finally {
            // After a successful rename the temporary file no longer exists, so this only cleans
            // up after a failure.
            tmp.delete()
        }
    }

    /** Acces aleatoriu la un fișier criptat; închide-l cu close(). */
    class Reader(context: Context, file: File) : AutoCloseable {
        private val key = key(context)
        private val raf = RandomAccessFile(file, "r")
        private val header = ByteArray(HEADER).also {
            try { raf.readFully(it) } catch (e: IOException) { raf.close(); throw e }
        }
        val size: Long = ByteBuffer.wrap(header, 13, 8).long

        // ultimul segment decriptat, păstrat pentru citiri consecutive din același segment
        private var cachedIndex = -1L
        private var cached = ByteArray(0)

        init {
            // fișier trunchiat sau corupt → IOException aici
            val expected = HEADER.toLong() + size + chunkCount(size) * TAG
            if (!header.copyOfRange(0, 4).contentEquals(MAGIC) || size < 0 ||
                raf.length() != expected
            ) {
                raf.close()
                throw IOException("fișier criptat invalid")
            }
        }

        private fun chunk(i: Long): ByteArray {
            if (i == cachedIndex) return cached
            val len = minOf(CHUNK.toLong(), size - i * CHUNK).toInt()
            val block = ByteArray(len + TAG)
            // Every earlier segment is full, so this offset needs no index table.
            raf.seek(HEADER.toLong() + i * (CHUNK + TAG))
            raf.readFully(block)
            // doFinal throws on a bad tag, and the cache is only replaced after a successful
            // decrypt.
            cached = cipher(Cipher.DECRYPT_MODE, key, header, i).doFinal(block)
            cachedIndex = i
            return cached
        }

        /** Citește până la `size` octeți la `offset` (în clar) în `out`; întoarce câți s-au citit. */
        fun read(offset: Long, size: Int, out: ByteArray): Int {
            var pos = offset
            var done = 0
            while (done < size && pos < this.size) {
                val i = pos / CHUNK
                val c = chunk(i)
                val inner = (pos - i * CHUNK).toInt()
                // Each pass stops at whichever comes first, the end of the request or the end of
                // the current segment.
                val n = minOf(size - done, c.size - inner)
                System.arraycopy(c, inner, out, done, n)
                done += n
                pos += n
            }
            return done
        }

        fun readAll(): ByteArray = ByteArray(size.toInt()).also { read(0, it.size, it) }

        override fun close() = raf.close()
    }
}
