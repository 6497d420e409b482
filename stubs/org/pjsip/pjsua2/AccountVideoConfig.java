// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    private int defaultCaptureDevice;
    private boolean autoShowIncoming;
    private boolean autoTransmitOutgoing;
    public int getDefaultCaptureDevice() { return defaultCaptureDevice; }
    public void setAutoShowIncoming(boolean v) { autoShowIncoming = v; }
    public void setAutoTransmitOutgoing(boolean v) { autoTransmitOutgoing = v; }
}
