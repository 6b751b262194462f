/*
 * Holds a tree size, a root hash string, a timestamp and a signature string.
 */
package ro.lorrevel.messenger.data.model

data class KtSth(
    val treeSize: Long,
    val rootHash: String,
    val timestamp: Long,
    val signature: String,
)
