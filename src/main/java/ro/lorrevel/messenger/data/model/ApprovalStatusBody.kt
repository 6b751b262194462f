/*
 * Pairs an id with its secret; both are required non-null strings.
 */
package ro.lorrevel.messenger.data.model

data class ApprovalStatusBody(val id: String, val secret: String)
