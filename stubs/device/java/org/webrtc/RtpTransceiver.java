// Stand-in for libwebrtc's org.webrtc.RtpTransceiver (stream-webrtc-android), for the JVM.
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    private final MediaStreamTrack.MediaType mediaType;
    private final String mid;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private RtpTransceiverDirection direction;
    private boolean stopped;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, String mid, RtpSender sender, RtpReceiver receiver, RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.mid = mid;
        this.sender = sender;
        this.receiver = receiver;
        this.direction = direction;
    }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }
    public String getMid() { return mid; }
    public RtpSender getSender() { return sender; }
    public RtpReceiver getReceiver() { return receiver; }
    public boolean isStopped() { return stopped; }
    public RtpTransceiverDirection getDirection() { return direction; }
    public boolean setDirection(RtpTransceiverDirection direction) { this.direction = direction; return true; }
    public void stop() { stopped = true; direction = RtpTransceiverDirection.STOPPED; }
    /**
     * Disposes nothing here, whereas libwebrtc's version also disposes the sender and receiver.
     */
    public void dispose() {}
}
