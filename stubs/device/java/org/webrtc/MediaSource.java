// Stand-in for libwebrtc's org.webrtc.MediaSource (stream-webrtc-android), for the JVM.
package org.webrtc;

public class MediaSource {
    public enum State { INITIALIZING, LIVE, ENDED, MUTED }

    private State state = State.LIVE;

    public MediaSource(long nativeSource) {}

    public State state() { return state; }

    public void dispose() { state = State.ENDED; }
}
