package ro.lorrevel.messenger.ui.home

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.InputStream

// Reads the picked payslip file, refusing anything over 60 MiB.
private suspend fun readPickedBytes(context: Context, uri: Uri, tooBig: String): ByteArray? = withContext(Dispatchers.IO) {
    // Yields null when the resolver opens no stream. 62914560 = 60 × 1024 × 1024.
    context.contentResolver.openInputStream(uri)?.use { it.readBytesUpTo(62914560, tooBig) }
}

/** Reads the stream whole; reading stops with [tooBig] as soon as it passes [limit] bytes. */
internal fun InputStream.readBytesUpTo(limit: Int, tooBig: String): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (true) {
        val n = read(buf)
        if (n < 0) break
        if (out.size() + n > limit) throw IllegalStateException(tooBig)
        out.write(buf, 0, n)
    }
    return out.toByteArray()
}
