/*
 * Reopens the content URI only to read its EXIF orientation tag, turns that tag into a Matrix, and
 * redraws the already decoded bitmap through it. The bitmap passed in comes back unchanged when
 * the tag asks for no transform.
 */
package ro.lorrevel.messenger.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

/** Turns a decoded photo upright according to its EXIF orientation tag. */
object ImageOrientation {

    fun apply(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
        // A null stream, or any failure to open or parse it, counts as ORIENTATION_NORMAL, so a
        // missing or broken tag never throws.
        val orientation = try {
            context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Exception) { ExifInterface.ORIENTATION_NORMAL }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // Transpose is a quarter turn followed by a horizontal mirror; transverse is a
            // three-quarter turn mirrored the same way.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
            else -> return bitmap
        }
        // Filtering is on so the turn is smooth. A 90 or 270 degree turn swaps the sides, so a
        // 4000×3000 input comes out 3000×4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
