/*
 * Carries the password sent with an account deletion request.
 */
package ro.lorrevel.messenger.data.model

data class DeleteAccountRequest(
    val password: String
)
