package ro.lorrevel.messenger.network

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Uploads and downloads of already-encrypted blobs: attachments under "files" and the
 * profile photo under "profile/photo". The calls block, so callers run them off the main
 * thread. Every function returns null (or false) when the transfer did not succeed.
 */
object FileManager {

    /** Where the server stored an uploaded blob, and its size in bytes. */
    data class UploadResult(val attachmentPath: String, val size: Long)

    /**
     * A profile photo fetched with an access key. unchanged: the server answered 304 for the
     * given ETag. bytes is null when there is no photo under that key.
     */
    data class PhotoResult(val bytes: ByteArray?, val etag: String?, val unchanged: Boolean = false)

    private val OCTET = "application/octet-stream".toMediaTypeOrNull()

    private fun url(path: String) = RetrofitClient.baseUrl + path.removePrefix("/")

    private fun bearer(token: String) = "Bearer $token"

    /** Uploads the encrypted bytes of an attachment. */
    fun uploadEncryptedFile(token: String, bytes: ByteArray): UploadResult? = try {
        val request = Request.Builder().url(url("files"))
            .header("Authorization", bearer(token))
            .post(bytes.toRequestBody(OCTET))
            .build()
        RetrofitClient.http.newCall(request).execute().use { r ->
            val o = if (r.isSuccessful) JSONObject(r.body?.string().orEmpty()) else null
            val path = o?.let { it.optStringOrNull("attachmentPath") ?: it.optStringOrNull("path") }
            path?.let { UploadResult(it, o.optLong("size", bytes.size.toLong())) }
        }
    } catch (e: Exception) {
        null
    }

    /** Downloads the encrypted bytes stored under [attachmentPath] (as returned by the upload). */
    fun downloadEncryptedFile(token: String, attachmentPath: String): ByteArray? = try {
        val request = Request.Builder().url(url(attachmentPath))
            .header("Authorization", bearer(token))
            .get()
            .build()
        RetrofitClient.http.newCall(request).execute().use { r ->
            if (r.isSuccessful) r.body?.bytes() else null
        }
    } catch (e: Exception) {
        null
    }

    /** Replaces the own (encrypted) profile photo. */
    fun uploadProfilePhoto(token: String, bytes: ByteArray): Boolean = try {
        val request = Request.Builder().url(url("profile/photo"))
            .header("Authorization", bearer(token))
            .put(bytes.toRequestBody(OCTET))
            .build()
        RetrofitClient.http.newCall(request).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        false
    }

    /** Removes the own profile photo; a photo that was already gone counts as removed. */
    fun deleteProfilePhoto(token: String): Boolean = try {
        val request = Request.Builder().url(url("profile/photo"))
            .header("Authorization", bearer(token))
            .delete()
            .build()
        RetrofitClient.http.newCall(request).execute().use { it.isSuccessful || it.code == 404 }
    } catch (e: Exception) {
        false
    }

    /**
     * Fetches [userId]'s photo with their access key, sending [etag] as If-None-Match. Null on a
     * network or server failure.
     */
    fun downloadProfilePhoto(userId: String, accessKey: String, etag: String?): PhotoResult? = try {
        val builder = Request.Builder().url(url("profile/photo/$userId"))
            .header("x-fir-access-key", accessKey)
            .get()
        if (etag != null) builder.header("If-None-Match", etag)
        RetrofitClient.http.newCall(builder.build()).execute().use { r ->
            when {
                r.code == 304 -> PhotoResult(null, r.header("ETag") ?: etag, unchanged = true)
                r.isSuccessful -> PhotoResult(r.body?.bytes(), r.header("ETag"))
                // No photo, or the key is not (or no longer) accepted.
                r.code == 404 || r.code == 403 -> PhotoResult(null, null)
                else -> null
            }
        }
    } catch (e: Exception) {
        null
    }

    /** Fetches [userId]'s photo with the session token; null when there is none. */
    fun downloadProfilePicture(token: String, userId: String): ByteArray? = try {
        val request = Request.Builder().url(url("profile/photo/$userId"))
            .header("Authorization", bearer(token))
            .get()
            .build()
        RetrofitClient.http.newCall(request).execute().use { r ->
            if (r.isSuccessful) r.body?.bytes() else null
        }
    } catch (e: Exception) {
        null
    }
}
