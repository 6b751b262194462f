/*
 * Pairs an account id with its username, both as non-null strings.
 */
package ro.lorrevel.messenger.data.model

data class RegisterResponse(
    val id: String,
    val username: String,
)
