/*
 * Groups pending login entries with an approval flag; by default the flag is false and the list is
 * empty.
 */
package ro.lorrevel.messenger.data.model

data class PendingLogins(
    val canApprove: Boolean = false,
    val requests: List<PendingLogin> = emptyList(),
)
