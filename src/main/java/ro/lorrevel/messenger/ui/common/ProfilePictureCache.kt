package ro.lorrevel.messenger.ui.common

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.ProfileCrypto
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.network.FileManager

/**
 * Disk + in-memory cache of contact and own profile pictures. Photos are written to a local
 * file, decrypted with [ProfileCrypto] when an access key is held. Negative lookups (no photo)
 * are memoized in memory with a marker bitmap so they are not fetched again.
 */
object ProfilePictureCache {

    /**
     * ConcurrentHashMap rejects null values, so "no photo" is stored as NULL_MARKER instead.
     */
    private val memoryCache = ConcurrentHashMap<String, Bitmap?>()
    private val NULL_MARKER = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)

    private fun dir(context: Context): File =
        File(context.cacheDir, "profile_pictures").apply { mkdirs() }

    /** Filesystem-safe token for a user ID: keeps only letters, digits and '-'. */
    fun safeName(userId: String): String {
        // Stripping '/' and '.' keeps the name inside the cache directory, e.g. "../ab" becomes
        // "ab"; an ID with no kept characters maps to "_".
        val cleaned = userId.filter { it.isLetterOrDigit() || it == '-' }
        return cleaned.ifEmpty { "_" }
    }

    private fun fileFor(context: Context, userId: String): File =
        File(dir(context), "${safeName(userId)}.jpg")

    /**
     * Returns the picture for [userId] from memory if known; otherwise fetches it, falling back
     * to the copy on disk, and caches the result.
     */
    suspend fun getOrFetch(context: Context, authToken: String?, userId: String): Bitmap? {
        // Identity check: a cached NULL_MARKER means a known absence and returns null without
        // fetching.
        memoryCache[userId]?.let { return if (it === NULL_MARKER) null else it }

        val file = fileFor(context, userId)
        // fetch returns null when the ETag reports no change or the download fails; the copy on
        // disk is then read instead.
        val bytes = withContext(Dispatchers.IO) { fetch(context, authToken, userId, file) }
            ?: if (file.exists()) withContext(Dispatchers.IO) { file.readBytes() } else null

        // Never feed a non-image (e.g. a legacy encrypted blob) to the decoder.
        val safeBytes = bytes?.takeIf { ProfileCrypto.isJpeg(it) }
        val bitmap = safeBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Absences are memoized as well, so later calls skip the network until store or clear.
        memoryCache[userId] = bitmap ?: NULL_MARKER
        return bitmap
    }

    private fun etags(context: Context): SharedPreferences =
        context.getSharedPreferences("fir_profile_etags", Context.MODE_PRIVATE)

    /**
     * Fetches one photo. For the user's own picture, returns the local copy; otherwise, when an
     * access key is held, issues the per-user download — `ETag`-conditionally when a copy is
     * already on disk — decrypts it with that key, and replaces the local copy. Falls back to the
     * authenticated download when no access key is held or no photo bytes came back.
     */
    private fun fetch(
        context: Context,
        authToken: String?,
        userId: String,
        file: File,
    ): ByteArray? {
        if (userId == SecureKeyStorage(context).userId) return ProfileCrypto.ownJpeg(context)

        val accessKey = SealedSender.contactAccessKey(context, userId)
        if (accessKey != null) {
            // The ETag is sent only when a file exists, since an "unchanged" reply needs that file
            // to read.
            val etag = etags(context).getString(userId, null).takeIf { file.exists() }
            val result = FileManager.downloadProfilePhoto(userId, accessKey, etag) ?: return null
            if (result.unchanged) return null // keep the existing file
            val jpeg = result.bytes?.let { ProfileCrypto.decrypt(it, accessKey) }
            if (jpeg != null) {
                file.writeBytes(jpeg)
                etags(context).edit().putString(userId, result.etag).apply()
                return jpeg
            }
            // No decryptable photo: drop the stale etag, and the file too when the download
            // could not be decrypted.
            etags(context).edit().remove(userId).apply()
            // Null bytes mean no photo under the access key, so the authenticated download below
            // is tried.
            if (result.bytes != null) {
                file.delete()
                return null
            }
        }

        val photo = authToken?.let { FileManager.downloadProfilePicture(it, userId) }
        // Deleting the file keeps the disk fallback in getOrFetch from showing a removed photo.
        if (photo == null) file.delete()
        else file.writeBytes(photo)
        return photo
    }

    /** Stores a picture for [userId] on disk and in memory. */
    fun store(context: Context, userId: String, jpegBytes: ByteArray) {
        fileFor(context, userId).writeBytes(jpegBytes)
        memoryCache[userId] = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
    }

    fun clear(context: Context, userId: String) {
        // The marker, not removal, makes the next getOrFetch return null without refetching.
        memoryCache[userId] = NULL_MARKER
        fileFor(context, userId).delete()
    }
}
