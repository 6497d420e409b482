// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private int callId;
    public int getCallId() { return callId; }
}
