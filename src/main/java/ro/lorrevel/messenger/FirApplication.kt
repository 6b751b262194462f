package ro.lorrevel.messenger

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.call.CallAuth
import ro.lorrevel.messenger.call.IncomingCallService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.DeviceDirectory
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.crypto.signal.KeyMaintenanceWorker
import ro.lorrevel.messenger.crypto.signal.SignalKeyManager
import ro.lorrevel.messenger.data.AttachmentStore
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.DisappearingWorker
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.i18n.AppLanguage
import ro.lorrevel.messenger.network.ActiveChatRegistry
import ro.lorrevel.messenger.network.DirtyContactsTracker
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.PresenceTracker
import ro.lorrevel.messenger.network.SessionManager
import ro.lorrevel.messenger.network.SocketKeepAliveService
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.network.optStringOrNull
import ro.lorrevel.messenger.notifications.MessageNotifier
import ro.lorrevel.messenger.notifications.NotificationPreview
import ro.lorrevel.messenger.scan.DocumentScan
import ro.lorrevel.messenger.ui.auth.LoginRequests
import ro.lorrevel.messenger.ui.chat.ChatViewModel
import ro.lorrevel.messenger.ui.common.ChatAppearance

class FirApplication : Application() {

    override fun attachBaseContext(base: Context) {
        // Wrapping the base context before onCreate makes resource lookups, including getString
        // for notification text, use the chosen app language.
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        val ctx = applicationContext
        // Crash reporter first, so failures in the later init steps below can be reported.
        ErrorReporter.init(ctx)
        // Schedule the disappearing-messages worker.
        // A failure here must not skip the rest of startup.
        try { DisappearingWorker.schedule(ctx) } catch (e: Exception) {
            ErrorReporter.report("disappearing_schedule_failed", e)
        }
        // Drop leftover document-scan files (best-effort).
        Thread { try { DocumentScan.cleanup(ctx) } catch (e: Exception) {} }.start()
        // Schedule the key maintenance worker.
        // A failure here must not skip the rest of startup.
        try { KeyMaintenanceWorker.schedule(ctx) } catch (e: Exception) {
            ErrorReporter.report("key_maintenance_schedule_failed", e)
        }
        SessionManager.init(ctx)
        ChatAppearance.load(ctx)
        PresenceTracker.init(ctx)
        // Make sure every long-lived key is ready whenever a session exists.
        // Fire-and-forget with a crash guard so a failure here never blocks
        // app startup.
        run {
            val storage = SecureKeyStorage(ctx)
            val token = storage.getAuthToken()
            val userId = storage.getUserId()
            // Key setup is skipped entirely when no token or user id is stored.
            if (token != null && userId != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    try { SignalKeyManager.ensureAll(ctx, token, userId) } catch (e: Exception) {}
                }
            }
        }
        // Pre-load the Room database on a background thread so the first
        // access from the UI doesn't have to open it.
        Thread {
            try {
                // Both startup threads block on dbStartupDispatcher, which keeps the main thread
                // free.
                kotlinx.coroutines.runBlocking(ro.lorrevel.messenger.data.local.dbStartupDispatcher) {
                    val db = FirDatabase.getInstance(ctx)
                    db.messageDao().getLatestMessagePerContact()
                }
            } catch (e: Exception) { /* best-effort warm-up */ }
        }.start()
        // Move cached attachments into the attachment store and sweep orphans.
        // Crash-guarded.
        Thread {
            try {
                kotlinx.coroutines.runBlocking(ro.lorrevel.messenger.data.local.dbStartupDispatcher) {
                    AttachmentStore.migrateFromCache(ctx)
                    AttachmentStore.sweepOrphans(ctx)
                }
                // Encrypt any attachments still stored in plaintext.
                AttachmentStore.encryptExisting(ctx)
                // Drop capture and temp-scan files older than 1h.
                sweepCaptures(ctx)
            } catch (e: Exception) {
                // Best-effort migration — report it so it isn't silently lost.
                ErrorReporter.report("attachments_migration_failed", e)
            }
        }.start()
        // Callbacks are assigned before the keep-alive service starts at the end of onCreate, so
        // socket events from it find them set.
        SocketManager.onRecoveryRequested = {
            MessageNotifier.showRecoveryRequested(ctx)
        }
        // Hand the socket layer an app context, then surface deletion requests
        // as notifications.
        SocketManager.appContext = ctx
        SocketManager.onDeletionRequested = { info ->
            MessageNotifier.showDeletionRequested(ctx, info)
        }
        // A sign-in was requested from another device: post a notification and
        // ping the login requests screen so it refreshes.
        SocketManager.onLoginRequested = { requestId ->
            MessageNotifier.showLoginRequested(ctx, requestId)
            LoginRequests.changed.tryEmit(Unit)
        }
        // Multi-device: our linked-device set changed. Drop the cached directory
        // so the next fan-out re-fetches, and post a notice when devices were added.
        SocketManager.onDevicesChanged = { data ->
            val uid = SecureKeyStorage(ctx).getUserId()
            if (uid != null) DeviceDirectory.invalidate(uid)
            val added = data?.optInt("added", 0) ?: 0
            if (added > 0) {
                MessageNotifier.showDeviceLinked(ctx, added, data?.optStringOrNull("name"))
            }
        }
        // Multi-device read-state: another of our linked devices read these
        // conversations. Advance the local read marker for each and withdraw
        // its notification.
        SocketManager.addReadSyncListener { data ->
            val keys = SecureKeyStorage(ctx)
            // Read-sync packets are ignored while no user is signed in.
            val uid = keys.getUserId() ?: return@addReadSyncListener
            val convs = data.optJSONArray("conversations") ?: return@addReadSyncListener
            // With no readAt in the packet the local clock is used, so the marker still advances.
            val serverReadAt = data.optLong("readAt", System.currentTimeMillis())
            for (i in 0 until convs.length()) {
                val senderId = convs.optString(i).takeIf { it.isNotBlank() } ?: continue
                // Only advance the marker — never go backwards on a late packet.
                val prev = keys.getConversationLastReadAt(uid, senderId)
                // Example: a stored marker of 1000 with a packet readAt of 900 stays 1000, while a
                // readAt of 1200 moves it to 1200. The notification is withdrawn either way.
                if (serverReadAt > prev) keys.setConversationLastReadAt(uid, senderId, serverReadAt)
                MessageNotifier.cancel(ctx, senderId)
            }
        }
        // Listeners are registered before SocketKeepAliveService.start for the same reason.
        registerLiveMessageListener(ctx)
        registerLiveIncomingCallListener(ctx)
        SocketKeepAliveService.initDefault(ctx)
        SocketKeepAliveService.start(ctx)
    }

    // Live delivery of 1:1 messages arriving over the socket: acknowledge them,
    // mark the conversation dirty and notify when the chat isn't open.
    private fun registerLiveMessageListener(ctx: Context) {
        // keys and repo are created once and captured by the listener for every later message.
        val keys = SecureKeyStorage(ctx)
        val repo = ContactsRepository(ctx)
        SocketManager.addMessageListener { data ->
            val myId = keys.getUserId() ?: return@addMessageListener

            // Group messages (route carries group_id) are not handled here.
            if (data.optStringOrNull("group_id") != null) {
                return@addMessageListener
            }

            // The conversation key is the other party: sync_peer_id for
            // own-message sync, otherwise whichever of sender/receiver isn't us.
            val senderId = data.optString("sender_id")
            // sync_peer_id wins over sender and receiver because on an own-device sync the sender
            // is us and the peer is only named explicitly.
            val chatUserId = data.optStringOrNull("sync_peer_id") ?: if (senderId != myId) {
                senderId
            } else {
                data.optString("receiver_id")
            }
            // A packet with no usable other party is ignored.
            if (chatUserId.isBlank()) return@addMessageListener
            // Drop anything keyed to ourselves unless it is an own-device sync to ourselves.
            if (chatUserId == myId && data.optStringOrNull("sync_peer_id") != myId) {
                return@addMessageListener
            }

            val msgType = data.optString("message_type")
            // A shared contact card: incoming cards go to ContactBook, own copies
            // are only acknowledged.
            if (msgType == "contact") {
                // Only a card from someone else is handed to ContactBook.onRow. This branch sends
                // no acknowledgement itself.
                if (data.optStringOrNull("sync_peer_id") == null && senderId != myId) {
                    ContactBook.onRow(ctx, data)
                } else {
                    data.optString("id").takeIf { it.isNotBlank() }?.let { SocketManager.acknowledgeMessage(it) }
                }
            } else {
            // A 1:1 message from a blocked contact is acknowledged and dropped.
            // Own-sent copies (sync_peer_id present) are not affected.
            if (data.optStringOrNull("sync_peer_id") == null && senderId != myId
                && ContactBook.isBlocked(ctx, senderId)) {
                // The message is acknowledged with the extra flag set, and it is neither marked
                // dirty nor notified.
                data.optString("id").takeIf { it.isNotBlank() }?.let { SocketManager.acknowledgeMessage(it, true) }
            } else {

            data.optString("id").takeIf { it.isNotBlank() }?.let { SocketManager.acknowledgeMessage(it) }
            // Mark the conversation so its list entry is refreshed.
            DirtyContactsTracker.markDirty(chatUserId)
            // A missing message_type counts as text.
            val messageKind = if (data.has("message_type")) data.optString("message_type") else "text"
            // Only the text, file and call kinds post a notification. Timer and other kinds only
            // refresh the list entry.
            val notifies = setOf("text", "file", "call").contains(messageKind)
            // An open chat already has its own ChatViewModel to apply the timer change.
            if (messageKind == "timer" && !ActiveChatRegistry.isActive(chatUserId)) {
                // A timer change arrived for a chat that isn't open: run a transient
                // ChatViewModel until its history is synced, then dispose it.
                CoroutineScope(Dispatchers.Main).launch {
                    // An unknown contact gets no transient view model.
                    val contact = repo.getAllContacts().firstOrNull { it.userId == chatUserId }
                        ?: return@launch
                    val vm = ChatViewModel(ctx, contact, false)
                    try {
                        vm.awaitHistorySynced()
                    } finally {
                        vm.dispose()
                    }
                }
            }
            if (senderId != myId && notifies) {
                val isActiveNow = ActiveChatRegistry.isActive(senderId)
                if (!isActiveNow) {
                    val contact = repo.getAllContacts().firstOrNull { it.userId == senderId }
                        ?: GroupsV2.contactFor(ctx, senderId)
                    val displayName = contact?.username ?: senderId
                    // The shared reference id, under which ChatViewModel stores the message.
                    val messageId = (data.optStringOrNull("ref_id") ?: data.optString("id")).takeIf { it.isNotBlank() }
                    // Build the notification body from the message preview and post it.
                    CoroutineScope(Dispatchers.IO).launch {
                        // Without a contact or a message id no preview can be built, so the gap is
                        // reported and body stays null.
                        val body = if (contact == null || messageId == null) {
                            ErrorReporter.report(
                                "notification_preview_empty",
                                IllegalStateException(
                                    "path=live reason=no_contact_or_id contact=${contact != null} id=${messageId != null}"
                                ),
                            )
                            null
                        } else {
                            NotificationPreview.forMessage(ctx, contact, messageId)
                        }
                        // A 1:1 packet that carries a routed group message is notified under the
                        // group id, titled "sender (group)", instead of under the sender.
                        val routed = messageId?.let { GroupsV2.routedInfo(it) }
                        if (routed != null) {
                            val (gid, originalId) = routed
                            // Nothing is posted when the routed info has no original id or when
                            // that group chat is open.
                            if (originalId != null && !ActiveChatRegistry.isActiveGroup(gid)) {
                                val grp = ro.lorrevel.messenger.data.GroupsRepository(ctx).getGroup(gid)
                                val gname = grp?.name ?: ctx.getString(R.string.group)
                                MessageNotifier.showNewMessageNotification(
                                    ctx, gid,
                                    "$displayName ($gname)",
                                    originalId,
                                    mentioned = GroupsV2.consumeMention(gid),
                                    urgent = GroupsV2.consumeUrgent(gid)
                                )
                            }
                        } else if (body != null || messageId == null
                            || !NotificationPreview.wasSkippedAsOld(messageId)) {
                            // The chat may have been opened in the meantime.
                            if (!ActiveChatRegistry.isActive(senderId)) {
                                MessageNotifier.showNewMessageNotification(
                                    ctx, senderId,
                                    displayName,
                                    body, messageId
                                )
                            }
                        }
                    }
                }
            }
            }
            }
        }
    }

    // Live incoming call over the socket. When MainActivity handles calls
    // itself, stand down; otherwise hand off to IncomingCallService, falling
    // back to a plain notification if the foreground service can't start.
    private fun registerLiveIncomingCallListener(ctx: Context) {
        val keys = SecureKeyStorage(ctx)
        val repo = ContactsRepository(ctx)
        SocketManager.addIncomingCallListener { data ->
            if (ActiveChatRegistry.isMainActivityHandlingCallsLive()) {
                return@addIncomingCallListener
            }
            if (keys.getUserId() == null) return@addIncomingCallListener
            val fromUserId = data.optString("fromUserId")
            if (fromUserId.isBlank()) return@addIncomingCallListener
            val sdp = data.optString("sdp")
            // A missing or blank callType defaults to audio.
            val callType = data.optString("callType").ifBlank { "audio" }
            val callId = data.optStringOrNull("callId")
            // Offers that fail verification are dropped with no acknowledgement and no
            // notification.
            if (!CallAuth.verifyOffer(
                    ctx, fromUserId, callType, sdp, data.optStringOrNull("auth")
                )
            ) {
                return@addIncomingCallListener
            }
            // Resolve the caller's username; falls back to the user id when the
            // contact isn't known locally.
            val contact = repo.getAllContacts().firstOrNull { it.userId == fromUserId }
            val fromUsername = contact?.username ?: fromUserId

            val svc = Intent(ctx, IncomingCallService::class.java).apply {
                putExtra("from_user_id", fromUserId)
                putExtra("from_username", fromUsername)
                putExtra("call_type", callType)
                // A blank SDP is left out of the intent entirely, not passed as an empty extra.
                if (sdp.isNotBlank()) putExtra("sdp", sdp)
            }
            try {
                ContextCompat.startForegroundService(ctx, svc)

                // Confirm delivery only once the service start succeeded.
                SocketManager.acknowledgeCallDelivered(callId)
            } catch (e: Exception) {
                // The foreground service start was refused: fall back to a plain
                // message notification so the user still sees an alert.
                ErrorReporter.report("live_incoming_call_fgs_start_failed", e)
                MessageNotifier.showNewMessageNotification(ctx, fromUserId, fromUsername)
            }
        }
    }

    // Housekeeping only: sweep leftover scratch files older than 1h.
    // Covers cacheDir/captures, cacheDir/scans, leftover cacheDir/voice_*.m4a
    // and the external captures dir.
    private fun sweepCaptures(ctx: Context) {
        try {
            // 3_600_000 ms is one hour. A file last modified 61 minutes ago is deleted, while one
            // from 59 minutes ago is kept.
            val cutoff = System.currentTimeMillis() - 3_600_000L
            // listFiles returns null for a missing directory, and the ?. turns that into a no-op.
            java.io.File(ctx.cacheDir, "captures").listFiles()?.forEach { f ->
                if (f.lastModified() < cutoff) f.delete()
            }
            java.io.File(ctx.cacheDir, "scans").listFiles()?.forEach { f ->
                if (f.lastModified() < cutoff) f.delete()
            }
            // Voice recordings left in cacheDir.
            ctx.cacheDir.listFiles { f ->
                f.name.startsWith("voice_") && f.name.endsWith(".m4a")
            }?.forEach { f ->
                if (f.lastModified() < cutoff) f.delete()
            }
            ctx.getExternalFilesDir(null)?.let { java.io.File(it, "captures").deleteRecursively() }
        } catch (_: Exception) {}
    }
}
