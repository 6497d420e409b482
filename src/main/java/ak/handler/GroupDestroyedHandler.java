/*
 * Handles a group destroy by quitting the group locally, replacing its notices with a destroyed
 * notice, hiding its messages and advancing the group-list sync timestamp. A destroy for a room
 * not in the local group list only adds the notice. Errors inside are printed. The refresh
 * broadcasts and events are sent afterwards in every case, so roomJid must be non-null.
 */
package ak.handler;

import ak.event.GroupRemovedEvent;
import ak.event.FromEvent;
import ak.event.GroupEventInfo;
import app.AppContext;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;


public class GroupDestroyedHandler implements Job {

    private final String roomJid;
    private final String owner;
    private final String reason;
    private final long timestamp;

    public GroupDestroyedHandler(String roomJid, String owner, String reason, long timestamp) {
        this.roomJid = roomJid;
        this.owner = owner;
        this.reason = reason;
        this.timestamp = timestamp;
    }

    @Override
    public void execute() {
        AppLogger.d("GroupDestroyedHandler", "Handler execute");
        try {
            // Takes the local part of the room JID, e.g. "abc@host" gives "abc". Membership is
            // checked by that name, while quitGroup gets the full JID.
            String groupName = roomJid.split("@")[0];
            if (!GroupManager.getInstance().isGroupExist(groupName)) {
                AppLogger.i("GroupDestroyedHandler", "recv destroy from room " + roomJid
                        + " which is not in my group list(" + UserManager.getInstance().getUserMe() + ", ignore the destroy ctrl msg.");
                NoticeManager.getInstance().newGroupDestroyedNotice(owner, roomJid, reason);
                return;
            }
            GroupManager.getInstance().quitGroup(roomJid);
            // Old notices for the room are deleted before the new one is added, so the destroyed
            // notice is kept.
            NoticeManager.getInstance().delNoticeByWith(roomJid);
            NoticeManager.getInstance().newGroupDestroyedNotice(owner, roomJid, reason);
            MessageManager.getInstance().hideAllMessagesByGroup(roomJid);
            //刷新时间戳
            GroupManager.getInstance().updateGroupsListSyncInfo(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppContext.sendRefreshNoticeBroadcast();
        AppContext.sendRefreshGroupInfoBrocast(null);
        AppContext.sendRefreshGroupListBrocast();
        AppContext.sendRefreshMsgBroadcast();
        EventBusUtils.sendEvent(new GroupEventInfo(roomJid.split("@")[0],2));
        EventBusUtils.sendEvent(new GroupRemovedEvent());
        EventBusUtils.sendEvent(new FromEvent());
    }
}
