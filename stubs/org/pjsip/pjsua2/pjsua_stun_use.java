// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pjsua_stun_use {
    PJSUA_STUN_USE_DEFAULT(0);

    private final int value;
    pjsua_stun_use(int value) { this.value = value; }
    public int swigValue() { return value; }
}
