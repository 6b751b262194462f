/*
 * Pairs a user id with a username as one immutable value.
 */
package ro.lorrevel.messenger.data.model

data class BlockedUser(val id: String, val username: String)
