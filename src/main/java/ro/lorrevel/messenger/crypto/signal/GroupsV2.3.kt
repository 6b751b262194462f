package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.signal.libsignal.protocol.ServiceId
import org.signal.libsignal.zkgroup.ServerPublicParams
import org.signal.libsignal.zkgroup.auth.AuthCredentialWithPni
import org.signal.libsignal.zkgroup.auth.AuthCredentialWithPniResponse
import org.signal.libsignal.zkgroup.auth.ClientZkAuthOperations
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher
import org.signal.libsignal.zkgroup.groups.GroupMasterKey
import org.signal.libsignal.zkgroup.groups.GroupSecretParams
import org.signal.libsignal.zkgroup.groups.UuidCiphertext
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.Contact

/**
 * Groups v2 peste zkgroup (libsignal-client): fiecare grup are propria cheie
 * principală (32 octeți), din care se derivă id-ul grupului și cifrurile pentru
 * membri și pentru starea grupului.
 */
internal object GroupsV2 {

    private val random = SecureRandom()
    private val credentialMutex = Mutex()

    /** Contactul membru cu id-ul dat, dacă există. */
    fun contactFor(context: Context, userId: String): Contact? =
        memberContacts(context).firstOrNull { it.userId == userId }

    // ------------------------------------------------------------- criptografie

    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
    /** Id base64url, fără padding și fără rupere de linie. */
    private fun urlId(b: ByteArray): String =
        Base64.encodeToString(b, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)

    /**
     * The master key must decode to the 32 bytes that newMasterKey produces.
     */
    private fun secret(masterKey: String) = GroupSecretParams.deriveFromMasterKey(GroupMasterKey(unb64(masterKey)))

    private fun newMasterKey(): String = b64(ByteArray(32).also { random.nextBytes(it) })

    /**
     * The id is derived only from the master key, so every holder of the key computes the same id.
     */
    private fun groupIdOf(masterKey: String): String =
        urlId(secret(masterKey).publicParams.groupIdentifier.serialize())

    private fun encryptMember(masterKey: String, userId: String): String =
        b64(ClientZkGroupCipher(secret(masterKey))
            .encrypt(ServiceId.Aci(UUID.fromString(userId)))
            .serialize())

    /**
     * Returns null if decryption fails or the ciphertext holds a service id that is not an ACI.
     */
    private fun decryptMember(masterKey: String, ciphertext: String): String? =
        try {
            (ClientZkGroupCipher(secret(masterKey))
                .decrypt(UuidCiphertext(unb64(ciphertext)))
                    as? ServiceId.Aci)?.rawUUID?.toString()
        } catch (_: Exception) { null }

    /** Starea grupului ca JSON, completată cu spații până la un multiplu de 256 de
     * octeți (ca lungimea să nu trădeze conținutul), criptată cu cheia grupului. */
    private fun encryptState(masterKey: String, state: JSONObject): String {
        // Pads with one-byte ASCII spaces up to the next multiple of 256, e.g. 300 bytes gets 212
        // spaces to make 512. Exactly 256 bytes gets none, because of the outer modulo.
        val json = state.toString().let { s -> s + " ".repeat((256 - s.toByteArray().size % 256) % 256) }
        return b64(ClientZkGroupCipher(secret(masterKey)).encryptBlob(json.toByteArray()))
    }

    /**
     * Returns null for a wrong key, a corrupt blob, or invalid JSON.
     */
    private fun decryptState(masterKey: String, blob: String): JSONObject? =
        try {
            // trim() removes the padding spaces added by encryptState.
            JSONObject(String(
                ClientZkGroupCipher(secret(masterKey)).decryptBlob(unb64(blob)),
            ).trim())
        } catch (_: Exception) { null }

    // ------------------------------------------------------- certificate & server

    /** Parametrii publici zkgroup ai serverului, memorați într-o preferință. */
    private suspend fun serverPublic(context: Context): ServerPublicParams {
        val p = prefs(context)
        p.getString("server_public", null)?.let { return ServerPublicParams(unb64(it)) }
        val (code, response) = http("GET", "groups2/params")
        // optString yields an empty string for a missing field, and isNullOrBlank also covers a
        // null response.
        val b64 = response?.optString("serverPublicParams").takeIf { code == 200 && !it.isNullOrBlank() }
            ?: error("groups2/params HTTP $code")
        val out = ServerPublicParams(unb64(b64))
        // Sincron: commit(), nu apply().
        p.edit().putString("server_public", b64).commit()
        return out
    }

    private const val DAY = 86400L

    /** Prezentarea zkgroup a certificatului de azi, pentru grupul cu cheia dată. */
    private suspend fun presentation(context: Context, masterKey: String): String {
        val today = todaysCredential(context)
        val presentation =
            ClientZkAuthOperations(serverPublic(context)).createAuthCredentialPresentation(random, secret(masterKey), today)
        return b64(presentation.serialize())
    }

    /** Certificatul zkgroup pentru ziua de azi. Certificatele primite de la server
     * sunt memorate în preferințe, câte unul pe zi; [credentialMutex] împiedică
     * cererile concurente. */
    private suspend fun todaysCredential(context: Context): AuthCredentialWithPni {
        // A second caller waits here and then finds the credential the first caller cached,
        // instead of fetching again.
        return credentialMutex.withLock {
            val identity = myId(context) ?: error("Nelogat")
            // Floors the current epoch seconds to UTC midnight, e.g. 1000000 gives 950400. Cache
            // keys and the comparison with redemptionTime use this value, so both must use the
            // same day unit.
            val day = System.currentTimeMillis() / 1000 / DAY * DAY
            val p = prefs(context)
            // This return leaves the function from inside withLock, and the mutex is still
            // released.
            p.getString("cred_${identity}_$day", null)?.let { return AuthCredentialWithPni(unb64(it)) }
            (SecureKeyStorage(context).getAuthToken() ?: error("Fără token"))
                .let { jwt ->
                    val (code, response) = http("GET", "groups2/credentials", bearer = jwt)
                    if (code != 200 || response == null) error("groups2/credentials HTTP $code")
                    val params = serverPublic(context)
                    val salt = unb64(response.getString("salt"))
                    val responses = response.getJSONArray("credentials")

                    // Stale days for this identity are dropped in the same commit that stores the
                    // new batch.
                    val editor = p.edit().also { e ->
                        // Șterge certificatele salvate anterior pentru acest utilizator.
                        p.all.keys.filter { it.startsWith("cred_${identity}_") }.forEach(e::remove)
                    }
                    var today: AuthCredentialWithPni? = null
                    for (i in 0 until responses.length()) {
                        val r = responses.getJSONObject(i)
                        val day2 = r.getLong("redemptionTime")
                        val credential = ClientZkAuthOperations(params)
                            .receiveAuthCredentialWithoutPni(
                                ServiceId.Aci(UUID.fromString(identity)), salt, day2,
                                AuthCredentialWithPniResponse(r.getString("credential").let(::unb64)),
                            )
                        editor.putString("cred_${identity}_$day2", b64(credential.serialize()))
                        if (day2 == day) today = credential
                    }
                    // Sincron: commit(), nu apply().
                    editor.commit()
                    // Throws if the batch has no entry for today. The other days are still cached
                    // by the commit above.
                    today ?: error("Fără certificat pt. azi")
                }
        }
    }

    // --------------------------------------------------------------- http

    private suspend fun http(
        method: String,
        path: String,
        body: JSONObject? = null,
        groupAuth: String? = null,
        bearer: String? = null,
    ): Pair<Int, JSONObject?> = withContext(Dispatchers.IO) {
        val base = ServerConfig.defaultHttpUrl()
        val conn = URL("${base.trimEnd('/')}/$path").openConnection() as HttpURLConnection
        // If both groupAuth and bearer are given, the Bearer value replaces the Basic one, because
        // setRequestProperty overwrites the header.
        if (groupAuth != null)
            conn.setRequestProperty("Authorization", "Basic $groupAuth")
        if (bearer != null)
            conn.setRequestProperty("Authorization", "Bearer $bearer")
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Reading responseCode is what sends the request.
        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.readText()
        conn.disconnect()
        // A blank body becomes null. A non-JSON body throws JSONException.
        code to text?.ifBlank { null }?.let { JSONObject(it) }
    }
}
