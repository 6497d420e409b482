// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pjsip_role_e {
    PJSIP_ROLE_UAC(0),
    PJSIP_ROLE_UAS(1);

    private final int value;
    pjsip_role_e(int value) { this.value = value; }
    public int swigValue() { return value; }
}
