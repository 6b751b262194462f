// Stand-in for libwebrtc's org.webrtc.AudioSource (stream-webrtc-android), for the JVM.
package org.webrtc;

public class AudioSource extends MediaSource {
    public AudioSource(long nativeSource) { super(nativeSource); }
}
