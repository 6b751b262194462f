// Stand-in for libwebrtc's org.webrtc.PeerConnection (stream-webrtc-android), for the JVM.
package org.webrtc;

import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes and reads SDP, gathers candidates from the configured servers and reports the connection as up once both
 * descriptions are applied and each side knows a candidate of the other. No media flows. Callbacks run on one
 * signalling thread, as in libwebrtc.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }
    public enum AdapterType { UNKNOWN, ETHERNET, WIFI, CELLULAR, VPN, LOOPBACK, ADAPTER_TYPE_ANY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        default void onStandardizedIceConnectionChange(IceConnectionState newState) {}
        default void onConnectionChange(PeerConnectionState newState) {}
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onRemoveTrack(RtpReceiver receiver) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    /** One m-line of a description: kind, mid, and the sending stream/track when there is one. */
    private static final class Section {
        final String kind;
        final String mid;
        final String stream;
        final String track;

        Section(String kind, String mid, String stream, String track) {
            this.kind = kind;
            this.mid = mid;
            this.stream = stream;
            this.track = track;
        }
    }

    /**
     * One signalling thread is shared by every PeerConnection in the process here, whereas
     * libwebrtc gives each factory its own.
     */
    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    private static final SecureRandom RANDOM = new SecureRandom();

    private final RTCConfiguration config;
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String ufrag = token(4);
    private final String pwd = token(22);
    /**
     * The fingerprint hashes random bytes rather than a DTLS certificate, so no handshake could
     * match it.
     */
    private final String fingerprint = fingerprint();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean gathered;
    private long version = 1;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    public synchronized SessionDescription getLocalDescription() {
        if (localDescription == null) return null;
        return new SessionDescription(localDescription.type, withCandidates(localDescription.description));
    }

    public synchronized SessionDescription getRemoteDescription() { return remoteDescription; }

    public synchronized SignalingState signalingState() { return signalingState; }
    public synchronized IceGatheringState iceGatheringState() { return gatheringState; }
    public synchronized PeerConnectionState connectionState() { return connectionState; }
    public synchronized IceConnectionState iceConnectionState() { return iceState; }
    public synchronized List<RtpSender> getSenders() { return new ArrayList<>(senders); }
    public synchronized List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    public RtpSender addTrack(MediaStreamTrack track) { return addTrack(track, Collections.emptyList()); }

    /**
     * Unlike libwebrtc, adding a track here never calls onRenegotiationNeeded on the observer.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (signalingState == SignalingState.CLOSED) throw new IllegalStateException("PeerConnection is closed");
        for (RtpSender s : senders) if (s.track() == track) throw new IllegalStateException("Sender already exists for track " + track.id());
        RtpSender sender = new RtpSender(track, streamIds.isEmpty() ? Collections.singletonList("-") : streamIds);
        senders.add(sender);
        return sender;
    }

    /**
     * The constraints are ignored here, unlike libwebrtc, which reads offer options such as
     * OfferToReceiveVideo from them. The offer holds one m-line per sender and none for receiving
     * only.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            String sdp;
            synchronized (this) {
                if (signalingState == SignalingState.CLOSED) { sdpObserver.onCreateFailure("PeerConnection is closed"); return; }
                List<Section> sections = new ArrayList<>();
                int mid = 0;
                for (String kind : new String[] {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
                    for (RtpSender s : senders) {
                        if (s.track().kind().equals(kind)) sections.add(new Section(kind, String.valueOf(mid++), s.getStreams().get(0), s.track().id()));
                    }
                }
                sdp = write(sections, "actpass");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            String sdp;
            synchronized (this) {
                if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
                    return;
                }
                List<Section> sections = new ArrayList<>();
                List<RtpSender> unused = new ArrayList<>(senders);
                for (Section offered : parse(remoteDescription.description)) {
                    RtpSender match = null;
                    for (RtpSender s : unused) if (s.track().kind().equals(offered.kind)) { match = s; break; }
                    if (match != null) unused.remove(match);
                    sections.add(new Section(offered.kind, offered.mid, match == null ? null : match.getStreams().get(0), match == null ? null : match.track().id()));
                }
                sdp = write(sections, "active");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            boolean gather;
            synchronized (this) {
                SignalingState next = next(sdp.type, true);
                if (next == null) { sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState); return; }
                localDescription = new SessionDescription(sdp.type, sdp.description);
                signalingState = next;
                // Gathering runs only on the first local description here, whereas libwebrtc
                // gathers again after an ICE restart.
                gather = !gathered;
                gathered = true;
            }
            observer.onSignalingChange(signalingState());
            sdpObserver.onSetSuccess();
            if (gather) gather();
            checkConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            List<RtpTransceiver> added = new ArrayList<>();
            synchronized (this) {
                SignalingState next = next(sdp.type, false);
                if (next == null) { sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState); return; }
                remoteDescription = sdp;
                signalingState = next;
                List<Section> sections = parse(sdp.description);
                for (Section s : sections) {
                    // m-lines without a=msid get no transceiver here, whereas libwebrtc makes one
                    // for every m-line.
                    if (s.track == null) continue;
                    boolean known = false;
                    for (RtpTransceiver t : transceivers) if (t.getReceiver().track().id().equals(s.track)) known = true;
                    if (known) continue;
                    boolean video = s.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND);
                    MediaStreamTrack track = video ? new VideoTrack(s.track) : new AudioTrack(s.track);
                    RtpSender local = null;
                    for (RtpSender l : senders) if (l.track().kind().equals(s.kind)) local = l;
                    RtpTransceiver t = new RtpTransceiver(video ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                            s.mid, local, new RtpReceiver(track), RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
                    transceivers.add(t);
                    added.add(t);
                }
                for (String line : sdp.description.split("\r?\n")) {
                    if (line.startsWith("a=candidate:")) remoteCandidates.add(new IceCandidate(sections.isEmpty() ? "0" : sections.get(0).mid, 0, line.substring(2)));
                }
            }
            observer.onSignalingChange(signalingState());
            for (RtpTransceiver t : added) {
                // Each stream is named remote here, unlike libwebrtc, which takes the stream id
                // from the a=msid line.
                MediaStream stream = new MediaStream("remote");
                observer.onAddTrack(t.getReceiver(), new MediaStream[] {stream});
                observer.onTrack(t);
            }
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    /** Queued behind the descriptions already being applied; dropped if no remote description is set by then. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) return false;
        }
        SIGNALING.execute(() -> {
            synchronized (this) {
                if (remoteDescription == null || signalingState == SignalingState.CLOSED) return;
                if (!remoteCandidates.contains(candidate)) remoteCandidates.add(candidate);
            }
            checkConnected();
        });
        // This returns true even when the candidate is later dropped, whereas libwebrtc returns
        // false when no remote description is set.
        return true;
    }

    public void close() {
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) return;
            signalingState = SignalingState.CLOSED;
            connectionState = PeerConnectionState.CLOSED;
            iceState = IceConnectionState.CLOSED;
        }
        for (RtpTransceiver t : getTransceivers()) t.stop();
    }

    public void dispose() {
        close();
        synchronized (this) {
            for (RtpTransceiver t : transceivers) t.getReceiver().dispose();
            transceivers.clear();
            senders.clear();
        }
    }

    // ---------------------------------------------------------------- internals

    private SignalingState next(SessionDescription.Type type, boolean local) {
        // PRANSWER and ROLLBACK are refused in every state here, whereas libwebrtc accepts them in
        // the matching states.
        switch (signalingState) {
            case STABLE:
                if (type == SessionDescription.Type.OFFER) return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
                return null;
            case HAVE_LOCAL_OFFER:
                if (!local && type == SessionDescription.Type.ANSWER) return SignalingState.STABLE;
                if (local && type == SessionDescription.Type.OFFER) return SignalingState.HAVE_LOCAL_OFFER;
                return null;
            case HAVE_REMOTE_OFFER:
                if (local && type == SessionDescription.Type.ANSWER) return SignalingState.STABLE;
                if (!local && type == SessionDescription.Type.OFFER) return SignalingState.HAVE_REMOTE_OFFER;
                return null;
            default:
                return null;
        }
    }

    /** Gathers a host candidate (unless relay-only) and one relay candidate per TURN url, then completes. */
    private void gather() {
        synchronized (this) { gatheringState = IceGatheringState.GATHERING; }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Only a loopback host candidate and TURN relay candidates are made, with no STUN
        // server-reflexive ones and no contact with any server, unlike libwebrtc.
        List<IceCandidate> found = new ArrayList<>();
        int port = 50000 + RANDOM.nextInt(10000);
        if (config.iceTransportsType == IceTransportsType.ALL) {
            found.add(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag, ""));
        }
        // Credentials are never checked here, so a wrong TURN password still yields a relay
        // candidate.
        if (config.iceTransportsType != IceTransportsType.NONE && config.iceServers != null) {
            int n = 2;
            for (IceServer server : config.iceServers) {
                for (String url : server.urls) {
                    if (!url.startsWith("turn:") && !url.startsWith("turns:")) continue;
                    String host = hostOf(url);
                    if (host == null) continue;
                    found.add(new IceCandidate("0", 0, "candidate:" + n++ + " 1 udp 41885439 " + host + " " + (port + n)
                            + " typ relay raddr 0.0.0.0 rport 0 generation 0 ufrag " + ufrag, url));
                }
            }
        }
        for (IceCandidate c : found) {
            synchronized (this) {
                if (signalingState == SignalingState.CLOSED) return;
                localCandidates.add(c);
            }
            observer.onIceCandidate(c);
        }
        synchronized (this) { gatheringState = IceGatheringState.COMPLETE; }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void checkConnected() {
        synchronized (this) {
            if (connectionState != PeerConnectionState.NEW) return;
            if (localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE) return;
            if (localCandidates.isEmpty() || remoteCandidates.isEmpty()) return;
            connectionState = PeerConnectionState.CONNECTING;
            iceState = IceConnectionState.CHECKING;
        }
        // Only the legacy callback gets CHECKING here, whereas libwebrtc also reports it through
        // onStandardizedIceConnectionChange.
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        synchronized (this) {
            if (connectionState != PeerConnectionState.CONNECTING) return;
            connectionState = PeerConnectionState.CONNECTED;
            iceState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onIceConnectionReceivingChange(true);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    private String write(List<Section> sections, String setup) {
        StringBuilder b = new StringBuilder();
        b.append("v=0\r\no=- ").append(Math.abs(RANDOM.nextLong())).append(' ').append(version++).append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        if (!sections.isEmpty()) {
            b.append("a=group:BUNDLE");
            for (Section s : sections) b.append(' ').append(s.mid);
            b.append("\r\n");
        }
        b.append("a=msid-semantic: WMS\r\n");
        for (Section s : sections) {
            boolean video = s.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND);
            // Each m-line carries just one codec, VP8 or Opus, and no ssrc lines, unlike the
            // fuller descriptions libwebrtc writes.
            b.append("m=").append(s.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(video ? "96" : "111").append("\r\n");
            b.append("c=IN IP4 0.0.0.0\r\n");
            b.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n");
            b.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            b.append("a=setup:").append(setup).append("\r\na=mid:").append(s.mid).append("\r\n");
            b.append(s.track == null ? "a=recvonly\r\n" : "a=sendrecv\r\na=msid:" + s.stream + " " + s.track + "\r\n");
            b.append("a=rtcp-mux\r\n");
            b.append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
        }
        return b.toString();
    }

    private String withCandidates(String sdp) {
        if (localCandidates.isEmpty()) return sdp;
        StringBuilder lines = new StringBuilder();
        for (IceCandidate c : localCandidates) lines.append("a=").append(c.sdp).append("\r\n");
        if (gatheringState == IceGatheringState.COMPLETE) lines.append("a=end-of-candidates\r\n");
        // Candidates belong to the first (bundled) m-line.
        int first = sdp.indexOf("\r\nm=");
        if (first < 0) return sdp;
        int next = sdp.indexOf("\r\nm=", first + 2);
        int at = next < 0 ? sdp.length() : next + 2;
        return sdp.substring(0, at) + lines + sdp.substring(at);
    }

    private static List<Section> parse(String sdp) {
        List<Section> out = new ArrayList<>();
        String kind = null, mid = null, stream = null, track = null;
        for (String line : (sdp + "\nm=end").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null) out.add(new Section(kind, mid == null ? String.valueOf(out.size()) : mid, stream, track));
                kind = line.substring(2).split(" ")[0];
                mid = stream = track = null;
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring(6).trim();
            } else if (line.startsWith("a=msid:")) {
                String[] p = line.substring(7).trim().split(" ");
                stream = p[0];
                track = p.length > 1 ? p[1] : p[0];
            }
        }
        return out;
    }

    private static String hostOf(String url) {
        try {
            String rest = url.substring(url.indexOf(':') + 1);
            int q = rest.indexOf('?');
            if (q >= 0) rest = rest.substring(0, q);
            return URI.create("turn://" + rest).getHost();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    private static String fingerprint() {
        try {
            byte[] seed = new byte[32];
            RANDOM.nextBytes(seed);
            byte[] d = MessageDigest.getInstance("SHA-256").digest(seed);
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < d.length; i++) b.append(i == 0 ? "" : ":").append(String.format("%02X", d[i]));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
