/*
 * Holds a request id plus the sender's user id, username and public key.
 */
package ro.lorrevel.messenger.data.model

data class IncomingRequest(
    val id: String,
    val from_user_id: String,
    val from_username: String,
    val from_public_key: String,
)
