package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Trimite un receipt agregat, cu întârziere, ca batching. */
suspend fun SealedSender.sendQueuedReceipts(
    key: Pair<String, String>, context: Context, senderId: String, kind: String,
) {
    // Waiting two seconds lets receipts queued under the same key meanwhile go out together in one
    // message.
    delay(2_000)
    // Removing the batch means a later call for this key finds nothing and returns.
    val ids = pendingReceipts.remove(key)?.toList() ?: return
    if (ids.isEmpty() || !canSeal(context, senderId)) return
    val receipt = JSONObject().put("k", kind).put("ids", JSONArray(ids)).toString()
    MultiDeviceSender.send(context, senderId, UUID.randomUUID().toString(), receipt.toByteArray(), "receipt", skipFanout = true)
}
