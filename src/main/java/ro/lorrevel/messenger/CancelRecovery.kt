/*
 * Cancels a pending account recovery using the stored auth token and writes a localized outcome
 * message into result.
 */
package ro.lorrevel.messenger

import android.content.Context

import androidx.compose.runtime.MutableState

import ro.lorrevel.messenger.crypto.SecureKeyStorage

// Cancel an in-flight account recovery. One round-trip; the result is an
// inline message.
internal suspend fun cancelRecovery(
    secureStorage: SecureKeyStorage,
    ctx: Context,
    result: MutableState<String?>,
) {
    result.value = try {
        val token = secureStorage.getAuthToken()
        // A missing token leaves cancelled null, which gives the retry message without a network
        // call.
        val cancelled = token?.let { RetrofitClientCancel.cancel(it) }
        if (cancelled == true) ctx.getString(R.string.recovery_cancelled)
        else ctx.getString(R.string.cancel_failed_retry)
    } catch (_: Exception) {
        // Exceptions from the token read or the cancel call both become the connection error
        // message.
        ctx.getString(R.string.error_connection)
    }
}
