/*
 * Holds a call offer's fields; only fromUserId is required, every other field defaults to null.
 */
package ro.lorrevel.messenger.data.model

data class CallOffer(
    val fromUserId: String,
    val callType: String? = null,
    val sdp: String? = null,
    val callId: String? = null,
    val auth: String? = null,
)
