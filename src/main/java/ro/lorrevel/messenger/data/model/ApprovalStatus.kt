/*
 * Every field is nullable and defaults to null, so any combination of fields, or none, may be
 * present.
 */
package ro.lorrevel.messenger.data.model

data class ApprovalStatus(
    val status: String? = null,
    val token: String? = null,
    val userId: String? = null,
    val username: String? = null,
    val autoAt: String? = null,
    val emailNotBefore: String? = null,
    val error: String? = null
)
