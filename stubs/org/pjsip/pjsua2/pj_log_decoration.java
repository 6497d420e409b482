// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pj_log_decoration {
    PJ_LOG_HAS_NEWLINE(8),
    PJ_LOG_HAS_CR(16);

    private final int value;
    pj_log_decoration(int value) { this.value = value; }
    public int swigValue() { return value; }
}
