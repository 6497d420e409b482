package ak.handler;

import ak.event.StringPair;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.SessionInfo;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;

import de.greenrobot.event.EventBus;

public class AllRemoteDestroyedHandler implements Job {

    String logTag = getClass().getName();
    String messageUid;
    String mucRoom;

    public AllRemoteDestroyedHandler(String mucRoom, String messageUid) {
        this.mucRoom = mucRoom;
        this.messageUid = messageUid;
    }

    @Override
    public void execute() {
        AppLogger.i(logTag, "mucroom:" + mucRoom);
        String simpleNameByGroupname = GroupManager.getInstance().getSimpleNameByGroupname(mucRoom);
        Group g = GroupManager.getInstance().getGroupBySimpleName(simpleNameByGroupname);
        String groupName = StringUtils2.getGroupNameBySimpleName(mucRoom);
        String from = UserManager.getInstance().getUserMe().getJID();
        SessionInfo session = SessionManager.getInstance().getAKSession(groupName);
        MessageManager.getInstance().updateReadStatusByUser(g.getName(), from, "all_remote_destroyed", messageUid);
        if (session != null) {
            MessageManager.getInstance().updateReadStatusByUser(g.getName(), from, "all_remote_destroyed", messageUid);
            ChatMessage lastVisibleMessage = MessageManager.getLastVisibleMessage(groupName);
            SessionManager.getInstance().updateSessionUnreadCountByDefault(lastVisibleMessage);
        }
        EventBus.getDefault().post(new StringPair(g.getName(), "group"));
    }
}
