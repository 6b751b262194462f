// Stand-in for libwebrtc's org.webrtc.MediaStreamTrack (stream-webrtc-android), for the JVM.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum State { LIVE, ENDED }

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    public MediaStreamTrack(long nativeTrack) { this("track" + nativeTrack, VIDEO_TRACK_KIND); }

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { return id; }
    public String kind() { return kind; }
    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /**
     * After dispose, libwebrtc throws IllegalStateException here; this stub returns ENDED.
     */
    public State state() { return disposed ? State.ENDED : State.LIVE; }
    public void dispose() { disposed = true; }
    public boolean isDisposed() { return disposed; }
}
