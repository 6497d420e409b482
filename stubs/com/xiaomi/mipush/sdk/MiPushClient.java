// Stand-in for the Xiaomi MiPush SDK (outside service, not served): the client. Without the push
// service nothing is registered, so no command result or message is ever delivered.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) { }

    public static void unregisterPush(Context context) { }

    public static void setAlias(Context context, String alias, String category) { }

    public static void clearNotification(Context context) { }
}
