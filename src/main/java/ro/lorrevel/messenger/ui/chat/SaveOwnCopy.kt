package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.AttachmentStore

/** Saves a local copy of the sent attachment and returns its URI as a string. */
internal suspend fun saveOwnCopy(model: ChatViewModel, fileName: String, bytes: ByteArray): String =
    AttachmentStore.save(model.context, fileName, bytes).toString()
