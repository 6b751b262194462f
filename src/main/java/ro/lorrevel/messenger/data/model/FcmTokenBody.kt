package ro.lorrevel.messenger.data.model

/**
 * The push token of this install, sent after sign-in.
 */
data class FcmTokenBody(val token: String)
