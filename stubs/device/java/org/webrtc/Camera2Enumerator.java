// Stand-in for libwebrtc's org.webrtc.Camera2Enumerator (stream-webrtc-android), for the JVM: two virtual cameras, "1" front and "0" back, whose capturer sends one blank frame when started.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    private static final String[] NAMES = {"1", "0"};

    public Camera2Enumerator(Context context) {}

    /**
     * Always true here; libwebrtc checks whether the device supports Camera2.
     */
    public static boolean isSupported(Context context) { return true; }

    @Override public String[] getDeviceNames() { return NAMES.clone(); }

    @Override public boolean isFrontFacing(String deviceName) { return "1".equals(deviceName); }

    @Override public boolean isBackFacing(String deviceName) { return "0".equals(deviceName); }

    @Override public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        for (String n : NAMES) if (n.equals(deviceName)) return new Capturer(deviceName, eventsHandler);
        return null;
    }

    private static final class Capturer implements CameraVideoCapturer {
        private String camera;
        private final CameraEventsHandler events;
        private CapturerObserver observer;
        private boolean running;

        Capturer(String camera, CameraEventsHandler events) {
            this.camera = camera;
            this.events = events;
        }

        @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }

        @Override public synchronized void startCapture(int width, int height, int framerate) {
            if (observer == null) throw new IllegalStateException("Capturer not initialized");
            running = true;
            if (events != null) events.onCameraOpening(camera);
            observer.onCapturerStarted(true);
            // Sends one blank frame, once; a real capturer keeps sending frames at the given rate.
            observer.onFrameCaptured(new VideoFrame(width, height, 0, System.nanoTime()));
            if (events != null) events.onFirstFrameAvailable();
        }

        @Override public synchronized void stopCapture() {
            if (!running) return;
            running = false;
            if (observer != null) observer.onCapturerStopped();
            if (events != null) events.onCameraClosed();
        }

        @Override public void changeCaptureFormat(int width, int height, int framerate) {}

        @Override public void dispose() { stopCapture(); }

        @Override public boolean isScreencast() { return false; }

        @Override public void switchCamera(CameraSwitchHandler handler) { switchCamera(handler, "1".equals(camera) ? "0" : "1"); }

        /**
         * Takes any name and always reports success; libwebrtc reports unknown names through
         * onCameraSwitchError.
         */
        @Override public void switchCamera(CameraSwitchHandler handler, String cameraName) {
            camera = cameraName;
            if (handler != null) handler.onCameraSwitchDone("1".equals(camera));
        }
    }
}
