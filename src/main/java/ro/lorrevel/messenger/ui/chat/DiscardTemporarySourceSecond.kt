/*
 * Hands the URI and the model's context to AttachmentTransfer so it discards that temporary
 * source.
 */
package ro.lorrevel.messenger.ui.chat

import android.net.Uri
import ro.lorrevel.messenger.data.AttachmentTransfer

internal suspend fun discardTemporarySourceSecond(model: ChatViewModel, uri: Uri) {
    AttachmentTransfer.discardTemporarySource(model.context, uri)
}
