// Stand-in for the Xiaomi MiPush SDK (outside service, not served): the receiver that the app extends.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { }

    public void onReceiveMessage(Context context, MiPushMessage message) { }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) { }

    public void onCommandResult(Context context, MiPushCommandMessage message) { }
}
