/*
 * Holds an optional token and an optional error text, each null by default.
 */
package ro.lorrevel.messenger.data.model

data class TokenResponse(
    val token: String? = null,
    val error: String? = null
)
