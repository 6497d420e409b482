// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): an audio port.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : new AudioMedia();
    }

    public void startTransmit(AudioMedia sink) throws Exception { }
    public void stopTransmit(AudioMedia sink) throws Exception { }
}
