package ro.lorrevel.messenger.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/**
 * Uri.parse does not reject malformed strings, so decoding decides the outcome.
 */
@Suppress("MagicNumber") // Max dimension in px for full-screen attachment view
internal suspend fun loadFullScreenBitmap(context: Context, uriString: String): Bitmap? =
    decodeSampledBitmap(context, Uri.parse(uriString), 1920)
