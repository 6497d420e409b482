// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): a SIP account. Without an engine
// there is no registrar to ask, so create() reports the registration as done (200 OK), as the app waits for
// before it handles a pushed call.
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;

public class Account {
    private final AccountInfo info = new AccountInfo();

    public AccountInfo getInfo() throws Exception {
        return info;
    }

    public void create(AccountConfig cfg) throws Exception {
        int expires = (int) cfg.getRegConfig().getTimeoutSec();
        new Handler(Looper.getMainLooper()).post(() ->
                onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK", expires)));
    }

    public void onRegState(OnRegStateParam prm) { }

    public void onIncomingCall(OnIncomingCallParam prm) { }

    public void onInstantMessage(OnInstantMessageParam prm) { }
}
