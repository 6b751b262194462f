/*
 * Runs one WebRTC voice or video call with a single contact. It carries signaling over
 * SocketManager listeners, media through a CallManager, and Android Telecom state through
 * CallBridge. On creation it registers the signaling listeners and becomes the CallBridge
 * listener. An incoming call then waits in RINGING, with a timeout, until it is accepted. An
 * outgoing call fetches ICE servers, then signs, sends and periodically resends its offer until it
 * is answered. Remote ICE candidates are buffered until the remote description is applied.
 * dispose() tells the peer the call is over if that was not already signaled, unregisters
 * everything and releases the EGL context.
 */
package ro.lorrevel.messenger.call

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.network.optStringOrNull

/**
 * incomingSdp matters only for incoming calls, and acceptIncomingCall() does nothing while it is
 * null.
 */
class CallViewModel(
    private val context: Context,
    private val contactUserId: String,
    private val contactUsername: String,
    private val callType: String,
    private val isIncoming: Boolean,
    private val incomingSdp: String? = null
) : ViewModel(), CallBridge.Listener {

    /**
     * A caller sends its offer once, then resends up to 11 times at 4-second intervals. So an
     * unanswered offer fails about 44 s after the first send, which is sooner than the callee's 60
     * s ring timeout.
     */
    companion object {
        private const val RING_TIMEOUT_MS = 60_000L
        private const val MAX_OFFER_RETRIES = 11
        private const val OFFER_RETRY_INTERVAL_MS = 4_000L
        private const val RECONNECT_GRACE_MS = 10_000L
    }

    /**
     * Makes dispose() run its teardown only once, even though onCleared and any direct callers can
     * both reach it.
     */
    private var disposed = false

    /**
     * Incoming calls start in RINGING. Outgoing calls start in IDLE but move to CALLING at once,
     * because init calls startOutgoingCall().
     */
    var callState by mutableStateOf(if (isIncoming) CallState.RINGING else CallState.IDLE)
        internal set
    var localVideoTrack by mutableStateOf<VideoTrack?>(null)
        private set
    var remoteVideoTrack by mutableStateOf<VideoTrack?>(null)
        private set
    var isMicMuted by mutableStateOf(false)
        private set
    var isCameraOff by mutableStateOf(false)
        private set
    /**
     * True only while the grace timer started by onDisconnected is pending.
     */
    var reconnecting by mutableStateOf(false)
        internal set
    /**
     * callState becomes CONNECTED as soon as the answer is sent or accepted, but this flag becomes
     * true only once CallManager reports that media is actually connected.
     */
    var mediaConnected by mutableStateOf(false)
        private set
    private var offerRetryJob: Job? = null
    private var disconnectJob: Job? = null

    /**
     * Holds the SDP of our outgoing offer, which is resent on retries and needed to verify the
     * answer. While it is null, any answer is ignored.
     */
    private var lastOfferSdp: String? = null
    private var lastOfferAuth: String? = null
    /**
     * Set by every path that sends, or receives from the peer, an end or reject, so dispose() does
     * not signal a second time.
     */
    private var endSignaled = false

    val eglBase: EglBase = EglBase.create()
    private val secureStorage = SecureKeyStorage(context)
    private var callManager: CallManager? = null
    /**
     * The iceCandidateListener checks remoteReady and adds to this list while holding its lock,
     * and flushPendingCandidates drains it under the same lock.
     */
    private val pendingRemoteCandidates = Collections.synchronizedList(mutableListOf<IceCandidate>())
    /** Kept so they can be re-sent to the callee once the answer arrives */
    private val localCandidates = CopyOnWriteArrayList<IceCandidate>()
    // Don't flush remote candidates until setRemoteDescription was called on the callManager
    @Volatile
    private var remoteReady = false

    // --- Signaling listeners ---

    private val callAnsweredListener: (JSONObject) -> Unit = answered@{ json ->
        if (!fromPeer(json)) return@answered
        // Only a caller still in CALLING handles an answer, so a duplicate answer that arrives
        // after CONNECTED is dropped.
        if (!isIncoming && callState == CallState.CALLING) {
            val sdp = json.optString("sdp")
            val offerSdp = lastOfferSdp ?: return@answered
            // An answer that fails verification is dropped silently, so the retry loop keeps
            // running and can still end the call as FAILED.
            if (!CallAuth.verifyAnswer(context, contactUserId, offerSdp, sdp, json.optStringOrNull("auth"))) {
                return@answered
            }
            offerRetryJob?.cancel()
            // The answer is applied before remoteReady is set and the buffer is flushed. Adding
            // candidates before setRemoteDescription would put them on a connection that has no
            // remote description yet.
            callManager?.setRemoteAnswer(sdp)
            callState = CallState.CONNECTED
            // Mark the Telecom connection active
            CallBridge.activeConnection?.setActive()
            // setRemoteDescription complete — safe to apply remote ICE candidates now
            remoteReady = true
            flushPendingCandidates()
            // Re-transmit our candidates to the callee — they may have missed the
            // ones sent before the answer arrived
            for (candidate in localCandidates) {
                // A null sdpMid is sent as an empty string, as in onLocalIceCandidate.
                SocketManager.sendIceCandidate(contactUserId, candidate.sdpMid ?: "", candidate.sdpMLineIndex, candidate.sdp)
            }
        }
    }

    private val iceCandidateListener: (JSONObject) -> Unit = ice@{ json ->
        if (!fromPeer(json)) return@ice
        val candidateJson = json.optJSONObject("candidate")
        if (candidateJson != null) {
            // Missing fields fall back to the optString and optInt defaults, so a candidate
            // without sdpMLineIndex gets index 0.
            val candidate = IceCandidate(
                candidateJson.optString("sdpMid"),
                candidateJson.optInt("sdpMLineIndex"),
                candidateJson.optString("candidate")
            )
            synchronized(pendingRemoteCandidates) {
                val manager = callManager
                // remoteReady is set before flushPendingCandidates takes the lock. A candidate
                // buffered here while the flag was still false is therefore still in the list when
                // the flush copies it.
                if (manager != null && remoteReady) {
                    // Manager exists and remote description is set — safe to add
                    manager.addRemoteIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
                } else {
                    // Either no manager yet, or setRemoteDescription hasn't completed —
                    // buffer it until both callManager is created and remoteReady is set
                    // Duplicates are matched on the candidate string only. A resent candidate (for
                    // example after the caller's re-transmit) is buffered once.
                    if (pendingRemoteCandidates.none { it.sdp == candidate.sdp }) {
                        pendingRemoteCandidates.add(candidate)
                    }
                }
            }
        }
    }

    private val callRejectedListener: (JSONObject) -> Unit = rejected@{ json ->
        if (!fromPeer(json)) return@rejected
        // The peer ended the call, so dispose() must not send an end back.
        endSignaled = true
        offerRetryJob?.cancel()
        callState = CallState.ENDED
        disconnectTelecomConnection(DisconnectCause.REJECTED)
        cleanup()
    }

    private val callEndedListener: (JSONObject) -> Unit = ended@{ json ->
        if (!fromPeer(json)) return@ended
        endSignaled = true
        offerRetryJob?.cancel()
        // This is read before callState changes. It is true only when the caller hung up while we
        // were still ringing, and that case is logged like the ring timeout.
        val wasRinging = isIncoming && callState == CallState.RINGING
        callState = CallState.ENDED
        if (wasRinging) {
            CallLogSender.send(context, contactUserId, callType)
        }
        disconnectTelecomConnection(DisconnectCause.REMOTE)
        cleanup()
    }

    init {
        SocketManager.addCallAnsweredListener(callAnsweredListener)
        SocketManager.addCallIceCandidateListener(iceCandidateListener)
        SocketManager.addCallRejectedListener(callRejectedListener)
        SocketManager.addCallEndedListener(callEndedListener)

        // System answer, reject and disconnect requests from Telecom are routed to this instance
        // through CallBridge.
        CallBridge.listener = this

        if (isIncoming) {
            // Report the incoming call to Android Telecom
            registerIncomingCallWithTelecom()

            // Ring timeout — end the call as missed if unanswered
            viewModelScope.launch {
                // Runs in viewModelScope, so clearing the ViewModel cancels it. Accepting moves
                // the state to CALLING first, so this check then does nothing.
                delay(RING_TIMEOUT_MS)
                if (callState == CallState.RINGING) {
                    callState = CallState.ENDED
                    CallLogSender.send(context, contactUserId, callType)
                    disconnectTelecomConnection(DisconnectCause.MISSED)
                    cleanup()
                }
            }
        } else {
            // Outgoing call — register with Telecom
            registerOutgoingCallWithTelecom()
            startOutgoingCall()
        }
    }

    // --- Telecom integration ---

    private fun telecomExtras(): Bundle = Bundle().apply {
        // These extras are attached to the Telecom call as incoming extras, or as outgoing call
        // extras on the outgoing side.
        putString("remote_user_id", contactUserId)
        putString("remote_username", contactUsername)
        putString("call_type", callType)
    }

    /**
     * contactUserId is non-null, so an event with no fromUserId never matches and is ignored, as
     * are events from any other user.
     */
    private fun fromPeer(json: JSONObject): Boolean =
        json.optStringOrNull("fromUserId") == contactUserId

    /**
     * Signal a locally-initiated hang-up to the peer and record that the end
     * was signaled, so dispose() does not send it again.
     */
    private fun signalEnd() {
        endSignaled = true
        SocketManager.sendCallEnd(contactUserId)
    }

    private fun signalReject() {
        endSignaled = true
        SocketManager.sendCallReject(contactUserId)
    }

    private fun registerOutgoingCallWithTelecom() {
        // Without MANAGE_OWN_CALLS the call continues without Telecom, and
        // CallBridge.activeConnection calls elsewhere may then find no connection.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.MANAGE_OWN_CALLS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        try {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val handle = CallAccountManager.getPhoneAccountHandle(context)
            val extras = telecomExtras()
            val callExtras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras)
            }
            // The call handle carries the contact's user id as the scheme-specific part of the
            // URI.
            telecomManager.placeCall(Uri.fromParts("fir", contactUserId, null), callExtras)
        } catch (_: SecurityException) {
            // Telecom not available — continue without it
        }
    }

    private fun registerIncomingCallWithTelecom() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.MANAGE_OWN_CALLS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        try {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val handle = CallAccountManager.getPhoneAccountHandle(context)
            telecomManager.addNewIncomingCall(handle, telecomExtras())
        } catch (_: SecurityException) {
            // Telecom not available — continue without it
        }
    }

    // --- Outgoing call ---

    private fun startOutgoingCall() {
        callState = CallState.CALLING
        viewModelScope.launch {
            val iceServers = fetchIceServers()
            // fetchIceServers suspends, so the user may have hung up in the meantime. In that case
            // no CallManager is created.
            if (callState == CallState.ENDED) return@launch
            val manager = CallManager(context, eglBase, callType, iceServers, createListener())
            callManager = manager
            manager.initialize()
            manager.createOffer { sdp ->
                if (callState == CallState.ENDED) return@createOffer
                lastOfferSdp = sdp.description
                // The signature is computed once and reused by every retry, so each resend carries
                // the same SDP and auth.
                lastOfferAuth = CallAuth.signOffer(context, contactUserId, callType, sdp.description)
                SocketManager.sendCallOffer(contactUserId, sdp.description, callType, lastOfferAuth)
                startOfferRetry()
            }
        }
    }

    private fun startOfferRetry() {
        offerRetryJob?.cancel()
        offerRetryJob = viewModelScope.launch {
            var retries = 0
            while (callState == CallState.CALLING && retries < MAX_OFFER_RETRIES) {
                delay(OFFER_RETRY_INTERVAL_MS)
                // An answer can arrive during the delay, and this check avoids resending after
                // CONNECTED.
                if (callState != CallState.CALLING) break
                lastOfferSdp?.let { SocketManager.sendCallOffer(contactUserId, it, callType, lastOfferAuth, isRetry = true) }
                retries++
            }
            if (callState == CallState.CALLING) {
                // The peer is told before the state becomes FAILED, which also stops dispose()
                // from signaling again.
                signalEnd()
                callState = CallState.FAILED
                disconnectTelecomConnection(DisconnectCause.MISSED)
                cleanup()
            }
        }
    }

    // --- Incoming call ---

    fun acceptIncomingCall() {
        if (incomingSdp == null) return
        // Leaving RINGING turns the ring timeout into a no-op and stops onAnswerRequestedBySystem
        // from accepting a second time.
        callState = CallState.CALLING
        cancelCallNotification()
        viewModelScope.launch {
            val iceServers = fetchIceServers()
            if (callState == CallState.ENDED) return@launch
            val manager = CallManager(context, eglBase, callType, iceServers, createListener())
            callManager = manager
            manager.initialize()
            // The remote offer must be set before createAnswer. remoteReady is set only once the
            // answer has been sent.
            manager.setRemoteOffer(incomingSdp)
            manager.createAnswer { sdp ->
                if (callState == CallState.ENDED) return@createAnswer
                SocketManager.sendCallAnswer(contactUserId, sdp.description, CallAuth.signAnswer(context, contactUserId, incomingSdp, sdp.description))
                // The answer is signed together with the received offer, so the caller can check
                // it against the SDP it sent.
                callState = CallState.CONNECTED
                CallBridge.activeConnection?.setActive()
                remoteReady = true
                flushPendingCandidates()
            }
        }
    }

    fun rejectIncomingCall() {
        signalReject()
        callState = CallState.ENDED
        // isIncoming is checked because this method can also run on the caller side, where no
        // call-log entry is sent.
        if (isIncoming) CallLogSender.send(context, contactUserId, callType)
        disconnectTelecomConnection(DisconnectCause.REJECTED)
        cleanup()
    }

    fun endCall() {
        offerRetryJob?.cancel()
        signalEnd()
        callState = CallState.ENDED
        disconnectTelecomConnection(DisconnectCause.LOCAL)
        cleanup()
    }

    private fun disconnectTelecomConnection(cause: Int) {
        // Reports the cause to Telecom, destroys the connection and clears the bridge. Later calls
        // then find no active connection and do nothing.
        CallBridge.activeConnection?.setDisconnected(DisconnectCause(cause))
        CallBridge.activeConnection?.destroy()
        CallBridge.clear()
    }

    // --- CallBridge.Listener — system-requested actions ---

    override fun onAnswerRequestedBySystem() {
        // Only a ringing call is accepted, so a repeated system answer cannot create a second
        // CallManager.
        if (callState == CallState.RINGING) acceptIncomingCall()
    }

    override fun onRejectRequestedBySystem() {
        // Handles a reject the user made through the system call UI, with the same signaling and
        // call log as rejectIncomingCall.
        signalReject()
        callState = CallState.ENDED
        if (isIncoming) CallLogSender.send(context, contactUserId, callType)
        cleanup()
    }

    override fun onDisconnectRequestedBySystem() {
        // Telecom asked to drop the call. Any pending offer resends are stopped before the peer is
        // told.
        offerRetryJob?.cancel()
        signalEnd()
        callState = CallState.ENDED
        cleanup()
    }

    // --- Media controls ---

    fun toggleMicrophone() {
        // The flag flips first and the manager gets the new enabled value. If there is no manager
        // yet, only the flag changes.
        isMicMuted = !isMicMuted
        callManager?.setMicrophoneEnabled(!isMicMuted)
    }

    fun toggleCamera() {
        // Uses the same pattern as toggleMicrophone: isCameraOff true means the camera is
        // disabled.
        isCameraOff = !isCameraOff
        callManager?.setCameraEnabled(!isCameraOff)
    }

    fun switchCamera() {
        callManager?.switchCamera()
    }

    // --- Private helpers ---

    private fun flushPendingCandidates() {
        // The list is copied and cleared under the lock, then candidates are added outside it, so
        // incoming candidates are not blocked by CallManager calls.
        val candidates = synchronized(pendingRemoteCandidates) {
            val copy = pendingRemoteCandidates.toList()
            pendingRemoteCandidates.clear()
            copy
        }
        for (c in candidates) {
            callManager?.addRemoteIceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp)
        }
    }

    private fun createListener() = object : CallManager.Listener {
        override fun onLocalIceCandidate(candidate: IceCandidate) {
            // Kept so the caller can resend every local candidate once the answer arrives.
            localCandidates.add(candidate)
            SocketManager.sendIceCandidate(contactUserId, candidate.sdpMid ?: "", candidate.sdpMLineIndex, candidate.sdp)
        }
        override fun onConnected() {
            // A recovery within the grace window cancels the pending end.
            disconnectJob?.cancel()
            reconnecting = false
            mediaConnected = true
            callState = CallState.CONNECTED
            CallBridge.activeConnection?.setActive()
            cancelCallNotification()
        }
        override fun onDisconnected() {
            // Only treat a drop after the call was established as "Reconnecting…"
            if (callState != CallState.CONNECTED) return
            reconnecting = true
            disconnectJob?.cancel()
            // For example, a drop at t=0 with no onConnected by t=10 s moves the call to ENDED. A
            // reconnect at t=3 s cancels this job instead.
            disconnectJob = viewModelScope.launch {
                delay(RECONNECT_GRACE_MS)
                if (callState == CallState.CONNECTED && reconnecting) {
                    reconnecting = false
                    callState = CallState.ENDED
                }
            }
        }
        override fun onFailed() {
            // A failure cancels any reconnect grace timer and ends the call as FAILED at once.
            disconnectJob?.cancel()
            reconnecting = false
            callState = CallState.FAILED
        }
        override fun onLocalVideoTrackReady(track: VideoTrack) { localVideoTrack = track }
        override fun onRemoteVideoTrackReady(track: VideoTrack) { remoteVideoTrack = track }
    }

    /**
     * The TURN and STUN server list is fetched for each new CallManager.
     */
    private suspend fun fetchIceServers(): List<PeerConnection.IceServer> = fetchTurnServers(context)

    private fun cleanup() {
        cancelCallNotification()
        offerRetryJob?.cancel()
        // The reference is swapped to null under a lock, so when cleanup runs more than once the
        // manager is disposed only once.
        val cm = synchronized(this) { callManager.also { callManager = null } }
        cm?.dispose()
    }

    /**
     * Cancel the incoming call notification and stop IncomingCallService.
     * Safe to call multiple times.
     */
    private fun cancelCallNotification() {
        try {
            // The id is the hash of "call_" plus the contact id, so it cancels only a notification
            // that was posted under that same id.
            val notifId = ("call_$contactUserId").hashCode()
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notifId)
        } catch (_: Exception) {}
        // This runs outside the try block, so an error while cancelling the notification does not
        // stop the service from being stopped.
        context.stopService(Intent(context, IncomingCallService::class.java))
    }

    /** Idempotent dispose. */
    fun dispose() {
        if (disposed) return
        disposed = true
        offerRetryJob?.cancel()
        // Ensure the peer is always told the call is over. endSignaled
        // guards against double-sending after an explicit endCall()/reject.
        if (!endSignaled) {
            // A call that is still ringing is rejected, and any other state sends an end.
            if (isIncoming && callState == CallState.RINGING) {
                signalReject()
            } else {
                signalEnd()
            }
        }
        callState = CallState.ENDED
        SocketManager.removeCallAnsweredListener(callAnsweredListener)
        SocketManager.removeCallIceCandidateListener(iceCandidateListener)
        SocketManager.removeCallRejectedListener(callRejectedListener)
        SocketManager.removeCallEndedListener(callEndedListener)
        // Telecom is torn down only while the bridge still points at this instance, so a newer
        // call's registration is left alone.
        if (CallBridge.listener === this) {
            disconnectTelecomConnection(DisconnectCause.LOCAL)
            CallBridge.listener = null
        }
        cleanup()
        // The EGL context is released last, after cleanup has disposed the CallManager that
        // renders with it.
        eglBase.release()
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing the ViewModel always ends the call through the idempotent dispose().
        dispose()
    }
}
