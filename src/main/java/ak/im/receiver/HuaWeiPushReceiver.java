/*
 * Receives Huawei push SDK callbacks: new tokens, push state, pass-through messages and
 * notification events. A new token is saved in AppConfigManager, and then MessageManager is asked
 * to register for push. Pass-through payloads are only logged. When a notification is opened or
 * one of its buttons is clicked, the matching system notification is cancelled before the base
 * class handles the event.
 */
package ak.im.receiver;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.MessageManager;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;

public class HuaWeiPushReceiver extends PushReceiver{
    private String logTag = "HuaWeiPushReceiver";
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // belongId is read only for the log line, and the token alone is kept.
        String belongId = extras.getString("belongId");
        String content = "获取token和belongId成功，token = " + token + ",belongId = " + belongId;
        AppLogger.i(logTag,"we get token:" +content);
        // The token is saved before registerPush is called, and every token callback triggers a
        // fresh registration.
        AppConfigManager.getInstance().setHWPushToken(token);
        MessageManager.getInstance().registerPush();
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        AppLogger.i(logTag,"check on push state");
        // Delegating to the base class keeps the SDK's default handling of the push state.
        super.onPushState(context, pushState);

    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        // Decoding as UTF-8 can throw. The payload is only logged, so any failure is swallowed and
        // the method still returns true.
        try {
            String content = "收到一条Push消息： " + new String(msg, "UTF-8");
            AppLogger.i(logTag,"get one msg:" + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        AppLogger.i(logTag,"check onevent:" + event +",bundle:" + extras);
        if(Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // A missing "pushNotifyId" reads as 0, and 0 skips the cancel step.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (notifyId != 0) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            String content = "receive extented notification message: " + extras.getString("pushMsg");
            AppLogger.i(logTag,content);
        }
        // The base class receives every event, including the ones handled above.
        super.onEvent(context, event, extras);
    }
}
