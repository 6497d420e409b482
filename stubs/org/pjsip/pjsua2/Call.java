// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): a call. Without an engine an
// outgoing call stays at "trying" until it is hung up; hangup reports the disconnected state.
package org.pjsip.pjsua2;

public class Call {
    private final int id;
    private final CallInfo info = new CallInfo();

    public Call(Account account, int callId) {
        id = callId;
    }

    public CallInfo getInfo() throws Exception {
        return info;
    }

    public int getId() {
        return id;
    }

    public boolean hasMedia() {
        return false;
    }

    public Media getMedia(long index) {
        return null;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        info.update(pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_role_e.PJSIP_ROLE_UAC, pjsip_status_code.PJSIP_SC_TRYING, dstUri);
        onCallState(new OnCallStateParam());
    }

    public void answer(CallOpParam prm) throws Exception {
        info.update(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_role_e.PJSIP_ROLE_UAS, prm.getStatusCode(), null);
        onCallState(new OnCallStateParam());
    }

    public void hangup(CallOpParam prm) throws Exception {
        if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) return;
        info.update(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, null, prm.getStatusCode(), null);
        onCallState(new OnCallStateParam());
    }

    public void vidSetStream(pjsua_call_vid_strm_op op, CallVidSetStreamParam prm) throws Exception { }

    public void delete() { }

    public void onCallState(OnCallStateParam prm) { }

    public void onCallMediaState(OnCallMediaStateParam prm) { }
}
