// Stand-in for libwebrtc's org.webrtc.DefaultVideoEncoderFactory (stream-webrtc-android), for the JVM.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
