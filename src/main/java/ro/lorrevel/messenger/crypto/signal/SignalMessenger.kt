package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.PreKeyBundle
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Sesiuni + încriptare/decriptare peste libsignal, cu câte un mutex per contact.
 */
object SignalMessenger {

    const val PROTOCOL_VERSION = 3
    const val CONTROL_PROTOCOL_VERSION = 1

    private val mutexesByContact = ConcurrentHashMap<String, Mutex>()

    /**
     * The same contact always gets the same Mutex, even under concurrent first calls. Entries are
     * never removed.
     */
    fun mutexFor(contactUserId: String): Mutex =
        mutexesByContact.getOrPut(contactUserId) { Mutex() }

    /** Cache server-miss: contactul nu are bundle v3 (404) */
    private val notOnSignalUntil = ConcurrentHashMap<String, Long>()
    /**
     * Removing the cached miss lets the next encrypt to device 1 query the server at once.
     */
    fun markContactOnSignal(contactUserId: String) { notOnSignalUntil.remove(contactUserId) }

    class ContactNotOnSignal : Exception("Contactul nu are încă prekey-uri v3")

    class Encrypted(
        val type: Int,     // MESSAGE(2) | PREKEY_MESSAGE(3)
        val body: ByteArray,
        /** Registration ID-ul destinatarului, din sesiune */
        val registrationId: Int = 0,
    ) {
        val bodyBase64: String get() = android.util.Base64.encodeToString(body, android.util.Base64.NO_WRAP)
        /** Envelope-ul v3 (`v`, `t`) */
        val envelope: String get() = org.json.JSONObject()
            .put("v", PROTOCOL_VERSION).put("t", type).toString()
    }

    /**
     * Sesiune per-device: dacă nu există, o construiește din bundle-ul AL dispozitivului.
     *
     * @param pad — padding MetadataV2 al plaintext-ului
     * @throws ContactNotOnSignal dacă contactul n-are prekey-uri v3
     */
    suspend fun encrypt(
        context: Context,
        userId: String,
        deviceId: Int,
        plaintext: ByteArray,
        pad: Boolean = false,
    ): Encrypted {
        val store = SignalKeyManager.store(context)
            ?: throw IllegalStateException("Fără identitate locală")
        val address = FirSignalStore.address(userId, deviceId)

        // The bundle is fetched only when no session exists. An existing session encrypts without
        // any network call.
        if (!store.containsSession(address)) {
            // Doar device-ul primar (1) are miss-ul de server cache-uit (404 = nu e pe Signal)
            if (deviceId == 1 && (notOnSignalUntil[userId] ?: 0L) > System.currentTimeMillis()) {
                throw ContactNotOnSignal()
            }
            val authToken = SecureKeyStorage(context).getAuthToken()
                ?: throw IllegalStateException("Fără token")
            val response = if (deviceId == 1) {
                RetrofitClient.api.getSignalBundle(userId, "Bearer $authToken")
            } else {
                RetrofitClient.api.getSignalBundleForDevice(userId, deviceId, "Bearer $authToken")
            }
            // A 404 for the primary device caches the miss for 5 minutes (5 * 60_000 = 300000 ms)
            // and throws ContactNotOnSignal. A 404 for any other device throws a plain
            // IllegalStateException and is never cached.
            if (response.code() == 404) {
                if (deviceId == 1) {
                    notOnSignalUntil[userId] = System.currentTimeMillis() + 5 * 60_000
                    throw ContactNotOnSignal()
                }
                throw IllegalStateException("Dispozitivul $deviceId nu mai există")
            }
            // Any non-404 answer for device 1 clears the cached miss, even if the body then turns
            // out unusable.
            if (deviceId == 1) notOnSignalUntil.remove(userId)
            val b = (if (response.isSuccessful) response.body() else null)
                ?: throw IllegalStateException("Bundle v3 indisponibil (HTTP ${response.code()})")

            val prekey = b.preKey
            val bundle = PreKeyBundle(
                b.registrationId,
                deviceId,
                prekey?.keyId ?: -1,
                prekey?.publicKey?.let { ECPublicKey(b64(it)) },
                b.signedPreKey.keyId,
                ECPublicKey(b64(b.signedPreKey.publicKey)),
                b64(b.signedPreKey.signature),
                IdentityKey(ECPublicKey.fromPublicKeyBytes(b64(b.identityKey))),
                b.kyberPreKey.keyId,
                KEMPublicKey(b64(b.kyberPreKey.publicKey)),
                b64(b.kyberPreKey.signature),
            )
            // process verifies the bundle's signatures and throws if they fail, so no session is
            // built from an unsigned bundle.
            SessionBuilder(store, address).process(bundle)
        }

        val cipher = SessionCipher(store, address)
        val payload = if (pad) MetadataV2.pad(plaintext) else plaintext
        val msg = cipher.encrypt(payload)
        return Encrypted(
            type = msg.type,
            body = msg.serialize(),
            registrationId = try {
                store.loadSession(address)?.remoteRegistrationId ?: 0
            } catch (e: Exception) { 0 },
        )
    }

    /** Decriptează și întoarce payload-ul interior (bytes) ai mesajului */
    fun decrypt(
        context: Context,
        senderUserId: String,
        senderDeviceId: Int,
        envelope: String,
        bodyBase64: String,
    ): ByteArray {
        val store = SignalKeyManager.store(context)
            ?: throw IllegalStateException("Fără identitate locală")
        val json = org.json.JSONObject(envelope)
        val type = json.getInt("t")
        val raw = b64(bodyBase64)

        val cipher = SessionCipher(
            store,
            FirSignalStore.address(senderUserId, senderDeviceId)
        )
        val plaintext = when (type) {
            CiphertextMessage.WHISPER_TYPE -> cipher.decrypt(SignalMessage(raw))
            CiphertextMessage.PREKEY_TYPE -> cipher.decrypt(PreKeySignalMessage(raw))
            else -> throw IllegalArgumentException("Tip de mesaj Signal necunoscut: $type")
        }
        return MetadataV2.unpad(plaintext)
    }

    /** Detectare după format (`v:3` = Signal v3) */
    fun isSignalEnvelope(envelope: String?): Boolean {
        if (envelope == null) return false
        return try {
            // optInt gives 0 when "v" is absent, so such an envelope is not Signal. Unparseable
            // JSON also gives false.
            org.json.JSONObject(envelope).optInt("v") == PROTOCOL_VERSION
        } catch (e: Exception) {
            false
        }
    }

    /** Ruperea sesiunii cu TOATE device-urile unui cont */
    fun resetSession(context: Context, contactUserId: String) {
        SignalKeyManager.store(context)?.deleteAllSessions(contactUserId)
    }

    /**
     * Șterge sesiunea cu un singur device; la următorul send se reconstruiește
     * din bundle proaspăt (PreKey handshake).
     */
    fun resetSession(context: Context, userId: String, deviceId: Int) {
        SignalKeyManager.store(context)?.deleteSession(FirSignalStore.address(userId, deviceId))
    }

    /**
     * Decrypts an opaque sync row from one of my own devices. optString gives "" rather than
     * null, so a missing key reaches decrypt as an empty string.
     */
    fun decryptOwnSync(context: Context, me: String, device: Int, row: JSONObject): ByteArray =
        decrypt(context, me, device, row.optString("ratchet_envelope"), row.optString("ciphertext"))

    /**
     * Resets the sessions with each of [owner]'s [stale] devices while holding that user's
     * mutex from [mutexFor].
     */
    suspend fun invalidateSessions(owner: String, stale: List<Int>, context: Context) {
        // Locked once for the whole loop, so nothing under this mutex sees partly reset sessions.
        mutexFor(owner).withLock {
            for (peer in stale) resetSession(context, owner, peer)
        }
    }

    /** Trimite un receipt agregat pentru mesaje primite sealed, tot pe calea sealed. */
    suspend fun sendSealedReceipts(context: Context, senderId: String, kind: String, ids: List<String>) {
        if (ids.isEmpty() || !SealedSender.canSeal(context, senderId)) return
        val receipt = JSONObject().put("k", kind).put("ids", JSONArray(ids)).toString()
        MultiDeviceSender.send(context, senderId, UUID.randomUUID().toString(), receipt.toByteArray(), "receipt", sealedOnly = true)
    }

    private fun myAddress(context: Context): SignalProtocolAddress {
        val userId = SecureKeyStorage(context).getUserId()
            ?: throw IllegalStateException("Nelogat")
        return FirSignalStore.address(userId)
    }

    private fun b64(s: String): ByteArray = android.util.Base64.decode(s, android.util.Base64.NO_WRAP)
}
