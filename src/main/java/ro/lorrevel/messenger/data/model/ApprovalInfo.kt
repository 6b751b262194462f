/*
 * Carries a required id and secret, plus an optional autoAt and pin and email flags that default
 * to false.
 */
package ro.lorrevel.messenger.data.model

data class ApprovalInfo(
    val id: String,
    val secret: String,
    val autoAt: String? = null,
    val pin: Boolean = false,
    val email: Boolean = false
)
