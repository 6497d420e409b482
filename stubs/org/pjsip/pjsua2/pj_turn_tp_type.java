// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pj_turn_tp_type {
    PJ_TURN_TP_UDP(17);

    private final int value;
    pj_turn_tp_type(int value) { this.value = value; }
    public int swigValue() { return value; }
}
