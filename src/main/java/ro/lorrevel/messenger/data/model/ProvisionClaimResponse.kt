/*
 * Pairs optional browser text with a same-network flag and an expiry in seconds, which default to
 * false and 180.
 */
package ro.lorrevel.messenger.data.model

data class ProvisionClaimResponse(
    val browser: String?,
    val sameNetwork: Boolean = false,
    val expiresInSec: Int = 180,
)
