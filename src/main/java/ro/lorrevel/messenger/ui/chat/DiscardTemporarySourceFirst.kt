package ro.lorrevel.messenger.ui.chat

import android.net.Uri
import ro.lorrevel.messenger.data.AttachmentTransfer

/** Discards the temporary source behind [uri]. */
internal suspend fun discardTemporarySourceFirst(model: ChatViewModel, uri: Uri) {
    // Delegates entirely to AttachmentTransfer with the model's context.
    AttachmentTransfer.discardTemporarySource(model.context, uri)
}
