package ro.lorrevel.messenger.ui.groupchat

import android.content.Context
import android.net.Uri
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.media.FileExport

// Copies the document at source to the user-chosen target and reports the
// outcome in a toast (on the main thread, which toasts need).
internal suspend fun exportDocument(context: Context, source: Uri, target: Uri) {
    // The toast depends only on whether copy returned true; no error details reach the user.
    val saved = FileExport.copy(context, source, target)
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            context.getString(if (saved) R.string.document_saved else R.string.document_save_failed),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
