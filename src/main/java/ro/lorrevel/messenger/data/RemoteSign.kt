package ro.lorrevel.messenger.data

import android.content.Context
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import ro.lorrevel.messenger.crypto.signal.MultiDeviceSender
import ro.lorrevel.messenger.data.model.DecryptedMessage

/**
 * Request/response routing for signing a received PDF on another of
 * this account's devices: the request goes out through the messenger
 * as an ltt_sign payload and the matching probeRes / signRes reply
 * completes the waiting call.
 */
object RemoteSign {

    sealed class Outcome {
        /** The other device's certificate and the PDF's signature
         *  fields, when answering a probe. */
        data class Ok(val probe: Probe? = null) : Outcome()
        data class Error(val message: String) : Outcome()
    }

    data class Probe(val cert: String, val certId: String?, val fields: List<String>)

    /** What a sign request is for: the decrypted PDF row, the
     *  conversation it belongs to and who asks. */
    data class Request(
        val message: DecryptedMessage,
        val conversationId: String,
        val requester: String,
    )

    // request-id → the waiting round-trip.
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()

    /** Who may ask: a manager or the announcer. */
    fun eligible(): Boolean {
        /**
         * With no signed-in user, nobody is eligible.
         */
        val me = School.me ?: return false
        return me.isManager || me.announcer
    }

    /** True when this row is a PDF attachment with everything needed
     *  to fetch and decrypt it. */
    fun isPdf(m: DecryptedMessage): Boolean =
        m.messageType == "file" &&
            (m.mimeType == "application/pdf" ||
                m.fileName?.endsWith(".pdf", ignoreCase = true) == true) &&
            !m.attachmentPath.isNullOrBlank() &&
            !m.symmetricKeyBase64.isNullOrBlank() &&
            !m.fileNonce.isNullOrBlank()

    val active = MutableStateFlow<Request?>(null)

    /** Open a sign request for a PDF. */
    fun start(message: DecryptedMessage, conversationId: String, requester: String) {
        // This replaces any request already open.
        active.value = Request(message, conversationId, requester)
    }

    /** A probeRes / signRes landed — wake whoever asked for it. */
    fun onReply(o: JSONObject) {
        if (o.optString("op") == "probeRes" || o.optString("op") == "signRes") {
            // Removing before completing means a second reply with the same id finds nothing and
            // is ignored, as is any reply whose id is not pending.
            pending.remove(o.optString("id"))?.complete(o)
        }
    }

    private fun fileJson(m: DecryptedMessage): JSONObject =
        JSONObject()
            .put("path", m.attachmentPath)
            .put("key", m.symmetricKeyBase64)
            .put("nonce", m.fileNonce)
            .put("name", m.fileName ?: "document.pdf")
            .put("mime", "application/pdf")

    /** Send a request to this account's own devices and wait up to
     *  [timeoutMs] for the answer; null when it could not be sent or
     *  no answer arrived. */
    private suspend fun ask(context: Context, payload: JSONObject, timeoutMs: Long): JSONObject? {
        val id = UUID.randomUUID().toString()
        // This writes the routing fields into the caller's payload object.
        payload.put("ltt_sign", 1).put("id", id)
            .put("at", System.currentTimeMillis())
        val deferred = CompletableDeferred<JSONObject>()
        // The deferred is registered before sending so that a reply arriving before the send call
        // returns still finds its waiter.
        pending[id] = deferred
        return try {
            val sent = MultiDeviceSender.sendToOwnDevices(
                context.applicationContext, payload.toString().toByteArray(),
            )
            // A failed send returns null at once instead of waiting out the timeout.
            if (!sent) null else withTimeoutOrNull(timeoutMs) { deferred.await() }
        } finally {
            // This runs on success, timeout, failed send and cancellation, so `pending` never
            // keeps a finished id. A reply arriving after this point is dropped by `onReply`.
            pending.remove(id)
        }
    }

    /** Ask the other device for its certificate and the PDF's
     *  signature fields. */
    suspend fun probe(context: Context, r: Request, noAnswer: String): Outcome {
        val reply = ask(
            context,
            JSONObject().put("op", "probe").put("file", fileJson(r.message)),
            timeoutMs = 30_000L,
        ) ?: return Outcome.Error(noAnswer)
        if (!reply.optBoolean("ok")) {
            // A refusal with a blank or missing error falls back to `noAnswer`.
            return Outcome.Error(reply.optString("error").ifBlank { noAnswer })
        }
        val f = reply.optJSONArray("fields") ?: JSONArray()
        return Outcome.Ok(
            Probe(
                cert = reply.optString("cert"),
                certId = if (reply.isNull("certId")) null else reply.optString("certId"),
                fields = (0 until f.length()).map { f.optString(it) }.filter { it.isNotBlank() },
            ),
        )
    }

    /** Sign remotely with the given PIN; the PIN array is wiped once
     *  the request is built. */
    suspend fun sign(
        context: Context,
        r: Request,
        probe: Probe,
        field: String?,
        pin: CharArray,
        noAnswer: String,
    ): Outcome {
        val payload = JSONObject()
            .put("op", "sign")
            .put("file", fileJson(r.message))
            .put("conv", r.conversationId)
            .put("requester", r.requester)
            .put("field", field ?: JSONObject.NULL)
            .put("certId", probe.certId ?: JSONObject.NULL)
            .put("pin", String(pin))
        // The wipe must stay after the `pin` put, because `String(pin)` copies the characters into
        // the payload first.
        pin.fill('\u0000')
        val reply = ask(context, payload, timeoutMs = 150_000L) ?: return Outcome.Error(noAnswer)
        return if (reply.optBoolean("ok")) Outcome.Ok()
        else Outcome.Error(reply.optString("error").ifBlank { noAnswer })
    }

    /** Last segment of a field's qualified name, without its index. */
    fun shortName(som: String) = som.substringAfterLast('.').substringBefore('[')
}
