package ro.lorrevel.messenger.ui.home

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

// Reads the picked payslip file, refusing anything over 60 MiB.
private suspend fun readPickedBytes(context: Context, uri: Uri, tooBig: String): ByteArray? = withContext(Dispatchers.IO) {
    // Yields null when the resolver opens no stream.
    context.contentResolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            if (out.size() + n > 62914560) throw IllegalStateException(tooBig)
            out.write(buf, 0, n)
        }
        // 62914560 = 60 × 1024 × 1024. Reading stops once the limit is passed.
        out.toByteArray()
    }
}
