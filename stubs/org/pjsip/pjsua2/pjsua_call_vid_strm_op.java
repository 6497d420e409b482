// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): enum
package org.pjsip.pjsua2;

public enum pjsua_call_vid_strm_op {
    PJSUA_CALL_VID_STRM_ADD(1),
    PJSUA_CALL_VID_STRM_REMOVE(2);

    private final int value;
    pjsua_call_vid_strm_op(int value) { this.value = value; }
    public int swigValue() { return value; }
}
