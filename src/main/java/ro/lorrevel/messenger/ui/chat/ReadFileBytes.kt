package ro.lorrevel.messenger.ui.chat

import android.net.Uri
import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import ro.lorrevel.messenger.data.AttachmentTransfer

/**
 * Reads the attachment bytes for upload. Images are downsampled (long edge 4096 at quality 92
 * with [hd]=true, otherwise 1600 at quality 85). If downsampling fails, HD and view-once images
 * are refused (null); other images and non-images are read unchanged. Returns null on any error.
 */
internal suspend fun readFileBytes(
    model: ChatViewModel,
    mimeType: String,
    hd: Boolean,
    uri: Uri,
    wasCompressed: Ref.BooleanRef,
    viewOnce: Boolean
): ByteArray? = try {
    val isImage = mimeType.startsWith("image/")
    val compressed: ByteArray? = when {
        !isImage -> null
        hd -> model.downsampleImage(uri, AttachmentTransfer.HD_MAX_DIMENSION, AttachmentTransfer.HD_QUALITY)
        else -> model.downsampleImage(uri, 1600, 85)
    }
    // Set before the refusal check, so it is false for non-images and whenever downsampling
    // failed.
    wasCompressed.element = compressed != null
    if (compressed == null && isImage && (hd || viewOnce)) {
        // HD and view-once images are never sent unprocessed
        null
    } else {
        // Falls back to the raw bytes, or null if the resolver gives no stream.
        compressed ?: model.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Log.w("readFileBytes", "Reading attachment failed", e)
    null
}
