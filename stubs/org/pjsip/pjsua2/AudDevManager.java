// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): the audio devices.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() throws Exception { return capture; }
    public AudioMedia getPlaybackDevMedia() throws Exception { return playback; }
}
