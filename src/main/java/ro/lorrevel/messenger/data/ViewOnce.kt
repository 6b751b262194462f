package ro.lorrevel.messenger.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.crypto.CryptoService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.data.local.MessageEntity
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.FileManager

/**
 * View once: media care se deschide o singură dată. După consum, cheia
 * simetrică și datele atașamentului sunt șterse local; mesajul rămâne, dar
 * conținutul nu mai poate fi deschis.
 */
object ViewOnce {

    const val FEATURE = "view_once"

    // Previne OOM-ul pe poze uriașe la decodarea post-download.
    private const val MAX_SIDE = 2400

    // ID-uri consumate în această sesiune; acoperă intervalul până când
    // scrierea în DB devine vizibilă.
    private val consumedIds = ConcurrentHashMap.newKeySet<String>()

    /** Verifică dacă mesajul view-once a fost deja consumat; dacă da, întoarce
     *  varianta fără cheie și fără atașament. */
    suspend fun guard(context: Context, e: MessageEntity): MessageEntity {
        if (!e.viewOnce || e.symmetricKeyBase64 == null) return e
        // Covers a consume whose DB write is not yet visible.
        if (e.id in consumedIds) return e.copy(
            symmetricKeyBase64 = null, attachmentPath = null, fileNonce = null
        )
        val delivered = withContext(Dispatchers.IO) {
            val fresh = FirDatabase.getInstance(context).messageDao().getById(e.id)
            // Only a row that still exists, is view-once and has lost its key counts as consumed;
            // a missing row returns e unchanged.
            fresh != null && fresh.viewOnce && fresh.symmetricKeyBase64 == null
        }
        return if (delivered) e.copy(
            symmetricKeyBase64 = null, attachmentPath = null, fileNonce = null
        ) else e
    }

    /** Marchează mesajul ca văzut: în memorie și în DB. */
    suspend fun consume(context: Context, id: String) {
        // Marked in memory first, so guard and isConsumed see it even before the DB write lands.
        consumedIds += id
        withContext(Dispatchers.IO) {
            FirDatabase.getInstance(context).messageDao().consumeViewOnce(id)
        }
    }

    // Consumat dacă e marcat local sau dacă lipsește cheia ori atașamentul.
    fun isConsumed(m: DecryptedMessage): Boolean =
        m.id in consumedIds || m.symmetricKeyBase64.isNullOrEmpty() || m.attachmentPath.isNullOrEmpty()

    fun consumed(m: DecryptedMessage) = m.copy(
        symmetricKeyBase64 = null, attachmentPath = null, fileNonce = null
    )

    /**
     * Descarcă blob-ul, îl decriptează în memorie și returnează bitmap-ul
     * decodat; nimic nu ajunge pe disk. Textul clar e suprascris cu zero la final.
     *
     * Orice eșec (token lipsă, blob absent, decriptare eșuată, imagine invalidă)
     * returnează null.
     */
    suspend fun decode(context: Context, m: DecryptedMessage): Bitmap? = withContext(Dispatchers.IO) {
        val path = m.attachmentPath ?: return@withContext null
        val keyB64 = m.symmetricKeyBase64 ?: return@withContext null
        val nonce = m.fileNonce ?: return@withContext null
        var plaintext: ByteArray? = null
        try {
            val token = SecureKeyStorage(context).authToken ?: return@withContext null
            val sealed = FileManager.downloadEncryptedFile(token, path) ?: return@withContext null
            val crypto = CryptoService()
            plaintext = crypto.decryptFile(sealed, nonce, crypto.fileKeyFromBase64(keyB64))
                ?: return@withContext null

            // Bounds-only pass reads the size without allocating pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(plaintext, 0, plaintext.size, opts)
            val w = opts.outWidth
            val h = opts.outHeight
            // Long product avoids Int overflow; 50000×50000 would wrap otherwise.
            if (w <= 0 || h <= 0 || w.toLong() * h > 100_000_000L) return@withContext null

            // Subeșantionare în puteri ale lui 2 până când latura scade sub MAX_SIDE.
            var sample = 1
            // Example: width 10000 gives sample 4, since 10000/4 = 2500 ≥ 2400 but 10000/8 = 1250;
            // the decode is 2500 wide and fitInside scales it to 2400.
            while (w / (sample * 2) >= MAX_SIDE || h / (sample * 2) >= MAX_SIDE) sample *= 2
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeByteArray(plaintext, 0, plaintext.size, decodeOpts)
                ?: return@withContext null
            fitInside(bmp, MAX_SIDE)
        } catch (e: Throwable) {
            // Errors such as OutOfMemoryError are reported by class name only, wrapped as an
            // Exception.
            ErrorReporter.report(
                "view_once_open_failed",
                e as? Exception ?: RuntimeException(e::class.java.simpleName),
            )
            null
        } finally {
            // Runs on every exit after decryption, early returns included.
            plaintext?.fill(0)
        }
    }

    // Scalează proporțional ca latura mare să nu depășească max;
    // originalul e reciclat doar când s-a creat un bitmap nou.
    fun fitInside(bmp: Bitmap, max: Int): Bitmap {
        val side = maxOf(bmp.width, bmp.height)
        if (side <= max) return bmp
        val ratio = max.toFloat() / side
        // Keeps extreme ratios valid: 10000×1 at max 2400 would otherwise get height 0.
        val scaled = Bitmap.createScaledBitmap(
            bmp, (bmp.width * ratio).toInt().coerceAtLeast(1),
            (bmp.height * ratio).toInt().coerceAtLeast(1), true
        )
        // createScaledBitmap may return the same instance; recycling it would break the result.
        if (scaled !== bmp) bmp.recycle()
        return scaled
    }
}
