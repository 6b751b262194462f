/*
 * Extends FileProvider so that the app's own encrypted attachments are decrypted on demand through
 * a read-only proxy file descriptor. For those files, query reports the plaintext size instead of
 * the size on disk. encryptedFile decides which URIs take this path, and every other URI goes
 * unchanged to the base class. All proxy callbacks run on one background handler thread.
 */
package ro.lorrevel.messenger.data

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.provider.OpenableColumns
import android.system.ErrnoException
import android.system.OsConstants

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileNotFoundException

/**
 * Atașamentele proprii criptate sunt servite în clar, printr-un
 * ParcelFileDescriptor proxy, doar pentru citire. Restul fișierelor trec
 * neschimbate prin FileProvider.
 *
 * Erorile de citire se raportează ca EIO.
 */
class SecureFileProvider : FileProvider() {

    /**
     * Created on first use. One thread is started and shared by every descriptor this provider
     * opens, so their callbacks run one after another.
     */
    private val handler by lazy {
        HandlerThread("fir-files").apply { start() }
            .let { Handler(it.looper) }
    }

    /**
     * Returns null unless the URI resolves to a file that is one of the app's own attachments and
     * is encrypted. null sends callers to the FileProvider behaviour.
     */
    private fun encryptedFile(uri: Uri): File? {
        val ctx = context ?: return null
        val file = AttachmentStore.fileFor(ctx, uri.toString()) ?: return null
        if (!AttachmentStore.isOwnAttachment(ctx, file)) return null
        if (!AttachmentCrypto.isEncrypted(file)) return null
        return file
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val file = encryptedFile(uri) ?: return super.openFile(uri, mode)
        // Any mode other than "r", for example "rw", is refused because the proxy descriptor can
        // only be read.
        if (mode != "r") throw FileNotFoundException("doar citire")
        val ctx = context ?: throw FileNotFoundException()
        // A failure to open the reader is raised as FileNotFoundException, the error openFile
        // callers expect.
        val reader = try {
            AttachmentCrypto.Reader(ctx, file)
        } catch (_: Exception) {
            throw FileNotFoundException("fișier ilizibil")
        }
        val sm = ctx.getSystemService(StorageManager::class.java)!!
        return sm.openProxyFileDescriptor(
            ParcelFileDescriptor.MODE_READ_ONLY,
            object : ProxyFileDescriptorCallback() {
                override fun onGetSize(): Long = reader.size
                override fun onRead(offset: Long, size: Int, data: ByteArray): Int =
                    try {
                        // Returns the number of bytes placed in data. Any exception becomes EIO,
                        // so the reading app sees an ordinary I/O error.
                        reader.read(offset, size, data)
                    } catch (_: Exception) {
                        throw ErrnoException("read", OsConstants.EIO)
                    }
                // Closes the reader once the descriptor is released.
                override fun onRelease() = reader.close()
            },
            handler
        )
    }

    // Pentru atașamentele criptate raportează mărimea clarului, nu pe cea a fișierului criptat.
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val cursor: Cursor = super.query(uri, projection, selection, selectionArgs, sortOrder)
        val file = encryptedFile(uri) ?: return cursor
        val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
        // Without a SIZE column in the projection there is nothing to correct.
        if (sizeIdx < 0) return cursor
        val size = try {
            // A second reader is opened only to learn the plaintext size. If that fails, the
            // cursor is returned with the on-disk size.
            AttachmentCrypto.Reader(context!!, file).use { it.size }
        } catch (_: Exception) {
            return cursor
        }
        // use closes the source cursor after its rows are copied into the MatrixCursor.
        return cursor.use { src ->
            MatrixCursor(src.columnNames, src.count).also { out ->
                while (src.moveToNext()) {
                    out.addRow(Array<Any?>(src.columnCount) { i ->
                        when (i) {
                            sizeIdx -> size
                            else -> when (src.getType(i)) {
                                // Integer columns are copied as longs. Every other column, such as
                                // the display name, is copied through getString.
                                Cursor.FIELD_TYPE_INTEGER -> src.getLong(i)
                                else -> src.getString(i)
                            }
                        }
                    })
                }
            }
        }
    }
}
