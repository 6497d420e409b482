package ak.im.service;

import ak.event.BurnMessageEvent;
import ak.event.ChatMessageFlags;
import ak.event.GroupReplyEvent;
import ak.event.StringPair;
import app.AppContext;
import app.AppResources;
import app.Constants;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.JoinGroupRequest;
import app.im.module.MessageEnvelope;
import app.im.module.Notice;
import app.im.module.ReliabilityStanzaListener;
import app.im.module.User;
import app.im.sdk.manager.AccountManager2;
import app.im.sdk.manager.ChatHistoryManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.EventBusUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.handler.SendRecvReceiptHandler;
import app.smack.ServerReceivedReceipt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import de.greenrobot.event.EventBus;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jxmpp.jid.Jid;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
	static int requestCode = 775;

	/**
	 * Both action strings carry Constants.PID as a suffix, so their value depends on it.
	 */
	public static final String imRightAction = "asimCoreService.imright.action_"+ Constants.PID;
	public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.PID;
    public static long lastLoginMillis = 0;
    long lastActiveTime;

	private Context context;

	private Handler handler = null;


	private boolean started2 = false;

	private boolean initialized = false;
	private ReliabilityStanzaListener connectionState = new ReliabilityStanzaListener();
	/**
	 * Presence always passes. A Message passes only when it has no server-receipts "request"
	 * extension and is not an "unstablechat_heart" message.
	 */
	StanzaFilter receiptFilter = stanza -> {
		if (stanza instanceof Message || stanza instanceof Presence) {
			String msgType = (String) JivePropertiesManager.getProperty(stanza, "message.prop.sys.msgtype");
			if (stanza instanceof Message && !(stanza.getExtension("request", "http://akey.im/protocol/xmpp/extend/server-receipts") == null
					&& !"unstablechat_heart".equals(msgType))) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	};
	StanzaFilter messageOrPresenceFilter = stanza -> stanza instanceof Message || stanza instanceof Presence;


	/**
	 * A missing message type counts as normal.
	 */
	StanzaFilter normalMessageFilter = stanza -> {
		if (stanza == null) {
			return false;
		}
		if (!(stanza instanceof Message)) {
			return false;
		}
		Message.Type msgtype = ((Message) stanza).getType();
		if (msgtype == null || msgtype == Message.Type.normal) {
			return true;
		} else {
			return false;
		}
	};

	StanzaFilter mucStatusFilter = stanza -> {
		// Matching is by the prefix of the sender's jid string. A stanza without a sender never
		// matches.
		if (stanza instanceof Message) {
			Jid from = ((Message) stanza).getFrom();
			if (from == null) {
				return false;
			}
			String str = UserManager.getStrJid(from);
			return str.startsWith("mucmessagestatus") || str.startsWith("gremotedestroy");
		} else {
			return false;
		}
	};

	StanzaListener groupReceiptListener = stanza -> {
		Message msg = (Message) stanza;
		String msgType = ChatHistoryManager.getStringProperty(msg, "message.prop.ctrl.msgtype");
		// Messages without a control type are not group receipts and are ignored.
		if(msgType == null){
			return;
		}
		String body = msg.getBody();
		JSONObject json = JSONObject.parseObject(body);

		//只处理该成员所在的群中的销毁消息
		String mucroom = json.getString("mucroom");
		// Receipts are applied only for groups this account is in.
		if(!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(mucroom)){
			AppLogger.w("AKCoreService", "group is not exit,ignore this msg");
			return;
		}

		// "messageid" may arrive as a JSON array or as a single string. When array parsing throws,
		// the string is wrapped into a one-element array, so the loop below handles both forms.
		JSONArray messageIdArray = null;
		try{
			messageIdArray = json.getJSONArray("messageid");
		}catch (Exception e){
			//	更改消息给的字段类型，兼容处理一下
			AppLogger.w("AKCoreService", "parse json failed");
			messageIdArray = new JSONArray();
			messageIdArray.add(json.getString("messageid"));
		}
		if(messageIdArray == null || messageIdArray.size() <= 0){
			AppLogger.w("AKCoreService", "empty ids,ignore");
			return;
		}
		//	count 小于 20 就逐条广播，否则通知整个会话列表刷新
		String type = null;
		if (msgType.equals("muc_someone_read_receipts")) {
			type = "someone_read";
		} else if (msgType.equals("muc_someone_destroy_receipts")) {
			type = "someone_destroyed";
		} else if (msgType.equals("muc_someone_destroyed_receipts")) {
			type = "someone_remote_destroyed";
		} else if(msgType.equals("muc_all_read_receipts")){
			type = "all_read";
		} else if(msgType.equals("muc_all_destroy_receipts")){
			type = "all_destroyed";
		} else if (msgType.equals("muc_all_destroyed_receipts")) {
			type = "all_remote_destroyed";
		} else {
			AppLogger.w("AKCoreService", "invalide receipt ignore,type:"+msgType);
			return;
		}

		// Effectively final copies for capture by the queued lambda.
		String finalType = type;
		JSONArray finalMessageIdArray = messageIdArray;
		AppLogger.i("AKCoreService", "recv group message someone burn receipts command for message body:"+body+",type:"+msgType);
		// The per-id work runs on the receiver handler, not on the stanza thread. Unknown receipt
		// types have already returned above, so they are never queued.
		ChatHistoryManager.addHandlerIntoRecver(() -> {
			boolean latest = false;
			// Batches of 20 or more ids still update every stored status, but skip per-message UI
			// events. A single StringPair refresh is sent instead, so a 25-id receipt produces one
			// event rather than 25.
			if(finalMessageIdArray.size() >= 20){
				latest = true;
			}
			String with = null;
			for (int i = 0; i < finalMessageIdArray.size(); i++) {
				String messageId = finalMessageIdArray.getString(i);
				//更新已读/销毁状态
				ChatHistoryManager.getInstance().updateReadStatusByUniqueId(messageId, finalType, "group");

				if(!latest){
					ChatMessage tmp = ChatHistoryManager.getInstance().getOneMessageByUniqueId(messageId);
					if (tmp != null) {
						with = tmp.getWith();
						// Only the "all_destroyed" type hides the stored message, updates the
						// session list and sends a burn event. Every other type only refreshes the
						// message flags.
						if (!"all_destroyed".equals(finalType) && !"muc_all_destroyed_receipts".equals(finalType)) {
							EventBusUtils.sendEvent(new ChatMessageFlags(tmp, false, false));
						} else {
							//	更新对应消息为销毁
							ChatHistoryManager.getInstance().hideMessageByUniqueId(messageId);
							//	更新会话列表
							SessionManager.getInstance().changeSessionWhenDelete(tmp.getWith(), messageId);
							EventBusUtils.sendEvent(new BurnMessageEvent(tmp));
						}
					} else {
						AppLogger.w("AKCoreService", "message is null need not to refresh ui: " + messageId);
					}
				}
			}
			if (latest) {
				EventBusUtils.sendEvent(new StringPair(with, "group"));
			}
		});
		return;

	};

	/**
	 * These are the three commands that groupEventListener handles. The command is trimmed here
	 * and again there.
	 */
	StanzaFilter mucRoomFilter = stanza -> {
		if (stanza instanceof Message) {
			String controlCommand = ChatHistoryManager.getStringProperty((Message) stanza, "message.prop.ctrl.msgtype");
			if (controlCommand == null) {
				return false;
			}
			controlCommand = controlCommand.trim();
			if ("mucroom_request".equals(controlCommand)) {
				return true;
			}
			if ("mucroom_reply".equals(controlCommand)) {
				return true;
			}
			if ("mucroomowner_reply".equals(controlCommand)) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	};

	StanzaFilter acceptAllFilter = stanza -> true;

    /**
     * Any stanza delays the next ping by 30 before the environment check runs.
     */
    StanzaListener pingListener = stanza -> {
		AccountManager2.getInstance().setDelayPing(30);
		checkEnvironment();
	};

	StanzaListener groupEventListener = stanza -> {
		Message msg = (Message)stanza;
		String controlCommand = ChatHistoryManager.getStringProperty(msg, "message.prop.ctrl.msgtype");
		if (controlCommand == null) {
			return;
		}
		controlCommand = controlCommand.trim();

		String body = msg.getBody();
		JSONObject json = JSONObject.parseObject(body);
		String simpleMUCRoomName = json.getString("mucroomname");
		String timestamp = ChatHistoryManager.getStringProperty(msg, "message.prop.timestamp");
		long sendTime = -1;
		// A timestamp of 4 characters or fewer leaves sendTime at -1, which later means "join
		// without history". A longer value must be numeric or parseLong throws.
		if (timestamp != null && timestamp.length() > 4) {
			sendTime = Long.parseLong(timestamp);
		}
		final long finalSendTime = sendTime;

		//进群申请
		JSONObject descriptionObj = new JSONObject();
		descriptionObj.put("ownerjid", json.getString("ownerjid"));
		descriptionObj.put("ownernickname", json.getString("ownernickname"));
		if ("mucroom_request".equals(controlCommand)) {
			// Join requests for a group that is not held locally are dropped before any work is
			// queued.
			if (!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(simpleMUCRoomName)) {
				AppLogger.w("AKCoreService","group is not exit,ignore this group-event-msg，+" + simpleMUCRoomName);
				return;
			}
			final String requester = json.getString("requester");
			final String reason = json.getString("reason");
			final String direction = json.getString("direction");

			ChatHistoryManager.addHandlerIntoRecver(() -> {
				User requestUser = UserManager.getInstance().getUserInfoByName(requester, false, false);
				// If the requester is not known locally, it is fetched from the server and cached
				// in memory before its display name is used.
				if(requestUser == null){
					requestUser = UserManager.getInstance().getOneStrangerFormServer(requester);
					UserManager.getInstance().addOneStrangerIntoRam(requestUser);
				}
				AppLogger.i("AKCoreService", "receive one request from:"+requester+",reason:"+reason);
				JoinGroupRequest request = new JoinGroupRequest(simpleMUCRoomName, requester, reason, direction);
				Group group = GroupManager.getInstance().getGroupBySimpleName(
						request.getmSimpleName());
				NoticeManager.getInstance().newGroupRequestNotice2(group, request.getmRequester(), request.getmReason());

				NoticeManager.getInstance().dispatchNewGroupRequest2(group, requestUser.getDisplayName());
				return;
			});
		} else if("mucroom_reply".equals(controlCommand)){
			final String reply = json.getString("reply");
			final String requester = json.getString("requester");
			ChatHistoryManager.addHandlerIntoRecver(() -> {
				AppLogger.i("AKCoreService", "recv one reply from:"+simpleMUCRoomName+",reason:"+reply);
				// A reply of "ignore" changes no notice and generates no tips.
				if("ignore".equals(reply)){
					AppLogger.w("AKCoreService", "server must be kidding app");
					return;
				}

				String group = simpleMUCRoomName;
				Group grp = GroupManager.getInstance().getGroupBySimpleName(group);
				String groupName = StringUtils2.generateGroupNameBySimpleName(group);
				if (grp != null) {
					// When this account owns or manages the group, only pending notices are
					// updated. "allow" applies only if the requester is now a member, and "reject"
					// only if not. No join tips are generated on this path.
					if (grp.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
						List<Notice> notices = NoticeManager.getInstance().getNoticesByWithSrcAndStatus(grp.getName(), requester, "wait_handle");
						for (Notice notice : notices) {
							if (grp.isMemberInGroup(requester)) {
								if ("allow".equals(reply)) {
									NoticeManager.getInstance().updateStatusById(notice.getId(), "allow_join_group_2");
								}
							} else {
								if ("reject".equals(reply)) {
									NoticeManager.getInstance().updateStatusById(notice.getId(), "reject_join_group_2");
								}
							}
						}
						AppContext.sendRefreshNoticeBroadcast();

						AppLogger.w("AKCoreService", "group owner/mgr is me do not generate this tips");
						return;
					} else {
						AppLogger.w("AKCoreService", "had join this group");
					}
					String str = String.format(getString(AppResources.StringKeys.you_had_join_group), StringUtils2.generateGroupMemberNicknameExceptForMe(groupName));
					long time = TimeUtils.getRightTime();
					NoticeManager.getInstance().updateStatusByWithAndSrcAndTargetStatus(groupName, requester, "group_request_notify_1", "allow_join_group_1", "wait_reply", descriptionObj.toString());
					ChatHistoryManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(grp.getOwner()), groupName, "group","recv_message",time, str, false);
					NoticeManager.getInstance().dispatchNewGroupRequest1(grp, grp.getUserByName(grp.getOwner()).getDisplayName(), reply, descriptionObj.toString());
					return;
				} else {
					if ("reject".equals(reply)) {
						NoticeManager.getInstance().updateStatusByWithAndSrc(groupName, requester, "group_request_notify_1", "reject_join_group_1", descriptionObj.toString());
						AppContext.sendRefreshNoticeBroadcast();

						String ownerNickName = json.getString("ownernickname");
						String ownerJid = json.getString("ownerjid");
						User user = UserManager.getInstance().getContacterByUserName(ownerJid.split("@")[0]);
						if (user != null) {
							ownerNickName = user.getDisplayName();
						}
						String groupname = json.getString("subject");
						String decribe = json.getString("description");
						JSONObject object = JSONObject.parseObject(decribe);
						String headUrl = object.getString("avatarUrl");

						// A rejected requester has no local Group, so a temporary one is built
						// from the payload's subject and avatar purely for the notice dispatch.
						Group group2 = new Group();
						AppLogger.i("AKCoreService","avatar url:"+headUrl);
						// The avatar is fetched only for URLs longer than 4 characters, with a
						// 5000 timeout.
						if (headUrl != null && headUrl.length() > 4) {
							group2.setHeadImg(ImageUtils.getBitmapFromUrl(headUrl, 5000));
						}
						group2.setNickName(groupname);
						NoticeManager.getInstance().dispatchNewGroupRequest1(group2, ownerNickName, reply);
						AppLogger.w("AKCoreService", "reject you join group");
						return;
					}
					// A non-zero return means the sync failed. The flow stops before any join or
					// notice update.
					int ret = GroupManager.getInstance().startSyncGroupList();
					if (ret != 0) {
						AppLogger.w("AKCoreService", "some guy invite me into a group but some error happened" );
						return;
					}

					// The lookup uses only the part of the name before '@'.
					grp = GroupManager.getInstance().getGroupBySimpleName(groupName.split("@")[0]);
					if (grp == null) {
						AppLogger.w("AKCoreService","group:" + groupName + " not in groups");
						return;
					}
					NoticeManager.getInstance().dispatchNewGroupRequest1(grp, grp.getUserByName(grp.getOwner()).getDisplayName(), reply);
					AppContext.sendRefreshGroupListBrocast();

					MultiUserChat muc = GroupManager.getInstance().getMUC(groupName);
					try{
						// Joining with the message's send time requests room history from that
						// moment. Without a timestamp the room is joined with no history.
						if(finalSendTime != -1){
							GroupManager.getInstance().joinWithSince(muc, new Date(finalSendTime));
						} else {
							GroupManager.getInstance().joinWithoutHistory(muc);
						}
					}catch(XMPPException xmppe){
						xmppe.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
					// Join exceptions are only printed, so the group is still marked joined and
					// the notices below are still updated.
					grp.setJoined(true);
					String str = String.format(getString(AppResources.StringKeys.you_had_join_group), StringUtils2.generateGroupMemberNicknameExceptForMe(groupName));
					long time = TimeUtils.getRightTime();
					ChatHistoryManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(grp.getOwner()), groupName, "group", "recv_message",time, str, false);

					AppLogger.i("AKCoreService", "group name:" + groupName + ",requester:" + requester);
					NoticeManager.getInstance().updateStatusByWithAndSrcAndTargetStatus(groupName, requester, "group_request_notify_1", "allow_join_group_1", "wait_reply", descriptionObj.toString());
					AppContext.sendRefreshNoticeBroadcast();
					return;
				}
			});
		} else if ("mucroomowner_reply".equals(controlCommand)) {
			final String reply = json.getString("reply");
			final String requester_Username = json.getString("requester_username");
			// These checks run on the stanza thread, so invalid replies never reach the receiver
			// handler.
			if(TextUtils.isEmpty(simpleMUCRoomName)){
				AppLogger.w("AKCoreService","simpleGroupName is null.");
				return;
			}
			Group group = GroupManager.getInstance().getGroupBySimpleName(simpleMUCRoomName);
			if(group == null) {
				AppLogger.w("AKCoreService","group is null.");
				return;
			}
			final String groupName = group.getName();
			if(TextUtils.isEmpty(requester_Username)){
				AppLogger.w("AKCoreService","requester's name is null.");
				return;
			}

			ChatHistoryManager.addHandlerIntoRecver(() -> {
				List<Notice> notices = NoticeManager.getInstance().getNoticesByWithSrcAndStatus(groupName, requester_Username, "wait_handle");
				if(notices == null || notices.size() == 0){
					AppLogger.w("AKCoreService","do not find such notices.");
					return;
				}
				for(int i = 0; i < notices.size(); i++){
					Notice notice = notices.get(i);
					// A reply other than "allow" or "reject" leaves the notices unchanged, but the
					// GroupReplyEvent is still posted.
					if("allow".equals(reply)){
						NoticeManager.getInstance().updateStatusById(notice.getId(), "allow_join_group_2");
					}
					else if("reject".equals(reply)){
						NoticeManager.getInstance().updateStatusById(notice.getId(), "reject_join_group_2");
					}
				}
				EventBus.getDefault().post(new GroupReplyEvent(simpleMUCRoomName,requester_Username,reply));
				return;
			});
		}
	};

	StanzaListener receiptListener = stanza -> {
		ServerReceivedReceipt receipt = (ServerReceivedReceipt) stanza.getExtension(
				"received", "http://akey.im/protocol/xmpp/extend/server-receipts");

		// A server receipt is recorded for reliability tracking. Its id, type and timestamp
		// replace the stanza's own.
		if(receipt != null){
			MessageEnvelope enve = new MessageEnvelope(stanza);
			enve.setMessageID(receipt.getId());
			enve.setMessageType(receipt.getType());
			enve.setTimestamp(receipt.getTimestamp());
			ChatHistoryManager.addMessageReliability(enve);
		}else{
			//deliveryreceipts
			DeliveryReceipt deliveryReceipt = (DeliveryReceipt) stanza.getExtension(
					DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);

			// A standard delivery receipt is not acknowledged again.
			if (deliveryReceipt != null) {
				return;
			}

			// A receipt for this stanza id is sent back only while the network monitor reports the
			// connection as effective.
			if(ConnectionManager.NetworkMonitor.getInstance().isEffective()) {
				ChatHistoryManager.addHandlerIntoSender(new SendRecvReceiptHandler(stanza.getStanzaId()));
			}
		}

	};

    private boolean active = false;
}
