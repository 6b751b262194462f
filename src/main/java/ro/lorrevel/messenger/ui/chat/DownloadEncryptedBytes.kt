package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.network.FileManager

/** Downloadează bytes (criptați) ai atașamentului. */
private fun ChatViewModel.downloadEncryptedBytes(token: String, attachmentPath: String): ByteArray? =
    FileManager.downloadEncryptedFile(token, attachmentPath)
