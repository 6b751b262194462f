/*
 * Bundles a registration id with optional prekey sets for one upload request.
 */
package ro.lorrevel.messenger.data.model

/**
 * Only registrationId is required; every list and key defaults to null, and replaceOneTime
 * defaults to false.
 */
data class SignalKeysUploadRequest(
    val registrationId: Int,
    val signedPreKey: SignalSignedKeyBody? = null,
    val preKeys: List<SignalPreKeyBody>? = null,
    val kyberPreKeys: List<SignalSignedKeyBody>? = null,
    val lastResortKyberPreKey: SignalSignedKeyBody? = null,
    val replaceOneTime: Boolean = false,
    val features: List<String>? = null
)
