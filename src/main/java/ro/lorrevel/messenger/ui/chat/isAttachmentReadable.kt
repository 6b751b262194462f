/*
 * Tells whether a message's local attachment file can be read, by passing its URI to
 * AttachmentStore.
 */
package ro.lorrevel.messenger.ui.chat

import android.content.Context

import ro.lorrevel.messenger.data.AttachmentStore
import ro.lorrevel.messenger.data.model.DecryptedMessage

private suspend fun isAttachmentReadable(context: Context, message: DecryptedMessage): Boolean =
    AttachmentStore.isReadable(context, message.localFileUri)
