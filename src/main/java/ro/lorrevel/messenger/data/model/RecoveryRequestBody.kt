/*
 * Pairs a required username with a required email, neither of them nullable.
 */
package ro.lorrevel.messenger.data.model

data class RecoveryRequestBody(val username: String, val email: String)
