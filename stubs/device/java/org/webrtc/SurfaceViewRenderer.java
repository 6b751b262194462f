// Stand-in for libwebrtc's org.webrtc.SurfaceViewRenderer (stream-webrtc-android), for the JVM: a plain SurfaceView that counts frames and reports the first one and size changes.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback, VideoSink, RendererCommon.RendererEvents {
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean initialized;
    private boolean mirror;
    private int frames;
    private int width;
    private int height;

    public SurfaceViewRenderer(Context context) { super(context); getHolder().addCallback(this); }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); getHolder().addCallback(this); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        initialized = true;
    }

    public void release() { initialized = false; }

    /**
     * Empty here; in libwebrtc it makes the surface buffer follow the frame size.
     */
    public void setEnableHardwareScaler(boolean enabled) {}

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void setScalingType(RendererCommon.ScalingType scalingType) { this.scalingType = scalingType; }

    /**
     * Draws nothing, unlike libwebrtc, which renders through EGL; only the first-frame and size
     * events are raised, on the calling thread.
     */
    @Override public void onFrame(VideoFrame frame) {
        if (!initialized) return;
        if (frames++ == 0) onFirstFrameRendered();
        if (frame.getRotatedWidth() != width || frame.getRotatedHeight() != height) {
            width = frame.getRotatedWidth();
            height = frame.getRotatedHeight();
            onFrameResolutionChanged(width, height, frame.getRotation());
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {}
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) {}

    @Override public void onFirstFrameRendered() { if (events != null) events.onFirstFrameRendered(); }

    @Override public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        if (events != null) events.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
    }
}
