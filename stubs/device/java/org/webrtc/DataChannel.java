// Stand-in for libwebrtc's org.webrtc.DataChannel (stream-webrtc-android), for the JVM; the app opens none.
package org.webrtc;

public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private State state = State.CONNECTING;

    public DataChannel(long nativeDataChannel) {}

    public State state() { return state; }
    public void close() { state = State.CLOSED; }
    public void dispose() { state = State.CLOSED; }
}
