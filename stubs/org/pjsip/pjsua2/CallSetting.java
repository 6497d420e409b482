// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class CallSetting {
    private long audioCount;
    private long videoCount;
    public void setAudioCount(long v) { audioCount = v; }
    public void setVideoCount(long v) { videoCount = v; }
}
