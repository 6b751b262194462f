package ro.lorrevel.messenger.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/**
 * Callers must pass a non-null uri.
 */
@Suppress("MagicNumber") // Max dimension in px for loaded attachment images
private suspend fun loadAttachmentBitmap(context: Context, uri: Uri?): Bitmap? =
    decodeSampledBitmap(context, uri!!, 720)
