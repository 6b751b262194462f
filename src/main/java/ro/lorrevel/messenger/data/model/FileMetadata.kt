/*
 * Groups four strings: a base64 symmetric key, a file nonce, a file name and a MIME type.
 */
package ro.lorrevel.messenger.data.model

data class FileMetadata(
    val symmetricKeyBase64: String,
    val fileNonce: String,
    val fileName: String,
    val mimeType: String,
)
