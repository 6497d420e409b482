/*
 * Rejoins every group room on a background task named "rejoin-all-group". When the server join
 * returns "success", it marks each group read just before the join as joined and returns 0;
 * otherwise it returns -1 and leaves the flags unchanged.
 */
package ak.handler;

import app.im.module.Group;
import app.im.sdk.manager.GroupManager;
import app.chat.utils.AppLogger;

import java.util.ArrayList;

public class ReJoinAllGroupHandler implements Job {
    @Override
    public void execute() {
        String logTag = "ReJoinAllGroupHandler";
        AppLogger.d(logTag, "Handler execute");

        new XmppExecutor(() -> {
            ArrayList<Group> allGroup = GroupManager.getInstance().getAllGroup();
            String jid_success = GroupManager.getInstance().joinAllMucroomToServer();
            if ("success".equals(jid_success)) {
                for (Group g : allGroup) {
                    g.setJoined(true);
                }
                return 0;
            } else {
                return -1;
            }
        }, "rejoin-all-group").execute();
    }
}
