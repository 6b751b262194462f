/*
 * Carries registration fields; email and invite code default to null when omitted.
 */
package ro.lorrevel.messenger.data.model

data class RegisterRequest(
    val username: String,
    val password: String,
    val publicKey: String,
    val email: String? = null,
    val inviteCode: String? = null,
)
