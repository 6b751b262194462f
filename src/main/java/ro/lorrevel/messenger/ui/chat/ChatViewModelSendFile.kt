package ro.lorrevel.messenger.ui.chat

import android.net.Uri

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ro.lorrevel.messenger.crypto.signal.MultiDeviceSender
import ro.lorrevel.messenger.data.model.FileMetadata
import ro.lorrevel.messenger.data.model.MessageStatus

internal suspend fun ChatViewModel.sendFileBody(
    viewOnce: Boolean,
    localId: String,
    wasDownsampled: Ref.BooleanRef,
    mimeType: String,
    fileName: String,
    clientMessageId: String,
    uri: Uri,
    hd: Boolean,
    voiceDurationMs: Long?,
    voiceWaveform: List<Int>?,
) {
    // A view-once send fails up front when view-once isn't supported; the staged Uri is cleaned up.
    if (viewOnce && !viewOnceSupported()) {
        updateMessageStatus(localId, MessageStatus.FAILED)
        // Discard errors are ignored, since the message is already marked failed.
        withContext(Dispatchers.IO) { runCatching { discardTemporarySourceFirst(this@sendFileBody, uri) } }
        return
    }
    // Reading and downscaling the file runs off the main thread.
    val fileBytes = withContext(Dispatchers.IO) {
        readFileBytes(this@sendFileBody, mimeType, hd, uri, wasDownsampled, viewOnce)
    }
    if (fileBytes == null) {
        updateMessageStatus(localId, MessageStatus.FAILED)
        return
    }
    // Keep a private local copy for the sender; view-once never keeps one. A failed copy means no local copy.
    val ownCopy = if (!viewOnce) {
        // Any exception from the copy is swallowed so the send still goes ahead, and the staged
        // Uri is then kept.
        try { withContext(Dispatchers.IO) { saveOwnCopy(this@sendFileBody, fileName, fileBytes) } } catch (e: Exception) { null }
    } else null
    // Free the staged file once it's copied into private storage, or right away for view-once.
    if (ownCopy != null || viewOnce) {
        withContext(Dispatchers.IO) { discardTemporarySourceSecond(this@sendFileBody, uri) }
    }
    val fileKey = cryptoService.generateFileKey()
    // Padded encryption only when both the contact and this account support meta v2.
    val multiDeviceUserId = contact.userId
    val sendPadded = MultiDeviceSender.metaV2(context, multiDeviceUserId) &&
            MultiDeviceSender.metaV2(context, secureStorage.getUserId().orEmpty())
    val (cipherBytes, nonceStr) = if (sendPadded) {
        cryptoService.encryptFilePadded(fileBytes, fileKey)
    } else {
        cryptoService.encryptFile(fileBytes, fileKey)
    }
    val authToken = secureStorage.getAuthToken() ?: ""
    // Upload the bytes just encrypted.
    val uploadResult = withContext(Dispatchers.IO) { uploadCipherBytes(authToken, cipherBytes) }
    if (uploadResult == null) {
        updateMessageStatus(localId, MessageStatus.FAILED)
        return
    }
    // When readFileBytes downsampled the file, image/jpeg is stored and sent in place of the
    // picked type.
    val storedMimeType = if (wasDownsampled.element) "image/jpeg" else mimeType
    val metadata = FileMetadata(cryptoService.fileKeyToBase64(fileKey), nonceStr, fileName, storedMimeType)

    val metaObj = JSONObject().apply {
        put("symmetricKeyBase64", metadata.symmetricKeyBase64)
        put("fileNonce", metadata.fileNonce)
        put("fileName", metadata.fileName)
        put("mimeType", metadata.mimeType)
        put("ap", uploadResult.attachmentPath)
        put("as", uploadResult.size.toLong())
        // Voice notes carry their duration and waveform in the metadata.
        if (voiceDurationMs != null) put("durationMs", voiceDurationMs)
        // An empty waveform is left out, and [3, 7, 2] is sent as the string "3,7,2".
        if (!voiceWaveform.isNullOrEmpty()) put("waveform", voiceWaveform.joinToString(","))
        // The flag is only written when set, never as false.
        if (viewOnce) put("viewOnce", true)
    }.toString()

    // Update the placeholder with the file info. The view-once placeholder only gets the type and
    // size, never a path or key.
    messages = messages.map {
        if (it.id == localId) {
            if (viewOnce) {
                it.copy(
                    mimeType = storedMimeType,
                    fileSize = uploadResult.size,
                )
            } else {
                it.copy(
                    attachmentPath = uploadResult.attachmentPath,
                    mimeType = storedMimeType,
                    fileSize = uploadResult.size,
                    symmetricKeyBase64 = metadata.symmetricKeyBase64,
                    fileNonce = metadata.fileNonce,
                    localFileUri = ownCopy ?: it.localFileUri,
                )
            }
        } else it
    }
    // This runs after the in-memory update, so the stored row holds the upload path and key, or
    // only the type and size for view-once.
    messages.find { it.id == localId }?.let { persist(it) }
    encryptAndSend(clientMessageId, localId, metaObj, "file", uploadResult.attachmentPath, uploadResult.size, 0)
}
