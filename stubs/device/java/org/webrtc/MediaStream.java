// Stand-in for libwebrtc's org.webrtc.MediaStream (stream-webrtc-android), for the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    public final List<VideoTrack> preservedVideoTracks = new ArrayList<>();
    private final String id;

    public MediaStream(long nativeStream) { this("stream" + nativeStream); }

    MediaStream(String id) { this.id = id; }

    public boolean addTrack(AudioTrack track) { return audioTracks.add(track); }
    public boolean addTrack(VideoTrack track) { return videoTracks.add(track); }
    public boolean addPreservedTrack(VideoTrack track) { return preservedVideoTracks.add(track); }
    public boolean removeTrack(AudioTrack track) { return audioTracks.remove(track); }
    public boolean removeTrack(VideoTrack track) { return videoTracks.remove(track) | preservedVideoTracks.remove(track); }
    /**
     * Tracks are only dropped here, not disposed as libwebrtc does.
     */
    public void dispose() { audioTracks.clear(); videoTracks.clear(); preservedVideoTracks.clear(); }
    public String getId() { return id; }
    @Override public String toString() { return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]"; }
}
