// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): state of a call.
package org.pjsip.pjsua2;

public class CallInfo {
    private final CallMediaInfoVector media = new CallMediaInfoVector();
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private pjsip_role_e role = pjsip_role_e.PJSIP_ROLE_UAS;
    private pjsip_status_code lastStatusCode = pjsip_status_code.PJSIP_SC_TRYING;
    private String remoteContact = "";

    void update(pjsip_inv_state state, pjsip_role_e role, pjsip_status_code code, String remote) {
        this.state = state;
        if (role != null) this.role = role;
        if (code != null) lastStatusCode = code;
        if (remote != null) remoteContact = remote;
    }

    public CallMediaInfoVector getMedia() { return media; }
    /**
     * This and getStateText return enum names such as PJSIP_SC_TRYING, unlike pjsua2, which gives
     * reason and state text.
     */
    public String getLastReason() { return lastStatusCode.name(); }
    public String getRemoteContact() { return remoteContact; }
    public String getStateText() { return state.name(); }
    public pjsip_inv_state getState() { return state; }
    public pjsip_role_e getRole() { return role; }
    public pjsip_status_code getLastStatusCode() { return lastStatusCode; }
}
