/*
 * One device entry: numeric id, name, primary flag, optional timestamp strings.
 */
package ro.lorrevel.messenger.data.model

data class LinkedDevice(
    val deviceId: Int,
    val name: String,
    val primary: Boolean,
    val createdAt: String? = null,
    val lastSeen: String? = null
)
