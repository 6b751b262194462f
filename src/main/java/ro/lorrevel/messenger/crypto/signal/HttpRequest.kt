package ro.lorrevel.messenger.crypto.signal

import org.json.JSONObject

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ro.lorrevel.messenger.network.RetrofitClient

/** Sends a request to the backend and returns the status code with the body parsed as JSON, if it is JSON. */
suspend fun httpRequest(
    path: String,
    groupAuth: String?,
    bearer: String?,
    method: String,
    body: JSONObject?,
): Pair<Int, JSONObject?> {
    val req = Request.Builder()
        .url(RetrofitClient.baseUrl + path)
        .apply { groupAuth?.let { header("X-Fir-Group-Auth", it) } }
        .apply { bearer?.let { header("Authorization", "Bearer $it") } }
        .method(method, body?.toString()?.toRequestBody(GroupsV2.JSON))
        .build()
    // use closes the response, which releases its connection.
    return RetrofitClient.http.newCall(req).execute().use { resp ->
        val text = resp.body?.string()
        // A missing or non-JSON body gives null rather than throwing, so callers still get the
        // status code.
        resp.code to text?.let { runCatching { JSONObject(it) }.getOrNull() }
    }
}
