// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_AUDIO(1),
    PJMEDIA_TYPE_VIDEO(2);

    private final int value;
    pjmedia_type(int value) { this.value = value; }
    public int swigValue() { return value; }
}
