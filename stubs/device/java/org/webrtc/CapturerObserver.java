// Stand-in for libwebrtc's org.webrtc.CapturerObserver (stream-webrtc-android), for the JVM.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
