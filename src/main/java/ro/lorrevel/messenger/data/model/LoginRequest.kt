/*
 * Login payload; installId and deviceName default to null, twoStep to true.
 */
package ro.lorrevel.messenger.data.model

data class LoginRequest(
    val identifier: String,
    val password: String,
    val installId: String? = null,
    val deviceName: String? = null,
    val twoStep: Boolean = true
)
