/*
 * Login result in which token and approval may each be null.
 */
package ro.lorrevel.messenger.data.model

data class LoginResponse(
    val token: String? = null,
    val userId: String,
    val username: String,
    val approval: ApprovalInfo? = null
)
