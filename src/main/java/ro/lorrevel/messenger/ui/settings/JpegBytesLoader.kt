package ro.lorrevel.messenger.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import ro.lorrevel.messenger.ui.common.ImageOrientation

// decode a gallery uri and re-encode it as jpeg bytes.
internal fun loadJpegBytes(context: Context, uri: Uri): ByteArray? = try {
    // decode bounds first to compute a power-of-2 inSampleSize.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This pass allocates no pixels; it only fills outWidth and outHeight.
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, bounds)
    }
    // Example: 3000x2000 stops at 4 and decodes to about 750x500. A failed bounds pass leaves
    // outWidth at -1, so 1 is kept.
    var sampleSize = 1
    // double inSampleSize until half the sampled size falls below 512 on both edges.
    while (bounds.outWidth / (sampleSize * 2) >= 512 || bounds.outHeight / (sampleSize * 2) >= 512) {
        sampleSize *= 2
    }
    val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    // The stream is reopened because the bounds pass consumed the first one.
    val bmp = context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, decodeOpts)
    } ?: return null
    // apply the EXIF orientation so the stored image is upright.
    val rotated = ImageOrientation.apply(context, uri, bmp)
    val out = ByteArrayOutputStream()
    rotated.compress(Bitmap.CompressFormat.JPEG, 85, out)
    out.toByteArray()
} catch (_: Exception) { null }
