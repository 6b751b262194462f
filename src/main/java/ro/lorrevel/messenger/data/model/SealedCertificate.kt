/*
 * Pairs a certificate string with a Long expires value.
 */
package ro.lorrevel.messenger.data.model

data class SealedCertificate(
    val certificate: String,
    val expires: Long,
)
