/*
 * Holds a key id, public key and signature; used for both signed and Kyber prekeys.
 */
package ro.lorrevel.messenger.data.model

data class SignalSignedKeyBody(
    val keyId: Int,
    val publicKey: String,
    val signature: String
)
