// Stand-in for libwebrtc's org.webrtc.PeerConnectionFactory (stream-webrtc-android), for the JVM: makes the plain sources, tracks and peer connections of this package.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnectionFactory {
    static final AtomicLong ids = new AtomicLong(1);
    private static volatile boolean initialized;
    private boolean disposed;

    public static class InitializationOptions {
        private InitializationOptions() {}

        /**
         * The context and every option are dropped here, and initialize only sets a flag and loads
         * no native library.
         */
        public static Builder builder(Context applicationContext) { return new Builder(); }

        public static class Builder {
            public Builder setFieldTrials(String fieldTrials) { return this; }
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        private Builder() {}

        /**
         * The encoder and decoder factories are ignored here.
         */
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory();
        }
    }

    public static Builder builder() { return new Builder(); }

    public static void initialize(InitializationOptions options) { initialized = true; }

    private void checkAlive() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkAlive();
        return new PeerConnection(rtcConfig, observer);
    }

    public PeerConnection createPeerConnection(java.util.List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), observer);
    }

    public MediaStream createLocalMediaStream(String label) { checkAlive(); return new MediaStream(label); }

    public AudioSource createAudioSource(MediaConstraints constraints) { checkAlive(); return new AudioSource(ids.getAndIncrement()); }

    /**
     * The source is ignored here, so the audio track is tied to no source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) { checkAlive(); return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { checkAlive(); return new VideoSource(ids.getAndIncrement()); }

    public VideoSource createVideoSource(boolean isScreencast, boolean alignTimestamps) { return createVideoSource(isScreencast); }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkAlive();
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    public void dispose() { disposed = true; }
}
