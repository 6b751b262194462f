package ro.lorrevel.messenger.ui.settings

import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

// sync PIN status from the server; null when there is no token, no body or an error
internal suspend fun loadPinStatus(secureStorage: SecureKeyStorage, pinSet: MutableState<Boolean?>) {
    pinSet.value = try {
        // No request is made without a stored token, and any previous value is overwritten with
        // null.
        secureStorage.getAuthToken()?.let {
            RetrofitClient.api.pinStatus("Bearer $it").body()?.set
        }
    } catch (_: Exception) { null }
}
