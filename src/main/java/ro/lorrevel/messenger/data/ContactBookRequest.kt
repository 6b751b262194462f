/*
 * Resolves a typed identifier to a user through the lookup API, then hands that user to
 * requestUser; a missing token, network error or empty body all end as Failed.
 */
package ro.lorrevel.messenger.data

import android.content.Context

import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

/** Looks a user up by the typed identifier and sends them a contact request. */
internal suspend fun ContactBook.lookupAndRequest(context: Context, identifier: String): ContactBook.SendResult {
    val token = SecureKeyStorage(context).getAuthToken()
        ?: return ContactBook.SendResult.Failed
    val user = try {
        RetrofitClient.api.lookupUser(identifier.trim(), "Bearer $token").let {
            // Inside the inline let, this return exits lookupAndRequest itself, so a 404 skips the
            // elvis below.
            if (it.code() == 404) return ContactBook.SendResult.NotFound
            it.body()
        }
    } catch (e: Exception) {
        // Folding exceptions into null lets the elvis treat them like an empty body.
        null
    } ?: return ContactBook.SendResult.Failed
    return ContactBook.requestUser(context, user.id, user.username, user.public_key)
}
