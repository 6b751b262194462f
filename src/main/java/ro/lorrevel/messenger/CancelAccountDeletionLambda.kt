/*
 * Asks the server to cancel a pending account deletion using the stored auth token, then publishes
 * a localized outcome message through a Compose state holder.
 */
package ro.lorrevel.messenger

import android.content.Context
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

internal class CancelAccountDeletionLambda(
    private val secureStorage: SecureKeyStorage,
    private val context: Context,
    private val result: MutableState<String?>
) {
    suspend operator fun invoke() {
        result.value = try {
                    val token = secureStorage.getAuthToken()
                    // A missing token gives the same retry message as a rejected request, and no
                    // network call is made.
                    if (token != null) {
                        val resp = RetrofitClient.api.cancelAccountDeletion("Bearer $token")
                        if (resp.isSuccessful) context.getString(R.string.deletion_cancelled)
                        else context.getString(R.string.cancel_failed_retry)
                    } else {
                        context.getString(R.string.cancel_failed_retry)
                    }
                } catch (_: Exception) {
                    // Any exception from reading the token or calling the server lands here.
                    context.getString(R.string.error_connection)
                }
    }
}
