package ro.lorrevel.messenger.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

import ro.lorrevel.messenger.MainActivity
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.ActiveChatRegistry
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.notifications.MessageNotifier

/**
 * Foreground service that shows the incoming-call notification (with a full-screen intent) and
 * plays the ringtone and vibration.
 *
 * The ringing stops when the caller cancels, when the group call ends or changes, or after a
 * 45 s timeout — whichever comes first.
 */
class IncomingCallService : Service() {
    override fun onBind(intent: Intent?) = null

    /**
     * Main dispatcher, so the timeout and group-call collectors touch the fields on the same
     * thread as the lifecycle callbacks. Cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var fromUserId: String? = null
    private var fromUsername: String? = null
    private var callType: String = "audio"
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var openedSocketOurselves = false
    private var timeoutJob: Job? = null

    /** Non-null when this ring is for a group call rather than a 1:1 call. */
    private var groupId: String? = null
    private var groupCallId: String? = null
    private var groupName: String? = null
    private var currentNotification: Notification? = null

    /**
     * Kept as one stored lambda so removeCallEndedListener gets the same reference that was added.
     */
    private val callEndedListener: (org.json.JSONObject) -> Unit = { data ->
        // Only a 1:1 ring is ended by the caller's hang-up; a group ring waits on
        // `GroupCalls.ongoing` changing instead, see `listenForGroupCallEnd`.
        if (groupId == null && data.optString("fromUserId") == fromUserId) stopRinging(missed = false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val fromUserIdFromIntent = intent?.getStringExtra("from_user_id")
        // A null intent or a missing caller leaves nothing to ring for, so the service stops at
        // once.
        if (intent == null || fromUserIdFromIntent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val incomingGroupId = intent.getStringExtra(EXTRA_GROUP_ID)

        val alreadyRinging = fromUserId
        if (alreadyRinging != null) {
            // A second ring arrived while one is already showing. A 1:1 ring from someone else,
            // or any 1:1 ring while a group ring is showing, is rejected as busy.
            currentNotification?.let { notification ->
                startForeground(notificationId(alreadyRinging, groupId), notification)
            }
            // A group ring arriving while anything rings is dropped without a reject. So is a
            // repeated 1:1 ring from the caller already ringing.
            if (incomingGroupId == null && (groupId != null || alreadyRinging != fromUserIdFromIntent)) {
                // A repeated 1:1 ring from the same caller is treated as a duplicate.
                rejectBusy(fromUserIdFromIntent, intent)
            }
            return START_NOT_STICKY
        }
        // fromUserId doubles as the "ringing" flag and is set only once a ring is accepted for
        // display.
        fromUserId = fromUserIdFromIntent
        groupId = incomingGroupId
        groupCallId = intent.getStringExtra(EXTRA_GROUP_CALL_ID)
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME)

        val username = intent.getStringExtra("from_username") ?: fromUserIdFromIntent
        fromUsername = username
        callType = intent.getStringExtra("call_type") ?: "audio"
        val sdp = intent.getStringExtra("sdp")

        val notification =
            buildNotification(fromUserIdFromIntent, username, callType, sdp)
        currentNotification = notification
        // Goes foreground before the busy check so even a rejected start meets the foreground
        // requirement.
        startForeground(notificationId(fromUserIdFromIntent, incomingGroupId), notification)

        // A 1:1 ring while a group call is active is rejected as busy.
        if (incomingGroupId == null && GroupCalls.active != null) {
            rejectBusy(fromUserIdFromIntent, intent)
            // Cleared so the next start isn't treated as a second ring and stopRinging has nothing
            // to stop.
            fromUserId = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        startRingtoneAndVibration()
        acquireWakeLock()
        if (incomingGroupId == null) {
            listenForRemoteCancel()
        } else {
            listenForGroupCallEnd(incomingGroupId)
        }

        // Whatever else ends the ring, this one does after RING_TIMEOUT_MS (45 s) and counts as
        // missed. stopRinging cancels it.
        timeoutJob =
            scope.launch {
                delay(RING_TIMEOUT_MS)
                stopRinging(missed = true)
            }

        return START_NOT_STICKY
    }

    /** Rejects a ring that can't be shown and records it in the call log. */
    private fun rejectBusy(fromUserId: String, intent: Intent) {
        SocketManager.sendCallReject(fromUserId)
        CallLogSender.send(applicationContext, fromUserId, intent.getStringExtra("call_type") ?: "audio")
    }

    /** Notification id of a 1:1 ring (keyed by the caller) or a group ring (keyed by the group). */
    private fun notificationId(fromUserId: String, groupId: String?) =
        notificationIdFor(fromUserId, groupId)

    /** With `MessageNotifier.Content.NONE` the caller isn't named; a generic name is shown instead. */
    private fun shownName(username: String) =
        if (MessageNotifier.content(this) == MessageNotifier.Content.NONE) "LTT Chat" else username

    /**
     * On Android 12+ (API 31) this uses `NotificationCompat.CallStyle`; older devices get a plain
     * notification with explicit Decline/Accept actions.
     */
    private fun buildNotification(
        fromUserId: String,
        fromUsername: String,
        callType: String,
        sdp: String?,
    ): Notification {
        createChannelIfNeeded()

        val groupId = this.groupId
        // For a group ring the group name is shown, falling back to the caller's name when no
        // group name was given.
        val who = shownName(groupId?.let { groupName } ?: fromUsername)
        val title =
            if (groupId != null) {
                if (MessageNotifier.content(this) == MessageNotifier.Content.NONE) {
                    applicationContext.getString(R.string.group_call)
                } else {
                    applicationContext.getString(R.string.group_call_incoming, fromUsername)
                }
            } else {
                applicationContext.getString(if (callType == "video") R.string.video_call else R.string.audio_call)
            }
        // Each ring gets three request codes so its PendingIntents stay distinct. For example, id
        // 5 gives 20, 21 and 22. The multiplication wraps on Int overflow.
        val base = notificationId(fromUserId, groupId) * 4
        // fullScreen and answerPending carry identical intents, so only their request codes keep
        // FLAG_UPDATE_CURRENT from merging them into one PendingIntent.
        val fullScreen = PendingIntent.getActivity(this, base, callIntent(fromUserId, fromUsername, callType, sdp, groupId, "incoming"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val answerPending =
            PendingIntent.getActivity(this, base + 1, callIntent(fromUserId, fromUsername, callType, sdp, groupId, "incoming"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val declinePending =
            PendingIntent.getBroadcast(
                this,
                base + 2,
                Intent(this, CallDeclineReceiver::class.java).apply {
                    putExtra("from_user_id", fromUserId)
                    putExtra("call_type", callType)
                    if (groupId != null) putExtra(EXTRA_GROUP_ID, groupId)
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        // Build.VERSION_CODES.S is API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder().setName(who).build()
            return NotificationCompat
                .Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_fir)
                .setContentText(title)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePending, answerPending))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(fullScreen)
                .setFullScreenIntent(fullScreen, true)
                .build()
        }

        return NotificationCompat
            .Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setContentTitle(if (groupId != null) who else title)
            .setContentText(if (groupId != null) title else applicationContext.getString(R.string.calling_you, who))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(fullScreen)
            .setFullScreenIntent(fullScreen, true)
            .addAction(0, applicationContext.getString(R.string.decline), declinePending)
            .addAction(0, applicationContext.getString(R.string.accept), answerPending)
            .build()
    }

    private fun callIntent(
        fromUserId: String,
        fromUsername: String,
        callType: String,
        sdp: String?,
        groupId: String?,
        action: String,
    ) = Intent(this, MainActivity::class.java).apply {
        // CLEAR_TASK starts the call screen in a fresh task rather than on top of whatever was
        // open.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        putExtra("call_action", action)
        // In-memory token that lets `MainActivity` tell intents built by this process from
        // forged ones.
        putExtra(EXTRA_LAUNCH_TOKEN, LAUNCH_TOKEN)
        putExtra("from_user_id", fromUserId)
        putExtra("from_username", fromUsername)
        putExtra("call_type", callType)
        if (sdp != null) putExtra("sdp", sdp)
        if (groupId != null) {
            putExtra(EXTRA_GROUP_ID, groupId)
            putExtra(EXTRA_GROUP_CALL_ID, groupCallId)
            putExtra(EXTRA_GROUP_NAME, groupName)
        }
    }

    private fun createChannelIfNeeded() {
        // Creating an existing channel again is allowed. The system keeps the importance and sound
        // the channel was first created with.
        val channel = NotificationChannel(CHANNEL_ID, "Apeluri Fir", NotificationManager.IMPORTANCE_HIGH)
        channel.setSound(null, null) // we play the ringtone ourselves, as a looping MediaPlayer
        channel.enableVibration(false) // ditto — looping vibration, timed with the ringtone
        getSystemService(NOTIFICATION_SERVICE).let { it as NotificationManager }.createNotificationChannel(channel)
    }

    private fun startRingtoneAndVibration() {
        // A missing or unplayable ringtone is swallowed, and vibration still starts below.
        try {
            val ringtoneUri =
                RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            mediaPlayer =
                MediaPlayer().apply {
                    mediaPlayer = this
                    setAudioAttributes(
                        AudioAttributes
                            .Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    setDataSource(this@IncomingCallService, ringtoneUri)
                    isLooping = true
                    prepare()
                    start()
                }
        } catch (_: Exception) {
            mediaPlayer?.release()
            mediaPlayer = null
        }

        vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
        // 0 ms delay, 1000 ms on, 1000 ms off. Repeat index 0 loops the whole pattern until
        // cancel().
        val pattern = longArrayOf(0, 1000, 1000)
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
    }

    private fun acquireWakeLock() {
        // The 50 s limit (45 s + 5 s) frees the lock by itself even if stopRinging never runs.
        wakeLock =
            (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fir:IncomingCallWakeLock")
                .apply { acquire(RING_TIMEOUT_MS + 5_000L) }
    }

    /** Listens for the caller hanging up, opening the socket if it isn't already connected. */
    private fun listenForRemoteCancel() {
        SocketManager.addCallEndedListener(callEndedListener)
        val token = SecureKeyStorage(applicationContext).getAuthToken()
        if (token != null && !SocketManager.isConnected) {
            // Recorded so onDestroy disconnects only a socket this service opened.
            openedSocketOurselves = true
            SocketManager.connect(token)
        }
    }

    /** Stops ringing as a missed call once the group's ongoing call ends or is replaced by another. */
    private fun listenForGroupCallEnd(groupId: String) {
        // Without a group call id there is nothing to compare against, and the ring ends only by
        // timeout.
        val expectedCallId = groupCallId ?: return
        scope.launch {
            GroupCalls.ongoing.collect {
                val current = GroupCalls.ongoingFor(groupId)
                // Both an ended call and a new call id for the same group end this ring.
                if (current == null || current.callId != expectedCallId) {
                    stopRinging(missed = true)
                }
            }
        }
    }

    /** Clearing `fromUserId` first makes a second call a no-op. */
    internal fun stopRinging(missed: Boolean) {
        val name = fromUserId ?: return
        // groupId is read before the notifications below pick their id.
        val stoppedGroupId = groupId
        fromUserId = null

        timeoutJob?.cancel()
        SocketManager.removeCallEndedListener(callEndedListener)
        mediaPlayer?.let {
            try {
                it.stop()
            } catch (_: Exception) {
            }
            // Released even when stop() throws, for example on a player that never started.
            it.release()
        }
        mediaPlayer = null
        vibrator?.cancel()
        vibrator = null
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        wakeLock = null

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (missed) {
            // Uses the same id as the ring, so the missed-call notification replaces it.
            manager.notify(notificationId(name, stoppedGroupId), missedCallNotification(name, fromUsername ?: name, stoppedGroupId))
        } else {
            manager.cancel(notificationId(name, stoppedGroupId))
        }
        // Only 1:1 calls are sent to the call log.
        if (stoppedGroupId == null) CallLogSender.send(applicationContext, name, callType)
        // A missed call's notification is detached from the service, so it stays once the service stops.
        stopForeground(if (missed) STOP_FOREGROUND_DETACH else STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun missedCallNotification(
        fromUserId: String,
        fromUsername: String,
        groupId: String?,
    ): Notification {
        val intent =
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // A group missed call has no single contact to open — it just opens the app.
                if (groupId == null) putExtra("open_contact_id", fromUserId)
                // Lets `MainActivity` trust this deep link.
                putExtra("fir_launch_token", MessageNotifier.launchToken(this@IncomingCallService))
            }
        val pending =
            PendingIntent.getActivity(this, notificationId(fromUserId, groupId), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat
            .Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setContentTitle(if (groupId != null) applicationContext.getString(R.string.missed_group_call) else applicationContext.getString(R.string.missed_call))
            .setContentText(shownName(if (groupId != null) groupName ?: fromUsername else fromUsername))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        SocketManager.removeCallEndedListener(callEndedListener)
        mediaPlayer?.release()
        vibrator?.cancel()
        wakeLock?.let { if (it.isHeld) it.release() }
        // The socket is left open while the app is in the foreground, since the app may still be
        // using it.
        if (openedSocketOurselves && !ActiveChatRegistry.isAppInForeground()) SocketManager.disconnect()
    }

    companion object {
        private const val CHANNEL_ID = "fir_calls"
        private const val RING_TIMEOUT_MS = 45_000L

        /** Intent-extra names for a group call ring. */
        const val EXTRA_GROUP_ID = "group_call_group_id"
        const val EXTRA_GROUP_CALL_ID = "group_call_id"
        const val EXTRA_GROUP_NAME = "group_call_group_name"

        /** `MainActivity` checks this before acting on call-intent extras; the token lives only
         * in this process's memory. */
        const val EXTRA_LAUNCH_TOKEN = "call_launch_token"

        /**
         * Regenerated on every process start, so call intents built before the process died fail
         * isValidLaunchToken.
         */
        private val LAUNCH_TOKEN = UUID.randomUUID().toString()

        fun isValidLaunchToken(token: String?) = token == LAUNCH_TOKEN

        /** Hash of the caller id (`call_`) or, for a group ring, of the group id (`gcall_`). */
        fun notificationIdFor(userId: String, groupId: String?) =
            if (groupId != null) ("gcall_$groupId").hashCode() else ("call_$userId").hashCode()
    }
}
