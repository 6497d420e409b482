// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): the video devices.
package org.pjsip.pjsua2;

public class VidDevManager {
    public void setCaptureOrient(int devId, pjmedia_orient orient, boolean keep) throws Exception { }
}
