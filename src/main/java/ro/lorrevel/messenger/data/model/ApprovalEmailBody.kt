/*
 * Groups an id, a secret and an email string into one immutable value.
 */
package ro.lorrevel.messenger.data.model

data class ApprovalEmailBody(val id: String, val secret: String, val email: String)
