/*
 * Launches the Play Services document scanner from Compose, copies the PDF it returns into an app
 * cache folder under a cleaned, non-colliding name, and lets the user name the scan in a dialog.
 * Calling the callback from rememberLauncher unwraps the Context to an Activity, asks ML Kit for a
 * start IntentSender and launches it. The result handler passes the PDF URI and page count to
 * onScanned, or a message to onError. keep then copies that URI into cache/scans or
 * cache/scans_export, deletes a file-scheme source and returns a FileProvider URI. cleanup clears
 * only the export folder.
 */
package ro.lorrevel.messenger.scan

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ro.lorrevel.messenger.R

/**
 * Scanează documente pe dispozitiv prin ML Kit Document Scanner.
 *
 * Nu pornim camera noastră: cerem scanerul Play Services într-o foaie de sistem.
 */
object DocumentScan {
    /**
     * Holds the scanner's PDF URI and the page count that ML Kit reports for it.
     */
    data class Result(val uri: Uri, val pages: Int)

    /**
     * Only PDF output is requested, so the result handler reads result.pdf and nothing else.
     */
    private fun options() = GmsDocumentScannerOptions.Builder()
        // scanner complet, cu import din galerie
        .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
        .setGalleryImportAllowed(true)
        .setPageLimit(50)
        .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
        .build()

    /** Returnează callback-ul care pornește scanarea. */
    @Composable
    fun rememberLauncher(
        onScanned: (Result) -> Unit,
        onError: (String) -> Unit,
    ): () -> Unit {
        val context = LocalContext.current
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
        ) { activityResult ->
            // Tratăm resultCode != RESULT_OK ca anulare.
            if (activityResult.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
            // A null result and a result without a PDF both end up in the same scan_no_document
            // error.
            val result = GmsDocumentScanningResult.fromActivityResultIntent(activityResult.data)
            val pdf = result?.pdf
            if (pdf != null) onScanned(Result(pdf.uri, pdf.pageCount))
            else onError(context.getString(R.string.scan_no_document))
        }
        /**
         * Keyed on context, so the same start callback is reused across recompositions until the
         * context changes.
         */
        return remember(context) {
            {
                // getStartScanIntent needs an Activity, and LocalContext can be a wrapper around
                // one.
                val activity = context.findActivity()
                if (activity == null) {
                    onError(context.getString(R.string.scan_cannot_start))
                } else {
                    // The start intent arrives asynchronously, and the scanner is launched only
                    // from the success listener.
                    GmsDocumentScanning.getClient(options())
                        .getStartScanIntent(activity)
                        .addOnSuccessListener { intentSender ->
                            launcher.launch(IntentSenderRequest.Builder(intentSender).build())
                        }
                        .addOnFailureListener {
                            // mesaj generic în UI
                            onError(context.getString(R.string.scan_unavailable))
                        }
                }
            }
        }
    }

    /** Numele implicit al unei scanări, cu data și ora curente. */
    fun defaultName(): String =
        "Scan " + SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.ROOT).format(Date())

    /** Numele fișierului pe disc, cu `.pdf`, curățat de caractere care ar rupe
     *  provider-ul sau DocumentsUI. */
    fun fileName(name: String): String {
        // Example: "  Invoice: May.pdf " is trimmed, loses ".pdf", gets ":" replaced, and becomes
        // "Invoice_ May". removeSuffix is case-sensitive, so ".PDF" is kept. The 80-character cut
        // applies before ".pdf" is added.
        val cleaned = name.trim().removeSuffix(".pdf")
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .take(80)
        // A blank, ".pdf" or empty input falls back to the timestamped default name.
        val base = cleaned.ifBlank { defaultName() }
        return "$base.pdf"
    }

    /** Copiază PDF-ul scanat în `cache/scans` sau `cache/scans_export`
     *  și returnează un URI de partajare prin [`FileProvider`]. */
    fun keep(
        context: Context,
        source: Uri,
        name: String,
        forChat: Boolean,
    ): Uri {
        val dir = File(context.cacheDir, if (forChat) "scans" else "scans_export").apply { mkdirs() }
        // Existing files are never overwritten. If "Scan.pdf" exists, "Scan (2).pdf", "Scan
        // (3).pdf" and so on are tried until one is free.
        var target = File(dir, fileName(name))
        var suffix = 2
        while (target.exists()) {
            target = File(dir, "${fileName(name).removeSuffix(".pdf")} ($suffix).pdf")
            suffix += 1
        }
        // If the source cannot be opened, error throws an IllegalStateException before discard
        // runs, so the source is removed only after a copy.
        context.contentResolver.openInputStream(source)?.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        } ?: error("PDF-ul scanat nu se poate citi")
        discard(source)
        // getUriForFile throws IllegalArgumentException unless a provider with this authority
        // exposes the cache subfolder.
        return FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            target,
        )
    }

    /**
     * Only file-scheme URIs are deleted. Content URIs are left untouched.
     */
    fun discard(source: Uri) {
        if (source.scheme == "file") source.path?.let { File(it).delete() }
    }

    /** Șterge copiile exportate din `cache/scans_export`. */
    fun cleanup(context: Context) {
        // Copies kept in cache/scans for chat are not removed here.
        File(context.cacheDir, "scans_export").deleteRecursively()
    }

    /**
     * Follows the baseContext chain and returns null once it reaches a context that is not a
     * ContextWrapper.
     */
    private fun Context.findActivity(): Activity? {
        var current = this
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}

/**
 * Shown once a scan is ready: lets the user name it (prefilled with
 * [DocumentScan.defaultName]) and pick the primary or optional secondary
 * action, each of which receives the entered name.
 */
@Composable
fun ScanReadyDialog(
    pages: Int,
    primaryLabel: String,
    onPrimary: (String) -> Unit,
    onDismiss: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: ((String) -> Unit)? = null,
) {
    // Remembered without keys, so the timestamp comes from when the dialog first entered
    // composition, and edits survive recomposition.
    var name by remember { mutableStateOf(DocumentScan.defaultName()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row {
                // The secondary action is only offered when both its label and handler are given.
                if (secondaryLabel != null && onSecondary != null) {
                    // The entered name is passed as typed. DocumentScan.fileName is what trims and
                    // cleans such a name.
                    TextButton(onClick = { onSecondary(name) }) { Text(secondaryLabel) }
                }
                TextButton(onClick = { onPrimary(name) }) { Text(primaryLabel) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Save scan") },
        text = {
            Column {
                // pages both picks the plural form and fills the count placeholder.
                Text(
                    pluralStringResource(R.plurals.scan_pages, pages, pages),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                // The ".pdf" suffix is only shown and is never part of name. A typed ".pdf" is
                // removed by fileName.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    suffix = { Text(".pdf") },
                    singleLine = true,
                )
            }
        },
    )
}
