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
 * The media engine for a mesh group call: one PeerConnection per remote participant plus a single
 * locally-captured microphone track (and camera for video calls) shared across all of them.
 *
 * PeerConnection callbacks fire on libwebrtc worker threads (not the main thread), so this
 * class serializes its state with `synchronized` and only posts out to [listener] on the main
 * looper.
 */
class GroupCallManager(
    private val context: Context,
    private val eglBase: EglBase,
    private val video: Boolean,
    private val iceServers: List<PeerConnection.IceServer>,
    private val listener: Listener,
) {
    /** Listener is always invoked on the main thread. */
    interface Listener {
        fun onLocalVideo(track: VideoTrack)
        fun onRemoteVideo(userId: String, track: VideoTrack)
        fun onPeerState(userId: String, state: PeerConnection.PeerConnectionState)
    }

    private val main = Handler(Looper.getMainLooper())
    private val peers = HashMap<String, PeerConnection>()

    /** Callbacks waiting for a peer's local SDP, keyed by user id. */
    private val pendingSdp = HashMap<String, (String) -> Unit>()

    private var factory: PeerConnectionFactory? = null
    private var localAudio: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var localVideo: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    private var disposed = false

    /** Builds the PeerConnectionFactory and the shared local tracks/capturer. Call once before any peer. */
    fun initialize() {
        // Process-wide libwebrtc setup; it must run before the factory builder.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )
        val f = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        factory = f

        val src = f.createAudioSource(MediaConstraints())
        audioSource = src
        localAudio = f.createAudioTrack("fir_g_audio", src)

        if (video) {
            // With no usable camera, the video fields stay null and peers carry audio only.
            val capturer = createCameraCapturer() ?: return
            videoCapturer = capturer
            val vsrc = f.createVideoSource(capturer.isScreencast)
            videoSource = vsrc
            val sth = SurfaceTextureHelper.create("FirGroupCapture", eglBase.eglBaseContext)
            surfaceTextureHelper = sth
            capturer.initialize(sth, context, vsrc.capturerObserver)
            // One shared capture stream fanned out to every peer, so the camera runs exactly once
            // regardless of how many participants there are.
            capturer.startCapture(640, 480, 24)
            val track = f.createVideoTrack("fir_g_video", vsrc)
            main.post { listener.onLocalVideo(track) }
            localVideo = track
        }
    }

    /** Prefers a front-facing camera, otherwise the first device that yields a capturer. */
    private fun createCameraCapturer(): VideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        // If the front camera yields no capturer, this falls through to the first device that
        // does.
        enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }?.let {
            enumerator.createCapturer(it, null)?.let { c -> return c }
        }
        return enumerator.deviceNames.firstNotNullOfOrNull { enumerator.createCapturer(it, null) }
    }

    /** Returns (creating if needed) the PeerConnection for [userId], with the local tracks attached. */
    @Synchronized
    private fun peer(userId: String): PeerConnection? {
        // One PeerConnection per user id. Repeated calls reuse it, so tracks are attached only
        // once.
        peers[userId]?.let { return it }
        val f = factory ?: return null
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Candidates are never trickled (onIceCandidate is empty). Each side gathers once and
            // sends a single SDP that already carries its candidates.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            // Only TURN relay candidates are gathered, so without a TURN entry in iceServers a
            // peer gathers nothing it can connect through.
            iceTransportsType = PeerConnection.IceTransportsType.RELAY
        }
        val pc = f.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                if (state == PeerConnection.IceGatheringState.COMPLETE) deliverSdp(userId)
            }

            override fun onIceCandidate(candidate: IceCandidate?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: DataChannel?) {}
            override fun onRenegotiationNeeded() {}

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                // Posts queued by worker threads after dispose() cleared the handler are ignored
                // here.
                main.post { if (!disposed) listener.onPeerState(userId, newState) }
            }

            override fun onTrack(transceiver: RtpTransceiver) {
                val track = transceiver.receiver.track()
                if (track is VideoTrack) {
                    main.post { if (!disposed) listener.onRemoteVideo(userId, track) }
                }
            }
        }) ?: return null
        // The same local tracks go to every peer under one stream id. They are added before any
        // offer or answer so they appear in the SDP.
        localAudio?.let { pc.addTrack(it, listOf("fir_g")) }
        localVideo?.let { pc.addTrack(it, listOf("fir_g")) }
        peers[userId] = pc
        return pc
    }

    /** Hands back the completed local SDP once, exactly once, no matter which path fires first. */
    private fun deliverSdp(userId: String) {
        // Removing the callback makes this idempotent. Whichever of gathering-complete,
        // onSetSuccess or the timeout arrives second finds nothing and returns.
        val pc = synchronized(this) { peers[userId] } ?: return
        val sdp = pc.localDescription?.description ?: return
        val cb = synchronized(this) { pendingSdp.remove(userId) } ?: return
        main.post { if (!disposed) cb(sdp) }
    }

    /**
     * Applies [sdp] as the local description and hands the local SDP to [onSdp] once ICE
     * gathering completes, or after [GATHER_TIMEOUT_MS] at the latest, whichever comes first.
     */
    private fun setLocalAndWait(
        userId: String, pc: PeerConnection, sdp: SessionDescription, onSdp: (String) -> Unit,
    ) {
        // Registered before setLocalDescription so a gathering-complete event that arrives early
        // still finds its callback.
        synchronized(this) { pendingSdp[userId] = onSdp }
        pc.setLocalDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                // Covers gathering that already finished by the time the description is applied,
                // when the observer event may not come again.
                if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
                    deliverSdp(userId)
                }
            }
        }, sdp)
        // Upper bound of GATHER_TIMEOUT_MS: the SDP is sent with whatever candidates exist by
        // then. It is a no-op if already delivered, and dispose() cancels it.
        main.postDelayed({
            if (synchronized(this) { peers[userId] } === pc) deliverSdp(userId)
        }, GATHER_TIMEOUT_MS)
    }

    /** Starts the outgoing side of a peer's negotiation. */
    fun offerTo(userId: String, onSdp: (String) -> Unit) {
        val pc = peer(userId) ?: return
        pc.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                desc ?: return
                setLocalAndWait(userId, pc, desc, onSdp)
            }
        }, MediaConstraints())
    }

    /** Answers [userId]'s offer, recreating its PeerConnection first. */
    fun answerTo(userId: String, offerSdp: String, onSdp: (String) -> Unit) {
        // A new offer always gets a fresh PeerConnection. Any previous connection and its pending
        // SDP callback for this user are dropped.
        remove(userId)
        val pc = peer(userId) ?: return
        pc.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                pc.createAnswer(object : SdpObserverAdapter() {
                    override fun onCreateSuccess(desc: SessionDescription?) {
                        desc ?: return
                        setLocalAndWait(userId, pc, desc, onSdp)
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, offerSdp))
    }

    fun applyAnswer(userId: String, answerSdp: String) {
        val pc = synchronized(this) { peers[userId] } ?: return
        // An answer is only applied while our own offer is outstanding.
        if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
        pc.setRemoteDescription(SdpObserverAdapter(),
            SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
    }

    fun hasPeer(userId: String): Boolean = synchronized(this) { peers.containsKey(userId) }

    fun remove(userId: String) {
        // Only the map updates hold the lock. close() and dispose() run outside it, so observer
        // callbacks that take the same lock (deliverSdp) are not blocked behind them.
        val pc = synchronized(this) {
            pendingSdp.remove(userId)
            peers.remove(userId)
        } ?: return
        pc.close()
        pc.dispose()
    }

    fun setMicrophoneEnabled(enabled: Boolean) {
        // The shared track is muted for every peer at once without renegotiating.
        localAudio?.setEnabled(enabled)
    }

    fun setCameraEnabled(enabled: Boolean) {
        localVideo?.setEnabled(enabled)
    }

    /**
     * No-op for audio-only calls or capturers that are not cameras.
     */
    fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    /** Tears down every PeerConnection and the shared capturer. Safe to call more than once. */
    fun dispose() {
        if (disposed) return
        disposed = true
        // Drops pending gather timeouts and queued listener calls.
        main.removeCallbacksAndMessages(null)
        // Snapshot the keys under the lock first, since remove() mutates peers.
        val allPeers = synchronized(this) { peers.keys.toList() }
        allPeers.forEach { remove(it) }
        try {
            videoCapturer?.stopCapture()
        } catch (e: InterruptedException) {
            // Interrupted while stopping; teardown continues regardless.
        }
        // Dependents are released before what they were built from: capturer before its texture
        // helper, tracks before sources, factory last.
        videoCapturer?.dispose()
        surfaceTextureHelper?.dispose()
        localAudio?.dispose()
        localVideo?.dispose()
        audioSource?.dispose()
        videoSource?.dispose()
        factory?.dispose()
    }

    companion object {
        /** Give up waiting for a peer's ICE gathering to complete after this long - see setLocalAndWait. */
        private const val GATHER_TIMEOUT_MS = 5_000L
    }
}
