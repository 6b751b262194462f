package ro.lorrevel.messenger.crypto.signal

import ro.lorrevel.messenger.network.RetrofitClient

suspend fun inboxRaw(token: String): String? {
    val resp = RetrofitClient.api.sealedInbox("Bearer $token")
    // Null for a non-2xx status or a missing body. string() can read the body only once.
    return if (resp.isSuccessful) resp.body()?.string() else null
}
