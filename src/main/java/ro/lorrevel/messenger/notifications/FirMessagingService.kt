package ro.lorrevel.messenger.notifications

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ro.lorrevel.messenger.call.IncomingCallService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.ui.auth.LoginRequests

class FirMessagingService : FirebaseMessagingService() {

    companion object {
        const val EXTRA_CALL_ACTION = "call_action"
        const val ACTION_INCOMING = "incoming"
        const val EXTRA_FROM_USER_ID = "from_user_id"
        const val EXTRA_FROM_USERNAME = "from_username"
        const val EXTRA_CALL_TYPE = "call_type"
        const val EXTRA_SDP = "sdp"
        const val EXTRA_OPEN_CONTACT_ID = "open_contact_id"
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Logs the type and the field names only, never the values.
        Log.i("FirPush", "type=${message.data["type"]} fields=${message.data.keys.sorted()} " +
            "priority=${message.priority}/${message.originalPriority}")
        val type = message.data["type"]

        // Account-recovery push: a dedicated notification, handled before the chat logic below.
        if (type == "recovery_requested") {
            MessageNotifier.showRecoveryRequested(applicationContext)
            return
        }

        // Account-deletion push: the same kind of dedicated notification.
        if (type == "deletion_requested") {
            MessageNotifier.showDeletionRequested(applicationContext, message.data["dueAt"])
            return
        }

        // A sign-in on another device waits for approval; the push carries the device name.
        if (type == "login_requested") {
            MessageNotifier.showLoginRequested(applicationContext, message.data["deviceName"])
            LoginRequests.changed.tryEmit(Unit)
            return
        }

        // Confirmation that a device was linked (device id + name only).
        if (type == "device_linked") {
            MessageNotifier.showDeviceLinked(
                applicationContext, message.data["deviceId"]?.toIntOrNull() ?: return,
                message.data["deviceName"]
            )
            return
        }

        // Content-free pushes: incoming_call (with a callId) and new_message. Both are resolved
        // with the stored auth token; without one nothing is done.
        val myToken = SecureKeyStorage(applicationContext).getAuthToken() ?: return
        if (type == "incoming_call") {
            val callId = message.data["callId"]
            if (callId != null) {
                // Fetch the real offer; a failed request is reported and no call is shown.
                val offer = try {
                    // runBlocking keeps the request inside onMessageReceived, which Firebase calls
                    // off the main thread, so the call starts before this callback returns.
                    runBlocking { RetrofitClient.api.callOffer(callId, "Bearer $myToken") }
                        .also { r ->
                            if (!r.isSuccessful) ro.lorrevel.messenger.network.ErrorReporter.report(
                                "empty_call_push_offer",
                                IllegalStateException("http=${r.code()}")
                            )
                        }
                        .body()
                } catch (e: Exception) {
                    ro.lorrevel.messenger.network.ErrorReporter.report("empty_call_push_offer", e)
                    null
                }
                if (offer != null) {
                    // A missing type falls back to "audio", and that same value is the one passed
                    // to verifyOffer.
                    val callType = offer.callType ?: "audio"
                    // Reject an offer whose signature does not verify.
                    val sdp = offer.sdp
                    if (sdp != null && ro.lorrevel.messenger.call.CallAuth.verifyOffer(
                            applicationContext, offer.fromUserId, callType, sdp, offer.auth)) {
                        startIncomingCallService(offer.fromUserId, nameFor(offer.fromUserId), callType, sdp)
                    }
                }
            }
        } else if (type == "new_message") {
            val pending = try {
                // A failed or unreadable request leaves this null, so only the sealed-sender queue
                // is used.
                runBlocking { RetrofitClient.api.pendingSenders("Bearer $myToken").body() }
            } catch (e: Exception) { null }
            // Pending contact requests are fetched into the contact book first.
            pending?.contactRequests?.takeIf { it.isNotEmpty() }?.let { requests ->
                try {
                    // A failure here is ignored; notifications are still shown, possibly under a
                    // generic name.
                    runBlocking { ContactBook.fetchPending(applicationContext, requests) }
                } catch (e: Exception) {
                }
            }
            // Senders known only from the local sealed-sender queue are merged in, without duplicates.
            val sealed = try { runBlocking { SealedSender.pendingSenders(applicationContext) } } catch (e: Exception) { emptyList() }
            ((pending?.senders ?: emptyList()) + sealed).distinct()
                .filterNot { ro.lorrevel.messenger.data.ContactBook.isBlocked(applicationContext, it) }
                .forEach { handleNewMessage(it, nameFor(it)) }
        }
    }

    private fun nameFor(userId: String): String {
        // Contacts first, then a group member's contact entry, then a generic name.
        return ro.lorrevel.messenger.data.ContactsRepository(applicationContext).getAllContacts()
            .firstOrNull { it.userId == userId }?.username
            ?: ro.lorrevel.messenger.crypto.signal.GroupsV2.contactFor(applicationContext, userId)?.username
            ?: "cineva"
    }

    private fun handleNewMessage(senderId: String, senderName: String) {
        // Resolve the contact and preview the latest incoming message from local storage.
        // null when there's no contact yet → generic notification.
        val contact = ro.lorrevel.messenger.data.ContactsRepository(applicationContext)
            .getAllContacts().firstOrNull { it.userId == senderId }
            ?: ro.lorrevel.messenger.crypto.signal.GroupsV2.contactFor(applicationContext, senderId)
        // Taken before the preview is loaded, so routedFromSince also sees group messages routed
        // from this sender while that load runs.
        val siblingStart = System.currentTimeMillis()
        if (contact == null) {
            // Only reported; the code continues and shows a notification without a preview.
            ro.lorrevel.messenger.network.ErrorReporter.report(
                "notification_preview_empty", IllegalStateException("path=fcm reason=no_contact")
            )
        }
        val preview = contact?.let {
            runBlocking { ro.lorrevel.messenger.notifications.NotificationPreview.forLatestIncoming(applicationContext, it) }
        }

        // A group message routed from this sender: notify for the group, and stop here unless
        // there is also a direct-message preview.
        GroupsV2.routedFromSince(senderId, siblingStart)?.let { (_, gid, prev) ->
            if (prev != null && !ro.lorrevel.messenger.network.ActiveChatRegistry.isActiveGroup(gid)) {
                val gname = ro.lorrevel.messenger.data.GroupsRepository(applicationContext).getGroup(gid)?.name
                ?: applicationContext.getString(ro.lorrevel.messenger.R.string.group)
                ro.lorrevel.messenger.notifications.MessageNotifier.showNewMessageNotification(
                    applicationContext, gid, "$senderName ($gname)", prev,
                    mentioned = GroupsV2.consumeMention(gid), urgent = GroupsV2.consumeUrgent(gid)
                )
            }
            // Once a group notification has been handled, a direct notification follows only if
            // there is also a direct-message preview; without one, a generic direct notification
            // would duplicate the group one.
            if (preview == null) return
        }
        // Never notify for the chat the user is looking at.
        if (!ro.lorrevel.messenger.network.ActiveChatRegistry.isActive(senderId)) {
            ro.lorrevel.messenger.notifications.MessageNotifier.showNewMessageNotification(
                applicationContext,
                senderId,
                senderName,
                preview?.second,
                preview?.first
            )
        }
    }

    private fun startIncomingCallService(fromUserId: String, fromUsername: String, callType: String, sdp: String?) {
        val intent = Intent(this, IncomingCallService::class.java).apply {
            putExtra(EXTRA_FROM_USER_ID, fromUserId)
            putExtra(EXTRA_FROM_USERNAME, fromUsername)
            putExtra(EXTRA_CALL_TYPE, callType)
            // With no SDP the extra is left out rather than stored as null.
            if (sdp != null) putExtra(EXTRA_SDP, sdp)
        }
        // startForegroundService can throw when the OS refuses a background foreground-service
        // start; fall back to a plain notification instead of crashing.
        try {
            ContextCompat.startForegroundService(this, intent)
        } catch (e: Exception) {
            ro.lorrevel.messenger.network.ErrorReporter.report("fcm_incoming_call_fgs_start_failed", e)
            // This fallback carries no preview and does not start the call UI.
            MessageNotifier.showNewMessageNotification(applicationContext, fromUserId, fromUsername)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Register the fresh token with the server.
        val myToken = SecureKeyStorage(applicationContext).getAuthToken() ?: return
        // The coroutine is not tied to the service lifecycle; a failed save is not retried here.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                RetrofitClient.api.saveFcmToken(
                    ro.lorrevel.messenger.data.model.FcmTokenBody(token),
                    "Bearer $myToken"
                )
            } catch (e: Exception) {
                // Best-effort.
            }
        }
    }
}
