package ro.lorrevel.messenger.ui.home

import android.graphics.Bitmap
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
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
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

/** Encodes and parses contact QR codes of the form
 *  "sephir://add?u=<username>&k=<base64 public key>". */
object ContactQr {
    private const val SCHEME = "sephir"
    private const val HOST = "add"
    private const val PARAM_USER = "u"
    private const val PARAM_KEY = "k"

    data class Parsed(val username: String, val keyPem: String)

    /** Encode a username + public key as a sephir:// URI. */
    fun payload(username: String, keyPem: String): String {
        /**
         * PEM text has newlines, so it is Base64'd first. NO_WRAP keeps it on one line, and
         * URL-encoding then escapes '+', '/' and '='. For example, "a" becomes "YQ==", which
         * becomes "YQ%3D%3D".
         */
        val keyB64 = Base64.encodeToString(keyPem.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return "$SCHEME://$HOST?$PARAM_USER=${username.encodeUrl()}&$PARAM_KEY=${keyB64.encodeUrl()}"
    }

    /** Renders [content] as a square QR code bitmap. */
    fun bitmap(content: String, size: Int = 512): Bitmap =
        BarcodeEncoder().encodeBitmap(content, BarcodeFormat.QR_CODE, size, size)

    /** Returns null if the string isn't a well-formed sephir://add URI. */
    fun parse(raw: String): Parsed? = runCatching {
        if (!raw.startsWith("$SCHEME://$HOST?")) return null
        // Everything after the first '?' is the query. An empty query yields no parameters, so the
        // checks below return null.
        val query = raw.substringAfter("?")
        val params = query.split("&").associate { part ->
            val eq = part.indexOf("=")
            // A part without '=' rejects the whole URI rather than being skipped. This return
            // exits parse, not just the lambda.
            if (eq < 0) return null
            // Splits on the first '=' only. For a repeated parameter name, associate keeps the
            // last value.
            part.substring(0, eq) to part.substring(eq + 1).decodeUrl()
        }
        val username = params[PARAM_USER]?.takeIf { it.isNotBlank() } ?: return null
        val keyB64 = params[PARAM_KEY]?.takeIf { it.isNotBlank() } ?: return null
        // Invalid Base64 throws, and so does a malformed %-escape when decoding. runCatching turns
        // either into a null result instead of a crash.
        Parsed(username, String(Base64.decode(keyB64, Base64.DEFAULT), Charsets.UTF_8))
    }.getOrNull()
}

/**
 * URLEncoder writes spaces as '+', and URLDecoder reads '+' back as a space, so usernames
 * round-trip.
 */
private fun String.encodeUrl(): String = URLEncoder.encode(this, "UTF-8")
private fun String.decodeUrl(): String = URLDecoder.decode(this, "UTF-8")

/** Shows my own contact QR (username looked up from the server) and lets the user scan someone else's. */
@Composable
fun MyContactQrDialog(onDismiss: () -> Unit, onScanned: (ContactQr.Parsed?) -> Unit) {
    val context = LocalContext.current
    var username by remember { mutableStateOf<String?>(null) }
    // Read once for the dialog's lifetime. If there is no stored key, the QR is never shown.
    val myKey = remember { SecureKeyStorage(context).getPublicKey() }

    // Runs once per dialog. Without a stored id or token, or if the lookup fails, username stays
    // null and the dialog keeps showing the loading text.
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
                val name = username
                if (name != null && myKey != null) {
                    // Keyed on the name only, since myKey is fixed for this dialog, so
                    // recomposition reuses the bitmap.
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
