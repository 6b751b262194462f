/*
 * Groups an id, a secret and a pin string into one immutable value.
 */
package ro.lorrevel.messenger.data.model

data class ApprovalPinBody(val id: String, val secret: String, val pin: String)
