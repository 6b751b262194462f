package ro.lorrevel.messenger.crypto.signal

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Unlike the token calls, accessKey is passed as is, with no "Bearer " prefix.
 */
suspend fun sealedSend(accessKey: String, request: RequestBody): Response<ResponseBody> =
    RetrofitClient.api.sealedSend(accessKey, request)
