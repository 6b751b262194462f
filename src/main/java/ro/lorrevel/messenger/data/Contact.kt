/*
 * Immutable value holding a contact's user id, username and public key string.
 */
package ro.lorrevel.messenger.data

/**
 * Data-class equality compares all three fields, so two contacts are equal only when every field
 * matches.
 */
data class Contact(
    val userId: String,
    val username: String,
    val publicKeyBase64: String
)
