package ro.lorrevel.messenger.ui.settings

import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.DeviceLinking
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Best-effort release of a link channel's provision. Errors are ignored and intentionally silent.
 */
internal suspend fun releaseProvision(storage: SecureKeyStorage, request: DeviceLinking.LinkRequest) {
    try {
        // Without a token no request is sent and nothing is reported.
        val auth = storage.getAuthToken() ?: return
        RetrofitClient.api.releaseProvision(request.channelId, "Bearer $auth")
    } catch (_: Exception) {
        // best-effort
    }
}
