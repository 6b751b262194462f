/*
 * Describes one pending login by its id; every other field is optional, and viaEmail defaults to
 * false.
 */
package ro.lorrevel.messenger.data.model

data class PendingLogin(
    val id: String,
    val deviceName: String? = null,
    val createdAt: String? = null,
    val autoAt: String? = null,
    val viaEmail: Boolean = false,
)
