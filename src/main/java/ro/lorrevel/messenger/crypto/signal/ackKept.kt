package ro.lorrevel.messenger.crypto.signal

import okhttp3.RequestBody
import ro.lorrevel.messenger.network.RetrofitClient

suspend fun ackKept(token: String, body: RequestBody) {
    // The token is sent as a Bearer credential, and the raw response goes straight to
    // SealedSender.close.
    SealedSender.close(RetrofitClient.api.sealedAck("Bearer $token", body))
}
