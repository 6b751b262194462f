// Stand-in for libwebrtc's org.webrtc.RtpSender (stream-webrtc-android), for the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private MediaStreamTrack track;
    private List<String> streams;

    public RtpSender(long nativeRtpSender) { this(null, new ArrayList<>()); }

    RtpSender(MediaStreamTrack track, List<String> streams) {
        this.track = track;
        this.streams = new ArrayList<>(streams);
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) { this.track = track; return true; }
    public MediaStreamTrack track() { return track; }
    public void setStreams(List<String> streamIds) { streams = new ArrayList<>(streamIds); }
    public List<String> getStreams() { return streams; }
    public String id() { return track == null ? "" : track.id(); }
    /**
     * Does nothing here, unlike libwebrtc, which also disposes an owned track.
     */
    public void dispose() {}
}
