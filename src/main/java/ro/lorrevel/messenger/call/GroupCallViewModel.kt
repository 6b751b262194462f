/*
 * Runs this device's side of one group call as a mesh of per-peer connections and exposes the call
 * as Compose state for the UI. start() registers the call with GroupCalls, switches audio to
 * communication mode and subscribes to GroupCalls.signals for this groupId and callId. In parallel
 * it fetches TURN servers, builds a GroupCallManager and announces itself with "ring" or "join".
 * onSignal adds peers to the peers map and, based on userId ordering, either offers or waits for
 * an offer, while the manager's listener writes connection state and video tracks back into that
 * map. Timers end an empty call or drop a peer that never connects, and dispose() is the one
 * teardown path.
 */
package ro.lorrevel.messenger.call

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.GroupsV2

/**
 * Drives one group call as a mesh of per-peer connections:
 *
 *   - For each pair, only the side with the lexicographically lower userId
 *     sends the offer, so a glare race can never produce two offers for one pair.
 *   - Everything is filtered to the (groupId, callId) epoch: stale signals
 *     from an earlier call to the same group are dropped.
 */
class GroupCallViewModel(
    private val context: Context,
    val groupId: String,
    val callType: String,
    joinCallId: String?,
) {
    /**
     * The since field holds System.nanoTime() from creation, so the connect watchdog can tell
     * whether the entry it was started for is still the one in the map.
     */
    data class Peer(
        val userId: String,
        val connected: Boolean = false,
        val video: VideoTrack? = null,
        val since: Long = System.nanoTime(),
    )

    /**
     * Main dispatcher keeps Compose state writes on the main thread, and SupervisorJob stops one
     * failing child, such as a send, from cancelling the signal collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** True when this side created the call (rings others) vs joined a ring. */
    private val isNew = joinCallId == null
    val callId: String = joinCallId ?: UUID.randomUUID().toString()
    /**
     * Empty when no user id is stored, in which case start() does nothing.
     */
    private val me: String = SecureKeyStorage(context).getUserId() ?: ""

    /**
     * Shared EGL context handed to the manager and released only after the manager is disposed.
     */
    val eglBase: EglBase = EglBase.create()
    val video = callType == "video"

    /**
     * CONNECTING until some peer connects, then ACTIVE, back to CONNECTING when no connected peer
     * remains, and ENDED after hangUp or dispose.
     */
    var state by mutableStateOf(GroupCallState.CONNECTING)
        private set
    /**
     * Keyed by userId, and entries are replaced with copies rather than mutated, so observers see
     * each change.
     */
    val peers: SnapshotStateMap<String, Peer> = mutableStateMapOf()
    var localVideo by mutableStateOf<VideoTrack?>(null)
        private set
    var micMuted by mutableStateOf(false)
        private set
    var cameraOff by mutableStateOf(false)
        private set
    /**
     * Starts on for video calls and off for audio calls.
     */
    var speakerOn by mutableStateOf(video)
        private set
    /**
     * Set by the first added peer and never cleared; it selects the shorter alone timeout.
     */
    var hadPeers by mutableStateOf(false)
        private set

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Captured at construction so dispose can restore it.
     */
    private val previousAudioMode = audioManager.mode
    private var manager: GroupCallManager? = null
    private var started = false
    private var disposed = false
    private var aloneJob: Job? = null

    /**
     * Each callback only updates users already in peers, so events for unknown users are ignored.
     */
    private val listener = object : GroupCallManager.Listener {
        override fun onPeerState(userId: String, newState: PeerConnection.PeerConnectionState) {
            val p = peers[userId] ?: return
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    peers[userId] = p.copy(connected = true)
                    state = GroupCallState.ACTIVE
                }
                // Only FAILED removes the peer; other states leave the entry unchanged.
                PeerConnection.PeerConnectionState.FAILED -> removePeer(userId)
                else -> Unit
            }
        }

        override fun onRemoteVideo(userId: String, track: VideoTrack) {
            peers[userId]?.let { peers[userId] = it.copy(video = track) }
        }

        override fun onLocalVideo(track: VideoTrack) {
            localVideo = track
        }
    }

    fun start() {
        // Makes start idempotent, and a no-op after dispose or without a user id.
        if (started || disposed || me.isEmpty()) return
        started = true
        GroupCalls.active = groupId to callId
        GroupCalls.trackSelf(groupId, callId, callType, me, true)

        stopRinging()
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        applySpeaker()
        // This collector starts before the manager exists, and onSignal ignores every signal until
        // the second coroutine assigns manager.
        scope.launch {
            GroupCalls.signals.collect { s ->
                if (s.groupId == groupId && s.callId == callId) onSignal(s)
            }
        }
        scope.launch {
            val servers = fetchTurnServers(context)
            // dispose may run while TURN servers are being fetched; returning here keeps a manager
            // from being built after teardown.
            if (disposed) return@launch
            manager = GroupCallManager(context, eglBase, video, servers, listener)
                .also { it.initialize() }
            if (isNew) {
                // Ring the group and post the call line.
                GroupCalls.send(context, groupId, callId, callType, "ring")
                GroupsV2.addCallLine(context, groupId, me, true, video)
            } else {
                // Joining an in-progress ring (or a call someone is already on):
                // tell everyone we're here so each pair can connect.
                GroupCalls.send(context, groupId, callId, callType, "join")
            }
        }
        // Starts immediately, so the first countdown includes the time spent fetching servers.
        watchAlone()
    }

    // If nobody else is in after a grace window, hang up instead of keeping an empty call.
    private fun watchAlone() {
        // Cancels any earlier timer so only one alone timer runs at a time.
        aloneJob?.cancel()
        aloneJob = scope.launch {
            delay(if (hadPeers) ALONE_AFTER_PEERS_MS else NOBODY_JOINED_MS)
            // Emptiness is checked only at expiry, since any addPeer in the meantime cancels this
            // job.
            if (peers.isEmpty()) hangUp()
        }
    }

    private fun onSignal(s: GroupCalls.Signal) {
        val m = manager ?: return
        when (s.op) {
            "join", "ring" -> {
                // A known peer is always handled again, but a new one only while fewer than five
                // are tracked; a sixth newcomer is ignored.
                if (peers.containsKey(s.from) || peers.size < 5) {
                    addPeer(s.from)
                    // With me "alice" and sender "bob", "alice" < "bob", so alice offers, while
                    // bob replies "here" to alice and waits for her offer.
                    if (me < s.from) {
                        offer(m, s.from)
                    } else {
                        // Proactive introduction: "I'm here, you offer me".
                        scope.launch {
                            GroupCalls.send(context, groupId, callId, callType,
                                "here", s.from)
                        }
                    }
                }
            }
            "here" -> {
                if (peers.containsKey(s.from) || peers.size < 5) {
                    addPeer(s.from)
                    // The higher-id side does nothing here and waits for the other side's offer.
                    if (me < s.from) offer(m, s.from)
                }
            }
            "offer" -> {
                val sdp = s.sdp ?: return
                // An offer from a sender whose id is higher than ours is dropped, so each pair has
                // exactly one offerer.
                if (me < s.from) return // glare: the lower id offers, ignore theirs
                if (!peers.containsKey(s.from) && peers.size >= 5) return
                addPeer(s.from)
                // The answer is addressed only to the offerer.
                m.answerTo(s.from, sdp) { ans ->
                    scope.launch {
                        GroupCalls.send(context, groupId, callId, callType,
                            "answer", s.from, ans)
                    }
                }
            }
            "answer" -> {
                s.sdp?.let { m.applyAnswer(s.from, it) }
            }
            "leave" -> removePeer(s.from)
        }
    }

    private fun offer(m: GroupCallManager, other: String) {
        // Tears down any existing connection so that a repeated join or here starts a fresh
        // handshake.
        if (m.hasPeer(other)) m.remove(other) // replace any existing connection
        m.offerTo(other) { sdp ->
            scope.launch {
                GroupCalls.send(context, groupId, callId, callType,
                    "offer", other, sdp)
            }
        }
    }

    private fun addPeer(userId: String) {
        // Self and duplicates are skipped, and a duplicate keeps its original since, so its
        // running watchdog still matches.
        if (userId == me || peers.containsKey(userId)) return
        val p = Peer(userId)
        peers[userId] = p
        hadPeers = true
        // Any arrival cancels the alone timer, which restarts only when peers becomes empty again.
        aloneJob?.cancel()
        // Connection watchdog: drop the peer if it hasn't connected in time.
        scope.launch {
            delay(PEER_CONNECT_TIMEOUT_MS)
            val cur = peers[userId]
            // If the peer was removed and re-added within the timeout, its since differs, so this
            // old watchdog leaves the new entry alone.
            if (cur != null && !cur.connected && cur.since == p.since) removePeer(userId)
        }
    }

    private fun removePeer(userId: String) {
        manager?.remove(userId)
        peers.remove(userId)
        // Example: with one connected and one connecting peer, the connected one leaving returns
        // the state to CONNECTING.
        if (peers.values.none { it.connected }) state = GroupCallState.CONNECTING
        if (peers.isEmpty()) watchAlone()
    }

    private fun stopRinging() {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Cancels the incoming-call notification for this group, and errors are swallowed so
            // stopService still runs.
            nm.cancel(IncomingCallService.notificationIdFor("", groupId))
        } catch (_: Exception) {}
        context.stopService(Intent(context, IncomingCallService::class.java))
    }

    /**
     * The flag flips even when no manager exists yet; the manager receives the inverse, meaning
     * enabled.
     */
    fun toggleMic() { micMuted = !micMuted; manager?.setMicrophoneEnabled(!micMuted) }
    fun toggleCamera() { cameraOff = !cameraOff; manager?.setCameraEnabled(!cameraOff) }
    fun switchCamera() { manager?.switchCamera() }
    fun toggleSpeaker() { speakerOn = !speakerOn; applySpeaker() }

    private fun applySpeaker() {
        // API 31 and later route through the communication-device API, and older releases use the
        // deprecated speakerphone flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (speakerOn) {
                val dev = audioManager.availableCommunicationDevices
                    .firstOrNull { it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                // If no built-in speaker is listed, routing stays unchanged even though speakerOn
                // is true.
                if (dev != null) audioManager.setCommunicationDevice(dev)
            } else {
                audioManager.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = speakerOn
        }
    }

    fun hangUp() { state = GroupCallState.ENDED; dispose() }

    fun dispose() {
        if (disposed) return
        disposed = true
        state = GroupCallState.ENDED
        // Only a started call was tracked and announced, so only it untracks itself and sends
        // "leave".
        if (started) {
            GroupCalls.trackSelf(groupId, callId, callType, me, false)
            // Clears active only if it still points at this call, so a newer call's registration
            // is kept.
            if (GroupCalls.active == (groupId to callId)) GroupCalls.active = null
            // Uses a separate IO scope because scope is cancelled just below, and NonCancellable
            // lets the leave send finish.
            CoroutineScope(Dispatchers.IO).launch {
                withContext(NonCancellable) {
                    GroupCalls.send(context.applicationContext, groupId, callId,
                        callType, "leave")
                }
            }
        }
        // Stops the signal collector, all timers and any pending sends.
        scope.cancel()
        manager?.dispose(); manager = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = false
            }
            audioManager.mode = previousAudioMode
        } catch (_: Exception) {}
        // Released last, after the manager that was built on it has been disposed.
        eglBase.release()
    }

    companion object {
        /** Per-peer handshake deadline. */
        private const val PEER_CONNECT_TIMEOUT_MS = 40_000L
        /** Ring nobody ever picks up → give up. */
        private const val NOBODY_JOINED_MS = 60_000L
        /** Last peer left mid-call → wrap up. */
        private const val ALONE_AFTER_PEERS_MS = 30_000L
    }
}
