// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private int videoCapDev;
    private int videoIncomingWindowId;
    private pjmedia_type type;
    private pjsua_call_media_status status;
    public int getVideoCapDev() { return videoCapDev; }
    public int getVideoIncomingWindowId() { return videoIncomingWindowId; }
    public pjmedia_type getType() { return type; }
    public pjsua_call_media_status getStatus() { return status; }
}
