// Stand-in for libwebrtc's org.webrtc.VideoEncoderFactory (stream-webrtc-android), for the JVM.
package org.webrtc;

public interface VideoEncoderFactory {
}
