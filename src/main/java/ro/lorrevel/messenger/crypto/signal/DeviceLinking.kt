/*
 * Phone-side device linking: it turns a scanned QR into a channel id and browser key, then builds
 * a JSON account snapshot of identity keys, a server link code, group data, access keys, settings
 * and contacts, and encrypts it to the browser's key using ephemeral ECDH, HKDF-SHA256 and
 * AES-GCM. The order in link matters. The link code is fetched first. The history export and
 * upload come next and may fail without stopping the link. The sealed envelope is uploaded last.
 * The history blob has its own random key, and that key reaches the browser only inside the sealed
 * snapshot. The object keeps no mutable state, only constants.
 */
package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.protocol.ecc.Curve
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.DisappearingMessages
import ro.lorrevel.messenger.data.GroupsRepository
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.model.ProvisionEnvelopeBody
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Phone-side half of device linking: parse the browser's QR, seal the
 * account snapshot to the browser's key, and deliver it through the server,
 * optionally together with an encrypted, gzipped message history. The server
 * only receives ciphertext.
 */
object DeviceLinking {

    /**
     * Written as the first byte of every envelope, so the receiver can pick the layout before
     * parsing the rest.
     */
    private const val VERSION: Byte = 1
    /**
     * Used both as the HKDF info and as the GCM associated data, so the browser must supply the
     * same bytes in both places or the tag check fails.
     */
    private val INFO = "Fir provisioning v1".toByteArray(Charsets.UTF_8)
    /**
     * History ciphertexts are bound to different associated data than provisioning envelopes,
     * which keeps the two blob kinds apart.
     */
    private val HISTORY_INFO = "Fir history v1".toByteArray(Charsets.UTF_8)
    /**
     * Applied to each conversation before merging. For example, conversations holding 80, 10 and
     * 50 messages contribute at most 50 + 10 + 50 = 110.
     */
    private const val HISTORY_PER_CONVERSATION = 50
    /**
     * 20 × 1024 × 1024 = 20,971,520. It is compared with a running count of JSON characters before
     * gzip, not with the compressed size.
     */
    private const val HISTORY_MAX_BYTES = 20 * 1024 * 1024

    class LinkRequest(val channelId: String, val browserKey: ECPublicKey)

    /** "fir-link:1:<32-hex channelId>:<base64 browser identity key, no padding>" */
    fun parseQr(contents: String): LinkRequest? {
        if (!contents.startsWith(QR_PREFIX)) return null
        val rest = contents.removePrefix(QR_PREFIX).split(':')
        /**
         * Exactly two fields must remain after the prefix, so an extra colon gives size 3 and is
         * rejected. The channel id must be 32 lowercase hex characters, and uppercase fails the
         * regex.
         */
        if (rest.size != 2 || !rest[0].matches(Regex("^[a-f0-9]{32}$"))) return null
        return try {
            // The key uses the URL-safe alphabet without padding. Any exception from decoding or
            // building the key turns into a null result rather than propagating.
            val keyBytes = Base64.decode(rest[1], Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
            LinkRequest(rest[0], ECPublicKey(keyBytes))
        } catch (_: Exception) {
            null
        }
    }

    /** Envelope layout: version ‖ ephemeralPub ‖ nonce ‖ ct. */
    fun seal(browserKey: ECPublicKey, plaintext: ByteArray): String {
        // A fresh ephemeral pair per call means sealing the same plaintext twice gives different
        // keys and ciphertexts.
        val ephemeral = Curve.generateKeyPair()
        // The browser reaches the same secret from its private key and the ephemeral public key
        // carried in the envelope.
        val shared = ephemeral.privateKey.calculateAgreement(browserKey)
        val key = ByteArray(32)
        // No salt is passed, so the 32-byte AES-256 key depends only on the shared secret and
        // INFO.
        HKDFBytesGenerator(SHA256Digest()).apply {
            init(HKDFParameters(shared, null, INFO))
            generateBytes(key, 0, key.size)
        }
        // A new random 12-byte nonce is drawn per call, and the key is also new per call.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(INFO)
        }
        // For GCM, doFinal appends the 128-bit (16-byte) tag to the end of the ciphertext.
        val ct = cipher.doFinal(plaintext)
        val envelope = byteArrayOf(VERSION) + ephemeral.publicKey.serialize() + nonce
        // Unlike the QR key, the output uses the standard Base64 alphabet with padding, without
        // line breaks.
        return Base64.encodeToString(envelope + ct, Base64.NO_WRAP)
    }

    /**
     * Creates a fresh link code, optionally exports and encrypts the message
     * history, and sends the sealed account envelope. Returns a localized
     * error message, or null on success.
     */
    suspend fun link(context: Context, request: LinkRequest, includeHistory: Boolean = true): String? {
        val keyStorage = SecureKeyStorage(context)
        // Missing credentials end the call before any network request is made.
        val token = keyStorage.getAuthToken()
            ?: return context.getString(R.string.not_signed_in)
        val auth = "Bearer $token"
        val publicKey = keyStorage.getPublicKey()
            ?: return context.getString(R.string.identity_key_missing)
        val privateKey = keyStorage.getPrivateKey()
            ?: return context.getString(R.string.identity_key_missing)

        // Requesting the code before the history export means a 409 (the device limit) returns
        // before any export work is done.
        val codeResponse = RetrofitClient.api.createLinkCode(auth = auth)
        if (!codeResponse.isSuccessful) {
            return if (codeResponse.code() == 409)
                context.getString(R.string.link_max_devices)
            else
                context.getString(R.string.error_server_code, codeResponse.code())
        }
        // A successful response without a body still counts as a generic server error.
        val code = codeResponse.body()?.code
            ?: return context.getString(R.string.error_server)

        // Optional and best-effort: a failure here doesn't block linking the
        // account itself.
        var historyKey: ByteArray? = null
        if (includeHistory) {
            try {
                // A fresh random 32-byte key is made per link attempt and used only for this
                // history blob.
                val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
                // The database reads, gzip and encryption run on the IO dispatcher. The upload
                // follows after this block returns.
                val gzipped = withContext(Dispatchers.IO) {
                    sealHistory(key, buildHistory(context, keyStorage.getUserId().orEmpty()))
                }
                val histResponse = RetrofitClient.api.putProvisionHistory(
                    request.channelId,
                    body = gzipped.toRequestBody("application/octet-stream".toMediaTypeOrNull()),
                    auth = auth
                )
                // The key is kept only after a successful upload, so the snapshot never points at
                // history that didn't arrive. A non-2xx response or an exception leaves historyKey
                // null.
                if (histResponse.isSuccessful) historyKey = key
            } catch (e: Exception) {
                ErrorReporter.report("history_export_failed", e)
            }
        }

        // The link code ties this snapshot to the server-side link slot created above.
        val snapshot = JSONObject()
            .put("v", 1)
            .put("code", code)
            .put("userId", keyStorage.getUserId())
            .put("identityPublic", publicKey)
            .put("identityPrivate", privateKey)
        if (historyKey != null) snapshot.put("historyKey", Base64.encodeToString(historyKey, Base64.NO_WRAP))
        // Group data the browser needs for the phone's current groups.
        snapshot.put("groups2", GroupsV2.linkPayload(context))
        // Sealed sender: the access keys the phone has for its contacts, plus
        // the phone's settings.
        snapshot.put("accessKeys", SealedSender.contactAccessKeys(context))
        snapshot.put("settings", SealedSender.settingsPayload(context))
        // Saved contacts.
        snapshot.put("contacts", ContactBook.snapshot(context))

        val plaintext = snapshot.toString().toByteArray(Charsets.UTF_8)
        // seal base64-encodes the envelope, so the later wipe of plaintext does not affect the
        // result.
        val sealed = seal(request.browserKey, plaintext)
        // Best-effort wipe of the JSON once it's been turned into ciphertext.
        plaintext.fill(0)

        val putResponse = RetrofitClient.api.putProvisionEnvelope(
            request.channelId,
            body = ProvisionEnvelopeBody(sealed),
            auth = auth
        )
        // A 404 means the browser's channel is gone, and a 409 means it already received an
        // envelope. A null result signals success to the caller.
        return when {
            putResponse.isSuccessful -> null
            putResponse.code() == 404 -> context.getString(R.string.link_qr_expired)
            putResponse.code() == 409 -> context.getString(R.string.link_qr_used)
            else -> context.getString(R.string.error_server_code, putResponse.code())
        }
    }

    /**
     * Exports the conversation list and the last [HISTORY_PER_CONVERSATION]
     * messages per conversation (newest first, capped at roughly
     * [HISTORY_MAX_BYTES]) as gzipped JSON.
     */
    private suspend fun buildHistory(context: Context, myUserId: String): ByteArray {
        val db = FirDatabase.getInstance(context)
        val dao = db.messageDao()
        val contacts = ContactsRepository(context).getAllContacts()
        val groups = GroupsRepository(context).getAllGroups()
        // Adding myUserId brings the notes-to-self conversation into the export. distinct drops
        // repeated ids, such as a contact whose id equals the user's own.
        val conversationIds = ((contacts.map { it.userId } + groups.map { it.groupId }) + myUserId).distinct()

        // takeLast keeps the final entries in whatever order getConversation returns. The merged
        // list is then sorted newest first, so the size cap below drops the oldest messages.
        val messages = conversationIds.flatMap { cid ->
            dao.getConversation(cid).takeLast(HISTORY_PER_CONVERSATION)
        }.sortedByDescending { it.timestampMillis }

        val conversations = JSONArray().apply {
            contacts.forEach { c ->
                put(JSONObject().put("id", c.userId).put("type", "direct").put("name", c.username)
                    .put("timers", timersFor(context, c.userId)))
            }
            groups.forEach { g ->
                put(JSONObject().put("id", g.groupId).put("type", "group").put("name", g.name)
                    .put("timers", timersFor(context, g.groupId)))
            }
            // The self conversation is always listed, named with the localized notes-to-self
            // label.
            put(JSONObject().put("id", myUserId).put("type", "direct")
                .put("name", context.getString(R.string.notes_to_self))
                .put("timers", timersFor(context, myUserId)))
        }

        val messagesJson = JSONArray()
        var approxSize = 0
        for (m in messages) {
            // Skipped messages are not added to approxSize.
            if (m.viewOnce) continue // view-once messages are not exported
            // A message without a serverId is exported only in the self conversation, with a local
            // "note-<id>" ref. Elsewhere, continue inside the expression skips it entirely.
            val base = JSONObject()
                .put("ref", m.serverId ?: if (m.contactUserId == myUserId) "note-${m.id}" else continue)
                .put("conv", m.contactUserId)
                .put("group", m.isGroupMessage)
                .put("sender", if (m.isMine) myUserId else m.senderId)
                .put("mine", m.isMine)
                .put("time", m.timestampMillis)
                .put("status", m.status.lowercase())
                .put("edited", m.isEdited)
                .put("deleted", m.isDeleted)
            // Call entries become text with a phone emoji prefix, and unknown types fall back to
            // plain text. File entries carry an empty text and the attachment's path, key and
            // nonce.
            when (m.messageType) {
                "timer" -> base.put("type", "timer").put("text", m.text)
                "call" -> base.put("type", "text").put("text", "📞 " + m.text)
                "file" -> base.put("type", "file").put("text", "").put("file", JSONObject()
                    .put("name", m.fileName ?: "fișier")
                    .put("mime", m.mimeType ?: "application/octet-stream")
                    .put("size", m.fileSize ?: 0L)
                    .put("path", m.attachmentPath)
                    .put("key", m.symmetricKeyBase64)
                    .put("nonce", m.fileNonce)
                    .put("durationMs", m.voiceDurationMs ?: JSONObject.NULL))
                else -> base.put("type", "text").put("text", m.text)
            }
            // The reply ref is the stored replyToMessageId as is, with empty strings standing in
            // for a missing preview or sender.
            if (m.replyToMessageId != null) base.put("reply", JSONObject()
                .put("ref", m.replyToMessageId)
                .put("text", m.replyToPreviewText ?: "")
                .put("sender", m.replyToSenderId ?: ""))
            // Reactions that are not valid JSON are silently left out while the message itself is
            // still exported.
            m.reactionsJson?.let { try { base.put("reactions", JSONObject(it)) } catch (_: Exception) {} }
            approxSize += base.toString().length
            // The check runs after counting, so the message that crosses the cap is left out along
            // with every older one. With 20,971,000 characters counted and a 600-character
            // message, the total reaches 20,971,600 and the loop stops.
            if (approxSize > HISTORY_MAX_BYTES) break
            messagesJson.put(base)
        }

        val out = JSONObject().put("v", 1).put("exportedAt", System.currentTimeMillis())
            .put("conversations", conversations).put("messages", messagesJson)
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        val gz = ByteArrayOutputStream()
        // use closes the gzip stream, which writes the trailer. Reading gz before the close would
        // return truncated output.
        GZIPOutputStream(gz).use { it.write(bytes) }
        return gz.toByteArray()
    }

    /** A conversation's effective-timer segments as [[since, seconds], …]. */
    private fun timersFor(context: Context, conversationId: String): JSONArray {
        val arr = JSONArray()
        for (s in DisappearingMessages.segments(context, conversationId)) {
            // Each segment is written as a two-element array of since and seconds, in the order
            // DisappearingMessages.segments yields them.
            arr.put(JSONArray().put(s.since).put(s.seconds))
        }
        return arr
    }

    /** AES-GCM under the link-specific key: nonce ‖ ct. */
    private fun sealHistory(key: ByteArray, gzipped: ByteArray): ByteArray {
        // The output is nonce (12) ‖ ciphertext ‖ tag (16). GCM adds no padding, so a 1,000-byte
        // gzip becomes 1,028 bytes.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(HISTORY_INFO)
        }
        val ct = cipher.doFinal(gzipped)
        return nonce + ct
    }

    /**
     * parseQr requires this exact prefix, including the version number.
     */
    const val QR_PREFIX = "fir-link:1:"
}
