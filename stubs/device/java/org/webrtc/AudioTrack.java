// Stand-in for libwebrtc's org.webrtc.AudioTrack (stream-webrtc-android), for the JVM.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1.0;

    public AudioTrack(long nativeTrack) { super("audio" + nativeTrack, AUDIO_TRACK_KIND); }

    AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }

    /**
     * Stores only; libwebrtc sets the native volume.
     */
    public void setVolume(double volume) { this.volume = volume; }

    @Override public void dispose() { super.dispose(); }
}
