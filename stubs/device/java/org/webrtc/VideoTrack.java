// Stand-in for libwebrtc's org.webrtc.VideoTrack (stream-webrtc-android), for the JVM: hands enabled frames to its sinks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private boolean shouldReceive = true;

    public VideoTrack(long nativeTrack) { super("video" + nativeTrack, VIDEO_TRACK_KIND); }

    VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    /**
     * Only a flag in this stub, which deliver does not read, while libwebrtc passes it to the
     * native track.
     */
    public void setShouldReceive(boolean shouldReceive) { this.shouldReceive = shouldReceive; }
    public boolean shouldReceive() { return shouldReceive; }

    void deliver(VideoFrame frame) {
        if (!enabled() || isDisposed()) return;
        for (VideoSink s : sinks) s.onFrame(frame);
    }

    @Override public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
