/*
 * Handles an invitation into a group chat room by creating a notice, a tip message and, for a
 * group new to the local list, a room join. When the room's simple name is already a known group,
 * execute stops for the owner. For anyone else it creates the notice and tip only if no
 * group_invited_notify notice exists for the room, and does not join. For an unknown room it syncs
 * the group list, finds the group, posts the notice and tip, and sends refresh broadcasts and a
 * GroupInvitedEvent. It then joins through GroupManager with history, from a since date, or with
 * no history. Errors are logged and swallowed.
 */
package ak.handler;

import app.AppContext;
import app.R;
import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;

import ak.event.GroupInvitedEvent;

import java.util.Date;


import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * @ClassName: JoinGroupHandler
 */
public class JoinGroupHandler implements Job {

    private final String roomJid;
    private final boolean withHistory;

    /**
     * Epoch milliseconds, or -1 for none; used both for the since-join and for the invite tip
     * time.
     */
    private final long sinceTime;
    /**
     * Fetched from GroupManager at the start of execute, before any existence check, and used only
     * by the join calls.
     */
    private MultiUserChat muc;
    private XMPPConnection connection;

    /**
     * A sinceTime of -1 means no since date. When withHistory is true, sinceTime does not affect the join
     * but is still used as the time of the invite tip.
     */
    public JoinGroupHandler(String roomJid, boolean withHistory, long sinceTime) {
        this.roomJid = roomJid;
        this.withHistory = withHistory;
        this.sinceTime = sinceTime;
    }

    @Override
    public void execute() {
        AppLogger.d("JoinGroupHandler", "Handler execute");
        try {
            this.connection = ConnectionManager.Companion.getInstance().getConnection();
            this.muc = GroupManager.getInstance().getMUC(roomJid);
            // start a join
            if (GroupManager.getInstance().isGroupExist(roomJid.split("@")[0])) {
                AppLogger.i("JoinGroupHandler", "recv invite from room " + roomJid + " which is in my group list.");
                Group g = GroupManager.getInstance().getGroupBySimpleName(roomJid.split("@")[0]);
                if (g != null && g.isOwner(AppConfigManager.getInstance().getUsername())) {
                    AppLogger.w("JoinGroupHandler", "i'm in this room,and i'm owner");
                    return;
                }
                // A notice already stored for this room means the invite was handled before, e.g.
                // an offline invite delivered again, so no second notice or tip is made.
                if (!NoticeManager.getInstance().isNoticeExists(roomJid, "group_invited_notify", null, null)) {
                    // Passing null makes sendJoinNotice look the group up again by simple name.
                    sendJoinNotice(roomJid, null);
                    sendGroupTips(g);
                } else {
                    AppLogger.w("JoinGroupHandler", "recv off-line-invite-msg,and notice exist");
                }
                return;
            }

            // Refreshes the group list so the invited room can be found; any nonzero code ends the
            // job without notices or a join.
            int code = GroupManager.getInstance().startSyncGroupList();

            if (code != 0) {
                AppLogger.w("JoinGroupHandler", "some guy invite me into a group but some error happened");
                return;
            }

            Group g = GroupManager.getInstance().getGroupBySimpleName(roomJid.split("@")[0]);
            if (null == g) {
                AppLogger.w("JoinGroupHandler", "group:" + roomJid + " not in groups");
                return;
            }

            sendJoinNotice(roomJid, g);
            sendGroupTips(g);
            AppContext.sendRefreshGroupInfoBrocast(null);
            AppContext.sendRefreshGroupListBrocast();
            EventBusUtils.sendEvent(new GroupInvitedEvent());

            // Join mode: withHistory takes priority; otherwise a sinceTime other than -1 joins
            // from that date, and -1 joins without history.
            if (!this.withHistory) {
                if (this.sinceTime != -1) {
                    GroupManager.getInstance().joinWithSince(this.muc, new Date(this.sinceTime));
                } else {
                    GroupManager.getInstance().joinWithoutHistory(this.muc);
                }
            } else {
                // Passes 1 * 60 * 1000 = 60000 as the history argument.
                GroupManager.getInstance().joinWithHistory(muc, 1 * 60 * 1000);
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("JoinGroupHandler", "encounter excp in join");
        }
    }

    /**
     * Creates a group-created notice when the configured username equals the group owner, and a
     * group-invited notice otherwise. A null group is looked up by the room's simple name, and if
     * it is still missing only a warning is logged.
     */
    private void sendJoinNotice(String joinRoom, Group g) {
        String myJid = AppConfigManager.getInstance().getUsername();
        if (g != null) {
            if (myJid.equals(g.getOwner())) {
                NoticeManager.getInstance().newGroupCreateNotice(g);
            } else {
                NoticeManager.getInstance().newGroupInvitedNotice(g);
            }
        } else {
            g = GroupManager.getInstance().getGroupBySimpleName(joinRoom.split("@")[0]);
            if (g != null) {
                if (myJid.equals(g.getOwner())) {
                    NoticeManager.getInstance().newGroupCreateNotice(g);
                } else {
                    NoticeManager.getInstance().newGroupInvitedNotice(g);
                }
            } else {
                AppLogger.w("JoinGroupHandler", "group is null do not notify");
            }
        }

    }

    /**
     * The owner's tip uses the group name and the current time. Anyone else's uses roomJid and
     * sinceTime, or the current time when no since date was given.
     */
    private void sendGroupTips(Group g) {
        if (g == null) {
            AppLogger.w("JoinGroupHandler", "g is null");
            return;
        }
        String myJid = AppConfigManager.getInstance().getUsername();

        String owner = g.getOwner();
        StringBuilder sb = new StringBuilder();
        String tips = "";
        if (myJid.equals(owner)) {
            tips = StringUtils2.generateGroupTipsContent(R.string.you_create_group, g.getName(), null, null);
            // The owner's JID is the sender in both branches; only the with value, the time and
            // the text differ.
            MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(g.getOwner()),
                    g.getName(),
                    "group",
                    "recv_message",
                    TimeUtils.getRightTime(),
                    tips,
                    false);
        } else {
            // The text is the invite string, then the includes string, then the nicknames of the
            // members of roomJid other than me.
            sb.append(AppContext.get().getString(R.string.x_invite_you_into_group)).append(AppContext.get().getString(R.string.x_inlcude_x)).append(StringUtils2.generateGroupMemberNicknameExceptForMe(roomJid));
            long msgTime = sinceTime != -1 ? sinceTime : TimeUtils.getRightTime();
            MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(g.getOwner()),
                    roomJid,
                    "group",
                    "recv_message",
                    msgTime,
                    sb.toString(),
                    false);
        }
    }

}
