/*
 * Holds deletion state; the defaults mean nothing pending, no due time and no confirmation
 * allowed.
 */
package ro.lorrevel.messenger.data.model

data class AccountDeletionStatus(
    val pending: Boolean = false,
    val dueAt: String? = null,
    val canConfirm: Boolean = false
)
