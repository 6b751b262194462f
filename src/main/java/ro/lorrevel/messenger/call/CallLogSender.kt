/*
 * Records a call with a contact by sending a small JSON payload through MultiDeviceSender and then
 * mirroring it as an outgoing message in the local database. Control runs from send into a
 * background IO coroutine, then to MultiDeviceSender.send, then to saveLocally, which launches its
 * own coroutine for the database write. The per-contact timestamp map is the only shared state.
 */
package ro.lorrevel.messenger.call

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.MultiDeviceSender
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.MessageEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets

/**
 * Sends a call record to a contact as a message with contentType "call" and,
 * once the server has accepted it, stores a matching SENT message in the
 * local conversation with that contact.
 *
 * Repeated calls for the same contact within [DEDUPE_WINDOW_MS] are ignored.
 */
object CallLogSender {

    /** Time of the last send per contact, used to drop duplicate records. */
    private val recentSends = mutableMapOf<String, Long>()
    /**
     * Example: a send at 10_000 followed by one at 14_999 for the same contact is dropped (gap
     * 4_999), while one at 15_000 goes through.
     */
    private const val DEDUPE_WINDOW_MS = 5_000L

    fun send(context: Context, contactUserId: String, callType: String) {
        val now = System.currentTimeMillis()
        // The check and the update happen under one lock, so two simultaneous calls for a contact
        // cannot both pass. The time is stored before sending, so a failed send still blocks
        // retries for the window.
        synchronized(recentSends) {
            val last = recentSends[contactUserId]
            if (last != null && now - last < DEDUPE_WINDOW_MS) return
            recentSends[contactUserId] = now
        }
        val appContext = context.applicationContext
        // Launching returns at once, so the caller gets no result. The job holds the application
        // context rather than the caller's.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val body = JSONObject()
                    .put("callType", callType)
                    .toString()
                val result = MultiDeviceSender.send(
                    context = appContext,
                    contactUserId = contactUserId,
                    UUID.randomUUID().toString(),
                    plaintext = body.toByteArray(Charsets.UTF_8),
                    messageType = "call",
                )
                // Only a Sent result leads to a local copy, and any other result is dropped
                // silently. The server id also becomes the row's id, so the row is keyed by it.
                val serverId = (result as? MultiDeviceSender.Result.Sent)?.serverId
                if (serverId != null) {
                    saveLocally(appContext, contactUserId, serverId, callType, now)
                }
            } catch (_: Exception) {
                // Fire-and-forget; failures are ignored.
            }
        }
    }

    private fun saveLocally(
        context: Context,
        contactUserId: String,
        serverId: String,
        callType: String,
        at: Long,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dao = FirDatabase.getInstance(context).messageDao()
                // The text comes from a string resource chosen by callType: "video" picks one
                // resource and any other value picks the audio one. The display time uses the
                // moment send was called, formatted as HH:mm in the device locale.
                dao.upsert(
                    MessageEntity(
                        id = serverId,
                        contactUserId = contactUserId,
                        senderId = SecureKeyStorage(context).getUserId() ?: "",
                        text = context.getString(
                            if (callType == "video") R.string.call_missed_video
                            else R.string.call_missed_audio
                        ),
                        isMine = true,
                        timestampMillis = at,
                        timestampDisplay = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(at)),
                        status = "SENT",
                        serverId = serverId,
                        messageType = "call",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        "NOT_DOWNLOADED",
                        null,
                    )
                )
            } catch (_: Exception) {
                // Failures to store the local copy are ignored.
            }
        }
    }
}
