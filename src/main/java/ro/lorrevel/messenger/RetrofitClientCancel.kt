/*
 * Sends a recovery cancel request with a bearer token and reports only whether the HTTP status
 * succeeded.
 */
package ro.lorrevel.messenger

import ro.lorrevel.messenger.network.RetrofitClient

internal object RetrofitClientCancel {
    suspend fun cancel(token: String): Boolean {
        val resp = RetrofitClient.api.cancelRecovery("Bearer $token")
        return resp.isSuccessful
    }
}
