// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class VideoWindowInfo {
    private MediaSize size = new MediaSize();
    private boolean isNative;
    private int renderDeviceId;
    public MediaSize getSize() { return size; }
    public boolean getIsNative() { return isNative; }
    public int getRenderDeviceId() { return renderDeviceId; }
}
