// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pjmedia_orient {
    PJMEDIA_ORIENT_UNKNOWN(0),
    PJMEDIA_ORIENT_NATURAL(1),
    PJMEDIA_ORIENT_ROTATE_90DEG(2),
    PJMEDIA_ORIENT_ROTATE_180DEG(3),
    PJMEDIA_ORIENT_ROTATE_270DEG(4);

    private final int value;
    pjmedia_orient(int value) { this.value = value; }
    public int swigValue() { return value; }
}
