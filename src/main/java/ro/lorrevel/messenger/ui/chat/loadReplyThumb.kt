package ro.lorrevel.messenger.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/**
 * A malformed string still parses, so decoding decides the outcome.
 */
@Suppress("MagicNumber") // Max dimension in px for reply preview thumbnails
internal suspend fun loadReplyThumb(context: Context, uri: String): Bitmap? =
    decodeSampledBitmap(context, Uri.parse(uri), 96)
