package ro.lorrevel.messenger.ui.home

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the picked payslip file, refusing anything over 60 MiB.
private suspend fun readPickedBytes(context: Context, uri: Uri, tooBig: String): ByteArray? = withContext(Dispatchers.IO) {
    // Yields null when the resolver opens no stream.
    context.contentResolver.openInputStream(uri)?.use { input ->
        val bytes = input.readBytes()
        // 62914560 = 60 × 1024 × 1024. The whole file is read before the check.
        if (bytes.size > 62914560) throw IllegalStateException(tooBig)
        bytes
    }
}
