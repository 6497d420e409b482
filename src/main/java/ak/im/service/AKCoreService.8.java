package ak.im.service;

import ak.event.FromEvent;
import ak.handler.ReOperationWorker;
import app.Constants;
import app.im.module.Notice;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.smack.AttentionPresenceExtension;
import app.smack.BotSubscribeExtension;
import app.smack.ChannelSubscribeExtension;
import app.smack.GroupTopMessageConfirmPresenceExtension;
import app.smack.UnfollowBotPresence;
import app.smack.UnfollowChannelPresence;
import app.smack.UpdateBotPresence;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
    public static final String imRightAction = "asimCoreService.imright.action_" + Constants.PID;
    long timestamp;
    AtomicReference<ReOperationWorker> workerRef = new AtomicReference<>();
    private boolean started = false;

    /**
     * Every register method below fetches the connection again and dereferences it without a null
     * check, so they must only run behind this check. With no connection, nothing is registered.
     * Sync listeners run on Smack's stanza-processing thread in arrival order, so each handler
     * blocks the stanzas after it until it returns.
     */
    private void registerListeners() {
        if (ConnectionManager.Companion.getInstance().getConnection() != null) {
            addSubscribeListener();
            addFollowPresenceListener();
            registerChannelUnfollowListener();
            addUserPrivateInfoListener();
            addGlobalParamsListener();
            registerPresenceListener2();
            registerPresenceListener();
            registerOnlinePresenceListener();
            registerSmackPresenceListeners();
            registerPresenceInfoListener();
            registerLicenseListener();
            registerVoipListener();
            registerAttentionModifyListener();
            registerTopMsgConfirmListener();
            addBotFollowListener();
            registerBotUnfollowListener();
            registerBotUpdatePresenceListener();
            AppLogger.i("AKCoreService", "add xmpp-msg-listener");
        }
    }

    /**
     * The cast and the non-null extension are guaranteed only because the paired filter admits
     * just stanzas carrying this exact extension type. Reuse the listener only with such a filter.
     */
    private StanzaListener topMsgConfirmListener = stanza -> {
        GroupTopMessageConfirmPresenceExtension mpe = (GroupTopMessageConfirmPresenceExtension)
                stanza.getExtension(
                GroupTopMessageConfirmPresenceExtension.elementName,
                GroupTopMessageConfirmPresenceExtension.namespace);
        MessageManager.getInstance().handleTopMsgConfirmPresence(mpe);
    };

    private void registerTopMsgConfirmListener() {
        // instanceof is false for null, so stanzas without the extension are rejected here rather
        // than reaching the listener.
        StanzaFilter stanzaFilter = stanza ->
                stanza.getExtension(
                        GroupTopMessageConfirmPresenceExtension.elementName,
                        GroupTopMessageConfirmPresenceExtension.namespace)
                instanceof
                        GroupTopMessageConfirmPresenceExtension;
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(topMsgConfirmListener,stanzaFilter);
    }

    private StanzaListener attentionModifyListener = stanza -> {
        AttentionPresenceExtension ape = (AttentionPresenceExtension)stanza.getExtension(AttentionPresenceExtension.elementName,AttentionPresenceExtension.namespace);
        MessageManager.getInstance().handleAttentionModifyPresence(ape);
    };


    private void registerAttentionModifyListener() {
        StanzaFilter stanzaFilter = stanza -> stanza.getExtension(AttentionPresenceExtension.elementName,AttentionPresenceExtension.namespace) instanceof AttentionPresenceExtension;
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(attentionModifyListener,stanzaFilter);
    }

    private StanzaListener channelUnfollowListener = stanza1 -> {
        UnfollowChannelPresence cp = (UnfollowChannelPresence) stanza1.getExtension(
                UnfollowChannelPresence.ELEMENT_NAME,
                UnfollowChannelPresence.NAMESPACE);
        ChannelManager.getSingleton().handleUnFollowPresence(cp);
    };
    private void registerChannelUnfollowListener() {
        StanzaFilter stanzaFilter = stanza -> {
            return stanza.getExtension(
                    UnfollowChannelPresence.ELEMENT_NAME,
                    UnfollowChannelPresence.NAMESPACE) instanceof UnfollowChannelPresence;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(channelUnfollowListener,stanzaFilter);
    }

    private StanzaListener channelFollowListener = stanza1 -> {
        ChannelSubscribeExtension cp = (ChannelSubscribeExtension) stanza1.getExtension(
                ChannelSubscribeExtension.ELEMENT_NAME,
                ChannelSubscribeExtension.NAMESPACE);
        ChannelManager.getSingleton().handleFollowPresence(cp);
    };

    private StanzaListener botFollowListener = stanza1 -> {
        BotSubscribeExtension cp = (BotSubscribeExtension) stanza1.getExtension(
                BotSubscribeExtension.ELEMENT_NAME,
                BotSubscribeExtension.NAMESPACE);
        BotManager.getSingleton().handleFollowPresence(cp);
    };

    private StanzaListener botUnfollowListener = stanza1 -> {
        UnfollowBotPresence cp = (UnfollowBotPresence) stanza1.getExtension(
                UnfollowBotPresence.ELEMENT_NAME,
                UnfollowBotPresence.NAMESPACE);
        BotManager.getSingleton().handleUnFollowPresence(cp);
    };

    private void registerBotUnfollowListener() {
        StanzaFilter stanzaFilter = stanza -> {
            return stanza.getExtension(
                    UnfollowBotPresence.ELEMENT_NAME,
                    UnfollowBotPresence.NAMESPACE) instanceof UnfollowBotPresence;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(botUnfollowListener,stanzaFilter);
    }

    private StanzaListener botUpdatePresenceListener = stanza1 -> {
        UpdateBotPresence cp = (UpdateBotPresence) stanza1.getExtension(
                UpdateBotPresence.ELEMENT_NAME,
                UpdateBotPresence.NAMESPACE);
        BotManager.getSingleton().handleUpdatePresence(cp);
    };

    private void registerBotUpdatePresenceListener() {
        StanzaFilter stanzaFilter = stanza -> {
            return stanza.getExtension(
                    UpdateBotPresence.ELEMENT_NAME,
                    UpdateBotPresence.NAMESPACE) instanceof UpdateBotPresence;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(botUpdatePresenceListener,stanzaFilter);
    }

    /**
     * Any stanza routed here resets the ping delay to 30 and then runs the environment check.
     */
    StanzaListener pingListener = stanza -> {
        AppConfigManager.getInstance().setDelayPing(30L);
        checkEnvironment();
    };

    private void registerPresenceListener2() {
        // Only available and unavailable presences pass. Subscribe, subscribed and other presence
        // types, as well as non-presence stanzas, are excluded.
        StanzaFilter stanzaFilter = pac -> {
            if (pac instanceof Presence) {
                Presence.Type type = ((Presence) pac).getType();
                if (Presence.Type.available.equals(type) ||
                        Presence.Type.unavailable.equals(type)) {

                    return true;
                }
            }
            return false;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(presenceListener, stanzaFilter);
    }

    /**
     * Handles a confirmation from the authorizer of an add-friend request. Always returns 0.
     * Without a roster it returns before touching any notice.
     */
    private int handleFriendConfirm(Akeychat.SubscribedMessage message) {
        Roster roster = ConnectionManager.Companion.getInstance().getRoster();
        if (roster == null) {
            return 0;
        }

        boolean type_from = false;
        boolean type_to = false;

        String authorizer = message.getAuthorizer();
        Collection<RosterEntry> entries = roster.getEntries();
        for (RosterEntry entry : entries) {
            AppLogger.i("AKCoreService", "init roster entry:" + entry.getJid() + ", item status is " + entry.getType() + ", item type is " + entry.getType());
            String jid = entry.getJid().toString();
            // Entries are matched on the local part, so an authorizer given as a bare name or as a
            // full JID both match.
            if (!authorizer.equals(toLocalPart(jid))) {
                continue;
            }

            // A "both" entry ends the method only if the user is already a contact. Otherwise
            // scanning continues with the next entry.
            if (RosterPacket.ItemType.both.equals(entry.getType())) {
                if (UserManager.getInstance().contactersContainsKey(jid)) {
                    NoticeManager.getInstance().updateAddFriendNotice(jid, "wait_accept", "complete");
                    AppLogger.i("AKCoreService", "user had your friend");
                    return 0;
                }
                continue;
            } else if (RosterPacket.ItemType.to.equals(entry.getType())) {
                type_to = true;
                break;
            } else if (!authorizer.equals(entry.getType())) {
                continue;
            } else {
                type_from = true;
            }
            break;
        }

        NoticeManager instance = NoticeManager.getInstance();
        List<Notice> notices;
        // Notices are stored against a full JID, so a bare name is expanded before the lookup.
        if (authorizer.contains("@")) {
            notices = instance.getNoticeByWith(authorizer);
        } else {
            notices = instance.getNoticeByWith(StringUtils2.getJidByName(authorizer));
        }

        if (type_from) {
            AppLogger.i("AKCoreService", "recv add friend confirm from " + authorizer + " when type is From, directly successful");

            // With no notice yet, a read, complete, displayed notice is built from the user's
            // info. The broadcast goes out only if saving did not return -1.
            if (notices == null || notices.size() == 0) {
                User ue = UserManager.getInstance().getUserInfoByName(StringUtils2.getUserNameByJid(authorizer), false, true);
                Notice notice = new Notice();
                notice.setReadStatus("read");
                notice.setWith(ue.getJID());
                notice.setTitle(ue.getDisplayName());
                notice.setType("add_friend_notify");
                notice.setStatus("complete");
                notice.setDispStatus("display");
                notice.setTimestamp(TimeUtils.getRightTime());
                notice.setTime(TimeUtils.getCurDateStr());
                notice.setContent(ue.getDisplayName());
                notice.setAvatarUrl(ue.getHeadImgThumb());
                long result = NoticeManager.getInstance().saveNotice(notice);
                if (result != -1) {
                    Intent intent = new Intent();
                    intent.setAction(Constants.ROSTER_SUBSCRIBE);
                    intent.putExtra("aim_notify", notice);
                    sendBroadcast(intent);
                }
            } else {
                // With a notice already present, only the first one is updated and broadcast. The
                // stranger record is removed by the local part, e.g. "bob@host" removes "bob".
                Intent intent = new Intent();
                intent.setAction(Constants.ROSTER_SUBSCRIBE);
                intent.putExtra("aim_notify", notices.get(0));
                instance.updateStatusById(notices.get(0).getId(), "complete");
                instance.updateDispStatusById(notices.get(0).getId(), "display");
                instance.updateTimeById(notices.get(0).getId(), TimeUtils.getCurDateStr());
                UserManager.getInstance().deleteOneStrangerFromDB(authorizer.split("@")[0]);
                sendBroadcast(intent);
            }
        } else if (type_to) {
            AppLogger.i("AKCoreService", "recv add friend confirm from " + authorizer + " when type is To");
            // A failed "subscribed" reply is only logged, and the notice is still created or
            // completed.
            try {
                UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, authorizer);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                AppLogger.w("AKCoreService", "send subscribed failed");
            }

            if (notices == null || notices.size() == 0) {
                instance.newNoticeCreate(authorizer, null);
            } else {
                instance.updateStatusById(notices.get(0).getId(), "complete");
                instance.updateDispStatusById(notices.get(0).getId(), "display");
                instance.updateTimeById(notices.get(0).getId(), TimeUtils.getCurDateStr());
                Intent intent = new Intent();
                intent.setAction(Constants.ROSTER_SUBSCRIBE);
                intent.putExtra("aim_notify", notices.get(0));
                sendBroadcast(intent);
            }
        } else {
            AppLogger.w("AKCoreService", "ignore-in-accept-add");
        }

        return 0;
    }

    /**
     * Returns the text before the first "@", or the whole key when there is none. For example,
     * "alice@host/res" gives "alice". key must not be null.
     */
    private String toLocalPart(String key) {
        if (key.contains("@")) {
            return key.split("@")[0];
        } else {
            return key;
        }
    }

    /**
     * Handles an incoming add-friend presence. The presence status is the request text and may be
     * null, in which case existing notice content is kept. Always returns 0. It returns early with
     * no roster or no stranger info, and those early returns skip the FromEvent.
     */
    private int handleAddFriendRequest(Stanza packet) {
        Presence presencePacket = (Presence) packet;
        String content = presencePacket.getStatus();
        AppLogger.i("AKCoreService", "add friend tips:" + content);
        AppLogger.i("AKCoreService", "add friend packet:" + packet.toString());

        boolean type_to = false;
        boolean type_from = false;
        String jid1 = MessageManager.getJid(packet, true);

        Roster roster = ConnectionManager.Companion.getInstance().getRoster();
        if (roster == null) {
            return 0;
        }

        Collection<RosterEntry> entries = roster.getEntries();
        for (RosterEntry entry : entries) {
            String jid = entry.getJid().toString();

            //过滤非当前用户
            if (!packet.getFrom().equals(jid)) {
                continue;
            }
            if (RosterPacket.ItemType.both.equals(entry.getType())) {
                if (UserManager.getInstance().contactersContainsKey(jid)) {
                    AppLogger.d("AKCoreService", "user had your friend");
                    return 0;
                }
                continue;
            } else if (RosterPacket.ItemType.to.equals(entry.getType())) {
                type_to = true;
                break;
            } else if (jid1.equals(entry.getType())) {
                type_from = true;
                break;
            }
        }
        NoticeManager instance = NoticeManager.getInstance();
        List<Notice> notices;
        // A bare name is completed with the app server host so the lookup uses the same full-JID
        // key as stored notices.
        if (jid1.contains("@")) {
            notices = instance.getNoticeByWith(jid1);
        } else {
            notices = instance.getNoticeByWith(jid1 + "@" + AppConfigManager.getInstance().getServer().getAppSrvHost());
        }
        // The notice list is dereferenced from here on without a null check, so getNoticeByWith
        // must return a list, possibly empty.
        AppLogger.i("AKCoreService", "isToType: " + type_to + " ,isFromType: " + type_from + " ,notices size :" + notices.size());
        if (type_to) {
            AppLogger.e("AKCoreService", "recv add friend request from " + jid1 + " when type is To");
            try {
                UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, UserManager.getStrJid(packet.getFrom()));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                AppLogger.w("AKCoreService", "send subscribed failed");
            }

            // Stranger info is keyed by local part, and the returned map is read with the same
            // key.
            String with = jid1.split("@")[0];
            HashMap<String, User> stgs = UserManager.getInstance().getStrangerFromServer(with);
            if (stgs == null) {
                AppLogger.i("AKCoreService", "stgs is null");
                return 0;
            }
            User ue = stgs.get(with);
            if (ue == null) {
                AppLogger.i("AKCoreService", "user is null");
                return 0;
            }
            //添加到联系人中
            if (!UserManager.getInstance().contactersContainsKey(ue.getName())) {
                UserManager.getInstance().addOneUserIntoContacters(ue);
            }
            UserManager.getInstance().removeOneStrangerFromRam(with);
            UserManager.getInstance().deleteOneStrangerFromDB(with);

            if (notices.size() == 0) {
                instance.newNoticeCreate(jid1, content);
            } else {
                instance.updateStatusById(notices.get(0).getId(), "complete");
                instance.updateDispStatusById(notices.get(0).getId(), "display");
                instance.updateTimeById(notices.get(0).getId(), TimeUtils.getCurDateStr());
                if (content != null) {
                    instance.updateContentById(notices.get(0).getId(), content);
                }
            }
            // the list was read before a new notice may have been created, so it can still be empty
            if (notices.size() != 0) {
                Intent intent = new Intent();
                intent.setAction(Constants.ROSTER_SUBSCRIBE);
                intent.putExtra("aim_notify", notices.get(0));

                sendBroadcast(intent);
            }
        } else if (type_from) {
            AppLogger.i("AKCoreService", "recv add friend request from " + packet.getFrom() + " when type is From");

            // The sender already follows us. A new request notice is created, or the existing one
            // is refreshed as unread and displayed.
            if (notices.size() == 0) {
                instance.newFriendAddRequestNotice(UserManager.getStrJid(packet.getFrom()), content);
            } else {
                instance.updateTimeById(notices.get(0).getId(), TimeUtils.getCurDateStr());
                instance.updateReadStatusById(notices.get(0).getId(), "unread");
                NoticeManager.getInstance().updateDispStatusById(notices.get(0).getId(), "display");
                if (content != null) {
                    instance.updateContentById(notices.get(0).getId(), content);
                }

                Intent intent = new Intent();
                intent.setAction(Constants.ROSTER_SUBSCRIBE);
                intent.putExtra("aim_notify", notices.get(0));
                sendBroadcast(intent);
            }
        } else {
            AppLogger.e("AKCoreService", "recv add friend request from " + packet.getFrom() + " when type is none");
            // No roster relation. What happens next depends on the status of the first stored
            // notice.
            if (notices.size() == 0) {
                AppLogger.i("AKCoreService", "there are nothing notices");
                instance.newFriendAddRequestNotice(UserManager.getStrJid(packet.getFrom()), content);
            } else {
                AppLogger.i("AKCoreService", "there is a notice");
                Notice notice = notices.get(0);
                Intent intent = new Intent();
                intent.setAction(Constants.ROSTER_SUBSCRIBE);
                intent.putExtra("aim_notify", notice);

                if (notice.getStatus().equals("add_request")) {
                    AppLogger.i("AKCoreService", "recv more add friend requests from " + packet.getFrom());
                    // A visible pending request is just refreshed. A hidden one goes through
                    // newFriendAddRequestNoticeUpdate so it can be shown again.
                    if (!notice.getDispStatus().endsWith("hide")) {
                        instance.updateTimeById(notices.get(0).getId(), TimeUtils.getCurDateStr());
                        instance.updateReadStatusById(notices.get(0).getId(), "unread");
                        if (content != null) {
                            instance.updateContentById(notices.get(0).getId(), content);
                        }
                    } else {
                        AppLogger.i("AKCoreService", "recv more add friend requests from " + packet.getFrom() + "but the DispStatus is hide");
                        instance.newFriendAddRequestNoticeUpdate(notices.get(0), content);
                    }
                } else if (notice.getStatus().equals("wait_accept")) {
                    AppLogger.i("AKCoreService", "recv add friend request from " + packet.getFrom() + " when waitting for the confirm");
                    try {
                        UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, notice.getWith());
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        AppLogger.w("AKCoreService", "send subscribed failed");
                    }
                    instance.updateStatusById(notices.get(0).getId(), "complete");
                    instance.updateDispStatusById(notices.get(0).getId(), "display");
                    instance.updateTimeById(notices.get(0).getId(), TimeUtils.getCurDateStr());
                    if (content != null) {
                        instance.updateContentById(notices.get(0).getId(), content);
                    }
                    sendBroadcast(intent);
                } else {
                    AppLogger.w("AKCoreService", "other else br");
                    instance.delNoticeByWith(notice.getWith());
                    instance.newFriendAddRequestNotice(UserManager.getStrJid(packet.getFrom()), content);
                    sendBroadcast(intent);
                }
            }
        }

        // Posted on every path that reaches the end, but not on the early returns above.
        EventBusUtils.sendEvent(new FromEvent());
        return 0;
    }

    /**
     * Accepts only Message stanzas of type normal. A message with no type counts as normal.
     */
    StanzaFilter normalMessageFilter = stanza -> {
        if (stanza == null) {
            return false;
        }
        if (!(stanza instanceof Message)) {
            return false;
        }
        Message.Type type = ((Message) stanza).getType();
        return type == null || type == Message.Type.normal;
    };

    /**
     * Matches every stanza, including null.
     */
    StanzaFilter acceptAllFilter = stanza -> true;


    /**
     * 添加流文件文件夹
     */
    private void createUserDirs() {
        String userAppVideoPath = FileUtils.getUserVideoPath();
        if (!TextUtils.isEmpty(userAppVideoPath)) {
            File mUserAppVideoPath = new File(userAppVideoPath);
            FileUtils.createDir(mUserAppVideoPath);
        }

        String userAppImagePath = FileUtils.getUserImagePath();
        if (!TextUtils.isEmpty(userAppImagePath)) {
            File mUserAppImagePath = new File(userAppImagePath);
            FileUtils.createDir(mUserAppImagePath);
        }

        String userAppAudioPath = FileUtils.getUserAudioPath();
        if (!TextUtils.isEmpty(userAppAudioPath)) {
            File mUserAppAudioPath = new File(userAppAudioPath);
            FileUtils.createDir(mUserAppAudioPath);
        }

        String userAppFilePath = FileUtils.getUserFilePath();
        if (!TextUtils.isEmpty(userAppFilePath)) {
            File mUserAppFilePath = new File(userAppFilePath);
            FileUtils.createDir(mUserAppFilePath);
        }

        String userAppTempPath = FileUtils.getUserTempPath();
        if (!TextUtils.isEmpty(userAppTempPath)) {
            File mUserAppTempPath = new File(userAppTempPath);
            FileUtils.createDir(mUserAppTempPath);
        }
    }
}
