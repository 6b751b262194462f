/*
 * Submits the current and new password and reports the result through Compose state. A success
 * must carry a replacement auth token, which is saved over the stored one before done is set.
 * Failures fill error with a server message or a local fallback, and busy is cleared on every
 * path.
 */
package ro.lorrevel.messenger.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.model.ChangePasswordBody
import ro.lorrevel.messenger.network.RetrofitClient

internal suspend fun changePasswordRequest(
    context: Context,
    current: MutableState<String>,
    new1: MutableState<String>,
    error: MutableState<String>,
    done: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    val storage = SecureKeyStorage(context)
    // A missing auth token and a thrown exception both give null, so both show the no-server
    // error.
    val response = try {
        storage.getAuthToken()?.let {
            RetrofitClient.api.changePassword(
                "Bearer $it",
                    ChangePasswordBody(current.value, new1.value)
            )
        }
    } catch (_: Exception) {
        null
    }
    val newToken = response?.body()?.token
    when {
        response == null ->
            error.value = context.getString(R.string.error_no_server)
        // A 2xx response with no token in its body falls through to the code checks. For example,
        // a 200 without a token ends in error_code_retry with 200.
        response.isSuccessful && newToken != null -> {
            storage.saveAuthToken(newToken)
            done.value = true
        }
        response.code() == 429 ->
            error.value = context.getString(R.string.too_many_attempts)
        // When serverError returns null for the error body, the wrong-current-password text is
        // shown instead.
        response.code() == 400 || response.code() == 403 ->
            error.value = serverError(response.errorBody()?.string())
                ?: context.getString(R.string.current_password_wrong)
        else ->
            error.value = context.getString(R.string.error_code_retry, response.code())
    }
    busy.value = false
}
