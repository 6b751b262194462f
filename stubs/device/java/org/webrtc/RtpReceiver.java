// Stand-in for libwebrtc's org.webrtc.RtpReceiver (stream-webrtc-android), for the JVM.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    /**
     * Native handle ignored, so track() gives null.
     */
    public RtpReceiver(long nativeRtpReceiver) { this(null); }

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
    public String id() { return track == null ? "" : track.id(); }
    public void dispose() { if (track != null) track.dispose(); }
}
