// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
    PJSUA_CALL_MEDIA_NONE(0),
    PJSUA_CALL_MEDIA_ACTIVE(1),
    PJSUA_CALL_MEDIA_REMOTE_HOLD(3);

    private final int value;
    pjsua_call_media_status(int value) { this.value = value; }
    public int swigValue() { return value; }
}
