package ro.lorrevel.messenger.data.model

/**
 * A blank email clears the recovery address.
 */
data class RecoveryEmailBody(val email: String)
