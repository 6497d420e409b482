// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class MediaFormatVideo {
    private int fpsNum;
    private long height;
    private long width;
    public void setFpsNum(int v) { fpsNum = v; }
    public void setHeight(long v) { height = v; }
    public void setWidth(long v) { width = v; }
}
