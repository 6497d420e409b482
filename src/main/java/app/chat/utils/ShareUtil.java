package app.chat.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;

import app.im.ui.view.SharePopupWindow;

/**
 * Shares an account or group id through the share popup. The share targets are offered once
 * initSocializeSharePlatform has run (at application start).
 */
public class ShareUtil {

    private static volatile boolean platformsReady;

    private final Activity activity;
    private final Context context;

    public ShareUtil(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public static void initSocializeSharePlatform() {
        platformsReady = true;
    }

    /** Shows the share targets for id; isIntro shares it as an introduction of the app. */
    public void startShare(boolean isIntro, String id) {
        if (!platformsReady) {
            AppLogger.w("ShareUtil", "share platforms are not set up");
            return;
        }
        SharePopupWindow window = new SharePopupWindow(activity, isIntro, id);
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
