/*
 * The message, notBefore and error strings default to null, and ok defaults to false.
 */
package ro.lorrevel.messenger.data.model

data class ApprovalMessage(
    val message: String? = null,
    val notBefore: String? = null,
    val error: String? = null,
    val ok: Boolean = false
)
