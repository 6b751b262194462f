// Stand-in for libwebrtc's org.webrtc.IceCandidate (stream-webrtc-android), for the JVM.
package org.webrtc;

import java.util.Objects;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;
    public final String serverUrl;
    public final PeerConnection.AdapterType adapterType;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this(sdpMid, sdpMLineIndex, sdp, "");
    }

    /**
     * libwebrtc's native-called constructor also takes the adapter type; this one has no such
     * argument and always sets UNKNOWN.
     */
    IceCandidate(String sdpMid, int sdpMLineIndex, String sdp, String serverUrl) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
        this.serverUrl = serverUrl;
        this.adapterType = PeerConnection.AdapterType.UNKNOWN;
    }

    @Override public String toString() { return sdpMid + ":" + sdpMLineIndex + ":" + sdp + ":" + serverUrl + ":" + adapterType; }

    @Override public boolean equals(Object o) {
        if (!(o instanceof IceCandidate)) return false;
        IceCandidate c = (IceCandidate) o;
        return Objects.equals(sdpMid, c.sdpMid) && sdpMLineIndex == c.sdpMLineIndex && Objects.equals(sdp, c.sdp);
    }

    @Override public int hashCode() { return Objects.hash(sdpMid, sdpMLineIndex, sdp); }
}
