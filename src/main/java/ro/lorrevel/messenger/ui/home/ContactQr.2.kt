package ro.lorrevel.messenger.ui.home

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Contact QR codec. Encodes (username, public key) into a single compact string that is
 * rendered as a QR code.
 *
 * Wire format: "fir-contact:1:" + username + ":" + unpadded base64url(public key).
 */
object ContactQr {

    private const val PREFIX = "fir-contact:1:"

    data class Parsed(val username: String, val publicKeyBase64: String)

    /** Build the QR payload for *our* contact card. */
    fun payload(username: String, publicKeyBase64: String): String =
        PREFIX + username + ":" + toUrl(publicKeyBase64)

    /** Parse a scanned string back into a contact, or null if it is not one of our codes. */
    fun parse(text: String): Parsed? {
        if (!text.startsWith(PREFIX)) return null
        val rest = text.removePrefix(PREFIX)
        /**
         * Split on the last colon: base64url never contains ':', so a username with colons still
         * parses whole.
         */
        val sep = rest.lastIndexOf(':')
        /**
         * Rejects both a missing separator (-1) and an empty username (0).
         */
        if (sep <= 0) return null
        val username = rest.substring(0, sep)
        val b64url = rest.substring(sep + 1)
        val standard = fromUrl(b64url) ?: return null
        if (username.isBlank() || username.length > 64) return null
        return Parsed(username = username, publicKeyBase64 = standard)
    }

    /**
     * Compare two public keys after decoding to raw bytes. Base64 strings can differ in padding
     * or whitespace while describing the exact same key.
     */
    fun sameKey(a: String, b: String): Boolean {
        // An undecodable key yields false, even when both strings are identical.
        val leftBytes = runCatching { Base64.decode(a, Base64.DEFAULT) }.getOrNull() ?: return false
        val rightBytes = runCatching { Base64.decode(b, Base64.DEFAULT) }.getOrNull() ?: return false
        return leftBytes.contentEquals(rightBytes)
    }

    /**
     * The input must be valid base64, otherwise decode throws and payload() fails.
     */
    private fun toUrl(b64: String): String =
        Base64.encodeToString(
            Base64.decode(b64, Base64.DEFAULT),
            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE,
        )

    private fun fromUrl(s: String): String? = runCatching {
        // Re-encodes as padded standard base64, the same form payload() accepts as input.
        Base64.encodeToString(Base64.decode(s, Base64.URL_SAFE), Base64.NO_WRAP)
    }.getOrNull()

    /** Render [text] as a QR code bitmap of the given pixel size. */
    fun bitmap(text: String, size: Int = 600): Bitmap {
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1),
        )
        val pixels = IntArray(size * size)
        for (i in pixels.indices) {
            // Row-major layout: with size 600, index 601 maps to x = 1, y = 1.
            val x = i % size
            val y = i / size
            pixels[i] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
