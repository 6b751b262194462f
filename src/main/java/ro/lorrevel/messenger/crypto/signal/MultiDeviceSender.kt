package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import android.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.SocketManager

// Sends one Signal message to every device a recipient has registered.
//
// When the device list is out of date the server answers "mismatched_devices"
// with the missing, extra and stale devices; the list is corrected and the
// send is retried, up to MAX_ROUNDS times.
object MultiDeviceSender {

    /**
     * Each round is one request. A mismatch uses up a round, and after four the send gives up.
     */
    private const val MAX_ROUNDS = 4
    // Device id that sibling fan-out skips, and the stand-in when the
    // directory lists no devices for a contact.
    const val MY_DEVICE_ID = 1

    sealed class Result {
        /**
         * serverId is null when the server returns no usable id.
         */
        data class Sent(val serverId: String?, val createdAt: String? = null) : Result()
        object NotOnSignal : Result()
        object Failed : Result()
    }

    /** One encrypted copy of a message for a single device. */
    private class Copy(val deviceId: Int, val encrypted: SignalMessenger.Encrypted)

    /**
     * Encrypt [plaintext] for every device of [contactUserId] and submit it.
     * Sending to our own id sends only sync copies to our other devices.
     */
    /**
     * [attachmentPath]/[attachmentSize] are sent along with an attachment.
     *
     * [onlyDevice] narrows the fan-out to one device id.
     *
     * [withSync] fans the send out to the sender's own other devices. On by
     * default.
     */
    /**
     * [sealedOnly] is for sends that have no legacy fan-out: if sealed can't
     * reach a contact they simply don't send.
     */
    suspend fun send(
        context: Context,
        contactUserId: String,
        clientMessageId: String,
        plaintext: ByteArray,
        messageType: String,
        attachmentPath: String? = null,
        attachmentSize: Long? = null,
        onlyDevice: Int? = null,
        withSync: Boolean = true,
        sealedOnly: Boolean = false,
        allowSealed: Boolean = true,
    ): Result {
        val storage = SecureKeyStorage(context)
        /**
         * No stored user id means no identity to send as.
         */
        val myUserId = storage.getUserId() ?: return Result.Failed

        /**
         * Sending to our own id ignores onlyDevice, withSync and sealedOnly.
         */
        if (contactUserId == myUserId) {
            return sendNote(
                context,
                myUserId,
                clientMessageId,
                plaintext,
                messageType,
                attachmentPath,
                attachmentSize,
            )
        }

        /**
         * Per-session types and single-device sends count as resets: they skip the sealed route
         * and send no sync copies to our siblings.
         */
        val isReset = PER_SESSION_TYPES.contains(messageType) || onlyDevice != null

        // Pad only for a contact that supports meta_v2.
        val pad = metaV2(context, contactUserId)
        // The attachment fields go out in the clear only with an unpadded send.
        val aPath = if (pad) null else attachmentPath
        val aSize = if (pad) null else attachmentSize

        // Try the sealed route first, except for per-session and contact
        // messages.
        if (allowSealed && !isReset && messageType != "contact") {
            if (SealedSender.canSeal(context, contactUserId)) {
                when (val r = sendSealed(context, myUserId, contactUserId, clientMessageId,
                    plaintext, messageType, aPath, aSize, withSync, pad,
                    attachmentPath, attachmentSize)) {
                    // sendSealed returns null when the certificate or access key is missing,
                    // sealing throws, the key is rejected, or a conflict is not a device mismatch.
                    null -> { /* fall back to the authed path */ }
                    else -> return r
                }
            }
        }

        /**
         * Reached only when sealing was not possible or fell back, so a sealed-only send fails
         * here instead of going authed.
         */
        if (sealedOnly) return Result.Failed

        var reachable = try {
            // onlyDevice skips the directory lookup. A directory failure fails the whole send.
            onlyDevice?.let { listOf(it) } ?: DeviceDirectory.devices(context, contactUserId)
        } catch (e: Exception) {
            return Result.Failed
        }
        /**
         * An empty directory entry falls back to the single device MY_DEVICE_ID.
         */
        if (reachable.isEmpty()) reachable = listOf(MY_DEVICE_ID)

        // Our own other devices get sync copies unless this is a per-session
        // send or sync is off.
        var mySiblings = try {
            if (isReset || !withSync) {
                emptyList()
            } else {
                DeviceDirectory.devices(context, myUserId).filter { it != MY_DEVICE_ID }
            }
        } catch (e: Exception) {
            return Result.Failed
        }

        // Padding for our siblings is checked only when there are siblings.
        var mySiblingsPad = false
        /**
         * The meta_v2 lookup for our own id runs only when there are siblings to pad for.
         */
        if (mySiblings.isNotEmpty()) {
            mySiblingsPad = metaV2(context, myUserId)
        }

        repeat(MAX_ROUNDS) {
            // A failed encryption for the contact means no usable session, so this reports
            // NotOnSignal. A failure for our siblings is a plain Failed.
            val copies = encryptAll(context, contactUserId, reachable, plaintext, pad)
                ?: return Result.NotOnSignal
            // reachable can become empty when the server lists every device as extra; encryptAll
            // then returns an empty list and the send fails instead of posting nothing.
            if (copies.isEmpty()) return Result.Failed
            // With no siblings this is an empty list, so syncMessages is sent as [].
            val syncCopies = encryptAll(context, myUserId, mySiblings, plaintext, mySiblingsPad)
                ?: return Result.Failed

            val request = JSONObject().apply {
                put("clientMessageId", clientMessageId)
                put("receiverId", contactUserId)
                put("messageType", messageType)
                put("protocolVersion", 3)
                if (aPath != null) put("attachmentPath", aPath)
                if (aSize != null) put("attachmentSize", aSize)
                put("deviceMessages", toJson(copies))
                put("syncMessages", toJson(syncCopies))
            }

            // No response fails the send at once, with no further rounds.
            val response = SocketManager.sendRaw(request) ?: return Result.Failed
            val error = response.optString("error").takeIf { it.isNotBlank() }
            if (error == null) {
                val msgObj = response.optJSONObject("message")
                // ref_id is taken in preference to id. A literal "null" string counts as missing
                // for ref_id only.
                val id = msgObj?.let {
                    // Prefer ref_id, fall back to id.
                    it.optString("ref_id").takeUnless { s -> s.isBlank() || s == "null" }
                        ?: it.optString("id").takeUnless { s -> s.isBlank() }
                }
                val createdAt = msgObj?.optString("created_at")?.takeIf { s -> s.isNotBlank() && s != "null" }
                return Result.Sent(id, createdAt)
            }
            if (error != "mismatched_devices") {
                // Any other error ends this send. "Utilizator blocat" is the
                // normal outcome of a block, so it is not reported.
                if (error != "Utilizator blocat") {
                    ErrorReporter.report(
                        "multi_device_send_refused",
                        IllegalStateException("type=$messageType error=$error"),
                    )
                }
                return Result.Failed
            }

            // The "sync" flag says whether the mismatch concerns our own siblings or the contact's
            // devices. Only that side is corrected.
            val forSelf = response.optBoolean("sync")
            val missing = ints(response.optJSONArray("missingDevices"))
            val extra = ints(response.optJSONArray("extraDevices"))
            val stale = ints(response.optJSONArray("staleDevices"))

            // Drop the stale sessions of whichever side the server flagged
            // before the retry.
            val target = if (forSelf) myUserId else contactUserId
            // Stale entries drop the sessions for those device ids. Bundles and roster are
            // invalidated for the whole user.
            withContext(Dispatchers.IO) {
                if (stale.isNotEmpty()) {
                    SignalMessenger.invalidateSessions(target, stale, context)
                    SignalKeyManager.invalidateBundles(target)
                    SignalKeyManager.invalidateRoster(target)
                }
            }

            if (forSelf) {
                // Extras are removed before missing ids are added. Example: siblings [2, 3], extra
                // [3], missing [4, 2] gives [2, 4].
                val next = (mySiblings - extra.toSet() + missing).distinct().sorted()
                mySiblings = next
                if (next.isNotEmpty()) mySiblingsPad = metaV2(context, myUserId)
                // The sibling list never holds MY_DEVICE_ID, so it is added back before the
                // directory is stored. The contact list is stored as is.
                DeviceDirectory.update(myUserId, next + MY_DEVICE_ID)
            } else {
                val next = (reachable - extra.toSet() + missing).distinct().sorted()
                reachable = next
                DeviceDirectory.update(contactUserId, next)
            }
        }
        /**
         * Reached only after MAX_ROUNDS consecutive device mismatches.
         */
        ErrorReporter.report(
            "multi_device_send_gave_up",
            IllegalStateException("type=$messageType"),
        )
        return Result.Failed
    }

    /**
     * A message to our own id: only sync copies to our other devices. The
     * refId is derived from the clientMessageId, so every retry of one note
     * carries the same refId.
     */
    private suspend fun sendNote(
        context: Context,
        myUserId: String,
        clientMessageId: String,
        plaintext: ByteArray,
        messageType: String,
        attachmentPath: String?,
        attachmentSize: Long?,
    ): Result {
        // nameUUIDFromBytes builds a name-based (MD5) UUID, so the same clientMessageId always
        // yields the same refId and a retried note is not duplicated.
        val refId = UUID
            .nameUUIDFromBytes(("note:$clientMessageId").toByteArray())
            .toString()

        var siblings = try {
            DeviceDirectory.devices(context, myUserId).filter { it != MY_DEVICE_ID }
        } catch (e: Exception) {
            return Result.Failed
        }
        // With no sibling devices there is nothing to send, and the note counts as sent without a
        // server request.
        if (siblings.isEmpty()) return Result.Sent(refId)

        val pad = metaV2(context, myUserId)

        repeat(MAX_ROUNDS) {
            val copies = encryptAll(context, myUserId, siblings, plaintext, pad)
                ?: return Result.Failed

            val request = JSONObject().apply {
                put("clientMessageId", clientMessageId)
                put("receiverId", myUserId)
                put("messageType", messageType)
                put("protocolVersion", 3)
                put("syncOnly", true)
                put("refId", refId)
                if (attachmentPath != null) put("attachmentPath", attachmentPath)
                if (attachmentSize != null) put("attachmentSize", attachmentSize)
                put("syncMessages", toJson(copies))
            }

            val response = SocketManager.sendRaw(request) ?: return Result.Failed
            val error = response.optString("error").takeIf { it.isNotBlank() }
                ?: return Result.Sent(refId)
            // Notes report no error: any error other than a mismatch just fails.
            if (error != "mismatched_devices") return Result.Failed

            // The stale sessions here are our own.
            val stale = ints(response.optJSONArray("staleDevices"))
            withContext(Dispatchers.IO) {
                if (stale.isNotEmpty()) {
                    SignalMessenger.invalidateSessions(myUserId, stale, context)
                    SignalKeyManager.invalidateBundles(myUserId)
                    SignalKeyManager.invalidateRoster(myUserId)
                }
            }
            // Same correction as in send: extras out, missing in, sorted and de-duplicated.
            siblings = (siblings - ints(response.optJSONArray("extraDevices")).toSet() +
                    ints(response.optJSONArray("missingDevices")))
                .distinct()
                .sorted()
            // MY_DEVICE_ID is added back because the sibling list never holds it.
            DeviceDirectory.update(myUserId, siblings + MY_DEVICE_ID)
        }
        return Result.Failed
    }

    /**
     * Asks [contactUserId]'s device [deviceId] to reset its session. The body
     * is the plain marker "reset". Returns whether the server accepted it.
     */
    suspend fun sendResetRequest(
        contactUserId: String,
        deviceId: Int,
        clientMessageId: String,
    ): Boolean {
        val request = JSONObject().apply {
            put("clientMessageId", clientMessageId)
            put("receiverId", contactUserId)
            put("messageType", "session_reset_request")
            // Unlike the other sends, this uses protocol version 1 and a literal marker instead of
            // an encrypted body.
            put("protocolVersion", 1)
            put(
                "deviceMessages",
                JSONArray().put(
                    JSONObject().apply {
                        put("deviceId", deviceId)
                        // The marker is sent as written, not encrypted.
                        put("ciphertext", "reset")
                    },
                ),
            )
        }
        val response = SocketManager.sendRaw(request) ?: return false
        // optString returns "" when "error" is absent, so any response without an error counts as
        // accepted.
        return response.optString("error").isBlank()
    }

    /**
     * The sealed route. Returns null when the caller should fall back to the
     * authed path.
     */
    private suspend fun sendSealed(
        context: Context,
        myUserId: String,
        contactUserId: String,
        clientMessageId: String,
        plaintext: ByteArray,
        messageType: String,
        attachmentPath: String?,
        attachmentSize: Long?,
        withSync: Boolean,
        pad: Boolean,
        syncPath: String?,
        syncSize: Long?,
    ): Result? {
        val certificate = SealedSender.certificate(context) ?: return null
        val accessKey = SealedSender.contactAccessKey(context, contactUserId) ?: return null
        var reachable = try {
            DeviceDirectory.devices(context, contactUserId)
        } catch (e: Exception) {
            return Result.Failed
        }
        // Same fallback as the authed path: an empty directory entry means device MY_DEVICE_ID.
        if (reachable.isEmpty()) reachable = listOf(MY_DEVICE_ID)

        repeat(MAX_ROUNDS) {
            val copies = encryptAll(context, contactUserId, reachable, plaintext, pad)
                ?: return Result.NotOnSignal
            if (copies.isEmpty()) return Result.Failed

            val array = JSONArray()
            for (copy in copies) {
                // Each device's ratchet message is sealed with our certificate.
                val innerMessage: CiphertextMessage = when (copy.encrypted.type) {
                    // In libsignal, type 3 is the PreKey message type. Anything else is parsed as
                    // a regular SignalMessage.
                    3 -> PreKeySignalMessage(copy.encrypted.body)
                    else -> SignalMessage(copy.encrypted.body)
                }
                val sealedBytes: ByteArray = try {
                    withContext(Dispatchers.IO) {
                        SealedSender.seal(
                            context,
                            contactUserId,
                            copy.deviceId,
                            certificate,
                            messageType,
                            innerMessage,
                        )
                    }
                } catch (e: Exception) {
                    // Never fatal: the authed path is the fallback.
                    ErrorReporter.report("sealed_seal_failed", e)
                    // One device that fails to seal drops the sealed route for every device,
                    // including copies already sealed in this round.
                    return null
                }
                array.put(JSONObject().apply {
                    put("deviceId", copy.deviceId)
                    // registrationId is sent only when positive. A zero or negative value leaves
                    // the field out.
                    if (copy.encrypted.registrationId > 0) put("registrationId", copy.encrypted.registrationId)
                    put("ciphertext", Base64.encodeToString(sealedBytes, Base64.NO_WRAP))
                })
            }

            val request = JSONObject().apply {
                put("receiverId", contactUserId)
                put("clientMessageId", clientMessageId)
                // Only text, file and call messages are marked urgent.
                put("urgent", messageType in URGENT_TYPES)
                if (attachmentPath != null) put("attachmentPath", attachmentPath)
                if (attachmentSize != null) put("attachmentSize", attachmentSize)
                put("messages", array)
            }

            // The response body may be null. Only a mismatch needs it.
            val (status, response) = SealedSender.post(context, contactUserId, accessKey, request)
            when {
                status == 200 -> {
                    // The server accepted the access key.
                    SealedSender.onAccessKeyAccepted(context, contactUserId)
                    // Our own other devices get their copies separately,
                    // authed and opaque.
                    val refId = response?.optString("refId")
                        ?.takeUnless { it.isBlank() || it == "null" }
                    if (withSync) {
                        try {
                            // The sync copies carry the original attachment fields, even when
                            // padding left them out of the contact's request.
                            sendSyncCopies(context, myUserId, contactUserId, clientMessageId,
                                plaintext, messageType, syncPath, syncSize, refId)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Never fatal: the contact already has the message.
                            ErrorReporter.report("sealed_sync_copy_failed", e)
                        }
                    }
                    val createdAt = response?.optString("createdAt")
                        ?.takeUnless { it.isBlank() || it == "null" }
                    return Result.Sent(refId, createdAt)
                }
                // After a rejected key, only this message falls back. onAccessKeyRejected records
                // the rejection for this contact.
                status == 401 -> {
                    // The access key was rejected: this message takes the
                    // authed path.
                    SealedSender.onAccessKeyRejected(context, contactUserId)
                    return null
                }
                // A sealed mismatch always concerns the contact. The loop runs again with the
                // corrected list.
                status == 409 && response != null &&
                    response.optString("error") == "mismatched_devices" -> {
                    val missing = ints(response.optJSONArray("missingDevices"))
                    val extra = ints(response.optJSONArray("extraDevices"))
                    val stale = ints(response.optJSONArray("staleDevices"))
                    // Drop stale sessions and correct the device list before
                    // the retry.
                    withContext(Dispatchers.IO) {
                        if (stale.isNotEmpty()) {
                            SignalMessenger.invalidateSessions(contactUserId, stale, context)
                            SignalKeyManager.invalidateBundles(contactUserId)
                            SignalKeyManager.invalidateRoster(contactUserId)
                        }
                    }
                    reachable = (reachable - extra.toSet() + missing).distinct().sorted()
                    DeviceDirectory.update(contactUserId, reachable)
                }
                // Any other conflict drops the cached features before the authed fallback.
                status == 409 -> {
                    // Any other conflict: drop the cached features and fall
                    // back to the authed path.
                    SignalKeyManager.invalidateFeatures(contactUserId)
                    return null
                }
                else -> return Result.Failed
            }
        }
        // Reached only after MAX_ROUNDS sealed device mismatches in a row.
        ErrorReporter.report(
            "sealed_send_gave_up", IllegalStateException("type=$messageType"),
        )
        return Result.Failed
    }

    /**
     * The own-devices copy of a send that went out sealed: one copy per
     * sibling device, sent authed and opaque (no receiverId, messageType or
     * attachment fields). The metadata travels inside the wrapped body.
     */
    private suspend fun sendSyncCopies(
        context: Context,
        myUserId: String,
        contactUserId: String,
        clientMessageId: String,
        plaintext: ByteArray,
        messageType: String,
        attachmentPath: String?,
        attachmentSize: Long?,
        refId: String?,
    ) {
        val devices = try {
            DeviceDirectory.devices(context, myUserId).filter { it != MY_DEVICE_ID }
        } catch (e: Exception) {
            return
        }
        if (devices.isEmpty()) return  // no other devices
        // Without a server refId the siblings could not link their copy to the sent message, so no
        // sync copy is sent.
        if (refId == null) return

        // Our siblings must support sync_v2.
        if (!SignalKeyManager.contactSupports(context, myUserId, "sync_v2")) return

        // The message and its metadata, wrapped for our siblings.
        val wrapped = SealedSender.wrapSync(
            contactUserId, messageType, refId, attachmentPath, attachmentSize, plaintext,
        )
        // Padding depends on our own meta_v2 support, since the copies go only to our siblings.
        val copies = encryptAll(context, myUserId, devices, wrapped,
            pad = metaV2(context, myUserId)) ?: return
        val request = JSONObject().apply {
            // The sync request gets its own random clientMessageId and a fixed "text" type. The
            // real type travels inside the wrapped body.
            put("clientMessageId", UUID.randomUUID().toString())
            put("messageType", "text")
            put("protocolVersion", 3)
            put("opaque", true)
            put("syncMessages", toJson(copies))
        }
        // The response is not read. Any sync failure leaves the contact's send counted as sent.
        SocketManager.sendRaw(request)
    }

    /**
     * Sends [plaintext] as an opaque sync copy to our own other devices.
     * True when it was sent or there was no other device to send to.
     */
    suspend fun sendToOwnDevices(context: android.content.Context, plaintext: ByteArray): Boolean {
        val myUserId = SecureKeyStorage(context).getUserId() ?: return false
        val devices = try {
            DeviceDirectory.devices(context, myUserId).filter { it != MY_DEVICE_ID }
        } catch (e: Exception) {
            return false
        }
        // With no siblings there is nothing to send, which counts as success.
        if (devices.isEmpty()) return true  // nothing to fan out to
        // Our siblings must support sync_v2.
        if (!SignalKeyManager.contactSupports(context, myUserId, "sync_v2")) return false
        val copies = encryptAll(context, myUserId, devices, plaintext,
            pad = metaV2(context, myUserId)) ?: return false
        val request = JSONObject().apply {
            put("clientMessageId", UUID.randomUUID().toString())
            put("messageType", "text")
            put("protocolVersion", 3)
            put("opaque", true)
            put("syncMessages", toJson(copies))
        }
        // The response is not read: true means the request was handed to the socket.
        SocketManager.sendRaw(request)
        return true
    }

    /** Whether [userId] supports meta_v2. */
    suspend fun metaV2(context: android.content.Context, userId: String): Boolean =
        SignalKeyManager.contactSupports(context, userId, "meta_v2")

    /**
     * Encrypts [plaintext] for each of [devices] under the user's mutex, in sorted order. Null
     * when the contact isn't on Signal (see [SignalMessenger.ContactNotOnSignal]); any other
     * per-device failure is reported, that device's session is reset and the device is skipped.
     */
    private suspend fun encryptAll(
        context: Context,
        userId: String,
        devices: List<Int>,
        plaintext: ByteArray,
        pad: Boolean = false,
    ): List<Copy>? {
        // An empty device list gives an empty result without taking the lock. It never gives null.
        if (devices.isEmpty()) return emptyList()
        // Encryption for one user is serialized by that user's mutex, so session state for its
        // devices is not updated from two sends at once.
        val mutex = SignalMessenger.mutexFor(userId)
        mutex.withLock {
            // Encryption runs on the IO dispatcher.
            return withContext(Dispatchers.IO) {
                val copies = ArrayList<Copy>()
                // Sorting makes copy order independent of the caller's list order.
                for (deviceId in devices.sorted()) {
                    try {
                        val encrypted = SignalMessenger.encrypt(context, userId, deviceId, plaintext, pad)
                        copies.add(Copy(deviceId, encrypted))
                    } catch (_: SignalMessenger.ContactNotOnSignal) {
                        // Drops any copies already made. This catch must stay before the generic
                        // one, which would otherwise catch it.
                        return@withContext null
                    } catch (e: Exception) {
                        ErrorReporter.report("signal_encrypt_failed", e)
                        // Failed devices are skipped, so the result may be shorter than devices,
                        // or empty.
                        SignalMessenger.resetSession(context, userId, deviceId)
                    }
                }
                copies
            }
        }
    }

    private fun toJson(copies: List<Copy>): JSONArray {
        val arr = JSONArray()
        for (copy in copies) {
            arr.put(JSONObject().apply {
                put("deviceId", copy.deviceId)
                if (copy.encrypted.registrationId > 0) {
                    put("registrationId", copy.encrypted.registrationId)
                }
                put("ciphertext", copy.encrypted.bodyBase64)
                put("ratchetEnvelope", copy.encrypted.envelope)
            })
        }
        return arr
    }

    private fun ints(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        // org.json getInt throws on an entry that is not a number.
        return (0 until arr.length()).map { arr.getInt(it) }
    }

    /**
     * Sends of these types are per session: no sealed route, no sync copies.
     */
    private val PER_SESSION_TYPES = setOf(
        "session_reset_request",
        "kt_gossip",
    )

    // Message types a sealed send marks as urgent.
    private val URGENT_TYPES = setOf("text", "file", "call")

}
