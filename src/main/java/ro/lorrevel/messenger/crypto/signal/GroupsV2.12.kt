package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.UUID

object GroupsV2 {

    /** createdAt-ul ultimului mesaj trimis cu succes. */
    @Volatile
    private var lastCreatedAt: String? = null

    // ─── Control (ne-mesaj) ──────────────────────────────────────────────────

    /** Trimite un control v2. */
    suspend fun sendControl(
        context: Context,
        groupId: String,
        kind: String,
        targetId: String,
        extra: JSONObject.() -> Unit = {},
    ): Boolean {
        val content = JSONObject()
            .put("k", kind)
            .put("id", UUID.randomUUID().toString())
            .put("t", targetId)
        extra(content)
        // The createdAt is dropped here.
        return send(context, groupId, content).first
    }

    suspend fun sendTimer(
        context: Context,
        groupId: String,
        messageId: String,
        payload: String,
    ): Pair<Boolean, String?> {
        val content = JSONObject()
            .put("k", "timer")
            .put("id", messageId)
            .put("b", payload)
        return send(context, groupId, content)
    }

    /** Trimite un fișier al grupului. */
    suspend fun sendFile(
        context: Context,
        groupId: String,
        messageId: String,
        metadataJson: String,
        attachmentPath: String,
        attachmentSize: Long,
    ): Pair<Boolean, String?> {
        val content = JSONObject()
            .put("k", "file")
            .put("id", messageId)
            .put("b", metadataJson)
            .put("ap", attachmentPath)
            .put("as", attachmentSize)
        return send(context, groupId, content, attachmentPath, attachmentSize)
    }

    // ─── Capabilities ────────────────────────────────────────────────────────

    /** true dacă toți membrii grupului (inclusiv eu) suportă meta v2. */
    suspend fun allMetaV2(context: Context, groupId: String): Boolean {
        val rec = get(context, groupId) ?: return false
        val me = myId(context) ?: return false
        val members = (rec.members.map { it.userId } + me).distinct()
        return members.all { MultiDeviceSender.metaV2(context, it) }
    }

    /** Trimite mesajul la toți membrii (minus mine). Returnează (ok, createdAt). */
    private suspend fun send(
        context: Context,
        groupId: String,
        content: JSONObject,
        ap: String? = null,
        asize: Long? = null,
    ): Pair<Boolean, String?> {
        val rec = get(context, groupId) ?: return false to null
        // After leaving the group nothing is sent.
        if (rec.left) return false to null
        val me = myId(context) ?: return false to null
        content.put("fir_g2", 1)
        content.put("g", groupId).put("v", rec.version)
        val bytes = content.toString().toByteArray(Charsets.UTF_8)
        var allOk = true
        var refId: String? = null
        // Own-device sync is requested only for the first recipient, so own devices get one copy.
        // With no other members nothing is sent and (true, null) is returned.
        rec.members.map { it.userId }.filter { it != me }.forEachIndexed { i, uid ->
            val ok = sendOne(context, uid, bytes, withSync = i == 0, ap, asize)
            // refId is the createdAt of the first member that succeeded. It is read right after
            // that member's send. A later failure still makes allOk false.
            if (!ok) allOk = false else if (refId == null) refId = lastCreatedAt
        }
        return allOk to refId
    }

    /** Trimite la un singur membru, cu până la 3 încercări și pauză crescătoare între ele. */
    private suspend fun sendOne(
        context: Context,
        userId: String,
        bytes: ByteArray,
        withSync: Boolean,
        ap: String?,
        asize: Long?,
    ): Boolean {
        repeat(3) { attempt ->
            val msgId = UUID.randomUUID().toString()
            when (
                val result = MultiDeviceSender.send(
                    context, userId, msgId, bytes, "text",
                    ap, asize,
                    withOwnDeviceSync = withSync,
                )
            ) {
                is MultiDeviceSender.Result.Sent -> {
                    lastCreatedAt = result.createdAt
                    return true
                }
                // Not retried, because another attempt cannot change this result.
                MultiDeviceSender.Result.NotOnSignal -> return false
                // Only Failed is retried. The pause grows 1500, 3000, then 4500 ms, and it also
                // runs after the last attempt, so a member that always fails costs about 9 s
                // before false is returned.
                MultiDeviceSender.Result.Failed -> delay(1500L * (attempt + 1))
            }
        }
        return false
    }
}
