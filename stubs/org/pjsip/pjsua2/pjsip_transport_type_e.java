// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP(1),
    PJSIP_TRANSPORT_TCP(2),
    PJSIP_TRANSPORT_TLS(3);

    private final int value;
    pjsip_transport_type_e(int value) { this.value = value; }
    public int swigValue() { return value; }
}
