/*
 * Pairs the device list with the current device's numeric id.
 */
package ro.lorrevel.messenger.data.model

data class LinkedDevicesResponse(
    val currentDeviceId: Int,
    val devices: List<LinkedDevice>
)
