/*
 * Runs the WebRTC side of a 1:1 call. initialize() builds the factory and the local audio track,
 * adds a camera track when callType is "video", and creates one unified-plan PeerConnection that
 * carries these tracks. Signalling is driven from outside. The calling side uses createOffer and
 * then setRemoteAnswer. The answering side uses setRemoteOffer and then createAnswer. Remote
 * candidates arrive through addRemoteIceCandidate. Local SDP and candidates come back through
 * callbacks that are posted to the main handler. Those callbacks are dropped once the volatile
 * disposed flag is set, so dispose() silences the listener before it releases the native objects.
 */
package ro.lorrevel.messenger.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The media engine for a 1:1 call: one PeerConnection with the local microphone (and camera for
 * video calls). Candidates are trickled through [Listener.onLocalIceCandidate]; listener calls are
 * posted to the main looper.
 */
class CallManager(
    private val context: Context,
    private val eglBase: EglBase,
    private val callType: String,
    private val iceServers: List<PeerConnection.IceServer>,
    private val listener: Listener,
) {
    /** Listener is always invoked on the main thread. */
    interface Listener {
        /**
         * Called once for each local candidate as gathering finds it; with continual gathering
         * this can keep happening after the call has connected.
         */
        fun onLocalIceCandidate(candidate: IceCandidate)
        /**
         * These three map the aggregate PeerConnectionState; NEW, CONNECTING and CLOSED reach the
         * listener through no method.
         */
        fun onConnected()
        fun onDisconnected()
        fun onFailed()
        /**
         * Called at most once, from initialize(), and only when a camera capturer was found for a
         * video call.
         */
        fun onLocalVideoTrackReady(track: VideoTrack)
        /**
         * Called from onTrack for remote video tracks only; remote audio tracks produce no
         * callback.
         */
        fun onRemoteVideoTrackReady(track: VideoTrack)
    }

    /**
     * Every listener and onSdp call goes through this handler; dispose() empties its queue.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * These native objects are kept only so dispose() can release them. They stay null until
     * initialize() runs, and the video ones stay null for audio calls or when no camera yields a
     * capturer.
     */
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var localVideo: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * WebRTC observer threads and the main thread both read this flag, so it is volatile. Each
     * posted block checks it, so events that arrive late are dropped.
     */
    @Volatile private var disposed = false

    /** Builds the factory, the local tracks and the PeerConnection. Call once, before any SDP. */
    fun initialize() {
        // Global WebRTC setup with the context; it must happen before any factory is built.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )
        // The codec factories share eglBase's context; the two true flags turn on the encoder
        // factory's Intel VP8 and H.264 high-profile options.
        val f = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        factory = f
        val src = f.createAudioSource(MediaConstraints())
        audioSource = src
        localAudio = f.createAudioTrack("fir_audio", src)

        // Any callType other than "video" skips the camera. If no capturer is found, the call
        // continues with audio only and localVideo stays null.
        if (callType == "video") createCameraCapturer()?.let { capturer ->
            videoCapturer = capturer
            val vsrc = f.createVideoSource(capturer.isScreencast)
            videoSource = vsrc
            // The capturer delivers frames through this helper, so the helper must exist before
            // capturer.initialize.
            val sth = SurfaceTextureHelper.create("FirCapture", eglBase.eglBaseContext)
            surfaceTextureHelper = sth
            capturer.initialize(sth, context, vsrc.capturerObserver)
            // Asks for 1280x720 at 30 fps; the camera may choose the nearest format it supports.
            capturer.startCapture(1280, 720, 30)
            val track = f.createVideoTrack("fir_video", vsrc)
            localVideo = track
            // Posted like every other listener call, so the track reaches the UI on the main
            // thread, and skipped if dispose() ran first.
            main.post { if (!disposed) listener.onLocalVideoTrackReady(track) }
        }

        // Unified plan matches the addTrack and onTrack calls used here; continual gathering keeps
        // sending new candidates to onIceCandidate.
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // Only onIceCandidate, onConnectionChange and onTrack do any work; the other observer
        // methods are empty.
        val pc = f.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidate(candidate: IceCandidate?) {
                // A null candidate is ignored, so the listener never receives null.
                candidate ?: return
                main.post { if (!disposed) listener.onLocalIceCandidate(candidate) }
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                main.post {
                    // dispose() clears only the posts that are already queued, so a post made
                    // after it is dropped by this check.
                    if (disposed) return@post
                    when (newState) {
                        PeerConnection.PeerConnectionState.CONNECTED -> listener.onConnected()
                        PeerConnection.PeerConnectionState.DISCONNECTED -> listener.onDisconnected()
                        PeerConnection.PeerConnectionState.FAILED -> listener.onFailed()
                        else -> {}
                    }
                }
            }
            // Remote video is detected by the track's type; the transceiver's direction is not
            // examined.
            override fun onTrack(transceiver: RtpTransceiver) {
                val track = transceiver.receiver.track()
                if (track is VideoTrack) main.post { if (!disposed) listener.onRemoteVideoTrackReady(track) }
            }
        })
        peerConnection = pc
        // Both tracks use stream id "fir_stream", so the peer groups them as one stream. The video
        // track is added only if it was created.
        localAudio?.let { pc?.addTrack(it, listOf("fir_stream")) }
        localVideo?.let { pc?.addTrack(it, listOf("fir_stream")) }
    }

    /** Prefers a front-facing camera, otherwise the first device that yields a capturer. */
    private fun createCameraCapturer(): VideoCapturer? {
        // For example, with devices [back, front] the front camera is tried first; if it yields no
        // capturer, the search starts again from the beginning of the list.
        val enumerator = Camera2Enumerator(context)
        enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }?.let {
            enumerator.createCapturer(it, null)?.let { c -> return c }
        }
        // Falls back to the first device in enumeration order that yields a capturer; returns null
        // when none does.
        return enumerator.deviceNames.firstNotNullOfOrNull { enumerator.createCapturer(it, null) }
    }

    /** Creates the offer, applies it locally and hands it to [onSdp] on the main thread. */
    fun createOffer(onSdp: (SessionDescription) -> Unit) {
        // Before initialize() or after dispose(), peerConnection is null, so nothing happens and
        // onSdp is never called.
        val pc = peerConnection ?: return
        pc.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                // A null description is dropped silently, and onSdp is not called.
                sessionDescription ?: return
                setLocal(pc, sessionDescription, onSdp)
            }
        }, MediaConstraints())
    }

    /** Creates the answer to the remote offer already applied, applies it locally, hands it back. */
    fun createAnswer(onSdp: (SessionDescription) -> Unit) {
        // The remote offer must already be applied with setRemoteOffer; the answer is built
        // against it.
        val pc = peerConnection ?: return
        pc.createAnswer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                sessionDescription ?: return
                setLocal(pc, sessionDescription, onSdp)
            }
        }, MediaConstraints())
    }

    /**
     * The SDP is handed on only after onSetSuccess, so signalling never sends a description that
     * failed to apply locally.
     */
    private fun setLocal(pc: PeerConnection, sdp: SessionDescription, onSdp: (SessionDescription) -> Unit) {
        pc.setLocalDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                main.post { if (!disposed) onSdp(sdp) }
            }
        }, sdp)
    }

    /**
     * Nothing observes whether this succeeded; createAnswer has to follow it.
     */
    fun setRemoteOffer(sdp: String) {
        peerConnection?.setRemoteDescription(SdpObserverAdapter(), SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    /**
     * Completes the negotiation on the side that called createOffer.
     */
    fun setRemoteAnswer(sdp: String) {
        peerConnection?.setRemoteDescription(SdpObserverAdapter(), SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /**
     * Has no effect before initialize() or after dispose(), because peerConnection is null then.
     */
    fun addRemoteIceCandidate(sdpMid: String?, sdpMLineIndex: Int, sdp: String) {
        peerConnection?.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, sdp))
    }

    /**
     * Toggles the track in place; the track stays in the connection and no renegotiation happens.
     */
    fun setMicrophoneEnabled(enabled: Boolean) {
        localAudio?.setEnabled(enabled)
    }

    /**
     * Has no effect in audio-only calls, where localVideo is null.
     */
    fun setCameraEnabled(enabled: Boolean) {
        localVideo?.setEnabled(enabled)
    }

    /**
     * Only a CameraVideoCapturer can switch; the null handler means the outcome is not reported.
     */
    fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    /** Closes the PeerConnection and releases the capturer, tracks and factory. */
    fun dispose() {
        // The flag makes a second call return at once.
        if (disposed) return
        disposed = true
        // Drops queued listener and onSdp posts before the native objects go away.
        main.removeCallbacksAndMessages(null)
        // The connection is closed before it is disposed, and the field is cleared so later calls
        // do nothing.
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        // stopCapture can be interrupted; the interruption is swallowed so the remaining objects
        // are still released.
        try {
            videoCapturer?.stopCapture()
        } catch (_: InterruptedException) {
        }
        // Objects are released in order: capturer and helper, then tracks, then sources, and last
        // the factory that created them.
        videoCapturer?.dispose()
        surfaceTextureHelper?.dispose()
        localAudio?.dispose()
        localVideo?.dispose()
        audioSource?.dispose()
        videoSource?.dispose()
        factory?.dispose()
    }
}
