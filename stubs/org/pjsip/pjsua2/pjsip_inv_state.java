// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pjsip_inv_state {
    PJSIP_INV_STATE_NULL(0),
    PJSIP_INV_STATE_CALLING(1),
    PJSIP_INV_STATE_EARLY(3),
    PJSIP_INV_STATE_CONNECTING(4),
    PJSIP_INV_STATE_CONFIRMED(5),
    PJSIP_INV_STATE_DISCONNECTED(6);

    private final int value;
    pjsip_inv_state(int value) { this.value = value; }
    public int swigValue() { return value; }
}
