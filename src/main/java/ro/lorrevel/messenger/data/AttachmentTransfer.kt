package ro.lorrevel.messenger.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.lorrevel.messenger.crypto.CryptoService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.FileManager
import ro.lorrevel.messenger.ui.common.ImageOrientation

/**
 * Fluxul end-to-end pentru un fisier atasat:
 *   prepare — citire (optional micsorare-imagine), copie pe dispozitiv, criptare
 *             cu cheie generata la fiecare fisier (per-file key), upload intr-un
 *             fisier pe server. Dupa upload serverul detine doar octeti opaci.
 *   download — fetch + decriptare + salvare in depozitul intern.
 * Blob-ul e criptat cu o cheie mica, aleatorie, trimisa impreuna cu metadatele.
 */
object AttachmentTransfer {
    private const val MAX_JPEG_DIMENSION = 1600
    private const val IMAGE_QUALITY = 85

    // Trimitere in calitate HD: micsorare generoasa + calitate mai mare.
    const val HD_MAX_DIMENSION = 4096
    const val HD_QUALITY = 92

    /** Descriptorul unui fisier gata: tot ce trebuie pentru mesajul atasament +
     *  copia locala in depozitul intern al aplicatiei (null = salvarea a esuat
     *  sau vizualizare unica). */
    class Prepared(
        val ownCopyUri: String?,
        val attachmentPath: String,
        val size: Long,
        val keyBase64: String,
        val nonce: String,
        val mimeType: String,
        val fileName: String,
    ) {
        /** @param voiceDurationMs     durata mesajului vocal, daca exista
         *  @param voiceWaveform      amplitudinile clipului vocal, scrise separate prin virgula
         *  @param viewOnce           marcheaza atasamentul ca vizualizare unica */
        fun metadataJson(
            voiceDurationMs: Long? = null,
            voiceWaveform: List<Int>? = null,
            viewOnce: Boolean = false,
        ): String =
            JSONObject()
                .put("symmetricKeyBase64", keyBase64)
                .put("fileNonce", nonce)
                .put("fileName", fileName)
                .put("mimeType", mimeType)
                .apply {
                    // The waveform is sent as one comma-joined string. An empty or null list, and
                    // a false viewOnce, leave their keys out entirely.
                    voiceDurationMs?.let { put("durationMs", it) }
                    if (!voiceWaveform.isNullOrEmpty()) {
                        put("waveform", voiceWaveform.joinToString(","))
                    }
                    if (viewOnce) {
                        put("viewOnce", true)
                    }
                }.toString()
    }

    suspend fun prepare(
        context: Context,
        uri: Uri,
        mimeType: String,
        fileName: String,
        padded: Boolean = false,
        hd: Boolean = false,
        viewOnce: Boolean = false,
    ): Prepared? =
        withContext(Dispatchers.IO) {
            try {
                val jpegBytes =
                    if (mimeType.startsWith("image/")) {
                        if (hd) {
                            downsampleImage(context, uri, HD_MAX_DIMENSION, HD_QUALITY)
                        } else {
                            downsampleImage(context, uri)
                        }
                    } else {
                        null
                    }
                // The caller asked for HD or view-once handling, so a failed re-encode returns
                // null instead of falling back to sending the original bytes.
                if (jpegBytes == null && mimeType.startsWith("image/") && (hd || viewOnce)) {
                    // HD / vizualizare unica: daca micsorarea a esuat, NU trimitem
                    // octetii bruti. Atasamentul esueaza.
                    return@withContext null
                }
                // Non-images and failed standard-quality re-encodes use the source bytes
                // unchanged. An unopenable uri gives null.
                val rawBytes =
                    jpegBytes
                        ?: context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: return@withContext null
                // Only re-encoded bytes are relabelled as JPEG. The fileName is kept as given even
                // when its extension no longer matches.
                val finalMime = if (jpegBytes != null) "image/jpeg" else mimeType

                // Copia locala din depozitul intern al aplicatiei. NU pentru
                // vizualizare unica.
                val ownCopy =
                    if (viewOnce) {
                        null
                    } else {
                        try {
                            // A failed local save does not stop the upload. The descriptor then
                            // carries a null ownCopyUri.
                            AttachmentStore.save(context, fileName, rawBytes).toString()
                        } catch (e: Exception) {
                            null
                        }
                    }
                // Dupa copia locala sursa temporara din
                // cache nu mai e necesara — sterge-o.
                if (ownCopy != null) {
                    // When the local save failed, the source is kept because it is then the only
                    // copy on the device.
                    discardTemporarySource(context, uri)
                }

                val crypto = CryptoService()
                // Each file gets its own fresh key, so the key sent in the metadata opens only
                // this blob.
                val fileKey = crypto.generateFileKey()
                val (ciphertext, nonce) =
                    if (padded) {
                        crypto.encryptFilePadded(rawBytes, fileKey)
                    } else {
                        crypto.encryptFile(rawBytes, fileKey)
                    }

                val token = SecureKeyStorage(context).getAuthToken() ?: return@withContext null
                val uploaded = FileManager.uploadEncryptedFile(token, ciphertext) ?: return@withContext null
                // La vizualizare unica sursa temporara e stearsa abia dupa upload reusit.
                if (viewOnce) {
                    discardTemporarySource(context, uri)
                }

                Prepared(
                    ownCopyUri = ownCopy,
                    attachmentPath = uploaded.attachmentPath,
                    size = uploaded.size,
                    keyBase64 = crypto.fileKeyToBase64(fileKey),
                    nonce = nonce,
                    mimeType = finalMime,
                    fileName = fileName,
                )
            } catch (e: Exception) {
                // Raportam esecul; altfel o trimitere nereusita nu spune de ce.
                ErrorReporter.report("attachment_prepare_failed", e)
                null
            }
        }

    /** Stergere best-effort a unei surse temporare: un `file://` `voice_*` direct
     *  in `cacheDir`, sau un `content://` din fileprovider-ul propriu care indica
     *  un fisier din `captures` / `scans` din cache. */
    fun discardTemporarySource(
        context: Context,
        uri: Uri,
    ) {
        try {
            val cacheDir = context.cacheDir
            val target =
                when (uri.scheme) {
                    "file" ->
                        uri.path?.let(::File)?.takeIf {
                            // File equality compares paths, so only a file directly inside
                            // cacheDir matches, not one in a subfolder.
                            it.parentFile == cacheDir && it.name.startsWith("voice_")
                        }
                    "content" -> {
                        // Doar fisierele din fileprovider-ul propriu sunt sterse;
                        // alte uri-uri nu sunt atinse.
                        val name = uri.lastPathSegment?.substringAfterLast('/') ?: return
                        if (uri.authority != "${context.packageName}.fileprovider") {
                            return
                        }
                        // "captures" is checked before "scans". Only the first existing match is
                        // deleted.
                        listOf("captures", "scans")
                            .map { File(File(cacheDir, it), name) }
                            .firstOrNull { it.exists() }
                    }
                    else -> null
                }
            // The delete result is ignored, and any exception is swallowed below, so a failure
            // here never affects the caller.
            target?.delete()
        } catch (e: Exception) {
        }
    }

    /** Download + decriptare → calea copiei locale; null la orice esec
     *  (fara token, download sau decriptare esuata). */
    suspend fun download(
        context: Context,
        attachmentPath: String,
        keyBase64: String,
        nonce: String,
        fileName: String?,
    ): String? =
        withContext(Dispatchers.IO) {
            try {
                val token = SecureKeyStorage(context).getAuthToken() ?: return@withContext null
                val ciphertext = FileManager.downloadEncryptedFile(token, attachmentPath) ?: return@withContext null
                val crypto = CryptoService()
                val plain =
                    crypto.decryptFile(
                        ciphertext,
                        nonce,
                        crypto.fileKeyFromBase64(keyBase64),
                    ) ?: return@withContext null
                // Downloads without a name are saved under "fisier".
                AttachmentStore.save(context, fileName ?: "fisier", plain).toString()
            } catch (e: Exception) {
                null
            }
        }

    /** Micsoreaza imaginile mari si le recodeaza JPEG inainte de criptare.
     *  Esec → null; in calitate standard prepare() foloseste fisierul brut, iar
     *  la HD / vizualizare unica atasamentul esueaza in prepare(). */
    private fun downsampleImage(
        context: Context,
        uri: Uri,
        maxDimension: Int = MAX_JPEG_DIMENSION,
        quality: Int = IMAGE_QUALITY,
    ): ByteArray? {
        // Pas 1 — citeste doar marimile, fara backing buffer
        val bounds =
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }

        // Pas 2 — sample size putere de 2
        var sample = 1
        // Sample keeps doubling while the next halving still leaves a side at or above
        // maxDimension. Example at 1600: a 6000x4000 image gives sample 2 and decodes at
        // 3000x2000, because 6000/4 = 1500 would fall below the target. Unreadable bounds leave
        // the sizes non-positive, so sample stays 1.
        while (bounds.outWidth / (sample * 2) >= maxDimension ||
            bounds.outHeight / (sample * 2) >= maxDimension
        ) {
            sample *= 2
        }

        // Pas 3 — decodeaza cu inSampleSize; OOM la poze mari → null
        val bitmap =
            try {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(
                        input,
                        null,
                        BitmapFactory.Options().apply { inSampleSize = sample },
                    )
                }
            } catch (e: OutOfMemoryError) {
                null
            }
        // La HD se reincearca pe calea standard (1600 @ 85).
        if (bitmap == null) {
            // Only the HD call retries, once, at 1600 and quality 85. The retry uses maxDimension
            // equal to MAX_JPEG_DIMENSION, so it cannot recurse again.
            return if (maxDimension > MAX_JPEG_DIMENSION) {
                downsampleImage(context, uri, MAX_JPEG_DIMENSION, IMAGE_QUALITY)
            } else {
                null
            }
        }

        // Pas 4 — orienteaza, micsoreaza exact, recodeaza.
        return try {
            // Orientation is applied before fitting, so maxDimension bounds the image as displayed
            // after rotation.
            val fitted = ViewOnce.fitInside(ImageOrientation.apply(context, uri, bitmap), maxDimension)
            val out = ByteArrayOutputStream()
            fitted.compress(Bitmap.CompressFormat.JPEG, quality, out)
            out.toByteArray()
        } catch (e: OutOfMemoryError) {
            // La HD, OOM aici reincearca tot pe calea standard.
            if (maxDimension > MAX_JPEG_DIMENSION) {
                downsampleImage(context, uri, MAX_JPEG_DIMENSION, IMAGE_QUALITY)
            } else {
                null
            }
        }
    }
}
