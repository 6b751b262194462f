/*
 * Pairs two Long positions with a list of proof strings.
 */
package ro.lorrevel.messenger.data.model

data class KtConsistency(val first: Long, val second: Long, val proof: List<String>)
