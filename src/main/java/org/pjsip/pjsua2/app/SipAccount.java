/*
 * Forwards PJSIP account callbacks to the shared VoIpManager.observer: registration changes,
 * incoming calls and incoming MESSAGE requests. For an incoming call it first builds a SipCall
 * from the call id and records the remote contact as its caller, then hands the call to the
 * observer.
 */
package org.pjsip.pjsua2.app;

import app.chat.utils.AppLogger;


import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * 封装登陆账号的实例
 * 主要是一些相关的回调
 */

public class SipAccount extends Account {
    private static String TAG = "SipAccount";
    /**
     * 代表这个Account的参数
     */
    public AccountConfig cfg;

    SipAccount(AccountConfig config) {
        super();
        this.cfg = config;
    }


    @Override
    /**
     * 账号注册状态变化的回调
     */
    public void onRegState(OnRegStateParam prm) {

        // The code, reason and expiration are passed through unchanged, and nothing is stored on
        // the account.
        VoIpManager.observer.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
    }

    /**
     * 捕获incoming call事件，让incoming call可以在需要的时候接听或者挂断
     */
    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {

        AppLogger.d(TAG, "======== Incoming call ======== ");

        /**
         * 1. 创建一个Call实例
         * 2. 通知更新UI列表
         */
        SipCall call = new SipCall(this, prm.getCallId());
        try {
            // If reading the call info fails, the caller stays unset, but the call is still handed
            // to the observer below.
            CallInfo callInfo = call.getInfo();
            String remoteUri = callInfo.getRemoteContact();
            call.setCaller(remoteUri);
            AppLogger.i(TAG, "we get remote contact:" + remoteUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        VoIpManager.observer.notifyIncomingCall(call);
    }

    /**
     * PJSIP通知应用程序接收到MESSAGE消息.
     */
    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        VoIpManager.observer.notifyInstantMessage(prm);
        AppLogger.d(TAG, "======== Incoming pager ======== ");
    }
}
