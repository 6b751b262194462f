package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.network.FileManager

/** Uploads the encrypted bytes and returns the upload result. */
internal suspend fun uploadCipherBytes(token: String, cipherBytes: ByteArray): FileManager.UploadResult? =
    FileManager.uploadEncryptedFile(token, cipherBytes)
