package ro.lorrevel.messenger.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.DeviceDirectory
import ro.lorrevel.messenger.data.model.LinkedDevice
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Revoke one linked device. We then invalidate the cached device directory for our own user
 * and reload the device list.
 */
internal suspend fun unlinkDevice(
    storage: SecureKeyStorage,
    device: LinkedDevice,
    context: Context,
    error: MutableState<String?>,
    scope: CoroutineScope,
    devices: MutableState<List<LinkedDevice>?>,
) {
    try {
        // Without an auth token this returns before reloadDevices, so the list stays as it was and
        // no error is shown.
        val auth = storage.getAuthToken() ?: return
        val response = RetrofitClient.api.unlinkDevice(device.deviceId, "Bearer $auth")
        // 404 = already gone; treat as success, then reconcile.
        if (!response.isSuccessful && response.code() != 404) {
            error.value = context.getString(R.string.unlink_failed, response.code())
        }
        // Runs even when the server rejected the unlink, so the directory is fetched fresh either
        // way.
        storage.getUserId()?.let { DeviceDirectory.invalidate(it) }
    } catch (_: Exception) {
        error.value = context.getString(R.string.error_connection)
    }
    // Runs after success, rejection or a thrown exception.
    reloadDevices(scope, storage, context, devices, error)
}
