/*
 * Starts a one-to-one VoIP call to the given user after asking for camera permission and then
 * microphone permission.
 */
package app.chat.utils;

import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.IBaseActivity;

import android.Manifest;
import android.annotation.SuppressLint;

import org.pjsip.pjsua2.app.VoIpManager;

public class CallInitiator {
    int callType;
    private IBaseActivity activity;
    private User user;

    public CallInitiator(IBaseActivity activity, User user, int callType) {
        this.activity = activity;
        this.user = user;
        this.callType = callType;
    }

    @SuppressLint("CheckResult")
    public void makeCall() {
        activity.requestPermission(Manifest.permission.CAMERA)
                .flatMap(b -> {
                    // A refused camera is only reported, and the microphone request follows either
                    // way, so a call can still start without the camera.
                    if (!b) {
                        AkeyChatUtils.handleCameraDenied(activity);
                    }
                    return activity.requestPermission(Manifest.permission.RECORD_AUDIO);
                })
                .subscribe(b -> {
                    // Only the microphone result decides: if granted, the call activity starts
                    // with the own username, the peer's name and the stored callType; if refused,
                    // the recording-denied handling runs.
                    if (b) {
                        String username = AppConfigManager.getInstance().getUsername();
                        VoIpManager.getInstance().startCallActivity(username,
                                user.getName(), "voip_p2p_call", callType);
                    } else {
                        AkeyChatUtils.handleMediaRecordDenied(activity);
                    }
                });
    }
}
