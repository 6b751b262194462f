/*
 * Runs sealed-sender messaging: it hides the sender from the server inside an encrypted envelope,
 * authenticated by a server-issued sender certificate, and authorizes delivery with the
 * recipient's access key. Keys, certificates, counters and opened rows live in one encrypted
 * preferences file, with entries keyed by my user id so that accounts stay separate. On the send
 * side, `certificate`, `canSeal`, `seal` and `post` run in that order. On the receive side,
 * `inbox` fetches rows, `synthetic`/`open` unseal them into ordinary protocol-3 rows, and receipts
 * are batched back. `maintain` keeps my access key uploaded and shared with contacts, and pushes
 * settings and the contact book to my other devices.
 */
package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.util.LinkedHashSet
import java.util.Optional
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.metadata.SealedSessionCipher
import org.signal.libsignal.metadata.certificate.CertificateValidator
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent
import org.signal.libsignal.internal.Native
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.state.IdentityKeyStore
import retrofit2.Response
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.ContactBackup
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.ConversationPrefs
import ro.lorrevel.messenger.data.RemoteSign
import ro.lorrevel.messenger.data.model.AccessKeyBody
import ro.lorrevel.messenger.data.model.Message
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.network.ServerConfig

/**
 * Sealed sender: the sender is hidden from the server inside the encrypted
 * envelope and authenticated by a server-issued sender certificate; the
 * recipient's access key authorizes the delivery.
 */
object SealedSender {

    /**
     * Number of `inbox` passes in which a row may fail to open before it is acknowledged anyway.
     */
    private const val MAX_OPEN_ATTEMPTS = 3

    /**
     * Rows with this `protocol_version` are sealed, as tested by `isSealed`. `synthetic` rewrites
     * them to version 3.
     */
    const val PROTOCOL = 4
    const val FEATURE = "sealed_sender"
    /**
     * `canSeal` requires this feature, while `maintainLocked` shares the access key with contacts
     * that only advertise `FEATURE`.
     */
    const val FEATURE_V2 = "sealed_sender_v2"
    const val FEATURE_SYNC = "sync_v2"
    // How long opened inbox rows are kept locally.
    private const val KEEP_MS = 30L*24*3600_000

    // -- Certificate/access-key check -----------------------------

    /** The server trust root (public key, base64). */
    private val validator by lazy {
        // Trust-root public key used to validate every sender certificate.
        val trust = ServerConfig.sealedSenderTrustRoot
        // A blank constant leaves `validator` null, which turns off `available()`, `open` and
        // `maintain`.
        if (trust.isBlank()) null
        else CertificateValidator(ECPublicKey(unb64(trust)))
    }
    /**
     * Gate for every sealed path. It is false only when no certificate validator could be built.
     */
    fun available(): Boolean = validator != null

    /**
     * Builds a new handle to the encrypted store on every call, so every read and write goes
     * through the same AES-encrypted file.
     */
    private fun prefs(context: Context) = EncryptedSharedPreferences.create(
        context, "fir_sealed_sender",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    /**
     * NO_WRAP keeps the encoded form on one line, so the same text can be compared directly
     * against stored keys and used as JSON values.
     */
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun unb64(s: String) = Base64.decode(s, Base64.NO_WRAP)

    // -- My context ------------------------------------------------

    // Serializes certificate refreshes.
    private val certMutex = Mutex()

    /** Sender certificate; fetched again when less than an hour of validity remains. */
    suspend fun certificate(context: Context): SenderCertificate? {
        // Holding the lock for the whole refresh means a second concurrent caller finds the
        // certificate the first one cached instead of fetching again.
        certMutex.withLock {
            val userId = SecureKeyStorage(context).getUserId() ?: return null
            val p = prefs(context)
            // Expiry in epoch millis. A missing entry reads as 0, which always fails the freshness
            // test below.
            val exp = p.getLong("cert_exp_$userId", 0)
            val cached = p.getString("cert_$userId", null)
                ?.takeIf { exp - System.currentTimeMillis() > 3_600_000 }
            cached?.let { return try { SenderCertificate(unb64(it)) } catch (e: Exception) { null } }

            val token = SecureKeyStorage(context).getAuthToken() ?: return null
            // A network exception, a non-2xx response or a missing body all end in null, and
            // nothing is cached.
            val resp = try { RetrofitClient.api.sealedCertificate("Bearer $token") } catch (e: Exception) { null }
            val body = if (resp?.isSuccessful == true) resp.body() else null
            body ?: return null
            val cert = try { SenderCertificate(unb64(body.certificate)) } catch (e: Exception) { return null }
            // The cache is written only after the certificate has parsed. The raw base64 is stored
            // and decoded again on each hit.
            p.edit().putString("cert_$userId", body.certificate).putLong("cert_exp_$userId", body.expires).apply()
            return cert
        }
    }

    /**
     * My access key (rotated only on block). The lock keeps two first callers from each making a
     * key, one uploaded and the other kept.
     */
    fun myAccessKey(context: Context): String = synchronized(this) {
        val userId = SecureKeyStorage(context).getUserId() ?: ""
        val p = prefs(context)
        p.getString("ak_$userId", null)?.let { return it }
        // 16 random bytes, which encode to 24 base64 characters. `onAccessKey` checks received
        // keys for the same 16-byte length.
        val fresh = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // `commit` writes synchronously, so a caller that reads right away, such as
        // `ensureAccessKeyUploaded`, sees the same key.
        return b64(fresh).also { p.edit().putString("ak_$userId", it).commit() }
    }

    /** Uploads my access key unless the current one is already on the server. */
    suspend fun ensureAccessKeyUploaded(context: Context): Boolean {
        val userId = SecureKeyStorage(context).getUserId() ?: return false
        val key = myAccessKey(context)
        val p = prefs(context)
        // `ak_up_` holds the last key the server accepted. A match means nothing needs uploading.
        if (p.getString("ak_up_$userId", null) == key) return true
        val token = SecureKeyStorage(context).getAuthToken() ?: return false
        val ok = try { RetrofitClient.api.putAccessKey("Bearer $token", AccessKeyBody(key)).isSuccessful } catch (_: Exception) { false }
        // The uploaded marker is recorded only on success, so a failed upload is retried on the
        // next call.
        if (ok) p.edit().putString("ak_up_$userId", key).apply()
        return ok
    }

    fun rotateAccessKey(context: Context) {
        val userId = SecureKeyStorage(context).getUserId() ?: return
        // Dropping both entries and creating a new key makes the next `ensureAccessKeyUploaded`
        // upload it. `sharedKeyWith` and `failuresWith` compare against the current key, so every
        // contact is offered the new key again and old failure counts stop counting.
        prefs(context).edit().remove("ak_$userId").remove("ak_up_$userId").commit()
        myAccessKey(context)
    }

    /** Payload that shares my access key with a contact. */
    fun accessKeyPayload(context: Context) =
        JSONObject().put("v", 1).put("k", myAccessKey(context)).toString()

    fun contactAccessKey(context: Context, contactUserId: String): String? =
        prefs(context).getString("ck_${SecureKeyStorage(context).getUserId()}_$contactUserId", null)

    fun onAccessKey(context: Context, contactUserId: String, payload: String) {
        // A payload that is not JSON gives an empty key, which the blank check below rejects.
        val k = try { JSONObject(payload).optString("k") } catch (_: Exception) { "" }
        // Only a 16-byte key is stored, matching the size `myAccessKey` generates.
        if (k.isBlank() || unb64(k).size != 16) return
        val p = prefs(context)
        // Contact keys are stored per pair of my user id and the contact's id, so each account has
        // its own set.
        val field = "ck_${SecureKeyStorage(context).getUserId()}_$contactUserId"
        // Receiving the same key again writes nothing and schedules no backup.
        if (p.getString(field, null) == k) return
        p.edit().putString(field, k).apply()
        // A new or changed contact key schedules a contact backup.
        ContactBackup.schedule(context)
    }

    /** All stored contact access keys, keyed by contact user id. */
    fun contactAccessKeys(context: Context): JSONObject {
        val o = JSONObject()
        // Only contacts present in the repository are included. Stored keys for other ids are left
        // out.
        ContactsRepository(context).getAllContacts().forEach { c ->
            contactAccessKey(context, c.userId)?.let { o.put(c.userId, it) }
        }
        return o
    }

    fun forgetContactAccessKey(context: Context, contactUserId: String) {
        prefs(context).edit().remove("ck_${SecureKeyStorage(context).getUserId()}_$contactUserId").apply()
    }

    /** The contact rejected our sealed delivery. After at least 3 rejections
     *  spread over a day or more, the stored key for that contact is dropped. */
    fun onAccessKeyRejected(context: Context, contactUserId: String) {
        val userId = SecureKeyStorage(context).getUserId() ?: return
        val p = prefs(context)
        val now = System.currentTimeMillis()
        // first rejection time: a short burst of rejections alone never drops the key
        val firstAt = p.getLong("ck401_at_${userId}_$contactUserId", 0).takeIf { it > 0 } ?: now
        val n = p.getInt("ck401_n_${userId}_$contactUserId", 0) + 1
        // Worked example: rejections at t0, t0+1h and t0+2h give n=3 but only 2h elapsed, so the
        // counters are kept. A fourth at t0+25h gives n=4 after more than 86,400,000 ms, so the
        // key and both counters are removed.
        if (n >= 3 && now - firstAt >= 86_400_000L) {
            p.edit().remove("ck_${userId}_$contactUserId")
                .remove("ck401_at_${userId}_$contactUserId").remove("ck401_n_${userId}_$contactUserId").apply()
        } else {
            p.edit().putLong("ck401_at_${userId}_$contactUserId", firstAt)
                .putInt("ck401_n_${userId}_$contactUserId", n).apply()
        }
    }

    /** A successful sealed exchange resets the rejection streak. */
    fun onAccessKeyAccepted(context: Context, contactUserId: String) {
        val userId = SecureKeyStorage(context).getUserId() ?: return
        val p = prefs(context)
        // The `contains` check skips a needless write when no streak is recorded.
        if (p.contains("ck401_n_${userId}_$contactUserId"))
            p.edit().remove("ck401_at_${userId}_$contactUserId").remove("ck401_n_${userId}_$contactUserId").apply()
    }

    /** Whether my current access key has already been sent to this contact. */
    fun sharedKeyWith(context: Context, contactUserId: String): Boolean =
        prefs(context).getString("sent2_${SecureKeyStorage(context).getUserId()}_$contactUserId", null) == myAccessKey(context)

    fun markSharedKeyWith(context: Context, contactUserId: String) {
        prefs(context).edit().putString("sent2_${SecureKeyStorage(context).getUserId()}_$contactUserId", myAccessKey(context)).apply()
    }

    // -- Send -------------------------------------------

    /** Should we attempt sealed? (trust root present, the contact's key known, contact supports sealed_sender_v2) */
    suspend fun canSeal(context: Context, contactUserId: String): Boolean {
        // The cheap local checks run first. The suspending feature lookup is reached only when a
        // trust root and the contact's key are both present.
        if (!available() || contactAccessKey(context, contactUserId) == null) return false
        return SignalKeyManager.contactSupports(context, contactUserId, FEATURE_V2)
    }

    /**
     * Seals [message] for the recipient device. [innerType] travels in the
     * group-id field and comes back as message_type on the recipient's side.
     */
    fun seal(
        context: Context,
        recipientUserId: String, deviceId: Int,
        cert: SenderCertificate, innerType: String, message: CiphertextMessage
    ): ByteArray {
        // Throws IllegalStateException when there is no local identity store or no logged-in user.
        val store = SignalKeyManager.store(context) ?: error("Fără identitate locală")
        val myUserId = SecureKeyStorage(context).getUserId() ?: error("Nelogat")
        // Content hint 0. `innerType` is carried as UTF-8 bytes in the optional group-id field,
        // which `open` reads back.
        val usmc = UnidentifiedSenderMessageContent(
            message, cert, 0,
            Optional.of(innerType.toByteArray())
        )
        // Seals as my UUID, with no phone number, as device 1, for the given recipient device
        // address.
        return SealedSessionCipher(store, UUID.fromString(myUserId), null, 1)
            .encrypt(FirSignalStore.address(recipientUserId, deviceId), usmc)
    }

    // -- Receive ----------------------------------------------

    class Opened(
        val senderId: String, val senderDevice: Int,
        val cipherType: Int,  // CiphertextMessage.PREKEY_TYPE/WHISPER_TYPE
        val body: ByteArray, val innerType: String
    )

    /** Unseal blob + certificate validation. null = unexpected / invalid. */
    fun open(context: Context, sealedB64: String, receivedAt: Long): Opened? {
        /**
         * Returns null without any report when there is no trust root or no local store.
         */
        val v = validator ?: return null
        val store = SignalKeyManager.store(context) ?: return null
        return try {
            // Decrypts the outer layer with the local store, yielding the sender certificate and
            // the inner ciphertext.
            val usmc = SealedUsmc.decryptToUsmc(unb64(sealedB64), store)
            val cert = usmc.senderCertificate
            // `validate` throws on a bad signature or an expired certificate. The throw is caught
            // below, reported, and the method returns null.
            v.validate(cert, receivedAt)   // trust root + cert not expired

            val type = usmc.type
            // Only session messages are accepted sealed.
            if (type != CiphertextMessage.PREKEY_TYPE && type != CiphertextMessage.WHISPER_TYPE) return null
            // For prekey messages the embedded identity key must match the sender certificate.
            if (type == CiphertextMessage.PREKEY_TYPE) {
                // The inner prekey message names its own identity key. Requiring it to equal the
                // certificate key ties the session to the sender the certificate vouches for.
                val pre = PreKeySignalMessage(usmc.content)
                if (pre.identityKey.publicKey != cert.key) return null
            }

            // When no group id is present, the inner type defaults to "text".
            Opened(cert.senderUuid, cert.senderDeviceId, type, usmc.content,
                usmc.groupId.map { String(it) }.orElse("text"))
        } catch (e: Exception) {
            ErrorReporter.report("sealed_open_failed", e)
            null
        }
    }

    /**
     * `optInt` yields 0 when the field is missing, so such rows are never treated as sealed.
     */
    fun isSealed(row: JSONObject) = row.optInt("protocol_version") == PROTOCOL

    /** Server timestamp of the row (created_at) in epoch millis; now when missing or unparsable. */
    internal fun serverTime(createdAt: String?): Long {
        // A blank value or the literal "null" falls back to the current time.
        if (createdAt.isNullOrBlank() || createdAt == "null") return System.currentTimeMillis()
        // A space-separated timestamp is turned into ISO form. A value with an offset parses
        // through `OffsetDateTime`. A value with no offset fails there and is then read as UTC by
        // appending "Z". Anything else becomes now.
        val s = createdAt.trim().replace(' ', 'T')
        // PG timestamptz serialization = OffsetDateTime; Instant.parse alone does
        // not accept "+00"/"+00:00", so it is only the fallback.
        return try { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        catch (_: Exception) { try { Instant.parse("${s}Z").toEpochMilli() } catch (_: Exception) { System.currentTimeMillis() } }
    }

    /**
     * Inbox row → "synthetic" row in the usual format (protocol 3 with the
     * unsealed sender). null = could not be opened.
     */
    fun synthetic(context: Context, row: JSONObject): JSONObject? {
        // The row's server time is passed as the receive time, so certificate expiry is judged
        // against when the server stored the row.
        val opened = open(context, row.optString("ciphertext"), serverTime(row.optString("created_at"))) ?: return null
        // Records the row's `ref_id`, or its own id when `ref_id` is blank or "null", so receipts
        // for it can later go back sealed.
        noteSealed(context, row.optString("ref_id").takeIf { it.isNotBlank() && it != "null" } ?: row.optString("id"))
        // Copies the row so the caller's object is not changed.
        return JSONObject(row.toString()).apply {
            put("sender_id", opened.senderId)
            put("sender_device_id", opened.senderDevice)
            put("protocol_version", 3)
            // The envelope carries the inner cipher type, so the normal protocol-3 decrypt path
            // can tell a prekey message from a whisper message.
            put("ratchet_envelope", JSONObject().put("v", 3).put("t", opened.cipherType).toString())
            put("ciphertext", b64(opened.body))
            put("message_type", opened.innerType)
            put("sealed", true)
        }
    }

    // -- Sync datagrams to my own devices.
    //
    // A message meant for my other devices is wrapped with its peer, type,
    // ref and attachment data, and opened again by openSync().
    fun wrapSync(
        peer: String, type: String, refId: String,
        attachmentPath: String?, attachmentSize: Long?, plaintext: ByteArray
    ): ByteArray {
        // Short keys: `t` is the type, `ref` the reference id, `ap` and `as` the attachment path
        // and size (JSON null when absent), and `b` the plaintext decoded as UTF-8.
        val o = JSONObject()
            .put("fir_sync", 1).put("peer", peer).put("t", type).put("ref", refId)
            .put("ap", attachmentPath ?: JSONObject.NULL)
            .put("as", attachmentSize ?: JSONObject.NULL)
            .put("b", String(plaintext))
        return o.toString().toByteArray()
    }
    /**
     * An opaque sync row is one of type "sealed" at protocol 3, sent from and to my own user id,
     * with no group id.
     */
    fun isOpaqueSync(row: JSONObject, myUserId: String?): Boolean =
        myUserId != null && row.optString("message_type") == "sealed" &&
            row.optInt("protocol_version") == 3 && row.optString("sender_id") == myUserId &&
            row.optString("receiver_id") == myUserId &&
            row.optStringOrNull("group_id") == null

    // null for JSON null, blank values and the literal "null".
    private fun JSONObject.optStringOrNull(key: String): String? {
        // Checked first because `optString` on a JSON null returns the text "null".
        if (isNull(key)) return null
        val s = optString(key)
        return if (!s.isBlank() && s != "null") s else null
    }

    /**
     * Inbox → unwrapped plaintext layer (plus the real ref_id). Everything else
     * is acknowledged and returns null.
     */
    suspend fun openSync(context: Context, row: JSONObject): JSONObject? {
        // Without a logged-in user, the row is neither decrypted nor acknowledged.
        val myUserId = SecureKeyStorage(context).getUserId() ?: return null
        // The sending device defaults to 1 when the field is missing.
        val senderDevice = row.optInt("sender_device_id", 1)
        val plain: ByteArray = try {
            // Decryption runs under the per-user mutex from `SignalMessenger`, so it does not race
            // other ratchet updates for my account, and it runs on the IO dispatcher.
            SignalMessenger.mutexFor(myUserId).withLock {
                withContext(Dispatchers.IO) { SignalMessenger.decryptOwnSync(context, myUserId, senderDevice, row) }
            }
        } catch (_: DuplicateMessageException) {
            // A duplicate was already handled, so it is only acknowledged.
            SocketManager.acknowledgeMessage(row.optString("id"))
            return null
        } catch (e: Exception) {
            // Any other failure is reported, triggers session recovery with the sending device,
            // and the row is still acknowledged so it is not redelivered.
            ErrorReporter.report("opaque_sync_decrypt_failed", e)
            // Recover the session with the sending own device.
            withContext(Dispatchers.IO) { SignalKeyManager.sealedSyncFallback(context, myUserId, senderDevice) }
            SocketManager.acknowledgeMessage(row.optString("id"))
            return null
        }
        // Plaintext that is not JSON leaves `meta` null, and the row is acknowledged and dropped
        // at the check below.
        val meta = try { JSONObject(String(plain)) } catch (_: Exception) { null }
        // Remote-sign reply: handed to RemoteSign, not a chat row.
        if (meta?.optInt("ltt_sign") == 1) {
            RemoteSign.onReply(meta)
            SocketManager.acknowledgeMessage(row.optString("id"))
            return null
        }
        // Synced settings: applied to this device, never shown in chat.
        if (meta?.optInt("fir_settings") == 1) {
            applySettings(context, meta)
            SocketManager.acknowledgeMessage(row.optString("id"))
            return null
        }
        // Rows without the sync marker or without a non-empty peer and type are acknowledged and
        // dropped.
        if (meta == null || meta.optInt("fir_sync") != 1 || meta.optStringOrNull("peer") == null
            || meta.optStringOrNull("t") == null) {
            SocketManager.acknowledgeMessage(row.optString("id"))
            return null
        }
        // The returned copy carries the sync fields. The `ref` falls back to the row id, and
        // `remember` persists the copy so later `inbox` calls return it.
        return JSONObject(row.toString()).apply {
            put("sync_peer_id", meta.getString("peer"))
            put("message_type", meta.getString("t"))
            put("ref_id", meta.optStringOrNull("ref") ?: row.optString("id"))
            put("attachment_path", meta.optStringOrNull("ap") ?: JSONObject.NULL)
            put("attachment_size", if (meta.isNull("as")) JSONObject.NULL else meta.optLong("as"))
            put("plain", meta.optString("b"))
            remember(context, this)
        }
    }

    // -- Synced account settings (read receipts, mutes, archived).

    fun settingsPayload(context: Context): JSONObject {
        val s = SecureKeyStorage(context)
        // `ConversationPrefs` returns the mutes and archived blocks as a pair.
        val (mutes, archived) = ConversationPrefs.toSyncJson(context)
        return JSONObject().put("fir_settings", 1)
            .put("readReceipts", s.isReadReceiptsEnabled(s.getUserId() ?: ""))
            .put("mutes", mutes).put("archived", archived)
    }

    // Re-sends the settings and the contact book when the set of my other
    // devices differs from the one of the last successful push.
    private suspend fun syncSettingsToNewDevices(context: Context) {
        val me = SecureKeyStorage(context).getUserId() ?: return
        // Device 1 is excluded and the ids are sorted, so for devices [3, 1, 2] the fingerprint is
        // "2,3". A lookup failure or having no other device skips the whole sync.
        val current = try { DeviceDirectory.devices(context, me).filter { it != 1 }.sorted() }
        catch (_: Exception) { return }
        if (current.isEmpty()) return
        val fp = current.joinToString(",")
        val p = prefs(context)
        // Settings and contact book each keep their own fingerprint, written only after a
        // successful send. A failed send is retried on the next pass and does not block the other.
        if (p.getString("settings_devs_$me", null) != fp) {
            val payload = settingsPayload(context).toString().toByteArray()
            if (MultiDeviceSender.sendToOwnDevices(context, payload))
                p.edit().putString("settings_devs_$me", fp).apply()
        }
        if (p.getString("contacts2_devs_$me", null) == fp) return
        // The contact book is sent only when `MultiDeviceSender.metaV2` reports true for my
        // account.
        if (!MultiDeviceSender.metaV2(context, me)) return
        val payload = ContactBook.snapshot(context).toString().toByteArray()
        if (MultiDeviceSender.sendToOwnDevices(context, payload))
            p.edit().putString("contacts2_devs_$me", fp).apply()
    }

    fun pushSettings(context: Context) {
        // Uses the application context because the coroutine can outlive the caller.
        val app = context.applicationContext
        // Fire-and-forget: errors are swallowed and the stored device fingerprints are not
        // updated.
        receiptScope.launch {
            try {
                // The settings JSON is sent as UTF-8 bytes. A false result is only reported, never
                // thrown, so callers cannot tell whether the sync was sent.
                val payload = settingsPayload(app).toString().toByteArray(Charsets.UTF_8)
                if (!MultiDeviceSender.sendToOwnDevices(app, payload)) {
                    ErrorReporter.report(
                        "settings_sync_not_sent",
                        IllegalStateException("own devices without sync_v2 or offline"),
                    )
                }
            } catch (_: Exception) { }
        }
    }

    fun applySettings(context: Context, o: JSONObject) {
        val s = SecureKeyStorage(context)
        val me = s.getUserId() ?: return
        // A missing or null `readReceipts` value leaves the local setting unchanged.
        if (o.has("readReceipts") && !o.isNull("readReceipts"))
            s.setReadReceiptsEnabled(me, o.optBoolean("readReceipts"))
        // Conversation prefs are only applied when at least one block is present.
        val mutes = o.optJSONObject("mutes")
        val archived = o.optJSONObject("archived")
        // A missing block is passed as null to `applySync`.
        if (mutes != null || archived != null)
            ConversationPrefs.applySync(context, mutes, archived)
    }

    // -- Receipts for sealed messages --------------------------
    //
    // Refs of messages that arrived sealed are remembered locally (last 400),
    // so receipts for them go back the sealed way.
    private val refsLock = Any()
    private fun sealedRefs(context: Context): List<String> {
        // Plain, unencrypted preferences holding only message reference ids.
        val sp = context.getSharedPreferences("fir_sealed_refs", Context.MODE_PRIVATE)
        // Ordered list (refs_v2), preceded by legacy set entries (refs) not in it.
        val ordered = try { JSONArray(sp.getString("refs_v2", "[]")).let { a -> List(a.length()) { a.getString(it) } } }
            catch (_: Exception) { emptyList() }
        // Legacy set entries come first, in the set's own order. For example, legacy {a, b} plus
        // refs_v2 [b, c] gives [a, b, c].
        val legacy = sp.getStringSet("refs", null).orEmpty().filterNot(ordered::contains)
        return legacy + ordered
    }
    /**
     * The lock keeps read-append-write atomic between threads, so concurrent notes are not lost.
     */
    private fun noteSealed(context: Context, refId: String) = synchronized(refsLock) {
        val cur = sealedRefs(context)
        // Keeps the newest 400 refs. Writing also removes the legacy set, so it is merged only
        // once.
        if (refId !in cur) (cur + refId).takeLast(400).let { kept ->
            context.getSharedPreferences("fir_sealed_refs", Context.MODE_PRIVATE).edit()
                .putString("refs_v2", JSONArray(kept).toString()).remove("refs").apply()
        }
    }
    fun wasSealed(context: Context, refId: String?): Boolean = refId != null && refId in sealedRefs(context)

    /**
     * Only text, file and call rows get a "delivered" receipt, addressed by `ref_id` when present
     * and the row id otherwise.
     */
    fun queueDelivered(context: Context, o: JSONObject) {
        if (setOf("text", "file", "call").contains(o.optString("message_type"))) {
            val ref = o.optString("ref_id").takeIf { !it.isBlank() && it != "null" } ?: o.optString("id")
            queueReceipt(context, o.optString("sender_id"), "delivered", ref)
        }
    }

    fun queueReceipt(context: Context, senderId: String, kind: String, refId: String?) {
        // Receipts are queued only for refs recorded by `noteSealed`. Others are left to the
        // normal path.
        if (refId == null || !wasSealed(context, refId)) return
        // Batched per (sender, kind); only the call that creates the batch starts the worker.
        val key = senderId to kind
        var isNew = false
        // `compute` is atomic per key. `isNew` is set only when this call created the set: three
        // calls for the same sender and kind before the worker runs produce one batch of three
        // refs.
        pendingReceipts.compute(key) { _, ex ->
            (ex ?: LinkedHashSet<String>().also { isNew = true }).also { it.add(refId) }
        }
        if (isNew) receiptScope.launch {
            // The worker removes the batch before sending, so a ref queued after the removal
            // starts a new batch and a new worker.
            val refIds = pendingReceipts.remove(key) ?: return@launch
            SignalMessenger.sendSealedReceipts(context, senderId, kind, refIds.toList())
        }
    }

    /**
     * `SupervisorJob` keeps one failed coroutine from cancelling the others in this scope.
     */
    private val receiptScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val pendingReceipts = ConcurrentHashMap<Pair<String, String>, LinkedHashSet<String>>()

    // One maintain() pass at a time; overlapping calls are skipped.
    private val maintainMutex = Mutex()

    /**
     * `lastMaintain` is the time of the last pass that reached every contact. `lastAttempt` is the
     * time of the last pass that got past the throttle.
     */
    private var lastMaintain = 0L
    private var lastAttempt = 0L
    // Hash of the sorted contact ids at the last pass — a change forces a pass.
    private var lastContacts = 0

    suspend fun maintain(context: Context) {
        // `tryLock` means a call that arrives during a running pass returns at once instead of
        // waiting.
        if (!available() || !maintainMutex.tryLock()) return
        try {
            maintainLocked(context)
        } finally {
            // Released in `finally` so an exception in a pass cannot leave maintenance locked.
            maintainMutex.unlock()
        }
    }

    // Uploads my access key and shares it with every contact that supports
    // sealed sender and doesn't have the current key yet.
    private suspend fun maintainLocked(context: Context) {
        // Device sync runs on every call, before the throttle below.
        syncSettingsToNewDevices(context)
        val now = System.currentTimeMillis()
        val contacts = ContactsRepository(context).getAllContacts()
        // Sorting makes the hash independent of contact order.
        val fp = contacts.map { it.userId }.sorted().hashCode()
        val changed = fp != lastContacts
        // With an unchanged contact list, a pass is skipped if one completed within the last hour
        // or one started within the last two minutes. Adding a contact forces a pass either way.
        if (!changed && (now - lastMaintain < 3_600_000L || now - lastAttempt < 120_000L)) return
        // Recorded before the upload, so a failed upload is retried no sooner than two minutes
        // later.
        lastAttempt = now
        if (!ensureAccessKeyUploaded(context)) return
        ProfileCrypto.maintain(context)
        var complete = true
        for (c in contacts) {
            // Skips contacts that already hold the current key or that have failed three times
            // with it.
            if (sharedKeyWith(context, c.userId) || failuresWith(context, c.userId) >= 3) continue
            if (!SignalKeyManager.contactSupports(context, c.userId, FEATURE)) continue
            // The key is sent with `allowSealed = false`, so it always goes unsealed, under a new
            // random reference id and message type "access_key".
            val result = MultiDeviceSender.send(
                context, c.userId, UUID.randomUUID().toString(),
                accessKeyPayload(context).toByteArray(), "access_key", allowSealed = false
            )
            if (result is MultiDeviceSender.Result.Sent) markSharedKeyWith(context, c.userId)
            else if (!gaveUpWith(context, c.userId)) complete = false
        }
        lastContacts = fp
        // `lastMaintain` advances only on a complete pass. Otherwise only the two-minute attempt
        // throttle applies.
        if (complete) lastMaintain = now
    }

    // Failure counter per contact, tied to my current access key.
    private fun gaveUpWith(context: Context, contactUserId: String): Boolean {
        // Stored as "<current key>|<count>". With "K|2" stored, this writes "K|3" and returns
        // true.
        val n = failuresWith(context, contactUserId) + 1
        prefs(context).edit()
            .putString("fail_${SecureKeyStorage(context).getUserId()}_$contactUserId", "${myAccessKey(context)}|$n").apply()
        return n >= 3
    }

    private fun failuresWith(context: Context, contactUserId: String): Int {
        val stored = prefs(context).getString("fail_${SecureKeyStorage(context).getUserId()}_$contactUserId", null)
            ?: return 0
        val parts = stored.split('|')
        // A count recorded under an older key is treated as 0, so rotating the key resets every
        // contact's failures.
        if (parts.getOrNull(0) != myAccessKey(context)) return 0
        return parts.getOrNull(1)?.toIntOrNull() ?: 0
    }

    fun onContactsChanged(context: Context) {
        // Runs asynchronously. If a pass is already running, the `tryLock` in `maintain` skips
        // this one.
        receiptScope.launch { maintain(context) }
    }

    suspend fun onBlocked(context: Context) {
        rotateAccessKey(context)
        // Clearing both timers lets the pass share the new key at once instead of waiting out the
        // throttle.
        lastMaintain = 0L
        lastAttempt = 0L
        maintain(context)
    }

    // -- Sealed inbox --------------------------------------------

    private val inboxMutex = Mutex()
    /**
     * Time of the last successful inbox fetch, used for the 3-second throttle.
     */
    private var lastFetch = 0L
    // Opened inbox rows by message id, persisted per account.
    private val opened = ConcurrentHashMap<String, JSONObject>()
    /**
     * Failed-open counts per row id. They are kept in memory only, so they restart when the
     * process restarts.
     */
    private val openFailures = ConcurrentHashMap<String, Int>()
    /**
     * User id whose opened rows are loaded in `opened`. A different account triggers a reload.
     */
    private var openedFor: String? = null

    private fun loadOpened(context: Context) {
        val userId = SecureKeyStorage(context).getUserId() ?: return
        // Double-checked: the unlocked test skips the lock when the rows are already loaded, and
        // the locked test stops two threads from loading twice.
        if (openedFor == userId) return
        synchronized(opened) {
            if (openedFor == userId) return
            opened.clear()
            val o = try { JSONObject(prefs(context).getString("opened_$userId", null) ?: "{}") }
            catch (_: Exception) { JSONObject() }
            // Rows whose server time is older than `KEEP_MS` (30 days) are dropped while loading,
            // and so disappear at the next save.
            val cutoff = System.currentTimeMillis() - KEEP_MS
            for (id in o.keys()) {
                val row = o.optJSONObject(id) ?: continue
                if (serverTime(row.optString("created_at")) > cutoff) opened[id] = row
            }
            openedFor = userId
        }
    }

    private fun saveOpened(context: Context) {
        val userId = SecureKeyStorage(context).getUserId() ?: return
        val o = JSONObject()
        // The whole map is serialized and rewritten on every save.
        for ((id, row) in opened) o.put(id, row)
        prefs(context).edit().putString("opened_$userId", o.toString()).apply()
    }

    /** Fetches the sealed inbox (at most every 3 s), opens new rows and returns all opened rows. */
    suspend fun inbox(context: Context): List<JSONObject> {
        inboxMutex.withLock {
            loadOpened(context)
            // Calls within 3 s of the last successful fetch return the cached rows without
            // touching the network.
            if (System.currentTimeMillis() - lastFetch < 3000L) return opened.values.toList()
            val token = SecureKeyStorage(context).getAuthToken() ?: return opened.values.toList()
            val raw = try {
                withContext(Dispatchers.IO) {
                    val r = RetrofitClient.api.sealedInbox("Bearer $token")
                    // The response body is closed in `finally` whether or not the call succeeded.
                    try { if (r.isSuccessful) r.body()?.string() else null } finally { r.close() }
                }
            } catch (_: Exception) { null }
            // A failed fetch leaves `lastFetch` unchanged, so the next call tries again right
            // away.
            if (raw == null) return opened.values.toList()
            lastFetch = System.currentTimeMillis()
            val messages = JSONObject(raw).optJSONArray("messages") ?: JSONArray()
            val kept = ArrayList<String>()
            for (i in 0 until messages.length()) {
                val m = messages.getJSONObject(i)
                val id = m.optString("id")
                // Rows already opened are acknowledged again but not reopened.
                if (opened.containsKey(id)) {
                    kept.add(id)
                    continue
                }
                val o = withContext(Dispatchers.IO) { synthetic(context, m) }
                if (o == null) {
                    // Rows that keep failing to open are acknowledged after MAX_OPEN_ATTEMPTS passes.
                    if (validator != null && SignalKeyManager.store(context) != null) {
                        val n = openFailures.merge(id, 1) { a, b -> a + b }
                        // On the third failed pass the counter is cleared and the row is
                        // acknowledged without being opened.
                        if ((n ?: 0) >= MAX_OPEN_ATTEMPTS) {
                            openFailures.remove(id)
                            kept.add(id)
                        }
                    }
                } else {
                    remember(context, o)
                    kept.add(id)
                    queueDelivered(context, o)
                }
            }
            // Acknowledges opened rows, rows already known and rows given up on. Rows still
            // failing stay unacknowledged.
            if (kept.isNotEmpty()) ackKept(token, kept)
            return opened.values.toList()
        }
    }

    private suspend fun ackKept(token: String, ids: List<String>) {
        // At most 200 ids are sent per request. Errors are ignored.
        val body = RequestBody.create("application/json".toMediaTypeOrNull(),
            JSONObject().put("ids", JSONArray(ids.take(200))).toString())
        try {
            withContext(Dispatchers.IO) { RetrofitClient.api.sealedAck("Bearer $token", body).close() }
        } catch (_: Exception) { }
    }

    /**
     * Closes the success body or the error body, whichever the response holds.
     */
    private fun Response<ResponseBody>.close() {
        (if (isSuccessful) body() else errorBody())?.close()
    }

    /**
     * Keyed by the row's `id` and saved right away.
     */
    fun remember(context: Context, row: JSONObject) {
        loadOpened(context)
        opened[row.optString("id")] = row
        saveOpened(context)
    }

    fun alreadyOpened(context: Context, messageId: String): JSONObject? {
        loadOpened(context)
        return opened[messageId]
    }

    fun processed(context: Context, messageIds: Collection<String>) {
        loadOpened(context)
        // Writes to storage only if at least one id was actually present.
        if (opened.keys.removeAll(messageIds.toSet())) saveOpened(context)
    }

    suspend fun pendingSenders(context: Context): List<String> {
        val me = SecureKeyStorage(context).getUserId()
        // Triggers a full `inbox` pass, possibly a network fetch, and keeps only non-sync text,
        // file and call rows.
        return inbox(context)
            .filter { it.optStringOrNull("sync_peer_id") == null && setOf("text", "file", "call").contains(it.optString("message_type")) }
            .map { it.optString("sender_id") }
            .filter { !it.isBlank() && it != me }
            .distinct()
    }

    suspend fun historyFor(context: Context, contactUserId: String): List<Message> =
        inbox(context).filter {
            val peer = it.optStringOrNull("sync_peer_id")
            // `&&` binds tighter than `||`: a non-sync row matches on its sender, and a sync row
            // matches when its peer is the contact.
            peer == null && it.optString("sender_id") == contactUserId || peer == contactUserId
        }.map { o ->
            Message(
                o.optString("id"),
                o.optString("sender_id"),
                o.optString("receiver_id"),
                o.optString("ciphertext"),
                o.optBoolean("delivered"),
                o.optBoolean("seen"),
                o.optString("created_at"),
                o.optString("message_type", "text"),
                o.optString("attachment_path").takeIf { !it.isBlank() && it != "null" },
                if (o.isNull("attachment_size")) null else o.optLong("attachment_size"),
                o.optInt("protocol_version"),
                o.optString("ratchet_envelope"),
                o.optInt("sender_device_id", 1),
                o.optStringOrNull("sync_peer_id"),
                o.optString("ref_id").takeIf { !it.isBlank() && it != "null" },
                o.optStringOrNull("plain")
            )
        }

    /** Sends a sealed envelope; returns the HTTP code (0 on network error) and the parsed reply. */
    suspend fun post(context: Context, receiverId: String, accessKey: String, body: JSONObject): Pair<Int, JSONObject?> {
        // The JSON body is sent as application/json. `MediaType.parse` returns null for a
        // malformed type string.
        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), body.toString())
        return try {
            // The access key is passed as the request's authorization in place of a bearer token.
            val r = withContext(Dispatchers.IO) { RetrofitClient.api.sealedSend(accessKey, requestBody) }
            // The body is read even on error statuses, so callers can inspect the server's reply.
            // Non-JSON text gives null.
            val text = (if (r.isSuccessful) r.body() else r.errorBody())?.string() ?: "{}"
            r.code() to try { JSONObject(text) } catch (_: Exception) { null }
        } catch (_: Exception) {
            // Code 0 means no HTTP exchange completed.
            0 to null
        }
    }

    /**
     * Local helper that wraps `MediaType.parse` for the request bodies built here.
     */
    private fun String.toMediaTypeOrNull(): MediaType? =
        MediaType.Companion.run { this@toMediaTypeOrNull.toMediaTypeOrNull() }

}

/**
 * The first (outer) layer of a sealed message: decrypted with my identity key into the sender
 * certificate and the inner ciphertext, without touching the session.
 */
object SealedUsmc {
    fun decryptToUsmc(sealed: ByteArray, store: IdentityKeyStore): UnidentifiedSenderMessageContent =
        UnidentifiedSenderMessageContent(Native.SealedSessionCipher_DecryptToUsmc(sealed, store))
}
