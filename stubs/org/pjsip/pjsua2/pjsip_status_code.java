// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_OK(200),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_NOT_FOUND(404),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    PJSIP_SC_INTERNAL_SERVER_ERROR(500),
    PJSIP_SC_DECLINE(603);

    private final int value;
    pjsip_status_code(int value) { this.value = value; }
    public int swigValue() { return value; }
}
