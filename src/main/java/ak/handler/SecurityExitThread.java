/*
 * Runs the secure exit on its own thread. It disconnects XMPP and push, runs the application's
 * pre-exit work, then checks once a second, up to five times, whether the other activities have
 * closed. If they have, it logs the remaining activity list. After one more second it finishes the
 * given activity and asks AppContext to stop services using the three stop flags.
 */
package ak.handler;

import ak.application.AKApplication;
import app.AppContext;
import ak.im.ui.activity.settings.ChatSettingActivity;
import app.chat.utils.AppLogger;

import android.app.Activity;


import java.util.List;

public class SecurityExitThread extends Thread {
    private final Activity activity;
    private String tag = "SecurityExitThread";
    private final int  destroyType;
    private boolean stopMode=true;
    private boolean stopPush=true;
    private boolean stopXmpp=true;

    /**
     * Short form: stopPush and stopXmpp keep their default of true, and stopMode is turned off.
     */
    public SecurityExitThread(Activity act,int type) {
        super();
        activity = act;
        destroyType = type;
        stopMode=false;
    }
    public SecurityExitThread(Activity act,int type,boolean oneMode,boolean onePush,boolean oneXmpp){
        super();
        activity = act;
        destroyType = type;
        stopMode=oneMode;
        stopPush=onePush;
        stopXmpp=oneXmpp;
    }

    @Override
    public void run() {
        AppLogger.i(tag, "start Security-Exit-Thread");
        ((AKApplication) activity.getApplication()).disconnectXmppRelatedAndMiPush();
        ((AKApplication) activity.getApplication())
                .doPreparedWorkBeforeExit(destroyType,activity);
        boolean bActivityClosed = false;
        int waitForActivityDestroyTimeout = 5;
        for (int i = 0; i < waitForActivityDestroyTimeout; i++) {
            // Only types 1 and 8 have a check. Any other type leaves bActivityClosed false, so the
            // loop sleeps all five seconds and the warning below is logged.
            if (1 == destroyType) {
                // Type 1 waits for every activity except this one to close, and type 8 waits for
                // all but the main activity.
                bActivityClosed = ((AKApplication) activity.getApplication())
                        .isActivitiesDestroyedExceptForActivity(activity);
            } else if (8 == destroyType) {
                bActivityClosed = ((AKApplication) activity.getApplication())
                        .isActivitiesDestroyedExceptMainActivity();
            }
            if (bActivityClosed == true) {
                break;
            } else {
                try {
                    Thread.sleep(1*1000);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the exit goes on from whatever state
                    // was reached.
                    AppLogger.i(tag, "waiting ActivitysDestroyed InterruptedException");
                    break;
                }
            }
        }
        if (bActivityClosed != true) {
            AppLogger.w(tag, "not all activities destroyed!");
        } else {
            AppLogger.i(tag, "all activities destroyed!");
            List<Activity> activityList = null;
            try {
                AKApplication application = (AKApplication) activity.getApplication();
                activityList = AKApplication.getActivityList();
                AppLogger.i(tag, "list:"+activityList);
                AppLogger.i(tag, "list:"+activityList.size());
                for (int i = 0; i < activityList.size(); i++) {
                    AppLogger.i(tag, "list:"+i+",local name:" + activityList.get(i).getLocalClassName());
                }
            } catch (Exception e) {
                AppLogger.i(tag, "excp:"+e.getMessage());
            }
        }
        try {
            // This extra pause means the fastest path takes about one second before finishing and
            // the slowest about six (five polling sleeps plus this one).
            Thread.sleep(1 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        activity.finish();
        boolean onBackOrHome = false;
        // onBackOrHome is true only when the exit starts from ChatSettingActivity.
        if(activity instanceof  ChatSettingActivity){
            onBackOrHome = true;
        }
        AppContext.sendStopService(stopMode,stopPush,stopXmpp,onBackOrHome);
    }
}
