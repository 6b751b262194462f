/*
 * Wraps a list of integer device values in one data object.
 */
package ro.lorrevel.messenger.data.model

data class DeviceListResponse(val devices: List<Int>)
