// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pjmedia_srtp_use {
    PJMEDIA_SRTP_DISABLED(0),
    PJMEDIA_SRTP_OPTIONAL(1);

    private final int value;
    pjmedia_srtp_use(int value) { this.value = value; }
    public int swigValue() { return value; }
}
