// Stand-in for libwebrtc's org.webrtc.VideoSource (stream-webrtc-android), for the JVM: frames the capturer gives are handed to the tracks' sinks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        @Override public void onFrameCaptured(VideoFrame frame) { for (VideoTrack t : tracks) t.deliver(frame); }
    };

    public VideoSource(long nativeSource) { super(nativeSource); }

    public CapturerObserver getCapturerObserver() { return observer; }

    @Override public void dispose() { tracks.clear(); super.dispose(); }
}
