// Stand-in for libwebrtc's org.webrtc.VideoSink (stream-webrtc-android), for the JVM.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
