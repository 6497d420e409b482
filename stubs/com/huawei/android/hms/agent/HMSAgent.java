// Stand-in for the Huawei HMS push SDK (outside service, not served): the HMS agent. Without HMS on
// the device, connect and getToken report that HMS is not available.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

public final class HMSAgent {
    public static final int HMS_NOT_AVAILABLE = -1005;

    public interface ConnectHandler {
        void onConnect(int rst);
    }

    public interface GetTokenHandler {
        void onResult(int rtnCode);
    }

    public static boolean init(Application app) { return true; }

    public static boolean init(Activity activity) { return true; }

    public static void connect(Activity activity, ConnectHandler handler) {
        if (handler != null) handler.onConnect(HMS_NOT_AVAILABLE);
    }

    public static final class Push {
        public static void getToken(GetTokenHandler handler) {
            if (handler != null) handler.onResult(HMS_NOT_AVAILABLE);
        }
    }
}
