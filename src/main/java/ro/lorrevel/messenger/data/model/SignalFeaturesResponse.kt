package ro.lorrevel.messenger.data.model

/**
 * Features every keyed device of the user supports; null when the server sent none.
 */
data class SignalFeaturesResponse(val features: List<String>? = null)
