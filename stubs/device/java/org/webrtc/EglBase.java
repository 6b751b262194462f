// Stand-in for libwebrtc's org.webrtc.EglBase (stream-webrtc-android), for the JVM: a context handle with no EGL behind it.
package org.webrtc;

public interface EglBase {
    interface Context {
        long NO_CONTEXT = 0;

        long getNativeEglContext();
    }

    static EglBase create() { return new Plain(); }

    static EglBase create(Context sharedContext) { return new Plain(); }

    Context getEglBaseContext();

    void release();

    final class Plain implements EglBase {
        private static long next = 1;
        private final long handle;
        private volatile boolean released;

        Plain() {
            synchronized (Plain.class) { handle = next++; }
        }

        @Override public Context getEglBaseContext() { return () -> released ? Context.NO_CONTEXT : handle; }

        @Override public void release() { released = true; }
    }
}
