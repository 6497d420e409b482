// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private pjmedia_srtp_use srtpUse;
    public void setSrtpUse(pjmedia_srtp_use v) { srtpUse = v; }
}
