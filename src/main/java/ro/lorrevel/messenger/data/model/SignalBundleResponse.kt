/*
 * Groups registration, device and key fields; only preKey is nullable, and kyberPreKey uses the
 * same type as signedPreKey.
 */
package ro.lorrevel.messenger.data.model

data class SignalBundleResponse(
    val registrationId: Int,
    val deviceId: Int,
    val identityKey: String,
    val signedPreKey: SignalSignedKeyBody,
    val preKey: SignalPreKeyBody?,
    val kyberPreKey: SignalSignedKeyBody,
)
