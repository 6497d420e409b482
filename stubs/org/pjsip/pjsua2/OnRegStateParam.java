// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private String reason;
    private int expiration;
    private pjsip_status_code code;
    public String getReason() { return reason; }
    public int getExpiration() { return expiration; }
    public pjsip_status_code getCode() { return code; }

    OnRegStateParam(pjsip_status_code code, String reason, int expiration) { this.code = code; this.reason = reason; this.expiration = expiration; }
}
