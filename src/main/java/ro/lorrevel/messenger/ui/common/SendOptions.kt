/*
 * Carries two boolean send flags, each false unless a caller sets it.
 */
package ro.lorrevel.messenger.ui.common

/**
 * As a data class, equality and copy() cover both flags.
 */
data class SendOptions(
    val hd: Boolean = false,
    val viewOnce: Boolean = false
)
