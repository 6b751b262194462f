/*
 * Reports key status with every field nullable, so callers must handle missing values; prekey ids
 * arrive as integer lists.
 */
package ro.lorrevel.messenger.data.model

data class SignalKeyStatusResponse(
    val features: List<String>?,
    val registrationId: Int?,
    val signedPreKeyId: Int?,
    val signedPreKeyPublic: String?,
    val preKeyIds: List<Int>?,
    val kyberPreKeyIds: List<Int>?,
    val lastResortKyberPreKeyId: Int?,
)
