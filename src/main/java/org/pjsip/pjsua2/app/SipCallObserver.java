package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Receives what the SIP account and its calls report: registration state, incoming calls, call
 * and media state changes and instant messages.
 */
public interface SipCallObserver {
    void notifyRegState(pjsip_status_code statusCode, String reason, int expiration);

    void notifyIncomingCall(SipCall call);

    void notifyCallState(SipCall call);

    void notifyCallMediaState(SipCall call, int status);

    void notifyInstantMessage(OnInstantMessageParam prm);
}
