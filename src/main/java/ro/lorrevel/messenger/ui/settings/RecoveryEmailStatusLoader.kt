/*
 * Asks the server whether a recovery email is set and stores the answer. No token, a thrown call
 * or a missing body all store null, so null means unknown rather than false.
 */
package ro.lorrevel.messenger.ui.settings

import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

internal suspend fun loadRecoveryEmailSet(
    secureStorage: SecureKeyStorage,
    recoveryEmailSet: MutableState<Boolean?>
) {
    val set = try {
        val authToken = secureStorage.getAuthToken()
        if (authToken != null) {
            val response = RetrofitClient.api.recoveryEmailStatus("Bearer $authToken")
            response.body()?.set
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }
    recoveryEmailSet.value = set
}
