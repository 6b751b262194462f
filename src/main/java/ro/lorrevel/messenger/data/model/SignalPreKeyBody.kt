/*
 * Pairs a numeric key id with its public key held as text.
 */
package ro.lorrevel.messenger.data.model

data class SignalPreKeyBody(
    val keyId: Int,
    val publicKey: String
)
