package ro.lorrevel.messenger.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal fun loadPhotoThumb(
    uri: String,
    context: Context,
): Bitmap? {
    val u = Uri.parse(uri)
    var sample = 1
    // The first pass reads only the dimensions, without decoding pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // Keep doubling the sample size while either side would still be at least 200 px after the next step.
    while (bounds.outWidth / (sample * 2) >= 200 || bounds.outHeight / (sample * 2) >= 200) sample *= 2
    // The stream is opened again because the first decode consumed it. For 1000×800 the sample is
    // 4, giving 250×200.
    return context.contentResolver.openInputStream(u)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
