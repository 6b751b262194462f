/*
 * Pairs a required password with a pin that may be null.
 */
package ro.lorrevel.messenger.data.model

data class PinBody(
    val password: String,
    val pin: String?,
)
