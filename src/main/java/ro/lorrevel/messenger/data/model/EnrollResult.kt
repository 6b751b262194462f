/*
 * Holds one trusted flag, which defaults to false when omitted.
 */
package ro.lorrevel.messenger.data.model

data class EnrollResult(val trusted: Boolean = false)
