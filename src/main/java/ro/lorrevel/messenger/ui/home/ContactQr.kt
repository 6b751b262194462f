/*
 * Turns a username and a public key into one short text string, draws that string as a QR bitmap,
 * and parses scanned text back into a username and key. Keys are kept in standard Base64 and
 * carried in the QR in the URL-safe unpadded form. The parser converts them back to standard
 * padded Base64. The dialog reads the user id, auth token and public key from SecureKeyStorage and
 * asks the server for the matching username. Once both the username and the key are known, it
 * shows the QR. It also starts the scanner and hands the parsed result, or null, to onScanned.
 */
package ro.lorrevel.messenger.ui.home

import android.graphics.Bitmap
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Composable slot lambdas that show one string resource each; the RowScope receiver lets the last
 * two be passed directly as button content.
 */
val myQrCodeContent: @Composable () -> Unit = {
    Text(stringResource(R.string.my_qr_code))
}

val qrScanSomeoneContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.qr_scan_someone))
}

val closeContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.close))
}

/**
 * Contact QR codec. Encodes (username, public key) into a single compact string that is
 * rendered as a QR code.
 *
 * Wire format: "fir-contact:1:" + username + ":" + unpadded base64url(public key).
 */
object ContactQr {

    /**
     * parse rejects any text that does not start with this exact prefix, so changing it makes
     * codes built with the old prefix unreadable.
     */
    private const val PREFIX = "fir-contact:1:"

    /**
     * publicKeyBase64 holds standard Base64 with padding and no line breaks, as rebuilt by
     * fromUrl.
     */
    data class Parsed(val username: String, val publicKeyBase64: String)

    /** Build the QR payload for *our* contact card. */
    fun payload(username: String, publicKeyBase64: String): String =
        PREFIX + username + ":" + toUrl(publicKeyBase64)

    /** Parse a scanned string back into a contact, or null if it is not one of our codes. */
    fun parse(text: String): Parsed? {
        if (!text.startsWith(PREFIX)) return null
        val rest = text.removePrefix(PREFIX)
        /**
         * The last colon is used because the URL-safe Base64 alphabet has no ':', so the username
         * may contain colons: "fir-contact:1:a:b:QUJD" gives username "a:b" and key part "QUJD".
         */
        val sep = rest.lastIndexOf(':')
        /**
         * -1 means no separator was found, and 0 means the username is empty; both are rejected.
         */
        if (sep <= 0) return null
        val username = rest.substring(0, sep)
        val b64url = rest.substring(sep + 1)
        /**
         * Returns null when the key part is not valid URL-safe Base64.
         */
        val standard = fromUrl(b64url) ?: return null
        /**
         * The username is checked only after the key has decoded, and must be non-blank and at
         * most 64 characters.
         */
        if (username.isBlank() || username.length > 64) return null
        return Parsed(username = username, publicKeyBase64 = standard)
    }

    /**
     * Compare two public keys after decoding to raw bytes. Base64 strings can differ in padding
     * or whitespace while describing the exact same key.
     */
    fun sameKey(a: String, b: String): Boolean {
        // A string that fails to decode makes the result false, so two malformed strings never
        // compare equal.
        val leftBytes = runCatching { Base64.decode(a, Base64.DEFAULT) }.getOrNull() ?: return false
        val rightBytes = runCatching { Base64.decode(b, Base64.DEFAULT) }.getOrNull() ?: return false
        return leftBytes.contentEquals(rightBytes)
    }

    /**
     * Decodes the stored key and re-encodes it without padding or line breaks, using '-' and '_'.
     * A 32-byte key becomes 43 characters instead of 44. An undecodable input throws, and payload
     * passes that exception on.
     */
    private fun toUrl(b64: String): String =
        Base64.encodeToString(
            Base64.decode(b64, Base64.DEFAULT),
            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE,
        )

    /**
     * Decodes the URL-safe form and re-encodes it as standard padded Base64 on one line, so the
     * result matches the stored form; any decode failure becomes null.
     */
    private fun fromUrl(s: String): String? = runCatching {
        Base64.encodeToString(Base64.decode(s, Base64.URL_SAFE), Base64.NO_WRAP)
    }.getOrNull()

    /** Render [text] as a QR code bitmap of the given pixel size. */
    fun bitmap(text: String, size: Int = 600): Bitmap {
        // MARGIN 1 keeps a one-module quiet border, and the writer scales the code to fill a size
        // by size matrix.
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1),
        )
        // Pixels are laid out row by row: index i maps to x = i % size and y = i / size, so with
        // size 600, index 601 is (1, 1).
        val pixels = IntArray(size * size)
        for (i in pixels.indices) {
            val x = i % size
            val y = i / size
            pixels[i] = if (matrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}

/** Shows my own contact QR (username looked up from the server) and lets the user scan someone else's. */
@Composable
fun MyContactQrDialog(onDismiss: () -> Unit, onScanned: (ContactQr.Parsed?) -> Unit) {
    val context = LocalContext.current
    var username by remember { mutableStateOf<String?>(null) }
    // The key is read once per dialog; if it is null the dialog keeps showing the loading text.
    val myKey = remember { SecureKeyStorage(context).getPublicKey() }

    // Runs once each time the dialog enters composition. A missing id or token, a network error or
    // an empty body leaves username null.
    LaunchedEffect(Unit) {
        val storage = SecureKeyStorage(context)
        val me = storage.getUserId()
        val token = storage.getAuthToken()
        if (me != null && token != null) {
            username = withContext(Dispatchers.IO) {
                runCatching {
                    RetrofitClient.api.lookupUserById(me, "Bearer $token").body()?.username
                }.getOrNull()
            }
        }
    }

    // A cancelled scan has null contents and calls nothing; text that is not a contact code still
    // calls onScanned with null.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result: ScanIntentResult ->
        val contents = result.contents ?: return@rememberLauncherForActivityResult
        onScanned(ContactQr.parse(contents))
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        title = { Text(stringResource(R.string.qr_my_code)) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A local copy is needed so the delegated state can be smart-cast to non-null.
                val name = username
                if (name != null && myKey != null) {
                    // The bitmap is rebuilt only when the username changes, because the key is
                    // fixed for the dialog's lifetime.
                    val bitmap = remember(name) { ContactQr.bitmap(ContactQr.payload(name, myKey)) }
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = stringResource(R.string.qr_account_desc, name),
                        modifier = Modifier
                            .size(220.dp)
                            .background(Color.White, RoundedCornerShape(12.dp))
                            .padding(8.dp)
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(name, fontWeight = FontWeight.Bold)
                    Text(
                        stringResource(R.string.qr_info),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    Text(stringResource(R.string.loading))
                }
                Spacer(Modifier.height(16.dp))
                // Limits the scanner to QR codes, shows a prompt from resources, turns off the
                // beep and locks the orientation.
                Button(
                    onClick = {
                        scanLauncher.launch(
                            ScanOptions()
                                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                .setPrompt(context.getString(R.string.qr_scan_prompt))
                                .setBeepEnabled(false)
                                .setOrientationLocked(true)
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.qr_scan))
                }
            }
        }
    )
}
