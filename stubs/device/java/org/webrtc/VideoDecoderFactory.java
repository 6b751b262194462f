// Stand-in for libwebrtc's org.webrtc.VideoDecoderFactory (stream-webrtc-android), for the JVM.
package org.webrtc;

public interface VideoDecoderFactory {
}
