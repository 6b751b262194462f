/*
 * Sends an account-deletion request with the typed password and turns the outcome into Compose
 * state: a scheduled-deletion message, an error string, or, on immediate deletion, stopping the
 * keep-alive service and socket and wiping local app data. The deleting flag is cleared once the
 * outcome is handled.
 */
package ro.lorrevel.messenger.ui.settings

import android.app.ActivityManager
import android.content.Context
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.model.DeleteAccountRequest
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.SocketKeepAliveService
import ro.lorrevel.messenger.network.SocketManager

internal suspend fun requestAccountDeletion(
    context: Context,
    password: MutableState<String>,
    scheduled: MutableState<String?>,
    error: MutableState<String?>,
    isDeleting: MutableState<Boolean>
) {
    val authToken = SecureKeyStorage(context).getAuthToken()
    // null when no request was made (no auth token), -1 when the request failed
    var code: Int?
    var message: String?
    if (authToken != null) {
        try {
            val response = RetrofitClient.api.deleteAccount(
                "Bearer $authToken", DeleteAccountRequest(password.value)
            )
            message = response.body()?.message
            code = response.code()
        } catch (_: Exception) {
            // -1 marks a thrown exception, so it cannot collide with any real HTTP status.
            code = -1
            message = null
        }
    } else {
        code = null
        message = null
    }
    // Example: a 202 whose body has no message shows the default scheduled text. A 500 reaches
    // else and is formatted into delete_failed. A missing token leaves code null, so else formats
    // 0.
    when (code) {
        202 -> scheduled.value =
            message ?: context.getString(R.string.deletion_scheduled_default)
        200 -> {
            // Immediate deletion executed. Tear down the background keep-alive and
            // the socket, then wipe all local app state.
            SocketKeepAliveService.stop(context.applicationContext)
            SocketManager.disconnect()
            context.getSystemService(ActivityManager::class.java)?.clearApplicationUserData()
        }
        403 -> error.value = context.getString(R.string.wrong_password)
        429 -> error.value = context.getString(R.string.too_many_attempts)
        -1 -> error.value = context.getString(R.string.error_no_server)
        else -> error.value = context.getString(R.string.delete_failed, code ?: 0)
    }
    // Every branch of the when reaches this line, so the flag is reset however the request ended.
    isDeleting.value = false
}
