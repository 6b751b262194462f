/*
 * Decodes a full-screen image on the IO dispatcher and stores the resulting bitmap in a Compose
 * state for display.
 */
package ro.lorrevel.messenger.ui.chat

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFullScreenImage(
    context: Context,
    uriString: String,
    bitmapState: MutableState<Bitmap?>,
) {
    // Any failure while decoding leaves the dialog without a bitmap
    bitmapState.value = try {
        // Decoding here keeps bitmap work off the caller's dispatcher.
        withContext(Dispatchers.IO) { loadFullScreenBitmap(context, uriString) }
    } catch (e: Exception) {
        null
    }
}
