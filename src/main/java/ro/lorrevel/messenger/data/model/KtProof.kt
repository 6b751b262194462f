/*
 * Combines one entry's index, user id, key and timestamp with a tree size and proof strings.
 */
package ro.lorrevel.messenger.data.model

data class KtProof(
    val treeSize: Long,
    val index: Long,
    val userId: String,
    val identityKey: String,
    val timestamp: Long,
    val proof: List<String>,
)
