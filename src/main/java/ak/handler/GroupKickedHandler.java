/*
 * Handles leaving a group by kick or quit. It quits the group locally, hides its messages, clears
 * its old notices, adds a kick or quit notice, advances the group-list sync timestamp and leaves
 * the multi-user chat. Failures inside are printed, and a message refresh broadcast and group
 * events are sent regardless.
 */
package ak.handler;

import ak.event.GroupRemovedEvent;
import ak.event.GroupEventInfo;
import app.AppContext;
import app.im.module.Group;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;

import org.jivesoftware.smackx.muc.MultiUserChat;


public class GroupKickedHandler implements Job {

    private final long timestamp;
    private final String operator;
    private Group group;
    String reason;
    private final String action;

    public GroupKickedHandler(Group group, String operator, String action, long timestamp,String reason) {
        this.group = group;
        this.operator = operator;
        this.action = action;
        this.timestamp = timestamp;
        this.reason =reason;
    }

    private MultiUserChat multiUserChat;

    @Override
    public void execute() {
        AppLogger.d("GroupKickedHandler", "Handler execute");
        boolean kicked = false;
        try {
            String groupName = group.getName();
            GroupManager.getInstance().quitGroup(groupName);
            MessageManager.getInstance().hideAllMessagesByGroup(groupName);
            NoticeManager.getInstance().delNoticeByWith(groupName);
            // Only "kick" and "quit" create a notice; any other action only removes the group. The
            // event code below is 1 for a kick and 3 for anything else.
            if ("kick".equals(action)) {
                kicked = true;
                NoticeManager.getInstance().newGroupKickedNotice(operator, group,action,reason);
            } else if ("quit".equals(action)) {
                //新增群退出的通知;
                NoticeManager.getInstance().newGroupQuitNotice(group);
            }

            //刷新时间戳
            GroupManager.getInstance().updateGroupsListSyncInfo(timestamp);
            multiUserChat = group.getMuc();
            multiUserChat.leave();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppContext.sendRefreshMsgBroadcast();
        // Runs outside the try, so group must be non-null.
        EventBusUtils.sendEvent(new GroupEventInfo(group.getSimpleName(),kicked ? 1 : 3));
        EventBusUtils.sendEvent(new GroupRemovedEvent());
    }
}
