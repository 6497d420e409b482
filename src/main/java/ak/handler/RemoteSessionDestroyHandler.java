package ak.handler;

import ak.event.NamePair;
import ak.event.StringPair;
import app.AppContext;
import app.Constants;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;

import android.content.Intent;

import de.greenrobot.event.EventBus;

public class RemoteSessionDestroyHandler implements Job {
    private final String logTag = getClass().getName();
    private final String src;
    private final String mucRoom;
    private final String jid;
    private final String chatType;
    private final String packetId;

    public RemoteSessionDestroyHandler(String jid, String mucroom, String chatType, String packetId) {
        this.src = jid.split("@")[0];
        this.jid = jid;
        this.mucRoom = mucroom;
        this.chatType = chatType;
        this.packetId = packetId;
    }

    @Override
    public void execute() {
        if (src == null || mucRoom == null) {
            AppLogger.d(logTag, "src or mucroom is null ,so return");
            return;
        }
        AppLogger.i(logTag, "src ：" + src);

        if (UserManager.getInstance().isUserMebyJID(this.jid)) {
            AppLogger.i(logTag, "group session destroy from me, waiting for receipts ");
            return;
        }

        String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(mucRoom);
        Group g = GroupManager.getInstance().getGroupBySimpleName(simpleName);
        User user = g.getMemberByJID(jid).getUser();

        int unreadCount = MessageManager.getInstance().getUnreadCountBySrcAndMucRoom(src, mucRoom, chatType);
        MessageManager.getInstance().hideAllMessageByMucRoom(src, mucRoom, chatType);

        ChatMessage lastMessage = SessionManager.getInstance().getLastMessage(StringUtils2.getGroupNameBySimpleName(mucRoom));
        if (lastMessage.getFrom().contains(src)) {
            SessionManager.getInstance().updateSessionUnreadCountReduce(StringUtils2.getGroupNameBySimpleName(mucRoom), unreadCount, true);
        } else {
            SessionManager.getInstance().updateSessionUnreadCountReduce(StringUtils2.getGroupNameBySimpleName(mucRoom), unreadCount, false);
        }

        EventBus.getDefault().post(new StringPair(g.getName(), "group"));
        NoticeManager.getInstance().dispatchIMGroupMessageNotify(g, user, false, true);

        AppLogger.i(logTag, "session remote destroy,g:" + mucRoom + ",src:" + src);

        NamePair event = new NamePair(mucRoom, StringUtils2.getJidByName(src));

        EventBus.getDefault().post(event);

        Intent intent = new Intent(Constants.ROOM_DESTROY_RECEIPT_ACTION);
        intent.putExtra("mucroom", mucRoom);
        intent.putExtra("src", src);
        intent.putExtra("id", packetId);
        AppContext.get().sendBroadcast(intent);
    }
}
