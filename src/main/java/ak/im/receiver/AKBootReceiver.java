/*
 * Starts the app's core service when a broadcast this receiver is registered for arrives. If the
 * app is in the background on Android 8.0 or later, it posts a BackgroundSwitchEvent tagged
 * "boot-receiver" on the event bus instead.
 */
package ak.im.receiver;

import ak.application.AKApplication;
import ak.event.BackgroundSwitchEvent;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AKBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is logged because the same receiver can be registered for more than one
        // broadcast.
        AppLogger.i("AKBootReceiver" ,"rev :boot receiver:" + intent.getAction());
        //在运行中的可以直接启动
        if(AKApplication.inBackground
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android 8.0 and later refuse to start a background service while the app is in the
            // background, so the event bus carries the request instead.
            EventBusUtils.sendEvent(new BackgroundSwitchEvent("boot-receiver"));
            AppLogger.w("AKBootReceiver","run bg can not start service so send check login event-boot-receiver");
        } else {
            AkeyChatUtils.startAKCoreService(context);
        }
    }
}
