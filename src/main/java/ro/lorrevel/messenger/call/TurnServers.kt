/*
 * Fetches TURN credentials from the calls server on the IO dispatcher, using the stored auth token
 * as a bearer header, and builds one WebRTC ICE server per returned URL, all sharing one username
 * and password.
 */
package ro.lorrevel.messenger.call

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.PeerConnection
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.ServerConfig

/**
 * Preia credentialele TURN de pe server și le convertește în IceServer-e WebRTC.
 * La orice eșec (fără token, răspuns diferit de 200, eroare de rețea/JSON) întoarce o listă goală.
 */
suspend fun fetchTurnServers(context: Context): List<PeerConnection.IceServer> = withContext(Dispatchers.IO) {
    // Declared outside the try so the finally block can still disconnect after an early return or
    // a thrown parse error.
    var conn: HttpURLConnection? = null
    try {
        val token = SecureKeyStorage(context).getAuthToken() ?: return@withContext emptyList()
        conn = (URL(ServerConfig.callsUrl + "/calls/turn-credentials")
            .openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 8000
            readTimeout = 8000
        }
        if (conn.responseCode != 200) return@withContext emptyList()
        val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        // Every URL gets the same credentials, so a two-entry "urls" array yields two ICE servers.
        val urls = json.getJSONArray("urls")
        val username = json.getString("username")
        val password = json.getString("password")
        (0 until urls.length()).map { i ->
            PeerConnection.IceServer.builder(urls.getString(i))
                .setUsername(username)
                .setPassword(password)
                .createIceServer()
        }
    } catch (_: Exception) {
        emptyList()
    } finally {
        // Runs on every path, including the empty-list returns.
        conn?.disconnect()
    }
}
