/*
 * Describes a user by id, username and public key, all three non-null.
 */
package ro.lorrevel.messenger.data.model

data class UserLookupResponse(
    val id: String,
    val username: String,
    val public_key: String
)
