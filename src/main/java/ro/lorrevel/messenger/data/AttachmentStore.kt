package ro.lorrevel.messenger.data

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.media.FileExport

/**
 * Atașamente criptate la repaus în `filesDir/attachments`. [save] scrie cifrat
 * și returnează un URI `content://…` prin FileProvider.
 */
object AttachmentStore {

    private const val DIR = "attachments"

    fun save(context: Context, fileName: String?, bytes: ByteArray): Uri {
        // fiecare atașament în propriul dosar, cu numele lui curățat
        val dir = File(File(context.filesDir, DIR), UUID.randomUUID().toString())
            .apply { mkdirs() }
        val file = File(dir, FileExport.safeName(fileName))
        AttachmentCrypto.write(context, file, bytes)
        return FileProvider.getUriForFile(context, authority(context), file)
    }

    /**
     * Mută fișierele din `cacheDir/received` în `filesDir/attachments` și rescrie
     * URI-urile salvate sub `…/fir_cache/received/` spre `…/fir_files/`.
     * Idempotent — sare dacă deja a rulat.
     */
    suspend fun migrateFromCache(context: Context) {
        val prefs = context.getSharedPreferences("fir_attachments", Context.MODE_PRIVATE)
        if (prefs.getBoolean("migrated_v1", false)) return

        val oldDir = File(context.cacheDir, "received")
        val newDir = File(context.filesDir, DIR).apply { mkdirs() }
        oldDir.listFiles()?.forEach { f ->
            val dest = File(newDir, f.name)
            // An existing destination is never overwritten. When renameTo fails, the entry is
            // copied instead.
            if (!dest.exists() && !f.renameTo(dest)) {
                f.copyRecursively(dest)
            }
        }
        oldDir.deleteRecursively()

        FirDatabase.getInstance(context).messageDao().rewriteFileUris(
            "%/fir_cache/received/%",
            "/fir_cache/received/",
            "/fir_files/",
        )
        // The flag is set last, so a failure before this point makes the next call run the
        // migration again.
        prefs.edit().putBoolean("migrated_v1", true).apply()
    }

    /**
     * Criptează fișierele încă necriptate din `filesDir/attachments`. Fișierele
     * `.fenc-tmp` rămase se șterg. Dacă vreunul eșuează, flagul nu se setează și
     * următorul apel reîncearcă.
     */
    fun encryptExisting(context: Context) {
        val prefs = context.getSharedPreferences("fir_attachments", Context.MODE_PRIVATE)
        if (prefs.getBoolean("encrypted_v1", false)) return
        val root = File(context.filesDir, DIR)
        @Suppress("TooGenericExceptionCaught")
        val failed = root.walkTopDown().filter { it.isFile }.count { file ->
            try {
                if (file.name.endsWith(".fenc-tmp")) {
                    file.delete()
                } else if (!AttachmentCrypto.isEncrypted(file)) {
                    AttachmentCrypto.encryptInPlace(context, file)
                }
                // count tallies only the true results, which makes failed equal the number of
                // files that threw.
                false
            } catch (e: Exception) {
                true
            }
        }
        if (failed == 0) {
            prefs.edit().putBoolean("encrypted_v1", true).apply()
        } else {
            Log.w("AttachmentStore", "criptare fișiere vechi: $failed eșuate, se reia la pornire")
        }
    }

    /**
     * Șterge dosarele de atașament la care nu mai trimite niciun URI din DB,
     * dacă sunt mai vechi de o oră.
     */
    suspend fun sweepOrphans(context: Context) {
        val referenced = FirDatabase.getInstance(context).messageDao()
            .localFileUris("%/fir_files/%")
            .mapNotNull { fileFor(context, it)?.parentFile?.name }
            .toSet()
        val root = File(context.filesDir, DIR)
        // Folders written by save have no stored URI at first, so only folders idle for over an
        // hour are removed.
        val grace = 60 * 60 * 1000L // o oră
        root.listFiles()?.forEach { dir ->
            if (dir.name !in referenced && System.currentTimeMillis() - dir.lastModified() > grace) {
                dir.deleteRecursively()
            }
        }
    }

    /** Fișierul local din spatele unui URI al FileProvider-ului nostru, sau null. */
    internal fun fileFor(context: Context, uriString: String): File? {
        val uri = Uri.parse(uriString)
        if (uri.authority != authority(context)) return null
        val segments = uri.pathSegments
        if (segments.size < 2) return null
        val relative = segments.drop(1).joinToString("/")
        val base = when (segments[0]) {
            PROVIDER_ROOT -> File(context.filesDir, DIR)
            "fir_cache" -> context.cacheDir
            else -> return null
        }
        val candidate = File(base, relative)
        // path traversal: fișierul trebuie să rămână sub dosarul de bază
        return candidate.takeIf { it.canonicalPath.startsWith(base.canonicalPath + File.separator) }
    }

    /** Fișierul se află în dosarul nostru de atașamente? */
    internal fun isOwnAttachment(context: Context, file: File): Boolean {
        val path = file.canonicalPath
        // The trailing separator stops a sibling such as "attachments2" from matching by prefix.
        val own = File(context.filesDir, DIR).canonicalPath + File.separator
        return path.startsWith(own)
    }

    /** Atașamentul e citibil dacă putem deschide sursa (FileProvider sau uri extern). */
    fun isReadable(context: Context, uriString: String?): Boolean {
        if (uriString.isNullOrBlank()) return false
        // For our own provider, the check is done on disk, and an empty file counts as unreadable.
        fileFor(context, uriString)?.let { return it.isFile && it.length() > 0L }
        // URI extern: e citibil dacă se poate deschide pentru citire
        return try {
            // A null descriptor means unreadable. The use block closes a descriptor that was
            // opened.
            context.contentResolver.openFileDescriptor(Uri.parse(uriString), "r")?.use { true } ?: false
        } catch (e: Exception) {
            false
        }
    }

    private const val PROVIDER_ROOT = "fir_files"

    // derivat la runtime din package
    private fun authority(context: Context) = context.packageName + ".fileprovider"
}
