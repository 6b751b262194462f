// Stand-in for libwebrtc's org.webrtc.SurfaceTextureHelper (stream-webrtc-android), for the JVM: a named holder with no GL texture.
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;
    private volatile boolean disposed;

    private SurfaceTextureHelper(String threadName) { this.threadName = threadName; }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() { disposed = true; }
}
