package ak.im.service;

import ak.application.AKApplication;
import app.util.Base64Codec;
import ak.event.GroupMemberChangedEvent;
import ak.event.NameGroupInfo;
import ak.event.OptionStateHolder;
import ak.event.OtherResourcePresenceEvent;
import ak.event.UserEvent;
import ak.event.UserFlag;
import ak.handler.GroupKickedHandler;
import ak.handler.Job;
import app.AppResources;
import app.BroadcastSender;
import app.Constants;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.ChatUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.TimeUtils;
import app.smack.MucItemWithVersion;

import android.annotation.SuppressLint;
import android.app.Service;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import de.greenrobot.event.EventBus;
import java.io.IOException;
import java.util.concurrent.ConcurrentMap;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.Jid;

@SuppressLint({"HandlerLeak"})
public class AKCoreService extends Service{
    public static final String imRightAction = "asimCoreService.imright.action_" + Constants.PID;
    public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.PID;

	long lastActiveTime = 0L;


	class InviteTimeoutChecker implements Runnable {
	    private String callerId;
	    private String peerJid;
	    private String chatId;

	    public InviteTimeoutChecker(String callerId, String peerJid, String chatId) {
	        this.callerId = callerId;
	        this.peerJid = peerJid;
	        this.chatId = chatId;
	    }

	    @Override
	    public void run() {
	        try {
	            Thread.sleep(30000);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	        // Runs 30 s after the invite. A timeout is declared only if this same chat is still
	        // the active one, has not been accepted and is past its response time. Any other state
	        // leaves it untouched.
	        if (!UnStableManager.getIntance().hasActiveUnstableChat(callerId, peerJid) ||
	                !chatId.equals(UnStableManager.getIntance().getmActiveUnstableChatID()) ||
	                UnStableManager.getIntance().isAccepted() || !UnStableManager.getIntance().isInviteResponseOutTime(chatId)) {
	            AppLogger.info("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
	            return;
	        }
	        // The active chat id is cleared first, so a later check for this chat finds no active
	        // chat.
	        UnStableManager.getIntance().setmActiveUnstableChatID(null);
	        akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
	    }
	}

	class AcceptTimeoutChecker implements Runnable {
	    private String fromJid;
	    private String toJid;
	    private String chatId;

	    private AcceptTimeoutChecker(String fromJid, String toJid, String chatId) {
	        this.fromJid = fromJid;
	        this.toJid = toJid;
	        this.chatId = chatId;
	    }

	    @Override
	    public void run() {
	        // Assumed timed out unless the check below shows the chat changed, ended or was
	        // accepted.
	        boolean isAcceptedTimeOut = true;
	        try {
	            Thread.sleep(30000);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	        // After 30 s, the same chat id (compared ignoring case) must still be active and not
	        // accepted for the timeout to fire.
	        if (!chatId.equalsIgnoreCase(UnStableManager.getIntance().getmActiveUnstableChatID()) ||
	                !UnStableManager.getIntance().hasActiveUnstableChat(fromJid, toJid) ||
	                UnStableManager.getIntance().isAccepted()) {
	            AppLogger.info("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
	            isAcceptedTimeOut = false;
	        }
	        // On timeout the local state is cleared, the UI is told, and a hangup is sent to the
	        // peer.
	        if (isAcceptedTimeOut) {
	            UnStableManager.getIntance().setmActiveUnstableChatID(null);
	            akUnstableChatBroadcast("callstate_recvring_outtime", toJid, chatId);
	            sendUnStableChatHangup(fromJid, toJid, chatId);
	        }
	    }
	}

	// Accepts only Message stanzas whose type is normal or unset. Chat, groupchat and other typed
	// messages are rejected.
	StanzaFilter normalMessageFilter = stanza -> {
		if (stanza == null) {
			return false;
		} else if (!(stanza instanceof Message)) {
			return false;
		} else {
			Message.Type type = ((Message) stanza).getType();
			if (type != null && type != Message.Type.normal) {
				return false;
			}
			return true;
		}
	};
	StanzaFilter acceptAllFilter = stanza -> true;

	/**
	 * 报到包监听器
	 */
	private StanzaListener presenceUpdateListener = new StanzaListener() {
        
        @Override
        public void processStanza(Stanza packet) {
            try {
				final String recvPreExt = MessageManager.getStringProperty(packet, "presence.prop.update.info");
				if (recvPreExt == null) {
					return;
				}
				// The property holds a Base64 protobuf. Decode or parse failures are caught below
				// and the presence is ignored.
				final Akeychat.UserPublicPresenceMessage upPrencece = Akeychat.UserPublicPresenceMessage.parseFrom(Base64Codec.decode(recvPreExt));
				AppLogger.info("AKCoreService", "username :" + upPrencece.getUsername() + ",uservercode:" + upPrencece.getUserversioncode()
						+ ",friendvercode:" + upPrencece.getFriendsversioncode() + ",update_frield:" + upPrencece.getUpdateFields());
				// A presence naming another user updates that contact. One naming the current user
				// updates our own profile.
				final boolean isSomeContacterUpdate = !currentUsername.equals(upPrencece.getUsername());
				User user = isSomeContacterUpdate ? UserManager.getInstance().getContacterByUserName(upPrencece.getUsername())
						: UserManager.getInstance().getUserMe();
				if (user == null) {
					AppLogger.warn("AKCoreService", "old user is null ,some error happened");
					return;
				}
				AppLogger.info("AKCoreService", "old user version :" + user.getVersionCode());
				// Only strictly newer profile versions are applied. Equal or older presences are
				// dropped without any change.
				if (user.getVersionCode() < upPrencece.getUserversioncode()) {
					boolean nick_changed = false;
					final Akeychat.UserPublicSetRequest setFields = upPrencece.getUpdateFields();
					if (setFields.hasNickname()) {
						user.setNickName(setFields.getNickname());
						nick_changed = true;
					}
					if (setFields.hasSex()) {
						AppLogger.debug("AKCoreService", "new gender :" + setFields.getSex().name());
						user.setGender(setFields.getSex().toString());
					}
					if (setFields.hasRemark()) {
						user.setRemark(setFields.getRemark());
					}
					if (setFields.hasRegion()) {
						user.setRegion(setFields.getRegion());
					}
					if (setFields.hasPhotoThumbUrl()) {
						user.setHeadImgThumb(setFields.getPhotoThumbUrl());
					}
					if (setFields.hasPhotoOriginalUrl()) {
						user.setHeadImgOrignal(setFields.getPhotoOriginalUrl());
					}
					if (setFields.hasBindingId()) {
						user.setBindingID(setFields.getBindingId());
					}
					if (setFields.hasPublicKey()) {
						user.setPublicKey(setFields.getPublicKey());
					}
					if (setFields.hasAppPlt()) {
						user.setmPlatform(setFields.getAppPlt().name());
					}
					if (setFields.hasAppVer()) {
						user.setAppVer(setFields.getAppVer());
					}
					if (setFields.hasShowPhoneSwitch()) {
						// The switch is stored as its string form, for example "true".
						user.setShowPhoneNumber(setFields.getShowPhoneSwitch() + "");
					}
					if (setFields.hasAkeyid()) {
						user.setAkeyId(setFields.getAkeyid());
					}
					if (setFields.hasPasscode()) {
						user.setPasscodeSwitch(setFields.getPasscode());
					}
					if (setFields.hasScreenshotPunish()) {
						user.setScreenShotPunish(setFields.getScreenshotPunish());
					}
					if (setFields.hasDepartmentId()) {
						user.setmDepartment(setFields.getDepartmentId());
						// Department details depend on the id, so they are filled in only after it
						// is set.
						UserManager.getInstance().inflateUserDepartmentInfoAfterSetDepartmentId(user, true);
					}
					if (setFields.hasGroup()) {
						user.setmGroup(setFields.getGroup());
					}
					if (setFields.hasSortNumber()) {
						user.setmSortNumber(setFields.getSortNumber());
					}
					if (setFields.hasDuty()) {
						user.setDuty(setFields.getDuty());
					}
					if (setFields.hasLabel()) {
						user.setLabel(setFields.getLabel());
						// Labels are reformatted right after being replaced.
						user.formatLabels();
					}
					final long newFriendsListVerCode = upPrencece.getFriendsversioncode();
					// Incremental update rule: apply only when the remote version is exactly one
					// above the local one. Local 41 and remote 42 stores 42. Local 40 and remote
					// 42 means a change was missed, so the whole friends list is synced instead.
					// The fields above are already written into the user object in both cases.
					if (upPrencece.getUserversioncode() - 1 == user.getVersionCode()) {
						user.setVersionCode(upPrencece.getUserversioncode());
						// For our own profile the in-memory user, event subscribers and
						// "my_public_info" sync version are updated. For a contact the record is
						// saved through a worker and the friends-list sync version is advanced.
						final boolean updateMe = !isSomeContacterUpdate;
						if (updateMe) {
							UserManager.getInstance().setUserMe(user);
							EventBusUtils.sendEvent(new UserEvent(user));
							SyncManager.getSingleton().updateSyncInfo("my_public_info",
									user.getVersionCode());
							if (setFields.hasShowPhoneSwitch()) {
								EventBusUtils
										.sendEvent(new OptionStateHolder(3,
												setFields.getShowPhoneSwitch()));
							}
							if(setFields.hasScreenshotPunish()) {
								EventBusUtils.sendEvent(new OptionStateHolder(7,
										setFields.getScreenshotPunish()));
							}
						} else {
							UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(user);
							UserFlag userFlag = new UserFlag(true, user);
							SyncManager.getSingleton().updateFriendsListSyncInfo(newFriendsListVerCode);
							userFlag.nickChanged = nick_changed;
							EventBus.getDefault().post(userFlag);
						}
					} else {
						AppLogger.info("AKCoreService", "will sync all");
						AppLogger.info("AKCoreService", " sync all ret:" + SyncManager.getSingleton().syncFriendsListInfo(newFriendsListVerCode));
					}
				}
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            } catch (IOException e) {
				e.printStackTrace();

            }
        }
    };

	private StanzaListener globalParamsListener = packet -> {
        String recvPreExt = MessageManager.getStringProperty(packet,
                "presence.prop.update.global.params");
        try {
            Akeychat.GlobalParamsSyncResponse response = Akeychat.GlobalParamsSyncResponse
                    .parseFrom(Base64Codec.decode(recvPreExt.getBytes(("utf-8"))));
            AppConfigManager.getInstance().handleSyncGlobalConfigureResponse(response);
        } catch (IOException e) {
            e.printStackTrace();

        }
    };
	private String currentUsername = null;
	/**
	 * 报到包监听器
	 */
	private StanzaListener presenceListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {

            final Presence presence = (Presence) packet;
            final String memberJid = MessageManager.getJid(packet, false);
            final Jid from = presence.getFrom();
            final Jid to = presence.getTo();
            // The same bare JID on both ends, with a local part equal to the current user, means
            // our own account. A differing resource means another login of this account announced
            // itself.
            if (from != null && to != null && MessageManager.getJid(from, true).equals(MessageManager.getJid(to, true))) {
                final String currentName = AppConfigManager.getInstance().getUsername();
                String name = from.getLocalpartOrNull().toString();
                if (currentName.equals(name)) {
                    final String fromResource = from.getResourceOrEmpty().toString();
                    final String toResource = to.getResourceOrEmpty().toString();
                    // same account seen from another resource
                    if (!fromResource.equals(toResource)) {
                        EventBusUtils.sendEvent(new OtherResourcePresenceEvent());
                    }
                }
            }
            AppLogger.info("AKCoreService", "presence message listener in,presence:" + presence.toString() + ",presence ID:" + presence.getStanzaId() + ",tips:" + presence.getStatus());
            // Unavailable presences carry member removals (kick, quit, removefriends). Other
            // presences are treated as additions and handled only when the item role is moderator.
            if (presence.getType().equals(Presence.Type.unavailable)) {
                try {
                    MUCUser item11 = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (item11 != null) {
                        MucItemWithVersion mucItemWithVersion = (MucItemWithVersion) item11.getItem();
                        final String reason = mucItemWithVersion.getReason();
                        final String fromJid = mucItemWithVersion.getJid().toString();
                        final String group_jid = memberJid.split("/")[0];
                        final String group_name = group_jid.split("@")[0];
                        final String username = fromJid.split("/")[0];
                        // Only these three reasons schedule work. Any other reason on an
                        // unavailable presence only reaches the log line below.
                        if ("kick".equals(reason) || "quit".equals(reason) || "removefriends".equals(reason)) {
                            // The work is queued through addHandlerIntoRecver rather than run
                            // here, so the group is looked up and changed when the job runs, not
                            // when the presence arrives.
                            MessageManager.addHandlerIntoRecver(new Job() {
                                @Override
                                public void execute() {
                                    long ver_code = Long.parseLong(mucItemWithVersion.getVersionCode());
                                    long list_ver_code = Long.parseLong(mucItemWithVersion.getMucRoomListVersionCode());
                                    Group group = GroupManager.getInstance().getGroupBySimpleName(group_name);
                                    AppLogger.info("AKCoreService", "ak-kick-or-quit-remote ver-code:" + ver_code + ""
                                            + ",list-ver-code:" + list_ver_code
                                            + ",local-ver-code:" + group.getmVersionCode()
                                            + ",g-onwer:" + group.getOwner());
                                    String operatorName = null;
                                    // An operator name is taken only when the actor string
                                    // contains "/". Otherwise null is passed to the tip text and
                                    // the kicked handler.
                                    if (mucItemWithVersion.getActor().toString().contains("/")) {
                                        operatorName = mucItemWithVersion.getActor().toString().split("/")[0];
                                    }
                                    // When the kicked or quitting user is the current account, the
                                    // whole group is handed to GroupKickedHandler. It returns
                                    // before any member removal or tip message below runs.
                                    if (("kick".equals(reason) && currentUsername.equals(username.split("@")[0]))
                                            || ("quit".equals(reason) && currentUsername.equals(username.split("@")[0]))) {
                                        AppLogger.warn("AKCoreService", "owner kick me or I quit this group ");
                                        MessageManager.addHandlerIntoRecver(new GroupKickedHandler(group,
                                                group.getNickName(), reason, list_ver_code, operatorName));
                                        return;
                                    }
                                    group.getMemberMap();
                                    GroupUser groupMember = group.getMemberByJID(username);
                                    long timeStamp = TimeUtils.getRightTime();
                                    String text = null;
                                    if ("kick".equals(reason) || "removefriends".equals(reason)) {
                                        text = ChatUtils.generateGroupTipsContent(AppResources.Strings.x_removed_group, group_jid, username, operatorName);
                                    } else if ("quit".equals(reason)) {
                                        text = ChatUtils.generateGroupTipsContent(AppResources.Strings.x_quit_group, group_jid, username, operatorName);
                                    }
                                    EventBusUtils.sendEvent(new GroupMemberChangedEvent());
                                    MessageManager.getInstance().generateOneTipsMessage(ChatUtils.getJidByName(group.getOwner()), group_jid, "group", "recv_message", timeStamp, text, false);
                                    // Messages from the removed member in this group are hidden
                                    // before the member leaves the map.
                                    MessageManager.getInstance().hideAllMessagesByGroupAndMember(group_jid, username);
                                    group.removeOneMemberFromMap(groupMember.getName());
                                    // The member is also dropped from the group manager map, if
                                    // present, so it no longer appears there.
                                    ConcurrentMap<String, GroupUser> groupManagerMap = group.getmGroupManagerMap();
                                    if (groupManagerMap.get(groupMember.getName()) != null) {
                                        groupManagerMap.remove(groupMember.getName());
                                    }
                                    // Same version rule as for profiles. Remote 8 on local 7
                                    // stores 8 and persists the members. On any gap only a full
                                    // groups-list sync is started, and the edited member map is
                                    // not written here.
                                    if (ver_code - 1 == group.getmVersionCode()) {
                                        group.setmVersionCode(ver_code);
                                        GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                        GroupManager.getInstance().updateGroupsListSyncInfo(list_ver_code);
                                    } else {
                                        GroupManager.getInstance().syncGroupsListInfo(list_ver_code);
                                    }
                                    AppLogger.info("AKCoreService", "user: " + username + " quit or be kicked from group:" + memberJid + ",operator:" + operatorName);
                                    NoticeManager.getInstance().clearGroupAtMessageNotify(group_jid, username.split("@")[0]);
                                    EventBus.getDefault().post(new NameGroupInfo(username.split("@")[0], group_jid.split("@")[0]));
                                    BroadcastSender.sendRefreshGroupInfoBrocast(null);
                                    BroadcastSender.sendRefreshGroupListBrocast();
                                    BroadcastSender.sendRefreshMsgBroadcast();
                                }
                            });
                        }
                        AppLogger.warn("AKCoreService", "recv single unknown in presence");
                    } else {
                        AppLogger.warn("AKCoreService", "recv single unknown in presence,item is null.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                try {
                    MUCUser item11 = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (item11 == null) {
                        AppLogger.warn("AKCoreService", "some presence ignore");
                        return;
                    }
                    MucItemWithVersion mucItemWithVersion = (MucItemWithVersion) item11.getItem();
                    final String fromJid = mucItemWithVersion.getJid().toString();
                    final String fromRole = mucItemWithVersion.getRole().toString();
                    // Same splitting as the removal path: the room JID without resource, its local
                    // part, and the member's bare JID.
                    final String group_jid = memberJid.split("/")[0];
                    final String group_name = group_jid.split("@")[0];
                    final String username = fromJid.split("/")[0];
                    if ("moderator".equals(fromRole)) {
                        // Queued like the removal path. The group and users are resolved when the
                        // job executes.
                        MessageManager.addHandlerIntoRecver(new Job() {
                            @Override
                            public void execute() {
                                Group group = GroupManager.getInstance().getGroupBySimpleName(group_name);
                                String temp_group_ver = mucItemWithVersion.getVersionCode();
                                // Presences without a group version are ignored, since the version
                                // rule below cannot be applied. This also avoids parseLong on an
                                // empty string.
                                if (TextUtils.isEmpty(temp_group_ver)) {
                                    AppLogger.warn("AKCoreService", "group version code is null,can't recognize ignore this presence");
                                    return;
                                }
                                long ver_code = Long.parseLong(temp_group_ver);
                                long list_ver = Long.parseLong(mucItemWithVersion.getMucRoomListVersionCode());
                                AppLogger.info("AKCoreService", "local group ver-code:" + group.getmVersionCode()
                                        + ",remote-ver-code:" + ver_code + ",list-ver:" + list_ver);
                                group.getMemberMap();
                                User newGroupUser = UserManager.getInstance().getUserInfoByName(username.split("@")[0], true, false);
                                User admin = UserManager.getInstance().getUserInfoByJid(mucItemWithVersion.getActor().toString().split("/")[0]);
                                if (newGroupUser == null) {
                                    AppLogger.warn("AKCoreService", "get user is null update group memnber failed after owner invite one memebr");
                                    return;
                                }
                                GroupUser groupUser = new GroupUser(newGroupUser);
                                groupUser.refreshPY();
                                // The tip time comes from the application's corrected clock, not
                                // the device clock.
                                long timeStamp = ((AKApplication) getApplication()).getRightTime();
                                final String newGroupUserName = newGroupUser.getName();
                                group.addOneMemberIntoMap(groupUser);
                                String adminName = null;
                                // If the actor cannot be resolved to a user, the tip message is
                                // attributed to the group owner.
                                if (admin != null) {
                                    adminName = admin.getName();
                                } else {
                                    adminName = group.getOwner();
                                }
                                String text = null;
                                // A pending join request from this user selects the "agreed to
                                // join" tip. Otherwise the plain "joined" tip is used.
                                if (NoticeManager.getInstance().isSomebodyRequestJoinTheGroup(group_jid, newGroupUserName)) {
                                    text = ChatUtils.generateGroupTipsContent(AppResources.Strings.x_agree_x_join_group, group_jid,
                                            username, adminName);
                                } else {
                                    text = ChatUtils.generateGroupTipsContent(AppResources.Strings.x_enjoin_group, group_jid,
                                            username, adminName);
                                }
                                MessageManager.getInstance().generateOneTipsMessage(ChatUtils.getJidByName(adminName), group_jid,
                                        "group", "recv_message", timeStamp, text, false);
                                // Unlike the removal path, the member map is written to the DB in
                                // both branches. On a version gap a full groups-list sync follows.
                                if (ver_code - 1 == group.getmVersionCode()) {
                                    group.setmVersionCode(ver_code);
                                    GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                    GroupManager.getInstance().updateGroupsListSyncInfo(list_ver);
                                } else {
                                    GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                    GroupManager.getInstance().syncGroupsListInfo(list_ver);
                                }
                                AppLogger.info("AKCoreService", "user: " + username + " recv invition from gorup:" + memberJid);
                                BroadcastSender.sendRefreshGroupInfoBrocast(null);
                                BroadcastSender.sendRefreshGroupListBrocast();
                                EventBusUtils.sendEvent(new GroupMemberChangedEvent());
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.error("AKCoreService", "presence type is available ,err happen");
                }
            }
            AppLogger.info("AKCoreService", "presence message listener out");
        }
    };

}
