package ro.lorrevel.messenger.data.model

/** Key Transparency API models. */

data class KtEntry(
    val index: Long,
    val userId: String,
    val identityKey: String,
    val timestamp: Long,
)
