/*
 * Copies shared content into public MediaStore collections and hands files to external apps. save
 * runs writeToPublic on the IO dispatcher, which uses the MIME type to pick a collection, inserts
 * a pending row, fills it through copy, and then either publishes the row or deletes it. viewMime
 * is the common allowlist for save, share and open: it cleans the name, prefers the MIME type
 * derived from the extension, and returns null for other types. When it returns null, open gives
 * up, while share and save fall back to a generic binary type. The auto-save setting lives in its
 * own preferences file and can be true only on API 29+.
 */
package ro.lorrevel.messenger.media

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ro.lorrevel.messenger.R

/**
 * Exportă fișiere în colecțiile publice MediaStore și le deschide sau le
 * trimite prin aplicații externe.
 */
object FileExport {
    private const val PREFS = "fir_media"
    private const val KEY_AUTO_SAVE = "auto_save_gallery"

    /** Salvare automată în galerie — implicit OPRITĂ. */
    fun autoSaveEnabled(context: Context): Boolean =
        canSaveDirectly &&
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_SAVE, false)

    fun setAutoSave(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_SAVE, enabled).apply()
    }

    /** Curăță numele: fără cale, fără caractere de control sau interzise, fără puncte inițiale; max. 120. */
    fun safeName(raw: String?): String {
        // Only the part after the last forward slash or backslash is kept. For example,
        // "../a/b.txt" becomes "b.txt" and "..\x" becomes "x".
        val base = (raw ?: "fisier").substringAfterLast('/').substringAfterLast('\\')
        // Control characters and the characters <>:"|?* become "_", and leading dots are dropped.
        // For example, ".hidden" becomes "hidden" and "a:b" becomes "a_b".
        val cleaned = base.replace(Regex("[\u0000-\u001F<>:\"|?*]"), "_").trim().trimStart('.')
        // A blank result becomes "fisier". Names are cut to 120 characters, which can remove the
        // extension of a long name.
        return cleaned.ifBlank { "fisier" }.take(120)
    }

    /** Salvarea directă prin MediaStore cere API 29+. */
    val canSaveDirectly: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Copiază [source] într-o colecție publică potrivită
     * tipului. Întoarce calea publică legibilă sau null dacă salvarea directă nu e
     * posibilă (API < 29) sau a eșuat.
     */
    @Suppress("DEPRECATION")
    suspend fun save(context: Context, source: Uri, fileName: String?, mimeType: String?): String? =
        withContext(Dispatchers.IO) { writeToPublic(context, source, fileName, mimeType) }

    private suspend fun writeToPublic(context: Context, source: Uri, fileName: String?, mimeType: String?): String? {
        if (!canSaveDirectly) return null
        // Types outside the viewMime allowlist, such as SVG, are saved to Downloads as
        // application/octet-stream.
        val mime = viewMime(fileName, mimeType) ?: "application/octet-stream"
        val (collection, dir, where) = when {
            mime.startsWith("image/") -> Triple(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), Environment.DIRECTORY_PICTURES,
                context.getString(R.string.saved_where_photos)
            )
            mime.startsWith("video/") -> Triple(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), Environment.DIRECTORY_MOVIES,
                context.getString(R.string.saved_where_movies)
            )
            mime.startsWith("audio/") -> Triple(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), Environment.DIRECTORY_MUSIC,
                context.getString(R.string.saved_where_music)
            )
            else -> Triple(
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), Environment.DIRECTORY_DOWNLOADS,
                context.getString(R.string.saved_where_downloads)
            )
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safeName(fileName))
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // Files land in a "Fir" subfolder of the standard public directory.
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/Fir")
            // IS_PENDING=1 keeps the item hidden from other apps until it is cleared after a
            // successful copy.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A thrown exception or a null row both end the save with null.
        val uri = try {
            resolver.insert(collection, values)
        } catch (e: Exception) {
            return null
        } ?: return null
        return try {
            // A failed copy is turned into an exception so the catch below deletes the
            // half-written row.
            if (!copy(context, source, uri)) throw IllegalStateException("copiere eșuată")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            where
        } catch (e: Exception) {
            try { resolver.delete(uri, null, null) } catch (_: Exception) { /* ignorat */ }
            null
        }
    }

    /** Copiază conținut între două URI-uri de conținut; true la succes. */
    suspend fun copy(context: Context, source: Uri, target: Uri): Boolean = withContext(Dispatchers.IO) {
        try {
            context.contentResolver.openInputStream(source).use { input ->
                context.contentResolver.openOutputStream(target).use { out ->
                    if (input == null || out == null) return@withContext false
                    input.copyTo(out)
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Deschide share-sheet-ul pentru fișier. */
    fun share(context: Context, source: Uri, mimeType: String?) {
        val send = Intent(Intent.ACTION_SEND).apply {
            // Passing a null name gives the no-extension name "fisier", so only the declared MIME
            // type decides, and only if it passes the allowlist.
            type = viewMime(null, mimeType) ?: "application/octet-stream"
            putExtra(Intent.EXTRA_STREAM, source)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets the chooser start from a context that is not an activity.
        context.startActivity(Intent.createChooser(send, context.getString(R.string.send_file))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Întoarce MIME-ul doar pentru tipuri deschise EXPLICIT (imagini fără SVG,
     * video, audio, PDF/text/zip/office); pentru restul întoarce null.
     */
    fun viewMime(fileName: String?, declared: String?): String? {
        val safeName = safeName(fileName)
        // For example, "photo.JPG" gives "jpg". A name without a dot gives an empty extension.
        val ext = safeName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Extensia are prioritate; MIME-ul declarat contează doar când lipsește extensia.
        val inferred = if (ext.isNotEmpty()) MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) else null
        // When an extension exists, the declared type is ignored even if the extension maps to no
        // type. For example, "a.xyz" declared as "image/png" yields null.
        val mime = inferred ?: declared?.takeIf { ext.isEmpty() }
        // Parameters or unlisted types fail the exact matches. For example, "image/svg+xml" and
        // "text/html" both return null.
        return mime?.lowercase(Locale.ROOT)?.takeIf {
            (it.startsWith("image/") && !it.contains("svg")) || it.startsWith("video/") ||
                it.startsWith("audio/") || it == "text/plain" || it == "application/pdf" ||
                it == "application/zip" || it == "application/msword" ||
                it == "application/rtf" || it.startsWith("application/vnd.ms-") ||
                it.startsWith("application/vnd.openxmlformats-officedocument.") ||
                it.startsWith("application/vnd.oasis.opendocument.")
        }
    }

    /** Deschide cu o aplicație externă după MIME-ul efectiv al fișierului. */
    fun open(context: Context, source: Uri, mimeType: String?, fileName: String? = null): Boolean {
        // A type outside the allowlist returns false without starting anything.
        val safeMime = viewMime(fileName, mimeType) ?: return false
        return try {
            val view = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(source, safeMime)
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(view)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

}
