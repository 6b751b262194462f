// Stand-in for libwebrtc's org.webrtc.DefaultVideoDecoderFactory (stream-webrtc-android), for the JVM.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
