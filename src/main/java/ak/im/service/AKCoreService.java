/*
 * Runs the app's long-lived Android service that owns the XMPP session. It logs in and reconnects,
 * attaches Smack stanza listeners and filters to the connection, and turns incoming chat, group,
 * control and presence stanzas into jobs on MessageManager's receiver and sender workers.
 * Listeners do only light parsing on the Smack thread and push database, network and UI work into
 * those queues, and results leave as EventBus events and broadcasts. A broadcast receiver and
 * greenrobot EventBus handlers bring requests in from the app, and the AIDL stub exposes the
 * unstable-chat call controls. onCreate must run first, because it creates the workers, the
 * context and the main-thread handler that the rest depends on. Chat listeners are attached once
 * the connection is usable, and presence listeners are attached when a FlagEvent arrives.
 */
package ak.im.service;

import ak.event.BurnMessageEvent;
import ak.event.ChatMessageFlags;
import ak.event.GroupReplyEvent;
import ak.event.StringPair;
import app.AppContext;
import app.R;
import app.Constants;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.JoinGroupRequest;
import app.im.module.MessageEnvelope;
import app.im.module.Notice;
import app.im.module.ReliabilityStanzaListener;
import app.im.module.User;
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
import ak.event.NameTimestamp;
import ak.handler.AllRemoteDestroyedHandler;
import ak.handler.BulkDestroyHandler;
import ak.handler.BulkDestroyReceiptHandler;
import ak.handler.DeleteMessagesHandler;
import ak.handler.Job;
import ak.handler.RecvFileMsgHandler;
import ak.handler.RecvReceiptsHandler;
import ak.handler.RecvScreenShotMsgHandler;
import ak.handler.RemoteJidDestroyHandler;
import ak.handler.SendMsgDestroyReceiptsHandler;
import app.im.module.CtrlMessage;
import app.im.module.SessionInfo;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.FileUtils;
import app.util.StringUtils;
import android.content.Intent;
import java.util.ArrayList;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.json.JSONTokener;
import ak.event.GroupEvent;
import ak.event.GroupMemberHideEvent;
import ak.event.TransferGroupOwnerEvent;
import app.util.Base64Codec;
import org.jxmpp.jid.impl.JidCreate;
import ak.handler.GroupDestroyedHandler;
import ak.handler.RecvCipherTextDestroyHandler;
import ak.handler.SendUnStableChatCtrlMessageHandler;
import app.im.module.MemberInfoUpdateExtension;
import app.smack.MucItemWithVersion;
import app.smack.MucRoomUpdateExtension;
import com.asim.protobuf.Akeychat;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.packet.JivePropertiesExtension;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.pjsip.pjsua2.app.VoIpManager;
import ak.application.AKApplication;
import ak.event.FriendEvent;
import ak.event.ValueHolder;
import ak.handler.GroupRemoteDestroyReceiptHandler;
import ak.handler.JoinGroupHandler;
import ak.handler.RecvGroupCtrlMsgHandler;
import ak.handler.RecvGroupFileMsgHandler;
import ak.handler.RemoteGroupDestroyHandler;
import ak.handler.RemoteSessionDestroyHandler;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.SyncManager;
import app.smack.AttentionPresenceExtension;
import app.smack.BotSubscribeExtension;
import app.smack.ChannelSubscribeExtension;
import app.smack.GroupTopMessageConfirmPresenceExtension;
import app.smack.SubscribedMessageExtension;
import app.smack.UnfollowBotPresence;
import app.smack.UnfollowChannelPresence;
import app.smack.UpdateBotPresence;
import com.asim.protobuf.Akeychat.SubscribeType;
import com.asim.protobuf.Akeychat.SubscribedMessage;
import com.asim.protobuf.Akeychat.UserPublicSyncResponse;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import ak.event.GroupMemberChangedEvent;
import ak.event.NameGroupInfo;
import ak.event.OptionStateHolder;
import ak.event.OnlineSessionsChangedEvent;
import ak.event.UserEvent;
import ak.event.UserFlag;
import ak.handler.GroupKickedHandler;
import app.im.module.GroupUser;
import com.google.protobuf.InvalidProtocolBufferException;
import java.io.IOException;
import java.util.concurrent.ConcurrentMap;
import ak.event.SingletonText;
import ak.event.ToastEvent;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import ak.im.ui.activity.settings.ABKeySettingActivity;
import ak.handler.ReadReceiptsHandler;
import ak.handler.MessageReliabilityWorker;
import ak.handler.RawEncrMessageDecryptionHandler;
import ak.handler.ChatRemoteDestroyHandler;
import ak.handler.SendBulkRemoteDestroyHandler;
import ak.handler.RemoteDestroyHandler;
import ak.handler.SendRoomDestroyReceiptsHandler;
import ak.handler.ReOperationWorker;
import ak.handler.GroupMessageBurnReceiptsHandler;
import ak.handler.GroupMessageReadReceiptsHandler;
import ak.handler.GroupRemoteDestroyMessageHandler;
import ak.handler.SingleChatBurnReceiptsHandler;
import ak.handler.UnstableMessageReadReceiptsHandler;
import ak.handler.UploadGroupAvatarHandler;
import ak.handler.SendJidRemoteDestroyHandler;
import ak.handler.SendCipherDestroyReceiptHandler;
import ak.aidl.ICoreService;
import android.content.BroadcastReceiver;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.widget.Toast;
import java.util.concurrent.atomic.AtomicReference;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import ak.event.BackgroundSwitchEvent;
import ak.event.BulkDeleteEvent;
import ak.event.ClearAllMessagesIncludeAKCloud;
import ak.event.ClearMessageEvent;
import ak.event.IdListEvent;
import ak.event.TextHolder;
import ak.handler.SendLogFileHandler;
import ak.network.LogCollectApi;
import ak.network.RetryInterceptor;
import app.im.module.ReturnCodeResponse;
import app.im.module.SessionDeleteElement;
import app.im.module.SingleChatDeleteElement;
import app.im.module.UnStableCallInfo;
import app.chat.utils.HttpsUtils;
import ak.rx.SafeObserver;
import app.smack.ChatSessionCleanUnreadPresenceExtension;
import ak.event.TextItem;
import app.smack.ClearAllMessagePresenceExtension;
import app.smack.DeleteAllMessagePresence;
import io.reactivex.schedulers.Schedulers;
import java.util.HashMap;
import java.util.Map;
import okhttp3.OkHttpClient;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import ak.event.FromEvent;
import java.io.File;
import java.util.Collection;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import app.im.module.AKStrException;
import app.im.module.DiscoverException;
import app.im.module.ServerConfig;
import app.smack.AKLoginException;
import app.smack.LoginResult;
import ak.im.listener.ConnectionListener;
import android.content.IntentFilter;
import android.os.IBinder;
import retrofit2.HttpException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.login.LoginException;
import org.jivesoftware.smack.SmackException;
import ak.database.ChatConfig;
import ak.event.ChatMessageContext;
import ak.event.EventTypeHolder;
import ak.event.FlagEvent;
import ak.event.OptionalText;
import ak.handler.ReJoinAllGroupHandler;
import ak.handler.RecvGroupTextMsgHandler;
import ak.handler.SendPresenceHandler;
import ak.handler.SendReportMessageHandler;
import ak.im.receiver.KeepLiveReceiver;
import app.im.sdk.manager.BadgeManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;
import android.os.SystemClock;
import io.reactivex.Observable;
import ak.event.ChatMessageList;
import ak.event.CheckEvent;
import ak.event.IntEvent;
import ak.event.SecurityOptionStateEvent;
import ak.event.UserOrGroupEvent;
import android.app.Notification;
import android.util.SparseArray;
import com.alibaba.fastjson.JSON;

/**
 * State shared between listeners lives in instance fields. active records whether the chat
 * listeners are attached. The two unstable-chat flags pass signals from ctrlMessageListener to
 * UnstableChatLaunchThread. currentUsername, filled in by checkLoginPrecondition, lets the
 * presence listeners tell the user's own updates from a contact's.
 */
@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
	/**
	 * Used as the notification id when InnerService calls startForeground.
	 */
	static int requestCode = 775;

	/**
	 * Both action strings end in Constants.PID. restartLoginAction is in the onCreate filter and
	 * makes coreServiceReceiver call startLogin(3). imRightAction is sent when connectivity
	 * changes before the app has logged in.
	 */
	public static final String imRightAction = "asimCoreService.imright.action_"+ Constants.PID;
	public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.PID;
    /**
     * Wall-clock time of the last login attempt that got past the forbidden-code checks in
     * startLogin. It is static, so it is kept across service instances in the same process.
     */
    public static long lastLoginMillis = 0;
    /**
     * Set by checkLoginPrecondition to the moment a login is started.
     */
    long lastActiveTime;

	private Context context;

	/**
	 * Created in onCreate on the main thread. Before that, asimCoreServicePostRunner drops its
	 * runnable, and makeUnStableChatCall does not start its timeout checkers.
	 */
	private Handler handler = null;


	/**
	 * Set when an unstable-chat invite arrives as a delayed (offline) stanza.
	 * UnstableChatLaunchThread resets it when it handles the invite.
	 */
	private boolean unstableChatLaunchedIn = false;

	/**
	 * Set when a delayed cancel for an unstable chat arrives. UnstableChatLaunchThread reads it
	 * after its 2 s pause and drops the pending invite while it is true.
	 */
	private boolean unstableChatCancelled = false;
	/**
	 * Interceptor for outgoing stanzas. addChatListeners attaches it with receiptFilter.
	 */
	private ReliabilityStanzaListener reliabilityInterceptor = new ReliabilityStanzaListener();
	/**
	 * Decides which outgoing stanzas the reliability interceptor sees. A Presence always passes.
	 * For a Message the test reduces to isMessage && (hasRequest || isHeart), so a message
	 * carrying the server-receipts request element, or whose sys msgtype is unstablechat_heart, is
	 * rejected, and every other message passes. Stanzas that are neither messages nor presences
	 * are rejected.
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
	/**
	 * Filter for receiptListener, so every incoming message and every incoming presence reaches
	 * that listener.
	 */
	StanzaFilter messageOrPresenceFilter = stanza -> stanza instanceof Message || stanza instanceof Presence;


	/**
	 * Accepts only messages whose type is normal or unset. It feeds ctrlMessageListener, which
	 * keeps chat and groupchat stanzas with their own listeners.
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

	/**
	 * Selects group status messages by sender: the sender's JID text must start with
	 * mucmessagestatus or gremotedestroy. Presences, and messages without a from, are rejected.
	 */
	StanzaFilter mucStatusFilter = stanza -> {
		if (stanza instanceof Message) {
			Jid from = ((Message) stanza).getFrom();
			if (from == null) {
				return false;
			}
			String fromJid = UserManager.getStrJid(from);
			return fromJid.startsWith("mucmessagestatus") || fromJid.startsWith("gremotedestroy");
		} else {
			return false;
		}
	};

	/**
	 * Handles group read and destroy receipts. The body is JSON holding mucroom and messageid.
	 * Receipts for rooms the user is not in are dropped. The control type is mapped to a
	 * read-status keyword, and the per-id work runs on MessageManager's receiver queue.
	 */
	StanzaListener groupReceiptListener = stanza -> {
		Message msg = (Message) stanza;
		String msgType = MessageManager.getStringProperty(msg, "message.prop.ctrl.msgtype");
		if(msgType == null){
			return;
		}
		String body = msg.getBody();
		JSONObject json = JSONObject.parseObject(body);

		//只处理该成员所在的群中的销毁消息
		String mucroom = json.getString("mucroom");
		// The room check uses the simple room name from the body, so a receipt for a group missing
		// from GroupManager stops here before any parsing of ids.
		if(!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(mucroom)){
			AppLogger.w("AKCoreService", "group is not exit,ignore this msg");
			return;
		}

		// messageid is normally an array. If reading it as one throws, the single string value is
		// wrapped in a one-element array, so the loop below handles both shapes of body.
		JSONArray messageIdArray = null;
		try{
			messageIdArray = json.getJSONArray("messageid");
		}catch (Exception e){
			//	更改消息给的字段类型，兼容处理一下
			AppLogger.w("AKCoreService", "parse json failed");
			messageIdArray = new JSONArray();
			messageIdArray.add(json.getString("messageid"));
		}
		// A body with no ids means there is nothing to update.
		if(messageIdArray == null || messageIdArray.size() <= 0){
			AppLogger.w("AKCoreService", "empty ids,ignore");
			return;
		}
		//	count 小于 20 就逐条广播，否则通知整个会话列表刷新
		String type = null;
		// Six control types map to status keywords. For example, muc_someone_read_receipts becomes
		// someone_read, which updateReadStatusByUniqueId then stores for each id. Any other type
		// is logged and dropped before anything is queued.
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

		// Copied into effectively final locals so the queued lambda can capture them.
		String finalType = type;
		JSONArray finalMessageIdArray = messageIdArray;
		AppLogger.i("AKCoreService", "recv group message someone burn receipts command for message body:"+body+",type:"+msgType);
		MessageManager.addHandlerIntoRecver(() -> {
			boolean latest = false;
			// With 20 or more ids, each id still gets its status update, but the per-message
			// lookups and events are skipped and one StringPair refresh is sent after the loop.
			// With 19 ids or fewer, each message that is found gets its own event.
			if(finalMessageIdArray.size() >= 20){
				latest = true;
			}
			// Filled only on the per-message path. In the 20-or-more case the StringPair posted
			// after the loop therefore carries a null peer together with the group chat type.
			String with = null;
			for (int i = 0; i < finalMessageIdArray.size(); i++) {
				String messageId = finalMessageIdArray.getString(i);
				//更新已读/销毁状态
				MessageManager.getInstance().updateReadStatusByUniqueId(messageId, finalType, "group");

				if(!latest){
					ChatMessage tmp = MessageManager.getInstance().getOneMessageByUniqueId(messageId);
					if (tmp != null) {
						with = tmp.getWith();
						// For all_destroyed, the message is hidden, the session is told about the
						// removal and a burn event is posted. The other types only post the flags
						// event, so the bubble redraws its read or destroy state.
						if (!"all_destroyed".equals(finalType) && !"muc_all_destroyed_receipts".equals(finalType)) {
							EventBusUtils.sendEvent(new ChatMessageFlags(tmp, false, false));
						} else {
							//	更新对应消息为销毁
							MessageManager.getInstance().hideMessageByUniqueId(messageId);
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
	 * Passes only messages whose ctrl msgtype, after trimming, is mucroom_request, mucroom_reply
	 * or mucroomowner_reply. These are the three cases groupEventListener handles; all other
	 * stanzas are rejected.
	 */
	StanzaFilter mucRoomFilter = stanza -> {
		if (stanza instanceof Message) {
			String controlCommand = MessageManager.getStringProperty((Message) stanza, "message.prop.ctrl.msgtype");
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

	/**
	 * Matches every stanza. It is paired with pingListener.
	 */
	StanzaFilter acceptAllFilter = stanza -> true;

    /**
     * Runs for every incoming stanza. Any traffic resets the ping delay to 30 and re-checks the
     * environment, which can destroy the connection and post a LoginResult when checkEnvironment
     * reports a problem.
     */
    StanzaListener pingListener = stanza -> {
        AppConfigManager.getInstance().setDelayPing(30L);
        checkEnvironment();
    };

	/**
	 * Handles join requests and join replies for groups. The body is JSON in which mucroomname
	 * names the room. The send timestamp property, when it is longer than 4 characters, is parsed
	 * as milliseconds and later lets the user join with history from that moment. Database and
	 * network work runs on the receiver queue.
	 */
	StanzaListener groupEventListener = stanza -> {
		Message msg = (Message)stanza;
		String controlCommand = MessageManager.getStringProperty(msg, "message.prop.ctrl.msgtype");
		if (controlCommand == null) {
			return;
		}
		controlCommand = controlCommand.trim();

		String body = msg.getBody();
		JSONObject json = JSONObject.parseObject(body);
		String simpleMUCRoomName = json.getString("mucroomname");
		String timestamp = MessageManager.getStringProperty(msg, "message.prop.timestamp");
		long sendTime = -1;
		// A missing or shorter timestamp leaves sendTime at -1, which later selects joining
		// without history.
		if (timestamp != null && timestamp.length() > 4) {
			sendTime = Long.parseLong(timestamp);
		}
		final long finalSendTime = sendTime;

		//进群申请
		JSONObject descriptionObj = new JSONObject();
		// The owner JID and nickname from the body are kept as JSON text and stored with the
		// notice status updates in the reply branch.
		descriptionObj.put("ownerjid", json.getString("ownerjid"));
		descriptionObj.put("ownernickname", json.getString("ownernickname"));
		// Someone asks to join a group the user manages. Unknown groups are ignored. Otherwise a
		// request notice is recorded and dispatched, naming the requester by display name.
		if ("mucroom_request".equals(controlCommand)) {
			if (!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(simpleMUCRoomName)) {
				AppLogger.w("AKCoreService","group is not exit,ignore this group-event-msg，+" + simpleMUCRoomName);
				return;
			}
			final String requester = json.getString("requester");
			final String reason = json.getString("reason");
			final String direction = json.getString("direction");

			MessageManager.addHandlerIntoRecver(() -> {
				// A requester who is not known locally is fetched from the server and cached in
				// memory as a stranger, so getDisplayName below has a user to read.
				User requestUser = UserManager.getInstance().getUserInfoByName(requester, false, false);
				if(requestUser == null){
					requestUser = UserManager.getInstance().getOneStrangerFormServer(requester);
					UserManager.getInstance().addOneStrangerIntoRam(requestUser);
				}
				AppLogger.i("AKCoreService", "receive one request from:"+requester+",reason:"+reason);
				JoinGroupRequest request = new JoinGroupRequest(simpleMUCRoomName, requester, reason, direction);
				Group group = GroupManager.getInstance().getGroupBySimpleName(
						request.getmSimpleName());
				NoticeManager.getInstance().newGroupRequestNotice2(group, request.getmRequester(), request.getmReason());

				NoticeManager.getInstance().dispatchGroupJoinRequest(group, requestUser.getDisplayName());
				return;
			});
		} else if("mucroom_reply".equals(controlCommand)){
			// Reply to a join request. reply is allow, reject or ignore, and ignore is dropped.
			// The branches below depend on whether the group is already held in GroupManager.
			final String reply = json.getString("reply");
			final String requester = json.getString("requester");
			MessageManager.addHandlerIntoRecver(() -> {
				AppLogger.i("AKCoreService", "recv one reply from:"+simpleMUCRoomName+",reason:"+reply);
				if("ignore".equals(reply)){
					AppLogger.w("AKCoreService", "server must be kidding app");
					return;
				}

				String group = simpleMUCRoomName;
				Group grp = GroupManager.getInstance().getGroupBySimpleName(group);
				String groupName = StringUtils2.generateGroupNameBySimpleName(group);
				// Known group, owner or manager: the reply settles someone else's request. Each
				// waiting notice for that requester becomes allow only if the requester is now a
				// member, or reject only if they are not. Notices are refreshed and no tips
				// message is generated.
				if (grp != null) {
					if (grp.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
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
					// Known group, ordinary member: a tips message is added, the request notice
					// moves to the allowed status and the join reply is dispatched, naming the
					// owner by display name.
					String tip = String.format(getString(R.string.you_had_join_group), StringUtils2.generateGroupMemberNicknameExceptForMe(groupName));
					long time = TimeUtils.getRightTime();
					NoticeManager.getInstance().updateStatusByWithAndSrcAndTargetStatus(groupName, requester, "group_request_notify_1", "allow_join_group_1", "wait_reply", descriptionObj.toString());
					MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(grp.getOwner()), groupName, "group","recv_message",time, tip, false);
					NoticeManager.getInstance().dispatchGroupJoinReply(grp, grp.getUserByName(grp.getOwner()).getDisplayName(), reply, descriptionObj.toString());
					return;
				} else {
					// Unknown group with a reject: the notice is updated and the reject is shown
					// through a temporary Group built from the body's subject and description.
					// Only avatarUrl is read from the description JSON, and the image is fetched,
					// with a 5000 timeout, only when the URL is longer than 4 characters.
					if ("reject".equals(reply)) {
						NoticeManager.getInstance().updateStatusByWithAndSrc(groupName, requester, "group_request_notify_1", "reject_join_group_1", descriptionObj.toString());
						AppContext.sendRefreshNoticeBroadcast();

						String ownerNickName = json.getString("ownernickname");
						String ownerJid = json.getString("ownerjid");
						// When the owner is a contact, the local display name replaces the
						// nickname sent in the body.
						User user = UserManager.getInstance().getContacterByUserName(ownerJid.split("@")[0]);
						if (user != null) {
							ownerNickName = user.getDisplayName();
						}
						String groupname = json.getString("subject");
						String decribe = json.getString("description");
						JSONObject object = JSONObject.parseObject(decribe);
						String headUrl = object.getString("avatarUrl");

						Group tempGroup = new Group();
						AppLogger.i("AKCoreService","avatar url:"+headUrl);
						if (headUrl != null && headUrl.length() > 4) {
							tempGroup.setHeadImg(ImageUtils.getBitmapFromUrl(headUrl, 5000));
						}
						tempGroup.setNickName(groupname);
						NoticeManager.getInstance().dispatchGroupJoinReply(tempGroup, ownerNickName, reply);
						AppLogger.w("AKCoreService", "reject you join group");
						return;
					}
					// Unknown group with an allow means the user was admitted. The group list is
					// synced first, and a non-zero return from the sync ends the handling.
					int ret = GroupManager.getInstance().startSyncGroupList();
					if (ret != 0) {
						AppLogger.w("AKCoreService", "some guy invite me into a group but some error happened" );
						return;
					}

					// After the sync the group is looked up by the text before @ in the generated
					// group name; it is still missing only if the sync did not bring it.
					grp = GroupManager.getInstance().getGroupBySimpleName(groupName.split("@")[0]);
					if (grp == null) {
						AppLogger.w("AKCoreService","group:" + groupName + " not in groups");
						return;
					}
					NoticeManager.getInstance().dispatchGroupJoinReply(grp, grp.getUserByName(grp.getOwner()).getDisplayName(), reply);
					AppContext.sendRefreshGroupListBrocast();

					// Joins the room with history since the reply's send time when that time was
					// parsed, otherwise without history. Join failures are only printed, and the
					// group is marked joined either way.
					MultiUserChat muc = GroupManager.getInstance().getMUC(groupName);
					try{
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
					grp.setJoined(true);
					String tip = String.format(getString(R.string.you_had_join_group), StringUtils2.generateGroupMemberNicknameExceptForMe(groupName));
					long time = TimeUtils.getRightTime();
					MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(grp.getOwner()), groupName, "group", "recv_message",time, tip, false);

					AppLogger.i("AKCoreService", "group name:" + groupName + ",requester:" + requester);
					NoticeManager.getInstance().updateStatusByWithAndSrcAndTargetStatus(groupName, requester, "group_request_notify_1", "allow_join_group_1", "wait_reply", descriptionObj.toString());
					AppContext.sendRefreshNoticeBroadcast();
					return;
				}
			});
		} else if ("mucroomowner_reply".equals(controlCommand)) {
			// Owner-side confirmation of a reply. The room and requester are validated on the
			// listener thread, and only valid ones reach the queue. There, each waiting notice
			// takes the allow or reject status, and a GroupReplyEvent is posted even when reply is
			// neither.
			final String reply = json.getString("reply");
			final String requester_Username = json.getString("requester_username");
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

			MessageManager.addHandlerIntoRecver(() -> {
				List<Notice> notices = NoticeManager.getInstance().getNoticesByWithSrcAndStatus(groupName, requester_Username, "wait_handle");
				if(notices == null || notices.size() == 0){
					AppLogger.w("AKCoreService","do not find such notices.");
					return;
				}
				for(int i = 0; i < notices.size(); i++){
					Notice notice = notices.get(i);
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

	/**
	 * Sees every message and presence. A server-receipts received element is turned into a
	 * MessageEnvelope with the receipt's id, type and timestamp and handed to
	 * MessageManager.addMessageReliability. Stanzas carrying a DeliveryReceipt are ignored. Any
	 * other stanza is acknowledged with a SendRecvReceiptHandler for its stanza id, but only while
	 * the connection is effective.
	 */
	StanzaListener receiptListener = stanza -> {
		ServerReceivedReceipt receipt = (ServerReceivedReceipt) stanza.getExtension(
				"received", "http://akey.im/protocol/xmpp/extend/server-receipts");

		if(receipt != null){
			MessageEnvelope enve = new MessageEnvelope(stanza);
			enve.setMessageID(receipt.getId());
			enve.setMessageType(receipt.getType());
			enve.setTimestamp(receipt.getTimestamp());
			MessageManager.addMessageReliability(enve);
		}else{
			//deliveryreceipts
			DeliveryReceipt deliveryReceipt = (DeliveryReceipt) stanza.getExtension(
					DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);

			if (deliveryReceipt != null) {
				return;
			}

			if(ConnectionManager.Companion.getInstance().isEffective()) {
				MessageManager.addHandlerIntoSender(new SendRecvReceiptHandler(stanza.getStanzaId()));
			}
		}

	};

    /**
     * Set once addChatListeners has attached the chat listeners. After that, the connectivity and
     * reconnect handlers re-add only the MUC invite listener.
     */
    private boolean active = false;

    /**
     * Started by makeUnStableChatCall on its own thread. After 30 s it hangs up if the same chat
     * id, compared ignoring case, is still active between the two JIDs and has not been accepted.
     * In that case the active id is cleared, the UI gets callstate_recvring_outtime and a cancel
     * is sent to the peer.
     */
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
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (chatId.equalsIgnoreCase(UnStableManager.getIntance().getmActiveUnstableChatID())
                    && UnStableManager.getIntance().hasActiveUnstableChat(fromJid, toJid) &&
                    !UnStableManager.getIntance().isAccepted()) {
                UnStableManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", toJid, chatId);
                sendUnStableChatHangup(fromJid, toJid, chatId);
            } else {
                AppLogger.i("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }

    /**
     * Caller-side partner of AcceptTimeoutChecker. After 30 s, if the chat is still active and
     * unaccepted and UnStableManager reports the invite response as timed out, it clears the
     * active id and broadcasts callstate_recvring_outtime, without sending a hangup.
     */
    class InviteTimeoutChecker implements Runnable {
        private String callerId;
        private String peerJid;
        private String chatId;

        public InviteTimeoutChecker(String callerId, String peerJid, String chatId) {
            super();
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
            if (UnStableManager.getIntance().hasActiveUnstableChat(callerId, peerJid) && chatId.equals(UnStableManager.getIntance().getmActiveUnstableChatID())
                    && !UnStableManager.getIntance().isAccepted() && UnStableManager.getIntance().isInviteResponseOutTime(chatId)) {
                UnStableManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
            } else {
                AppLogger.i("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }
        }
    }


    /**
     * Handles chat-type messages that have a body. A job is chosen from the chat type or ctrl type
     * and queued on the receiver worker at the end. Some branches queue their own work on the
     * receiver or sender worker instead, or return early.
     */
    StanzaListener chatMessageListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            AppLogger.info("AKCoreService", "chat message listener in" + packet.getStanzaId());
            final String packetId = packet.getStanzaId();
            Message message = (Message) packet;

            String from = MessageManager.getJid(message, true);
            if (!TextUtils.isEmpty(message.getBody())) {
                final String userMe = AppConfigManager.getInstance().getUsername();
                String type = MessageManager.getStringProperty(message, "message.prop.type");
                String from_resource = MessageManager.getResource(message);
                String ctrlType = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
                // Messages from the user's own account. The echo of an ordinary chat or attachment
                // message becomes a reliability envelope whose id is the peer JID, an underscore
                // and the message id (peer@host and 123 give peer@host_123), with seqNo -1 when
                // missing. Handling then continues below.
                if (UserManager.getInstance().isUserMebyJID(from)) {
                    if (userMe.equals(from.split("@")[0]) &&
                            ("message.prop.type.chat".equals(type) || CtrlMessage.isAttachmentMsg(ctrlType))) {
                        AppLogger.info("AKCoreService", "receive message from me:" + from_resource);
                        MessageEnvelope messageEnvelope = new MessageEnvelope(message);
                        messageEnvelope.setMessageType("message");
                        String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                        String with = MessageManager.getStringProperty(message, "message.prop.with");
                        String id = MessageManager.getStringProperty(message, "message.prop.id");
                        String seqNo = MessageManager.getStringProperty(message, "message.prop.seqNo");

                        String messageId = with + "_" + id;
                        messageEnvelope.setMessageID(messageId);
                        messageEnvelope.setTimestamp(timestamp);
                        if(null!=seqNo){
                            messageEnvelope.setmSeqNO(Long.parseLong(seqNo));
                        }else{
                            messageEnvelope.setmSeqNO(Long.parseLong("-1"));
                        }
                        User userMe2 = UserManager.getInstance().getUserMe();
                        AppLogger.info("AKCoreService", "receive message from me ,id:" + messageId + ",timestamp:" + timestamp);
                        MessageManager.addMessageReliability(messageEnvelope);
                        MessageManager.handleAKCloudFavoriteEvent(id, seqNo);
                    } else {
                        AppLogger.info("AKCoreService", "receive message from  user " + from);
                        // from own account: only destroy and receipt control messages go on
                        if(!("remote_destroy".equals(ctrlType)
                                |"bulk_remote_destroy".equals(ctrlType)
                                |"jid_remote_destroy".equals(ctrlType)
                                |"destroy_receipts".equals(ctrlType)
                                |"remote_destroy_receipts".equals(ctrlType)
                                |"bulk_remote_destroy_receipts".equals(ctrlType)
                                |"room_remote_destroy_receipts".equals(ctrlType)
                                |"jid_destroy_all_receipts".equals(ctrlType)
                                |"read_receipts".equals(ctrlType)
                                | "recv_receipts".equals(ctrlType)
                                | "muc_confirm_receipts".equals(ctrlType))
                        ){
                            AppLogger.warn("AKCoreService","other chat type ,ignore:" + ctrlType);
                            return;
                        }
                    }
                }

                // Checked after the own-account branch. An echo from this very device therefore
                // only feeds reliability, while copies from the same account's other devices fall
                // through and are handled like any incoming message.
                if (AppConfigManager.getInstance().getResource().equals(from_resource)) {//接收自己的消息 发生在另一终端登录场景 这时不做处理
                    AppLogger.warn("AKCoreService", "resource is me,ignore this message:" + from_resource);
                    return;
                }

                // This local job shadows the service's handler field. Whatever it holds at the end
                // of the branches is queued on the receiver worker.
                Job handler = null;
                // The non-short-circuit | evaluates every equals. Plain chat text, cards, articles
                // and web pages share one receive path.
                if ("message.prop.type.chat".equals(type)
                        | "card".equals(ctrlType)
                        | "articles".equals(ctrlType)
                        | "webpage".equals(ctrlType)) {
                    handler = MessageManager.getInstance().doRecvSingleTxtOrCardMsg(message, from);
                } else {// control message,RECEIPTS messege
                    AppLogger.info("AKCoreService", "message is control message::" + ctrlType);
                    // The peer destroyed one message. The body is JSON with messageid, or the id
                    // itself when it does not parse. The job broadcasts the deletion, stops a
                    // running download or deletes the file of a file message, then deletes the
                    // row. A return of 1 sends a destroy receipt with first flag 0 and updates
                    // unread count and UI; any other return sends it with flag 1.
                    if("remote_destroy".equals(ctrlType)){
                        String messageId = message.getBody();
                        AppLogger.info("AKCoreService", "REMOTE DESTROY");
                        JSONObject object;
                        try {
                            object = JSONObject.parseObject(message.getBody());
                        } catch (Exception e) {
                            object = null;
                            e.printStackTrace();
                        }
                        if (object != null) {
                            messageId = object.getString("messageid");
                        }
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.setUniqueId(messageId);
                        chatMessage.setWith(MessageManager.getJid(message, true));
                        chatMessage.setFromHD(MessageManager.getResource(message));
                        final String messageUniqueId = messageId;
                        AppLogger.info("AKCoreService", "receive remote destroy command for message unique id,single chat:" + messageUniqueId);
                        handler = () -> {
                            ChatMessage burnMessage = MessageManager.getInstance()
                                    .getOneMessageByUniqueId(messageUniqueId);
                            Intent intent = new Intent(Constants.RECV_DESTROY_MSG_DEL_MSG_ACTION);
                            intent.putExtra("message.prop.type.chat", burnMessage);
                            AKCoreService.this.sendBroadcast(intent);

                            if (burnMessage != null && "file".equals(burnMessage.getType())) {
                                if (DownloadFileManager.getInstance().isDownloading(messageUniqueId)) {
                                    AppLogger.info("AKCoreService", "stopDownloadingFile");
                                    DownloadFileManager.getInstance().stopDownloadingFile(messageUniqueId);
                                } else {
                                    AppLogger.info("AKCoreService", "deleteFile");
                                    FileUtils.deleteFile(FileUtils.getUserFilePath() + burnMessage.getAttachment().getFilename());
                                }
                            }
                            int remoteDestroyRet = MessageManager.getInstance()
                                    .delMessageByUniqueId(messageUniqueId.trim());
                            AppLogger.info("AKCoreService", "delMessageByUniqueId ret:" + remoteDestroyRet);
                            if(remoteDestroyRet == 1){
                                MessageManager.addHandlerIntoSender(new SendMsgDestroyReceiptsHandler(chatMessage, 0, 1, packetId));
                                SessionManager.getInstance().updateSessionUnreadCountReduceByDefault(burnMessage.getWith(), burnMessage.getTimestamp(), messageUniqueId);
                                EventBusUtils.sendEvent(new ChatMessageFlags(burnMessage, true));
                                EventBusUtils.sendEvent(new BurnMessageEvent(burnMessage));
                            }else{
                                AppLogger.info("AKCoreService", "new version remote destroy::not really");
                                MessageManager.addHandlerIntoSender(new SendMsgDestroyReceiptsHandler(chatMessage, 1, 1, packetId));
                            }
                        };

                    }else if ("bulk_remote_destroy".equals(ctrlType)) {
                        // Chooses by the message.prop.to property. If it is absent, this is the
                        // older format and version 0 of BulkDestroyHandler is used. If it equals
                        // the user's own JID, version 1 is used. Any other value means the command
                        // is meant for another account, so only a receipt is sent.
                        AppLogger.info("AKCoreService", "receive bulk remote destroy command in single chat.");
                        String userJID = UserManager.getStrJid(ConnectionManager.Companion.getInstance().getConnection().getUser());
                        String props_type_chat_str = message.getBody();
                        final JSONTokener props_type_chat_jsonTokener = new JSONTokener(props_type_chat_str);
                        //new version
                        String toProp = MessageManager.getStringProperty(message, "message.prop.to");
                        if (toProp == null) {//old version to content to param
                            AppLogger.warn("AKCoreService", "BULK REMOTE DESTROY old version");
                            org.json.JSONObject props_type_chat_jsonObject;
                            try {
                                props_type_chat_jsonObject = (org.json.JSONObject) props_type_chat_jsonTokener.nextValue();
                                org.json.JSONArray jsonArray = props_type_chat_jsonObject.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkDestroyHandler(jsonArray, from, 0, packetId));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (toProp.equals(userJID)) {//new version to me
                            org.json.JSONObject props_type_chat_jsonObject;
                            try {
                                props_type_chat_jsonObject = (org.json.JSONObject) props_type_chat_jsonTokener.nextValue();
                                org.json.JSONArray jsonArray = props_type_chat_jsonObject.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkDestroyHandler(jsonArray, from, 1, packetId));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            AppLogger.warn("AKCoreService", "BULK REMOTE DESTROY new version not me");
                            org.json.JSONObject props_type_chat_jsonObject;
                            try {
                                props_type_chat_jsonObject = (org.json.JSONObject) props_type_chat_jsonTokener.nextValue();
                                // The receipt list starts with the sender, followed by the
                                // destroyed ids. ids.get(1) is therefore the first message id, and
                                // this path needs at least one id in the array.
                                ArrayList<String> ids = new ArrayList<String>();
                                ids.add(from);
                                for (int i = 0; i < props_type_chat_jsonObject.getJSONArray("destroy_msgs_id_list_key").length(); i++) {
                                    ids.add(props_type_chat_jsonObject.getJSONArray("destroy_msgs_id_list_key").getString(i));
                                }
                                MessageManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(ids, "bulk_destroy_type_session"
                                        , 1, 1, "", ids.get(1), packetId));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }else if("jid_remote_destroy".equals(ctrlType)){
                        // The peer wiped a whole conversation; the body holds the conversation
                        // JID. The timestamp falls back to message.prop.time parsed as yyyy-MM-dd
                        // HH:mm:ss. Notifications and notices for that JID are cleared before
                        // RemoteJidDestroyHandler is queued.
                        String withjid = message.getBody();
                        String resource = MessageManager.getResource(message);
                        String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                        if (null == timestamp) {
                            timestamp = "" + TimeUtils.str2Long(MessageManager.getStringProperty(message, "message.prop.time"), "yyyy-MM-dd HH:mm:ss");
                        }

                        User userByJID = UserManager.getInstance().getUserIncontacters(withjid);
                        if(null != userByJID){
                        	NoticeManager.getInstance().clearIMMessageNotify(userByJID.getName());
                        }
                        NoticeManager.getInstance().delNoticeByWith(withjid);

                        AppLogger.info("AKCoreService", "receive jid remote destroy command  ,jid:" + withjid);
                        MessageManager.addHandlerIntoRecver(new RemoteJidDestroyHandler(withjid, resource, timestamp));
                    }else if("screenshot".equals(ctrlType)){
						// A screenshot notice is saved only once: a unique id already stored
						// returns early. Unstable chats go to UnStableManager's store and others
						// to the message table. The returned row id becomes the message id before
						// the notification and UI event.
						handler = new RecvScreenShotMsgHandler(message, context, screenShotMsg -> {
							if (MessageManager.getInstance().getMessageNumberByUniqueId(screenShotMsg.getUniqueId()) != 0) {
								return;
							}

							long success_last_id = "unstable".equals(screenShotMsg.getChatType()) ? UnStableManager.getIntance().saveUnstableMessage(screenShotMsg) : MessageManager.getInstance().saveIMMessage(screenShotMsg);
							screenShotMsg.setId(success_last_id + StringUtils.getEmptyString());
							AkeyChatUtils.dispatchSingleMsg(from, "unstable".equals(screenShotMsg.getChatType()), false);
							EventBusUtils.sendEvent(new ChatMessageFlags(screenShotMsg, true, false));
						});
					} else if ("destroy_receipts".equals(ctrlType)) {
                        // Acts only when message.prop.type.chat is empty or missing; otherwise no
                        // job is set and nothing happens. The message is marked peer_destroyed and
                        // the UI is told, then the row is deleted, the session is updated and a
                        // burn event follows.
                        final String messageUniqueId = MessageManager.getStringProperty(message, "message.prop.id");
                        String chatType = MessageManager.getStringProperty(message, "message.prop.type.chat");
                        if (chatType == null || "".equals(chatType)) {
                            AppLogger.info("AKCoreService", "receive message burn receipts command for message unique id:" + messageUniqueId);
                            handler = () -> {
                                MessageManager.getInstance().updateReadStatusByUniqueId(messageUniqueId, "peer_destroyed");
                                ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(messageUniqueId);
                                if (chatMessage == null) {
                                    return;
                                }
                                EventBus.getDefault().post(new ChatMessageFlags(chatMessage, false, false));

                                MessageManager.getInstance().delMessageByUniqueId(messageUniqueId.trim());
                                SessionManager.getInstance().changeSessionWhenDelete(chatMessage.getWith(), messageUniqueId);
                                EventBusUtils.sendEvent(new BurnMessageEvent(chatMessage));
                            };
                        }
                    } else if ("remote_destroy_receipts".equals(ctrlType)) {
                        // The peer confirmed a remote destroy. The trimmed body is the message id,
                        // and the local copy is deleted and removed from the session when it still
                        // exists.
                        final String messageUniqueId = message.getBody().trim();
                        AppLogger.info("AKCoreService", "receive message remote destroy receipts command for message unique id:" + messageUniqueId);
                        handler = () -> {
                            ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(messageUniqueId);
                            if (chatMessage == null) {
                                return;
                            }
                            MessageManager.getInstance().delMessageByUniqueId(messageUniqueId.trim());
                            SessionManager.getInstance().changeSessionWhenDelete(chatMessage.getWith(), messageUniqueId);
                            EventBusUtils.sendEvent(new BurnMessageEvent(chatMessage));
                        };
                    } else if ("bulk_remote_destroy_receipts".equals(ctrlType)) {
                        // Bulk confirmation: the destroy_msgs_id_list_key array is handed to
                        // DeleteMessagesHandler on the sender worker. A body that is not JSON is
                        // only printed.
                        AppLogger.info("AKCoreService", "receive bulk remote destroy receipt in single chat.");
                        String props_type_chat_str = message.getBody();
                        final JSONTokener props_type_chat_jsonTokener = new JSONTokener(props_type_chat_str);
                        org.json.JSONObject props_type_chat_jsonObject = null;
                        try {
                            props_type_chat_jsonObject = (org.json.JSONObject) props_type_chat_jsonTokener.nextValue();
                            org.json.JSONArray jsonArray = props_type_chat_jsonObject.getJSONArray("destroy_msgs_id_list_key");
                            MessageManager.addHandlerIntoSender(new DeleteMessagesHandler(jsonArray, from));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("room_remote_destroy_receipts".equals(ctrlType)) {
                        // Room-wide destroy confirmation. mucroom names the room, and the
                        // timestamp falls back to message.prop.time in the same date format as
                        // above.
                        AppLogger.info("AKCoreService", "receive room remote destroy receipt");

                        String props_type_chat_str = message.getBody();
                        final JSONTokener props_type_chat_jsonTokener = new JSONTokener(props_type_chat_str);
                        org.json.JSONObject props_type_chat_jsonObject;
                        try {
                            props_type_chat_jsonObject = (org.json.JSONObject) props_type_chat_jsonTokener.nextValue();
                            String mucRoom = props_type_chat_jsonObject.getString("mucroom");
                            String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                            if (null == timestamp) {
                                timestamp = "" + TimeUtils.str2Long(MessageManager.getStringProperty(message, "message.prop.time"),
                                        "yyyy-MM-dd HH:mm:ss");
                            }
                            MessageManager.addHandlerIntoSender(new AllRemoteDestroyedHandler(mucRoom, timestamp));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("jid_destroy_all_receipts".equals(ctrlType)) {
                        // Every message with a peer was destroyed remotely. On the sender worker,
                        // messages with the peer are marked remote_destory_status. If the newest
                        // local message's seqNo matches the session's last seqNo, or that message
                        // is a call, unread is zeroed locally; otherwise the session is pulled
                        // from the server. An unparseable timestamp leaves updateTime at -1 in the
                        // posted event.
                        AppLogger.info("AKCoreService", "receive jid all destroy");
                        MessageManager.addHandlerIntoSender(() -> {
                            try {
                                String withjid = message.getBody().trim();
                                String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                                if (null == timestamp) {
                                    timestamp = "" + TimeUtils.str2Long(MessageManager.getStringProperty(message, "message.prop.time"),
                                            "yyyy-MM-dd HH:mm:ss");
                                }

                                long updateTime = -1l;
                                try {
                                    updateTime = Long.parseLong(timestamp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String userMeJid = UserManager.getInstance().getUserMe().getJID();
                                SessionInfo mSessionInfo = SessionManager.getInstance().getAKSession(withjid);
                                if (mSessionInfo == null) {
                                    AppLogger.info("AKCoreService", "session is not exit");
                                    MessageManager.getInstance().updateReadStatusByUser(withjid, userMeJid, "remote_destory_status", timestamp);
                                } else {
                                    //比较最新消息的seqno与session的seqno
                                    ChatMessage chatmessage = MessageManager.getInstance().getLatestMessageInSession(withjid);
                                    MessageManager.getInstance().updateReadStatusByUser(withjid, userMeJid, "remote_destory_status", timestamp);
                                    if (null != chatmessage && (chatmessage.getmSeqNO() == mSessionInfo.getLastMessageSeqNo() || "call".equals(chatmessage.getType()))) {
                                        SessionManager.getInstance().updateSessionUnreadCountReduce(withjid, 0, true);
                                    } else {
                                        AppLogger.info("AKCoreService", "last seq:" + (null == chatmessage ? "none" : String.valueOf(chatmessage.getmSeqNO())) + " session seq:" + mSessionInfo.getLastMessageSeqNo());
                                        SessionManager.getInstance().pullOneSessionFromServerByWith(withjid);
                                    }
                                }

                                EventBusUtils.sendEvent(new NameTimestamp(AppConfigManager.getInstance().getUsername(),updateTime));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    } else if ("read_receipts".equals(ctrlType)) {
                        // The body is the message id; acts only when the chat type property is
                        // empty. A message whose with and from both equal the user's own JID, the
                        // user's cloud chat, is skipped. Otherwise peer_read is stored. If the
                        // normal store has no such message, the unstable store is tried, and a
                        // miss there ends the job.
                        final String messageUniqueId = message.getBody();
                        String chatType = MessageManager.getStringProperty(message, "message.prop.type.chat");
                        if (chatType == null || "".equals(chatType)) {
                            AppLogger.info("AKCoreService", "receive message read receipts command for message unique id:" + messageUniqueId);
                            handler = () -> {
                                ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(messageUniqueId);
                                if (chatMessage != null) {
                                	String userMe2Jd = StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
                                	if(userMe2Jd.equals(chatMessage.getWith()) && userMe2Jd.equals(chatMessage.getFrom())){
                                		AppLogger.warn("AKCoreService", "akey cloud msg do not need update read status");
                                		return;
                                	}
                                	MessageManager.getInstance().updateReadStatusByUniqueId(messageUniqueId, "peer_read");
                                    chatMessage.setReadStatus("peer_read");
                                    chatMessage.setStatus("success");
                                } else {
                                    chatMessage = UnStableManager.getIntance().updateReadStatusByUniqueID(messageUniqueId, "peer_read");
                                    if (null == chatMessage) {
                                        return;
                                    }
                                }
                                EventBusUtils.sendEvent(new ChatMessageFlags(chatMessage, false, false));
                            };
                        }
                    } else if ("recv_receipts".equals(ctrlType)) {
                        // The sender's resource is recorded unless the peer JID contains
                        // customerservice. A JID containing a slash is kept whole, and one without
                        // a slash becomes empty. The stored status becomes success. Unstable
                        // messages instead get their privacy flag and receive time recorded.
                        final String messageUniqueId = message.getBody();
                        final String resource;
                        if(MessageManager.getJid(message, true).contains("customerservice")){
                            resource = "";
                        }else{
                            resource = MessageManager.getJid(message, true).contains("/")?MessageManager.getJid(message, true):"";
                        }
                        AppLogger.debug("AKCoreService", "receive message receive receipts command for message unique id:" + messageUniqueId + "&&:" + resource);
                        handler = () -> {
                            ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(messageUniqueId);
                            if (chatMessage != null) {
                                String userMe2Jd = StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
                                if (userMe2Jd.equals(chatMessage.getWith()) && userMe2Jd.equals(chatMessage.getFrom())) {
                                    AppLogger.warn("AKCoreService", "akey cloud msg do not need update read status");
                                    return;
                                }
                                if (MessageManager.getInstance().updateReadStatusAndFromHDByUniqueId(messageUniqueId, "success", "peer_received", resource)) {
                                    chatMessage.setReadStatus("peer_received"); // else it keeps the stored status, e.g. peer_read
                                }
                                chatMessage.setStatus("success");
                            } else {
                                chatMessage = UnStableManager.getIntance().updateReadStatusByUniqueID(messageUniqueId, "peer_received");
                                if (null == chatMessage) {
                                    return;
                                }
                                if("unstable".equals(MessageManager.getStringProperty(message, "message.prop.chattype"))){
                                    chatMessage.setpPrivacy(true);
                                }
                                UnStableManager.getIntance().getRecvTimes().put(messageUniqueId, TimeUtils.getCurDateLong());
                            }
                            EventBusUtils.sendEvent(new ChatMessageFlags(chatMessage, false, false));
                        };
                    } else if (CtrlMessage.isAttachmentMsg(ctrlType)) {
                        // Attachments are saved according to chat type and unstable-chat state,
                        // then dispatched to the notifier that matches channel, bot or single chat
                        // and shown in the UI.
                        handler = new RecvFileMsgHandler(context, message, chatMessage -> {
							long success_last_id = -1;
							String chatType = chatMessage.getChatType();
							// Normal chats: the message is saved when no unstable chat with the
							// sender is active, or when one is active but no message time has been
							// recorded yet (0). Otherwise the file is dropped with an error log.
							if ("single".equals(chatType) || "channel".equals(chatType) || "bot".equals(chatType)) {
								if (!UnStableManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), from)) {
									success_last_id = MessageManager.getInstance().saveIMMessageWithoutSession(chatMessage);
									AppLogger.info("AKCoreService", "message is single RECEIVE::" + chatMessage.getId());
								} else if (UnStableManager.getIntance().getmLastActiveMsgTime() == 0) {
									success_last_id = MessageManager.getInstance().saveIMMessageWithoutSession(chatMessage);
									AppLogger.info("AKCoreService", "message is single RECEIVE when unstable have not been accepted::" + chatMessage.getId());
								} else {
									AppLogger.error("AKCoreService", "a single message coming to a unstable chat with same from and to::" + message.getStanzaId() + "time::" + UnStableManager.getIntance().getmLastActiveMsgTime());
									return;
								}
							} else if ("unstable".equals(chatMessage.getChatType())) {
								String sessionId = MessageManager.getStringProperty(message, "message.prop.unstable.sessionid");
								String activeChatId = UnStableManager.getIntance().getmActiveUnstableChatID();

								if (activeChatId != null && sessionId != null && activeChatId.equals(sessionId)) {
									success_last_id = UnStableManager.getIntance().saveUnstableMessage(chatMessage);
								} else if (sessionId == null && UnStableManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), from)) {
									success_last_id = UnStableManager.getIntance().saveUnstableMessage(chatMessage);
									UnStableManager.getIntance().setRecvHeartCount(0);
									UnStableManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
								} else {
									AppLogger.error("AKCoreService", "coming message is not for current session::" + message.getStanzaId());
									return;
								}
							}
							// success_last_id stays -1 for chat types that match neither branch.
							chatMessage.setId(StringUtils.getEmptyString() + success_last_id);
							if ("channel".equals(chatType)) {
								AkeyChatUtils.dispatchChannelMsg(from, true);
							}else if("bot".equals(chatType)){
								AkeyChatUtils.dispatchBotMsg(from, true);
							} else {
								AkeyChatUtils.dispatchSingleMsg(from, "unstable".equals(chatMessage.getChatType()), true);
							}
							EventBusUtils.sendEvent(new ChatMessageFlags(chatMessage, true, false));

							// A receive receipt is queued for customer-service peers and for every
							// unstable message; for other chats, only while the privacy
							// receive-and-read switch is on.
							if (chatMessage.getWith().contains("customerservice") || AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch() || "unstable".equals(chatMessage.getChatType())) {
								MessageManager.addHandlerIntoRecver(new RecvReceiptsHandler(chatMessage));
							}
						});

                    } else if ("card".equals(ctrlType)) {
                        handler = MessageManager.getInstance().doRecvSingleTxtOrCardMsg(message, from);
                    } else {
                        AppLogger.info("AKCoreService", "recv single unknown ctrl message: " + ctrlType);
                        return;
                    }
                }
                if (handler != null) {
                    MessageManager.addHandlerIntoRecver(handler);
                }

            }


            AppLogger.info("AKCoreService", "chat message listener out");
        }
    };

	/**
	 * Handles normal-type messages. When there is a body that is not the text null and a readable
	 * sender, they are system messages: log collection and the unstable-chat call signals.
	 * Otherwise they are ciphertext destroys, MUC room destroys, room property updates or member
	 * alias updates.
	 */
	StanzaListener ctrlMessageListener = new StanzaListener() {

		@Override
		public void processStanza(Stanza stanza) {
			Message message = (Message) stanza;
			String jid = null;
			if (message != null && message.getFrom() != null) {
				// If the sender cannot be turned into a JID string, jid stays null and the stanza
				// takes the second branch.
				try {
					jid = MessageManager.getJid(message, true);
					AppLogger.i("AKCoreService", "server address :" + jid);
				} catch (StringIndexOutOfBoundsException e) {
					// jid stays null
				}
			}
			if (message != null && message.getBody() != null && !message.getBody().equals("null")
					&& jid != null) {//单人消息
				DelayInformation delay = (DelayInformation) message.getExtension("x", "jabber:x:delay");
				String msgType = MessageManager.getStringProperty(message, "message.prop.type");
				AppLogger.i("AKCoreService",
						"rev sys Stanza system-message-type :" + msgType + " message.getType() :" + message.getType());
				String type = MessageManager.getStringProperty(message, "message.prop.sys.msgtype");
				// Delayed (offline) system messages are not acted on, except log collection. A
				// delayed invite younger than 27 s starts UnstableChatLaunchThread: a stamp 20 s
				// old gives delt 20 and the thread starts, while one 30 s old does not. A delayed
				// cancel sets the flag that thread reads after its pause.
				if (!"collect_log".equals(type)) {//日志收集不能延迟
					if (delay != null) {
						if ("launch_unstablechat_in".equals(type)) {
							unstableChatLaunchedIn = true;
							// Seconds between the corrected local clock and the delay stamp; the
							// integer division drops the remainder.
							long delt = (TimeUtils.getRightTime() - delay.getStamp().getTime()) / 1000;
							AppLogger.i("AKCoreService", "time offset :" + delt);
							if (delt <= 27) {
								UnstableChatLaunchThread mCreateChatThread = new UnstableChatLaunchThread(jid, message);
								mCreateChatThread.start();
							}
						} else if ("launch_unstablechat_cancle".equals(type)) {
							unstableChatCancelled = true;
						}
						AppLogger.w("AKCoreService", "not collect log return:" + type);
						return;
					}
				}

				if ("message.prop.type.sys".equals(msgType)) {//system msgs
					// The body holds start_time, end_time and collect_id. When all three are read,
					// a log upload job is queued on the receiver worker; a body that does not
					// parse is only printed.
					if ("collect_log".equals(type)) {
						String body = message.getBody();
						AppLogger.i("AKCoreService", "rev sys Stanza body :" + body);
						try {
							org.json.JSONObject json = new org.json.JSONObject(body);
							String sta = json.getString("start_time");
							String endt = json.getString("end_time");
							String subject = json.getString("collect_id");
							if (sta != null && endt != null && subject != null) {
								Job createCollectLogUploadTask = createCollectLogUploadTask(sta, endt, subject);
								if (createCollectLogUploadTask != null){
									MessageManager.addHandlerIntoRecver(createCollectLogUploadTask);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if ("launch_unstablechat_in".equals(type)) {
						// An unstable-chat invite whose body is the chat id. The send time comes
						// from message.prop.timestamp, or the current time when it is missing.
						// Unless a logout is under way, a CPU lock is taken, inviters who are not
						// contacts get a busy reply, and the invite is then judged against the
						// active chat.
						AppLogger.i("AKCoreService", "receive unstable invite msg");
						long send_timestamp = 0L;
						String timestamp = MessageManager.getStringProperty(message,
								"message.prop.timestamp");
						if (!TextUtils.isEmpty(timestamp)) {
							send_timestamp = Long.parseLong(timestamp);
						} else {
							send_timestamp = System.currentTimeMillis();
						}

						if (!VoIpManager.getIsWantLogout()) {
							ConnectionManager.Companion.getInstance().cpuLock();
							if (UserManager.getInstance().getUserIncontacters(jid) == null) {
								AppLogger.w("AKCoreService", "secure session user is empty");
								Message ctrlMsg = UnStableManager.getIntance().getUnStableChatCtrlMessage(
										message.getBody(), jid, UserManager.getInstance().getUserMe().getJID(),
										"launch_unstablechat_busy");
								MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(ctrlMsg));
								return;
							}

							long recv_timestamp = TimeUtils.getRightTime();

							// No chat is active. Invites more than 300 * 1000 ms (5 minutes) away
							// from the corrected local clock, in either direction, are cancelled;
							// one sent 6 minutes ago gives 360000 > 300000. Otherwise the chat
							// becomes active with its peer and invite time, the UI gets
							// callstate_recvinvite and a ring reply is sent.
							if (UnStableManager.getIntance().getmActiveUnstableChatID() == null) {

								if (Math.abs(recv_timestamp - send_timestamp) > 300 * 1000) {
									AppLogger.w("AKCoreService", "we think unstable timeout:" + recv_timestamp + ","
											+ "opposite:" + send_timestamp);
									Message ctrlMsg = UnStableManager.getIntance().getUnStableChatCtrlMessage(
											message.getBody(), jid, UserManager.getInstance().getUserMe().getJID(),
											"launch_unstablechat_cancle");
									MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(ctrlMsg));
									return;
								}

								AppLogger.i("AKCoreService", "normal handle unstable chat invite msg");
								UnStableManager.getIntance().setmActiveUnstableChatID(message.getBody());
								UnStableManager.getIntance().setmActiveUnstableChatJID(jid);
								UnStableManager.getIntance().setmInviteTime(System.currentTimeMillis());
								akUnstableChatBroadcast("callstate_recvinvite", jid, message.getBody());
								Message ctrlMsg = UnStableManager.getIntance().getUnStableChatCtrlMessage(
										message.getBody(), jid, UserManager.getInstance().getUserMe().getJID(),
										"launch_unstablechat_ring");
								MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(ctrlMsg));
							} else {
								// Another chat is already active. An invite with a different id
								// gets busy, while a repeat of the active id is ignored.
								String secretChatId = UnStableManager.getIntance().getmActiveUnstableChatID();
								if (!secretChatId.equals(message.getBody())) {
									Message ctrlMsg = UnStableManager.getIntance().getUnStableChatCtrlMessage(
											message.getBody(), jid, UserManager.getInstance().getUserMe().getJID(),
											"launch_unstablechat_busy");
									MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(ctrlMsg));
								}
							}

						} else {
							// During logout the busy reply is built by hand and sent at once with
							// execute() on this thread, not through the sender queue.
							AppLogger.w("AKCoreService", "Hang UP an unstable call when user is going to logout");

							Message ctrlMsgBusy = new Message(UserManager.getJid(jid));
							ctrlMsgBusy.setBody(message.getBody());
							ctrlMsgBusy.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
							MessageManager.addProperty(ctrlMsgBusy, "message.prop.type",
									"message.prop.type.sys");
							MessageManager.addProperty(ctrlMsgBusy, "message.prop.sys.msgtype",
									"launch_unstablechat_busy");
							MessageManager.addProperty(ctrlMsgBusy, "message.prop.time",
									TimeUtils.getFullDate(TimeUtils.getRightTime()));

							new SendUnStableChatCtrlMessageHandler(ctrlMsgBusy).execute();
						}
					} else if ("launch_unstablechat_cancle".equals(type)) {
						// A cancel for the active chat id, with the body trimmed, stops the ring
						// and clears the id. If the user created the chat, the UI is told the peer
						// refused; if the user was invited, it is told the call was cancelled and
						// destroyed.
						String receiveId = message.getBody();
						String currentId = UnStableManager.getIntance().getmActiveUnstableChatID();
						if (receiveId.trim().equals(currentId)) {
							ConnectionManager.Companion.getInstance().cpuLock();
							AppLogger.i("AKCoreService",
									"receive cancel :" + jid + "has un-stable-chat:"
											+ UnStableManager.getIntance().hasActiveUnstableChat(
													UserManager.getInstance().getUserMe().getJID(), jid)
											+ "id :" + message.getBody() + "local id :"
											+ UnStableManager.getIntance().getmActiveUnstableChatID());
							if (UnStableManager.getIntance().hasActiveUnstableChat(
									UserManager.getInstance().getUserMe().getJID(), jid) && message.getBody() != null
									&& message.getBody().equals(UnStableManager.getIntance().getmActiveUnstableChatID())) {
								UnStableManager.getIntance().stopRing();
								//判断是不是自己创建的口令
								if (UserManager.getInstance().getUserMe().getJID()
										.equals(UnStableManager.getIntance().getUnstableChatOwner(
												UserManager.getInstance().getUserMe().getJID(), jid))) {
									akUnstableChatBroadcast("callstate_recvrefuse", jid, message.getBody());
								} else {
									akUnstableChatBroadcast("callstate_recvcancle", jid, message.getBody());
									akUnstableChatBroadcast("callstate_destroy", jid, message.getBody());
								}
								UnStableManager.getIntance().setmActiveUnstableChatID(null);
							}
							ConnectionManager.Companion.getInstance().cpuUnlock();
						} else {
							AppLogger.w("AKCoreService", "cancel session is not the current session");
							AppLogger.i("AKCoreService", "currentId:" + currentId + "receiveId:" + receiveId);
						}

					} else if ("launch_unstablechat_ring".equals(type)) {
						// The peer's device is ringing. The ring time is stored, and the UI is
						// told only while the invite response has not timed out.
						ConnectionManager.Companion.getInstance().cpuLock();
						AppLogger.i("AKCoreService",
								"receive ring :" + jid + "has un-stable-caht:"
										+ UnStableManager.getIntance()
												.hasActiveUnstableChat(
														UserManager.getInstance().getUserMe().getJID(), jid)
										+ "id :" + message.getBody() + "local id :"
										+ UnStableManager.getIntance().getmActiveUnstableChatID());
						if (UnStableManager.getIntance().hasActiveUnstableChat(
								UserManager.getInstance().getUserMe().getJID(), jid) && message.getBody() != null
								&& message.getBody().equals(UnStableManager.getIntance().getmActiveUnstableChatID())) {
							UnStableManager.getIntance().setRecvRingTime(System.currentTimeMillis());
							if (!UnStableManager.getIntance().isInviteResponseOutTime(message.getBody())) {
								akUnstableChatBroadcast("callstate_recvring", jid, message.getBody());
							}
						}
						ConnectionManager.Companion.getInstance().cpuUnlock();
					} else if ("launch_unstablechat_accept".equals(type)) {
						ConnectionManager.Companion.getInstance().cpuLock();
						AppLogger.i("AKCoreService",
								"receive accept :" + jid + "has un-stable-caht:"
										+ UnStableManager.getIntance()
												.hasActiveUnstableChat(
														UserManager.getInstance().getUserMe().getJID(), jid)
										+ "id :" + message.getBody() + "local id :"
										+ UnStableManager.getIntance().getmActiveUnstableChatID());
						if (UnStableManager.getIntance().hasActiveUnstableChat(
								UserManager.getInstance().getUserMe().getJID(), jid) && message.getBody() != null
								&& message.getBody().equals(UnStableManager.getIntance().getmActiveUnstableChatID())) {
							// The peer accepted. The chat is marked accepted and active as of now,
							// a first heartbeat is sent back through unstablechat_heart_, and the
							// UI gets callstate_recvaccept.
							UnStableManager.getIntance().setAccepted(true);
							UnStableManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
							unstablechat_heart_(UserManager.getInstance().getUserMe().getJID(), jid,
									message.getBody());
							akUnstableChatBroadcast("callstate_recvaccept", jid, message.getBody());
						}
						ConnectionManager.Companion.getInstance().cpuUnlock();
					} else if ("destroy_unstatblechat_in".equals(type)) {
						// Ends the active unstable chat. It is marked over, its messages and
						// notifications are removed, a StringPair clears the view, the activity
						// time is reset to 0 and the id is cleared before callstate_destroy is
						// broadcast.
						String receiveId = message.getBody();
						String currentId = UnStableManager.getIntance().getmActiveUnstableChatID();
						if (receiveId.trim().equals(currentId)) {
							ConnectionManager.Companion.getInstance().cpuLock();
							AppLogger.i("AKCoreService",
									"UN-STABLE-CHAT id:" + UnStableManager.getIntance().getmActiveUnstableChatID());
							if (UnStableManager.getIntance().hasActiveUnstableChat(
									UserManager.getInstance().getUserMe().getJID(), jid) && message.getBody() != null
									&& message.getBody().equals(UnStableManager.getIntance().getmActiveUnstableChatID())) {
								AppLogger.i("AKCoreService", "destroy this :" + message.getBody());
								UnStableManager.getIntance().setIsOver(true);
								UnStableManager.getIntance().deleteAllUnstableMessage();
								NoticeManager.getInstance().clearUnstableMessageNotify();
								StringPair stringPair = new StringPair(jid, "unstable");
								EventBus.getDefault().post(stringPair);
								UnStableManager.getIntance().setmLastActiveMsgTime(0L);
								UnStableManager.getIntance().setmActiveUnstableChatID(null);
								akUnstableChatBroadcast("callstate_destroy", jid, message.getBody());
							}
							ConnectionManager.Companion.getInstance().cpuUnlock();
						} else {
							AppLogger.w("AKCoreService", "destroy session is not the current session");
							AppLogger.i("AKCoreService", "currentId:" + currentId + "receiveId:" + receiveId);
						}

					} else if ("launch_unstablechat_busy".equals(type)) {
						// Busy from the peer for the active chat clears the id and tells the UI.
						ConnectionManager.Companion.getInstance().cpuLock();
						AppLogger.i("AKCoreService", "receive busy");
						if (UnStableManager.getIntance().hasActiveUnstableChat(
								UserManager.getInstance().getUserMe().getJID(), jid) && message.getBody() != null
								&& message.getBody().equals(UnStableManager.getIntance().getmActiveUnstableChatID())) {
							UnStableManager.getIntance().setmActiveUnstableChatID(null);
							akUnstableChatBroadcast("callstate_recvbusy", jid, message.getBody());
						}
						ConnectionManager.Companion.getInstance().cpuUnlock();
					} else if ("launch_unstablechat_config".equals(type)) {
						// Timer setting from the peer. The destroy time is cut down to its number:
						// 30 s keeps the part before the space, while 30s and 30秒 lose their last
						// character. The timer-set broadcast goes out only once both the received
						// and the sent config times are known.
						String time = MessageManager.getStringProperty(message,
								"message.unstable.destroytime");
						AppLogger.i("AKCoreService", "receive timer set :" + time);
						if (time != null) {
							if (time.contains(" ")) {
								String[] split = time.split(" ");
								time = split[0];
							} else if (time.endsWith("S") || time.endsWith("s") || time.endsWith("秒")) {
								time = time.substring(0, time.length() - 1);
							}
						}
						AppLogger.i("AKCoreService", "receive timer set after modified:" + time);
						String recvTime = MessageManager.getStringProperty(message,
								"message.prop.time");

						UnStableManager.getIntance().setmRecvConfigTime(recvTime);

						UnStableManager.getIntance().setmRecvSetTime(time);

						if (UnStableManager.getIntance().getmRecvConfigTime() != null
								&& UnStableManager.getIntance().getmSendConfigTime() != null) {
							Intent intent = new Intent(Constants.NEWS_TABLE_CHAT_TIMER_SET);
							sendBroadcast(intent);
						}
					} else if ("unstablechat_heart".equals(type)) {
						// A heartbeat for the active chat marks one as received and resets the
						// missed count to 0.
						if (UnStableManager.getIntance().hasActiveUnstableChat(
								UserManager.getInstance().getUserMe().getJID(), jid) && message.getBody() != null
								&& message.getBody().equals(UnStableManager.getIntance().getmActiveUnstableChatID())) {
							UnStableManager.getIntance().setRecvHeart(true);
							UnStableManager.getIntance().setRecvHeartCount(0);
						}
					} else if ("voip_notify".equals(type)) {
						// VoIP notifications are handed to VoIpManager unchanged.
						VoIpManager.getInstance().handleVoIPNotifyMessage(message);
					} else {
						AppLogger.w("AKCoreService", "recv single unknown ctrl message: " + type);
					}
				}
			} else {
				// No usable body or sender: control types carried in properties or MUC extensions.
				String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
				String type = MessageManager.getStringProperty(message,
						"message.prop.ctrl.msgtype");//消息类型，带"ctrl"字眼的控制消息
				String msgTime = MessageManager.getStringProperty(message, "message.prop.time");
				// ciphertext_destroy is handled before the MUC checks. The timestamp falls back to
				// message.prop.time parsed as yyyy-MM-dd HH:mm:ss.
				if ("ciphertext_destroy".equals(type)) {
					if (timestamp == null) {
						timestamp = "" + TimeUtils.str2Long(msgTime, "yyyy-MM-dd HH:mm:ss");
					}
					MessageManager.addHandlerIntoRecver(
							new RecvCipherTextDestroyHandler(message.getStanzaId(), timestamp, getApplicationContext()));
					return;
				}
				// A muc#user element means a room event. The item's reason is JSON, and its
				// room-list version code is compared with the local one. A local value greater
				// than the remote one drops the event; for example, local 12 against remote 11 is
				// ignored.
				MUCUser roomInfo = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
				if (roomInfo != null) {

					MucItemWithVersion item = (MucItemWithVersion) roomInfo.getItem();
					if (item == null) {
						AppLogger.w("AKCoreService", "item is null");
						return;
					}
					String reaSon = item.getReason();
					try {
						JSONObject json = JSONObject.parseObject(reaSon);
						String reasontype = json.getString("reason");
						long myGroupVersionCode = GroupManager.getInstance().getGroupListVersionCode();
						long remoteGroupVersionCode = Long.parseLong(item.getMucRoomListVersionCode());
						Group g = GroupManager.getInstance().getGroupBySimpleName(jid.split("@")[0]);
						if (g != null) {
							AppLogger.i("AKCoreService", "remote-v-c:" + myGroupVersionCode + ",local-v-c:" + myGroupVersionCode);
						}
						if (myGroupVersionCode > remoteGroupVersionCode) {//can not handle illeal version code
							AppLogger.w("AKCoreService", "illegal version code,r-v-c:" + remoteGroupVersionCode + ",l-v-c:"
									+ myGroupVersionCode);
							return;
						}
						// Only the reason destory, spelled as the code expects, is handled. If the
						// actor's JID starts with the user's name the reason becomes
						// owner_destroy, otherwise it keeps the reason text, and
						// GroupDestroyedHandler is queued with the remote list version.
						if ("destory".equals(reasontype)) {
							String subject = json.getString("subject");
							String destroyReason = "";
							String actor = UserManager.getStrJid(item.getActor());
							if (!actor.startsWith(AppConfigManager.getInstance().getUsername())) {
								destroyReason = reasontype;
							} else {
								destroyReason = "owner_destroy";
							}
							MessageManager.addHandlerIntoRecver(new GroupDestroyedHandler(jid, subject, destroyReason,
								remoteGroupVersionCode));
						}
					} catch (com.alibaba.fastjson.JSONException e) {
						e.printStackTrace();
					}
					AppLogger.w("AKCoreService", "recv single unknown ctrl message");
				} else {
					try {//群组消息更新
						MucRoomUpdateExtension roomUpdate = (MucRoomUpdateExtension) message.getExtension("x",
								"http://jabber.org/protocol/muc#roomupdate");
						// A muc#roomupdate element. Its room data JSON has the room name and,
						// under protoinfo, a Base64 protobuf MucRoomUpdatePresenceMessage that
						// lists the changed fields and the version codes.
						if (roomUpdate != null) {
							final org.json.JSONObject jsonObject = roomUpdate.getRoomInfo().getRoomData();
							String groupName = jsonObject.getString("name");
							String hexPI = null;
							try {
								hexPI = jsonObject.getString("protoinfo");
							} catch (Exception e) {
								e.printStackTrace();
							}
							final Akeychat.MucRoomUpdatePresenceMessage roomUpdatePresence = Akeychat.MucRoomUpdatePresenceMessage
								.parseFrom(Base64Codec.decode(hexPI));

							// Updates for rooms not held locally are ignored.
							final Group g = GroupManager.getInstance().getGroupBySimpleName(groupName);
							if (g == null) {
								AppLogger.w("AKCoreService", "g is null");
								return;
							}
							//判断是否是离线消息
							DelayInformation ext = (DelayInformation) message.getExtension(
									"x", "jabber:x:delay");
							// Offline (delayed) updates are not applied. Only a transfer of
							// ownership to the user from someone else produces a tips message, and
							// then handling stops.
							if (ext != null) {
								AppLogger.w("AKCoreService",
										"is off-line message,ignore.Generate tips if it's transfer-Owner-operation to myself.");
								//判断是否是群主转让这个操作,现在仅对"群主转让群"做多加处理
								String myName = AppConfigManager.getInstance().getUsername();
								String oldOwnerName = g.getUserByName(MessageManager.getJid(stanza, false).split("@")[0]).getName();
								if (roomUpdatePresence.hasOwner()) {
									String pNewOwner = roomUpdatePresence.getOwner();
									if (!pNewOwner.equals(oldOwnerName) && myName.equals(pNewOwner)) {
										if (!myName.equals(oldOwnerName)) {//to be NewOwner
											GroupManager.getInstance().generateTransferGroupOnwerTipsMessage(oldOwnerName, g);
										}
									}
									AppLogger.i("AKCoreService", "transfer-owner-off-line msg：oldOwner:" + oldOwnerName + ",newOwner:"
											+ pNewOwner + ",myName:" + myName);
								}
								return;
							}

							roomUpdatePresence.getResource();
							// Changes are applied on the receiver worker. Each changed field is
							// set on the in-memory Group and its name is added to jsonArray, which
							// is later passed to updateGroupBasicInfoToDB.
							MessageManager.addHandlerIntoRecver(new Job() {

								@Override
								public void execute() {
									org.json.JSONArray jsonArray = new org.json.JSONArray();
									final long receivedVersioncode = roomUpdatePresence.getVersioncode();
									long listersioncode = roomUpdatePresence.getListversioncode();
									Akeychat.MucRoomSetPropertiesRequest mucRoomSetPropertiesRequest = roomUpdatePresence
										.getUpdateFields();
									AppLogger.i("AKCoreService", "r-g-v-c:" + receivedVersioncode + ",list-v-c:" + listersioncode
											+ ",l-g-v-c:" + g.getmVersionCode());
									// Updates older than the local group version are dropped.
									if (receivedVersioncode < g.getmVersionCode()) {//can not handle illeal version code
										AppLogger.w("AKCoreService", "illegal version code ignore");
										return;
									}

									if (mucRoomSetPropertiesRequest.hasAkeyid()) {
										g.setAkeyId(mucRoomSetPropertiesRequest.getAkeyid());
										jsonArray.put("akeyid");
										jsonArray.put("akeyidsearchswitch");
									}

									// Ownership transfer. The owner is stored as a user name, with
									// any @domain dropped, and removed from the manager map. The
									// operator is the resource part of the stanza's from. Join
									// requests are queried again, and a TransferGroupOwnerEvent is
									// posted.
									if (roomUpdatePresence.hasOwner()) {
										String pOwner = roomUpdatePresence.getOwner();
										if (pOwner.contains("@")) {//特殊情况
											pOwner = pOwner.split("@")[0];
										}
										String operator = UserManager.getStrJid(message.getFrom()).split("/")[1];

										User operateUserInG = g.getUserByName((operator));

										jsonArray.put("owner");
										g.setOwner(pOwner);
										g.getmGroupManagerMap().remove(pOwner);
										GroupManager.getInstance()
												.generateTransferGroupOnwerTipsMessage(operator, g);

										//查询距离成为新群主之后产生的入群请求
										if (GroupManager.getInstance().queryJoinGroupRequestFromServer() != 0) {
											AppLogger.w("AKCoreService", "to be GroupOwner,query JoinGroupRequest failed");
										}
										EventBusUtils.sendEvent(new TransferGroupOwnerEvent(operateUserInG.getName(), pOwner, g.getSimpleName(),
												"core-service-sys-else-br"));
									}

									if (mucRoomSetPropertiesRequest.hasSubject()) {
										g.setNickName(mucRoomSetPropertiesRequest.getSubject());
										jsonArray.put("subject");
									}

									if (mucRoomSetPropertiesRequest.hasAvatarUrl()) {
										g.setAvatarUrl(mucRoomSetPropertiesRequest.getAvatarUrl());
										jsonArray.put("avatarUrl");
									}

									if (mucRoomSetPropertiesRequest.hasSecurity()) {
										g.setSecurity(mucRoomSetPropertiesRequest.getSecurity());
										jsonArray.put("security");
									}

									if (mucRoomSetPropertiesRequest.hasNews()) {
										g.setNews(mucRoomSetPropertiesRequest.getNews());
										jsonArray.put("news");
									}

									if (mucRoomSetPropertiesRequest.hasAkeyidsearch()) {
										jsonArray.put("akeyidsearchswitch");
										g.setAllowSearchByAkeyId(mucRoomSetPropertiesRequest.getAkeyidsearch());
									}

									if(mucRoomSetPropertiesRequest.hasOnlyAudio()){
										jsonArray.put("only_audio");
										g.setOnlyAudio(mucRoomSetPropertiesRequest.getOnlyAudio());
									}

									if(mucRoomSetPropertiesRequest.hasOnlyOwnerVoice()){
										jsonArray.put("only_owner_voice");
										g.setOnlyOwnerVoice(mucRoomSetPropertiesRequest.getOnlyOwnerVoice());
									}

									// A screenshot-punish change also adds a tips message to the
									// group, attributed to the owner, at the corrected current
									// time.
									if(mucRoomSetPropertiesRequest.hasScreenshotPunish()) {
										g.setScreenShotPunish(mucRoomSetPropertiesRequest.getScreenshotPunish());
										jsonArray.put("screenshot_punish");
										String message = StringUtils2.generateGroupTipsContentScreenShotPunlish(
												g.getName(), g.getOwner(), mucRoomSetPropertiesRequest.getScreenshotPunish());
										long timestamp = TimeUtils.getRightTime();
										MessageManager.getInstance().generateOneTipsMessage(
												StringUtils2.getJidByName(g.getOwner()), g.getName(),
												"group",
												"recv_message", timestamp,
												message, false);
									}

									if(mucRoomSetPropertiesRequest.hasIsPublic()){
										jsonArray.put("public_group");
										g.setPubilcGroup(mucRoomSetPropertiesRequest.getIsPublic());
									}

									if(mucRoomSetPropertiesRequest.hasMemberSendTopMessage()){
										jsonArray.put("black_board");
										// The flag is inverted: allowing members to post top
										// messages clears forbiddenBlackBoard.
										g.setForbiddenBlackBoard(!mucRoomSetPropertiesRequest.getMemberSendTopMessage());
									}

									// Managers are replaced as a whole: the map is cleared, then
									// refilled from the list unless emptyMucroomManagers is set.
									if(mucRoomSetPropertiesRequest.hasEmptyMucroomManagers() || mucRoomSetPropertiesRequest.getMucroomManagersCount() > 0){
										jsonArray.put("group_manager");
										g.getmGroupManagerMap().clear();
										if(!mucRoomSetPropertiesRequest.getEmptyMucroomManagers()){
											for(String string : mucRoomSetPropertiesRequest.getMucroomManagersList()){
												g.getmGroupManagerMap().put(string,g.getMemberByName(string));
											}
										}
									}

									if(mucRoomSetPropertiesRequest.hasAutoRequestAgree()){
										jsonArray.put("join_direct");
										g.setAllowJoinDirect(mucRoomSetPropertiesRequest.getAutoRequestAgree());
									}

									if(mucRoomSetPropertiesRequest.hasRemoteDestroyAllowed()){
										jsonArray.put("remoteDestroyAllowed");
										g.setAllowRemoteDestroy(mucRoomSetPropertiesRequest.getRemoteDestroyAllowed());
									}

									if(mucRoomSetPropertiesRequest.hasMemberHide()){
										jsonArray.put("memberHide");
										g.setMemberHide(mucRoomSetPropertiesRequest.getMemberHide());
										EventBusUtils.sendEvent(new GroupMemberHideEvent(g));
									}

									// For example, with local version 7 and received version 8,
									// the group and the list version are saved. With received
									// version 10, the changes stay in memory only and a full sync
									// of the group list is requested.
									AppLogger.i("AKCoreService", "local group ver code:" + g.getmVersionCode() +
											",remote ver code:" + receivedVersioncode + ",list-v-c:" + listersioncode);
									// 当 当前版本与接收到的上一版本号一致时 处理之；否则 去请求群列表的全量同步
									if (g.getmVersionCode() == receivedVersioncode - 1) {
										g.setmVersionCode(receivedVersioncode);
										GroupManager.getInstance().updateGroupBasicInfoToDB(g, jsonArray);

										GroupManager.getInstance().updateGroupsListSyncInfo(listersioncode);
									} else {
										//去全量同步群列表
										GroupManager.getInstance().syncGroupsListInfo(listersioncode);

										AppLogger.w("AKCoreService", "illegal ver-code-update-info,ignore");
									}

									EventBusUtils.sendEvent(new GroupEvent(g));
									AppContext.sendRefreshGroupInfoBrocast(g.getName());
								}
							});

						} else {
							// Otherwise a member-info extension carries alias changes for the room
							// named by the sender's local part.
							MemberInfoUpdateExtension memberHconsExt = (MemberInfoUpdateExtension) message
									.getExtension(MemberInfoUpdateExtension.elementName,
											MemberInfoUpdateExtension.namespace);
							if (memberHconsExt != null) {
								if (jid != null) {
									GroupManager.getInstance().handleGroupMemberAliasUpdate(memberHconsExt,
											jid.split("@")[0]);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						AppLogger.w("AKCoreService", "error group update g-message ignore," + message.toXML());
					}
				}

			}
		}
	};
    private boolean started = false;

    /**
     * Handles groupchat messages. message.prop.with names the group, and the part before @ is the
     * simple group name; the sender comes from the stanza. Messages from unknown groups or from
     * non-members are dropped, and the job chosen by type is queued on the receiver worker.
     */
    StanzaListener groupMessageListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanzapacket) {
            Message msgPacket = (Message) stanzapacket;
            String msgID = msgPacket.getStanzaId();
            String logID = MessageManager.getStringProperty(msgPacket, "message.prop.id");
            AppLogger.d("AKCoreService", "group packet: " + stanzapacket+"with :"+MessageManager.getStringProperty(msgPacket, "message.prop.with")+
                    "from ："+msgPacket.getFrom());
            AppLogger.d("AKCoreService", "message type: "+MessageManager.getStringProperty(msgPacket, "message.prop.type")+
                    "type 2 :"+MessageManager.getStringProperty(msgPacket, "message.prop.ctrl.msgtype"));
            AppLogger.i("AKCoreService", "get one group message,id:" + logID + ",msg-id:" + msgID);

            final String with = MessageManager.getStringProperty(msgPacket, "message.prop.with");
            if (null == with) {
                AppLogger.w("AKCoreService", "with is null return");
                return;
            }
            String myname = AppConfigManager.getInstance().getUsername();
            final String group = with.split("@")[0];
            if (!TextUtils.isEmpty(msgPacket.getBody())) {
                String who;
                String userName;
                try {
                    who = MessageManager.getJid(msgPacket, true);
                    userName = who.split("@")[0];
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return;
                }
                if (!GroupManager.getInstance().isGroupExist(group)) {
                    AppLogger.d("AKCoreService", "receive message from unknown group " + with);
                    return;
                }
                // The user's own group message echoed back. A reliability envelope keyed by the
                // group JID, an underscore and the stanza id is handed over, and handling
                // continues.
                if (myname.equals(userName)) { // 自己的消息
                    MessageEnvelope msgEnv = new MessageEnvelope(msgPacket);
                    String keyval = with + "_" + msgID;
                    msgEnv.setMessageID(keyval);
                    msgEnv.setMessageType("message");
                    String timestamp_bymysql = MessageManager.getStringProperty(msgPacket, "message.prop.timestamp");
                    String seqno = MessageManager.getStringProperty(msgPacket, "message.prop.seqNo");
                    msgEnv.setTimestamp(timestamp_bymysql);
                    AppLogger.i("AKCoreService", "receive message from me ,id:" + keyval + ",timestamp:" + timestamp_bymysql + ",seqno:" + seqno);

                    if (null != seqno) {
                        msgEnv.setmSeqNO(Long.parseLong(seqno));
                    } else {
                       msgEnv.setmSeqNO(Long.parseLong("-1"));
                    }
                    UserManager.getInstance().getUserMe();
                    MessageManager.addMessageReliability(msgEnv); // this is my message in group chat
                }

                // Messages this device sent, judged by the source_device property, stop here.
                // Copies of the user's messages from other devices continue.
                String source_device = MessageManager.getStringProperty(msgPacket, "message.prop.source_device");
                String resource = AppConfigManager.getInstance().getResource();
                if (resource.equals(source_device)) {
                    AppLogger.w("AKCoreService", "this message is from this device,ignore it");
                    return;
                }

                boolean userInGroup = GroupManager.getInstance().userIsInGroup(with, who);
                if (!userInGroup) {
                    AppLogger.d("AKCoreService", "recv message from user " + who + " is not in a group: " + with);
                    return;
                }

                Job job = null;
                String msgType = MessageManager.getStringProperty(msgPacket, "message.prop.type");
                String ctrl_msgType = MessageManager.getStringProperty(msgPacket, "message.prop.ctrl.msgtype");
                // The | operator evaluates all four tests. Chat text, cards, articles and web
                // pages go to createSaveMessageHandler.
                if( "message.prop.type.chat".equals(msgType)|"card".equals(ctrl_msgType)|"articles".equals(ctrl_msgType)|"webpage".equals(ctrl_msgType)){
                    AppLogger.i("AKCoreService", "msgType in chat,:");
                    job= createSaveMessageHandler(who, with, msgPacket);
                }else if("muc_vote".equals(ctrl_msgType)|"muc_review".equals(ctrl_msgType)){
                    // Votes and reviews are handled directly by GroupManager on the listener
                    // thread.
                    GroupManager.getInstance().handleMucVoteMessage(msgPacket);
                }else if(CtrlMessage.isAttachmentMsg(ctrl_msgType)){
                    // The group is checked again when the handler calls back; a group no longer in
                    // GroupManager drops the file.
                    job=new RecvGroupFileMsgHandler(context, msgPacket, (ChatMessage chatMessage)->{
                        if(!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(group)){
                            AppLogger.d("AKCoreService", "receive message from unknown group " + chatMessage.getWith());
                            return;
                        }
                        long result = MessageManager.getInstance().saveIMMessageWithoutSession(chatMessage);
                        chatMessage.setId(result + "");
                        NoticeManager.getInstance().dispatchGroupMsg(who,with,false);
                        EventBusUtils.sendEvent(new ChatMessageFlags(chatMessage,true,false));
                    });
                }else{
                    AppLogger.i("AKCoreService","msgType in not chat,:"+ctrl_msgType);
                    // Key exchange messages are ignored here.
                    if ("sek_exchange".equals(ctrl_msgType)) {
                        return;
                    }else if("remote_destroy".equals(ctrl_msgType)){
                        // A member destroyed a group message; the id is parsed as in single chat.
                        // The job hides the message and drops its attachment. A found message with
                        // a unique id gets a receipt with status 0 and an unread update, which
                        // counts against the attention total when it is the session's current
                        // security attention message. Otherwise a stub message gets status 1.
                        String messageUniqueId=msgPacket.getBody();
                        JSONObject uniqueObj = null;
                        try{
                            uniqueObj = JSONObject.parseObject(messageUniqueId);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        if (uniqueObj != null) {
                            messageUniqueId = uniqueObj.getString("messageid");
                        }
                        String finalMessageUniqueId = messageUniqueId;
                        AppLogger.i("AKCoreService","recevie remote destroy command for message unique id:"+ messageUniqueId);
                        MessageManager.addHandlerIntoRecver(()->{
                            ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(finalMessageUniqueId);
                            if(null != msg){
                                if (!"hide".equals(msg.getStatus())) {
                                    //refresh chat history (remove destroyed msg)
                                    Intent intent = new Intent(Constants.RECV_DESTROY_MSG_DEL_MSG_ACTION);
                                    intent.putExtra("message.prop.type.chat", msg);
                                    sendBroadcast(intent);
                                }
                                if( "file".equals(msg.getType())) {
                                    if (DownloadFileManager.getInstance().isDownloading(finalMessageUniqueId)) {
                                        AppLogger.i("AKCoreService", "stopDownloadingFile");
                                        DownloadFileManager.getInstance().stopDownloadingFile(finalMessageUniqueId);
                                    } else {
                                        AppLogger.i("AKCoreService", "deleteFile");
                                        FileUtils.deleteFile(FileUtils.getUserFilePath() + msg.getAttachment().getFilename());
                                    }
                                }
                            }

                            // wait up to 2 seconds for a running download to stop
                            long startTime=System.currentTimeMillis();
                            // Waits for the download-stop flag for up to 2000 ms; if the flag
                            // never turns true, the job goes on after that time.
                            while(AppConfigManager.getInstance().isIsstopdownloadover()!=true&& (System.currentTimeMillis()-startTime)<2000){

                            }
                            // The flag is reset so the next destroy waits again.
                            AppConfigManager.getInstance().setIsstopdownloadover(false);

                            MessageManager.getInstance().deleteChatMessageAttachment(msg);
                            MessageManager.getInstance().hideMessageByUniqueId(finalMessageUniqueId);
                            if(null!=msg&&null!=msg.getUniqueId()&&msg.getUniqueId().length()>0) {
                                MessageManager.addHandlerIntoSender(new GroupRemoteDestroyReceiptHandler(msg, 0));
                                if (SessionManager.getInstance().isAttentionMsg(msg) && SessionManager.getInstance().isCurrentMsgSecurity(msg.getWith(), finalMessageUniqueId)) {
                                    SessionManager.getInstance().updateSessionUnreadCountReduceOtherByDefault(msg.getWith(), msg.getTimestamp(), finalMessageUniqueId);
                                } else {
                                    SessionManager.getInstance().updateSessionUnreadCountReduceByDefault(msg.getWith(), msg.getTimestamp(), finalMessageUniqueId);
                                }
                                EventBus.getDefault().post(new ChatMessageFlags(msg, true));
                            }else{
                                if(msg==null)msg=new ChatMessage();
                                msg.setUniqueId(finalMessageUniqueId);
                                msg.setWith(MessageManager.getStringProperty(msgPacket, "message.prop.with"));
                                MessageManager.addHandlerIntoSender(new GroupRemoteDestroyReceiptHandler(msg, 1));
                            }
                        });
                        return;
                    }else if("bulk_remote_destroy".equals(ctrl_msgType)){
                        // Bulk destroy in a group: the id array and the sender go to
                        // RemoteGroupDestroyHandler. A body that is not JSON is only printed.
                        AppLogger.i("AKCoreService","receive bulk remote destroy command for message group chat.");
                        final String withKey = MessageManager.getStringProperty(msgPacket, "message.prop.with");
                        JSONTokener jsonParser = new JSONTokener(msgPacket.getBody());
                        try{
                            org.json.JSONObject receivedContent = (org.json.JSONObject) jsonParser.nextValue();
                            org.json.JSONArray bulkDestroyMsgsId = receivedContent.getJSONArray("destroy_msgs_id_list_key");
                            Job handler = new RemoteGroupDestroyHandler(bulkDestroyMsgsId, who, withKey);
                            MessageManager.addHandlerIntoRecver(handler);
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }else if("room_remote_destroy".equals(ctrl_msgType)){
                        // Room-wide destroy: the room is the simple group name, and the timestamp
                        // falls back to message.prop.time in yyyy-MM-dd HH:mm:ss.
                        AppLogger.i("AKCoreService","receive room remote destroy command for message group chat.");
                        String sessionDestroyedDateTimeStr=MessageManager.getStringProperty(msgPacket,"message.prop.timestamp");
                        try{
                            String mucRoomNoName= group;
                            if (mucRoomNoName == null) {
                                JSONTokener jsonParser = new JSONTokener(msgPacket.getBody());
                                org.json.JSONObject jsonObject = (org.json.JSONObject) jsonParser.nextValue();
                                mucRoomNoName = jsonObject.getString("mucroom");
                            }
                            String timestamp = sessionDestroyedDateTimeStr;
                            if (timestamp == null) {
                                String createTime = MessageManager.getStringProperty(msgPacket,"message.prop.time");
                                timestamp = TimeUtils.str2Long(createTime,"yyyy-MM-dd HH:mm:ss") + "";
                            }
                            Job handler = new RemoteSessionDestroyHandler(who, mucRoomNoName, timestamp, msgPacket.getStanzaId());
                            MessageManager.addHandlerIntoRecver(handler);
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }else if("translate_atten_msg".equals((ctrl_msgType))){
                        // A general message turned into an attention message. isOther is true when
                        // someone else sent the command, and only then is the unread count raised.
                        // Hidden messages are not redrawn.
                        AppLogger.i("AKCoreService","recv command of translating general msg to attention message .");
                        final boolean isOther = !myname.equals(userName);
                        MessageManager.addHandlerIntoRecver(()->{
                            MessageManager.getInstance().translateGeneralMsgAttention(logID, isOther);
                            ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(logID);
                            if (null != chatMessage) {
                                if (!"hide".equals(chatMessage.getStatus())) {
                                    if (isOther) {
                                        SessionManager.getInstance().updateSessionUnreadCountByDefaultAddCome(chatMessage, "translate_atten_msg");
                                    }
                                    EventBus.getDefault().post(new ChatMessageFlags(chatMessage, false, false));
                                } else {
                                    AppLogger.w("AKCoreService", "this message had delete,so don't update ui");
                                }
                            }
                        });
                    }else if ("screenshot".equals(ctrl_msgType)||"tips".equals(ctrl_msgType)) {
                        // Screenshot and tips messages are saved only once per unique id, then
                        // notified and shown.
                        MessageManager.addHandlerIntoRecver(new RecvGroupCtrlMsgHandler(msgPacket, context, (chatMessage)->{
                            if(MessageManager.getInstance().getMessageNumberByUniqueId(chatMessage.getUniqueId())==0) {
                                long result=MessageManager.getInstance().saveIMMessage(chatMessage);
                                chatMessage.setId("" + result);
                                NoticeManager.getInstance().dispatchGroupMsg(who,with,false);
                                EventBus.getDefault().post(new ChatMessageFlags(chatMessage, true, false));
                            }
                        }));
                    }else if ("card".equals(ctrl_msgType)) {
                        job = createSaveMessageHandler(who, with, msgPacket);
                    }
                }
                if (null != job)
                    MessageManager.addHandlerIntoRecver(job);
            }

            AppLogger.i("AKCoreService", "group message listener out");
        }
    };


    /**
     * Registered with mucUserFilter, so the muc#user extension is present. It acts only on invites
     * that are not errors. A reason of forwardmsg is passed on as a flag. The send timestamp, when
     * longer than 4 characters, is passed to JoinGroupHandler; otherwise -1 is passed.
     */
    StanzaListener groupInviteListener = (stanzapacket) -> {
        if (!(stanzapacket instanceof Message)) return;
        MUCUser muc = (MUCUser) stanzapacket.getExtension("x", "http://jabber.org/protocol/muc#user");
        Message msgPacket = (Message) stanzapacket;
        if (muc.getInvite() == null) return;
        if (msgPacket.getType() == Message.Type.error) return;
        String room = MessageManager.getJid(msgPacket, false);
        String reason = muc.getInvite().getReason();
        AppLogger.i("AKCoreService", "group invite message received room : " + room + ",reason is :" + reason);
        String timestamp_str = MessageManager.getStringProperty(msgPacket, "message.prop.timestamp");
        long timestamp = -1;
        if (null != timestamp_str && timestamp_str.length() > 4) {
            timestamp = Long.parseLong(timestamp_str);
        }
        JoinGroupHandler handler = new JoinGroupHandler(room, "forwardmsg".equals(reason), timestamp);
        MessageManager.addHandlerIntoRecver(handler);
    };


    /**
     * Selects stanzas with a muc#user x element; used for the invite listener.
     */
    private StanzaFilter mucUserFilter = new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");

    /**
     * Unfollow, follow and update presences for channels and bots are passed to ChannelManager or
     * BotManager. Each listener's filter checks that the extension it casts is present.
     */
    private StanzaListener channelUnfollowListener = (stanzapacket) -> {
        UnfollowChannelPresence presence = (UnfollowChannelPresence) stanzapacket.getExtension(UnfollowChannelPresence.ELEMENT_NAME,
                UnfollowChannelPresence.NAMESPACE);
        ChannelManager.getSingleton().handleUnFollowPresence(presence);
    };
    private StanzaListener botUnfollowListener = (stanzapacket) ->{
        UnfollowBotPresence presence = (UnfollowBotPresence) stanzapacket.getExtension(UnfollowBotPresence.ELEMENT_NAME,
                UnfollowBotPresence.NAMESPACE);
        BotManager.getSingleton().handleUnFollowPresence(presence);
    };
    private StanzaListener botUpdatePresenceListener = (stanzapacket) ->{
        UpdateBotPresence presence = (UpdateBotPresence) stanzapacket.getExtension(UpdateBotPresence.ELEMENT_NAME,
                UpdateBotPresence.NAMESPACE);
        BotManager.getSingleton().handleUpdatePresence(presence);
    };

    private StanzaListener channelFollowListener = (Stanza stanza) ->{
        ChannelSubscribeExtension followPresence = (ChannelSubscribeExtension) stanza.getExtension(ChannelSubscribeExtension.elementName,
                ChannelSubscribeExtension.namespace);
        ChannelManager.getSingleton().handleFollowPresence( followPresence);
    };
    private StanzaListener botFollowListener = (Stanza stanza) ->{
        BotSubscribeExtension followPresence = (BotSubscribeExtension) stanza.getExtension(BotSubscribeExtension.elementName,
                BotSubscribeExtension.namespace);
        BotManager.getSingleton().handleFollowPresence( followPresence);
    };

    /**
     * Confirmation of a group top message, handed to MessageManager.
     */
    private StanzaListener topMsgConfirmListener = stanza -> {
        GroupTopMessageConfirmPresenceExtension mpe = (GroupTopMessageConfirmPresenceExtension)
                stanza.getExtension(
                GroupTopMessageConfirmPresenceExtension.ELEMENTNAME,
                GroupTopMessageConfirmPresenceExtension.NAMESPACE);
        MessageManager.getInstance().handleTopMsgConfirmPresence(mpe);
    };

    /**
     * Attention list changes, handed to MessageManager.
     */
    private StanzaListener attentionModifyListener = stanza -> {
        AttentionPresenceExtension ape = (AttentionPresenceExtension)stanza.getExtension(AttentionPresenceExtension.elementName,AttentionPresenceExtension.namespace);
        MessageManager.getInstance().handleAttentionModifyPresence(ape);
    };


    /**
     * Its filter lets through subscribe presences and presences carrying a
     * SubscribedMessageExtension, so smExts is non-null in the second branch. A subscribe is an
     * incoming friend request. The extension reports a completed friendship (Subscribed) or its
     * end (UnSubscribed).
     */
    private StanzaListener subscribePresenceListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            Presence packet = (Presence) stanza;
            String from = MessageManager.getJid(packet, false);
            AppLogger.i("AKCoreService", "new subcribe," + from);
            if (packet.getType().equals(Presence.Type.subscribe)) {
                AppLogger.i("AKCoreService", "receive subscribe packet from " + stanza.getFrom());
                // handleAddFriendRequest runs on the receiver worker, and a -1 result re-queues
                // the same job.
                MessageManager.addHandlerIntoRecver(new Job() {
                    @Override
                    public void execute() {
                        int result = handleAddFriendRequest(stanza);
                        if (-1 == result) {
                            AppLogger.w("AKCoreService", "userAddFriendRequest add handler again");
                            MessageManager.addHandlerIntoRecver(this);
                        }
                    }
                });
            }else{
                SubscribedMessageExtension smExts = (SubscribedMessageExtension) stanza.getExtension(SubscribedMessageExtension.ELEMENTNAME, SubscribedMessageExtension.NAMESPACE);
                SubscribedMessage msg = smExts.getSubscribedMessage();
                SubscribeType mtype = msg.getType();
                String authorizer = msg.getAuthorizer();
                String subscriber = msg.getSubscriber();
                // The user can be on either side. As authorizer, the new friend is built from the
                // subscriber info; as subscriber, from the authorizer info. Both update the
                // friends-list version, add and save the contact, post a FriendEvent (2 or 1),
                // drop the stranger copy and add a tips message.
                if (SubscribeType.Subscribed == mtype) {
                    AppLogger.i("AKCoreService", "receive new-subscribed packet from " + from);
                    if (AppConfigManager.getInstance().getUsername().equals(authorizer.split("@")[0])) {
                        AppLogger.i("AKCoreService", "i'm authorizer:" +authorizer);
                        long friendListVersion = msg.getFriendsVersioncode();
                        UserPublicSyncResponse pb = msg.getSubscriberUserinfo();
                        User user = UserManager.getInstance().generateAFriend(pb);
                        user.setRemarkNickName("");
                        SyncManager.getSingleton().updateFriendsListSyncInfo(friendListVersion);
                        UserManager.getInstance().addOneUserIntoContacters(user);
                        UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(user);
                        EventBus.getDefault().post(new FriendEvent(user, 2));
                        MessageManager.addHandlerIntoRecver(()->{
                            String jidname = user.getName();
                            UserManager.getInstance().removeOneStrangerFromRam(jidname);
                            UserManager.getInstance().deleteOneStrangerFromDB(jidname);
                            NoticeManager.getInstance().updateAddFriendNotice(user.getJID(), "add_request", "complete");
                            ValueHolder valueHolder = new ValueHolder();
                            valueHolder.value = user.getJID();
                            EventBusUtils.sendEvent(valueHolder);
                            long timestamp = TimeUtils.getRightTime();
                            String displayName = user.getDisplayName();
                            // The tips text is the two resource strings placed around the friend's
                            // display name.
                            String message = context.getString(R.string.you_had_add_x)+ displayName +context.getString(R.string.x_as_your_friend);
                            MessageManager.getInstance().generateOneTipsMessage(user.getJID(), user.getJID(), "single", "recv_message", timestamp, message, false);

                        });
                    } else if (AppConfigManager.getInstance().getUsername().equals(subscriber.split("@")[0])) {
                        AppLogger.i("AKCoreService", "i'm subscriber:" + subscriber);
                        long friendListVersion = msg.getFriendsVersioncode();
                        UserPublicSyncResponse pb = msg.getAuthorizerUserinfo();
                        User user = UserManager.getInstance().generateAFriend(pb);
                        user.setRemarkNickName("");
                        AppLogger.i("AKCoreService", "add one user:" + user + ",user hash:" + user.hashCode());
                        SyncManager.getSingleton().updateFriendsListSyncInfo(friendListVersion);
                        UserManager.getInstance().addOneUserIntoContacters(user);
                        UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(user);
                        EventBus.getDefault().post(new FriendEvent(user, 1));
                        MessageManager.addHandlerIntoRecver(new Job() {
                            @Override
                            public void execute() {
                                String jidname = user.getName();
                                UserManager.getInstance().removeOneStrangerFromRam(jidname);
                                UserManager.getInstance().deleteOneStrangerFromDB(jidname);
                                AppLogger.i("AKCoreService", "i'm subscriber,generate tips message.");
                                int result = handleFriendConfirm(msg);
                                if (-1 == result) {
                                    AppLogger.w("AKCoreService", "userAddFriendConfirm add handler again");
                                    MessageManager.addHandlerIntoRecver(this);
                                }
                                long timestamp = ((AKApplication) getApplication()).getRightTime();
                                String displayName = user.getDisplayName();
                                String message = context.getString(R.string.you_had_add_x)+ displayName +context.getString(R.string.x_as_your_friend);
                                MessageManager.getInstance().generateOneTipsMessage(user.getJID(), user.getJID(), "single", "recv_message", timestamp, message, false);

                            }
                        });
                    }
                } else if (SubscribeType.UnSubscribed == mtype) {
                    // End of a friendship. The friends-list version is stored, and the user built
                    // from the subscriber info is deleted on the receiver worker.
                    AppLogger.i("AKCoreService", "receive new-unsubscribe packet from " + from);
                    long friendListVersion = msg.getFriendsVersioncode();
                    UserPublicSyncResponse pb = msg.getSubscriberUserinfo();
                    User user = UserManager.getInstance().generateAFriend(pb);
                    user.setRemarkNickName("");
                    SyncManager.getSingleton().updateFriendsListSyncInfo(friendListVersion);
//                    添加删除好友的处理代码
                    MessageManager.addHandlerIntoRecver(()->UserManager.getInstance().safeDeleteAFriend(user));
                }
            }
        }
    };

	/**
	 * 报到包监听器
	 */
	private StanzaListener presenceUpdateListener = new StanzaListener() {
        
        @Override
        public void processStanza(Stanza packet) {
            try {
				// The property holds a Base64 protobuf UserPublicPresenceMessage with the user
				// name, the new user version, the friends-list version and the changed fields.
				final String recvPreExt = MessageManager.getStringProperty(packet, "presence.prop.update.info");
				if (recvPreExt == null) {
					return;
				}
				final Akeychat.UserPublicPresenceMessage upPrencece = Akeychat.UserPublicPresenceMessage.parseFrom(Base64Codec.decode(recvPreExt));
				AppLogger.info("AKCoreService", "username :" + upPrencece.getUsername() + ",uservercode:" + upPrencece.getUserversioncode()
						+ ",friendvercode:" + upPrencece.getFriendsversioncode() + ",update_frield:" + upPrencece.getUpdateFields());
				// currentUsername, set when a login starts, separates the user's own update from a
				// contact's. A contact missing from the contact list ends handling.
				final boolean isSomeContacterUpdate = !currentUsername.equals(upPrencece.getUsername());
				User user = isSomeContacterUpdate ? UserManager.getInstance().getContacterByUserName(upPrencece.getUsername())
						: UserManager.getInstance().getUserMe();
				if (user == null) {
					AppLogger.warn("AKCoreService", "old user is null ,some error happened");
					return;
				}
				AppLogger.info("AKCoreService", "old user version :" + user.getVersionCode());
				// Only newer versions are applied. Fields present in the update are copied onto
				// the cached user. If the new version is exactly one above the local one (local 4,
				// remote 5), the version is stored and the change saved and announced. Otherwise
				// (local 4, remote 7), the friends list is synced in full, with the fields already
				// changed in memory.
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
						user.formatLabels();
					}
					final long newFriendsListVerCode = upPrencece.getFriendsversioncode();
					if (upPrencece.getUserversioncode() - 1 == user.getVersionCode()) {
						user.setVersionCode(upPrencece.getUserversioncode());
						// For the user's own record: it is stored, a UserEvent is posted and the
						// public-info version recorded. Changes to the show-phone option are
						// reported as option 3 and screenshot punishment as option 7.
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
							// For a contact: the user is saved in the background, the friends-list
							// version is stored, and the UserFlag extra says whether the nickname
							// changed.
							UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(user);
							UserFlag userFlag = new UserFlag(true, user);
							SyncManager.getSingleton().updateFriendsListSyncInfo(newFriendsListVerCode);
							userFlag.extra = nick_changed;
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

	/**
	 * The property value is Base64 of a GlobalParamsSyncResponse. It is decoded from its UTF-8
	 * bytes and handed to AppConfigManager.
	 */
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
	/**
	 * User name at the last login start; compared against senders in several presence listeners.
	 */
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
            if (from != null && to != null && MessageManager.getJid(from, true).equals(MessageManager.getJid(to, true))) {
                final String currentName = AppConfigManager.getInstance().getUsername();
                String name = from.getLocalpartOrNull().toString();
                if (currentName.equals(name)) {
                    // Resources are compared only when from and to share the same bare JID and its
                    // local part is the user's name.
                    final String fromResource = from.getResourceOrEmpty().toString();
                    final String toResource = to.getResourceOrEmpty().toString();
                    // same account seen from another resource
                    if (!fromResource.equals(toResource)) {
                        EventBusUtils.sendEvent(new OnlineSessionsChangedEvent());
                    }
                }
            }
            AppLogger.info("AKCoreService", "presence message listener in,presence:" + presence.toString() + ",presence ID:" + presence.getStanzaId() + ",tips:" + presence.getStatus());
            // An unavailable MUC presence. The item's reason says why a member left, its jid is
            // the member, and the room is the bare part of the sender.
            if (presence.getType().equals(Presence.Type.unavailable)) {
                try {
                    MUCUser mucUser = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (mucUser != null) {
                        MucItemWithVersion mucItemWithVersion = (MucItemWithVersion) mucUser.getItem();
                        final String reason = mucItemWithVersion.getReason();
                        final String fromJid = mucItemWithVersion.getJid().toString();
                        final String group_jid = memberJid.split("/")[0];
                        final String group_name = group_jid.split("@")[0];
                        final String username = fromJid.split("/")[0];
                        // Only kick, quit and removefriends are handled; other reasons only log.
                        if ("kick".equals(reason) || "quit".equals(reason) || "removefriends".equals(reason)) {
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
                                    if (mucItemWithVersion.getActor().toString().contains("/")) {
                                        operatorName = mucItemWithVersion.getActor().toString().split("/")[0];
                                    }
                                    // When the user is the one kicked or quitting, the group goes
                                    // to GroupKickedHandler with the list version and the
                                    // operator, and no member tips are made.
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
                                    // Another member left. A tips message is added, their messages
                                    // are hidden, and they are removed from the members and
                                    // managers. A version exactly one above the local one is
                                    // stored with the member list; any other value makes the group
                                    // list sync.
                                    if ("kick".equals(reason) || "removefriends".equals(reason)) {
                                        text = StringUtils2.generateGroupTipsContent(R.string.x_removed_group, group_jid, username, operatorName);
                                    } else if ("quit".equals(reason)) {
                                        text = StringUtils2.generateGroupTipsContent(R.string.x_quit_group, group_jid, username, operatorName);
                                    }
                                    EventBusUtils.sendEvent(new GroupMemberChangedEvent());
                                    MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(group.getOwner()), group_jid, "group", "recv_message", timeStamp, text, false);
                                    MessageManager.getInstance().hideAllMessagesByGroupAndMember(group_jid, username);
                                    group.removeOneMemberFromMap(groupMember.getName());
                                    ConcurrentMap<String, GroupUser> groupManagerMap = group.getmGroupManagerMap();
                                    if (groupManagerMap.get(groupMember.getName()) != null) {
                                        groupManagerMap.remove(groupMember.getName());
                                    }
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
                                    AppContext.sendRefreshGroupInfoBrocast(null);
                                    AppContext.sendRefreshGroupListBrocast();
                                    AppContext.sendRefreshMsgBroadcast();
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
                // Available presences: only items with the moderator role are treated as a member
                // joining.
                try {
                    MUCUser mucUser = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (mucUser == null) {
                        AppLogger.warn("AKCoreService", "some presence ignore");
                        return;
                    }
                    MucItemWithVersion mucItemWithVersion = (MucItemWithVersion) mucUser.getItem();
                    final String fromJid = mucItemWithVersion.getJid().toString();
                    final String fromRole = mucItemWithVersion.getRole().toString();
                    final String group_jid = memberJid.split("/")[0];
                    final String group_name = group_jid.split("@")[0];
                    final String username = fromJid.split("/")[0];
                    // The new member is added, and a tips message says either that an admin agreed
                    // to a join request, when a request notice exists, or that the member was
                    // invited. Without a known actor, the owner is named as admin. The member list
                    // is saved in both version cases; only a matching version also stores the list
                    // version.
                    if ("moderator".equals(fromRole)) {
                        MessageManager.addHandlerIntoRecver(new Job() {
                            @Override
                            public void execute() {
                                Group group = GroupManager.getInstance().getGroupBySimpleName(group_name);
                                String temp_group_ver = mucItemWithVersion.getVersionCode();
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
                                long timeStamp = ((AKApplication) getApplication()).getRightTime();
                                final String newGroupUserName = newGroupUser.getName();
                                group.addOneMemberIntoMap(groupUser);
                                String adminName = null;
                                if (admin != null) {
                                    adminName = admin.getName();
                                } else {
                                    adminName = group.getOwner();
                                }
                                String text = null;
                                if (NoticeManager.getInstance().isSomebodyRequestJoinTheGroup(group_jid, newGroupUserName)) {
                                    text = StringUtils2.generateGroupTipsContent(R.string.x_agree_x_join_group, group_jid,
                                            username, adminName);
                                } else {
                                    text = StringUtils2.generateGroupTipsContent(R.string.x_enjoin_group, group_jid,
                                            username, adminName);
                                }
                                MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(adminName), group_jid,
                                        "group", "recv_message", timeStamp, text, false);
                                if (ver_code - 1 == group.getmVersionCode()) {
                                    group.setmVersionCode(ver_code);
                                    GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                    GroupManager.getInstance().updateGroupsListSyncInfo(list_ver);
                                } else {
                                    GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                    GroupManager.getInstance().syncGroupsListInfo(list_ver);
                                }
                                AppLogger.info("AKCoreService", "user: " + username + " recv invition from gorup:" + memberJid);
                                AppContext.sendRefreshGroupInfoBrocast(null);
                                AppContext.sendRefreshGroupListBrocast();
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



    /**
     * Receives the app broadcasts registered in onCreate. Most branches build one job that is
     * queued on the sender worker at the end; some enqueue their own work or return early.
     */
    private BroadcastReceiver coreServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                AppLogger.w("AKCoreService", "intent is null");
                return;
            }
            Job job = null;
            String action = intent.getAction();
            AppLogger.i("AKCoreService", "mAKCoreServiceReceiver rev action:" + action + ",main thread name:" + Thread.currentThread().getName());
            // 开始启动登录
            if (restartLoginAction.equals(action)) {
                // restartLoginAction starts a login of type 3, which startLogin treats as an
                // automatic one.
                startLogin(3);
            } else if (Constants.STOP_SERVICE.equals(action)) {
                // Stopping for good. autoRestart is cleared, and the extras decide what onDestroy
                // clears; started holds the clear-data flag. The process is killed after cleanup
                // unless need_kill_process is false.
                autoRestart = false;
                clearName = intent.getBooleanExtra("stop_service_need_clear_username", false);
                clearPassword = intent.getBooleanExtra("stop_service_need_clear_pwd", false);
                started = intent.getBooleanExtra("stop_service_need_clear_data", false);
                killProcessOnExit = intent.getBooleanExtra("need_kill_process", true);
                stopSelf();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {//网络变化
                // Before the first login this only broadcasts imRightAction, and during a login it
                // does nothing. With a physical network and an effective connection, listeners are
                // attached (all of them on first use, only the MUC invite listener afterwards).
                // Without an effective connection a reconnect is tried, and without a network the
                // user is marked offline.
                EventBusUtils.sendEvent(SingletonText.getInstance("cmr-action"));
                //需要判断是否要进行如果当前没有登录成功的话就是不进行其这个逻辑的处理
                if (!AKApplication.isAppHadLogin()) {
                    AppLogger.i("AKCoreService", "not init Complete-in-connectity-changed.");
                    sendAKBroadcast(imRightAction);
                    return;
                }
                if (ConnectionManager.Companion.getInstance().isDoLogin()) {
                    AppLogger.i("AKCoreService", "IS doing login");
                    return;
                }


                XMPPTCPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
                if (AkeyChatUtils.isNetWorkAvailableInPhysical()) { //判断网络是否可以连接，而不是网络连接
                    boolean isEffective = ConnectionManager.Companion.getInstance().isEffective();
                    AppLogger.i("AKCoreService", "receive network connectivity changed, is effective:" + isEffective);
                    if (isEffective) { // 网络真正可用
                        if (!active) {
                            addChatListeners();
                        } else {
                            addMucInviteListener(connection);
                        }
                    } else {
                        reconnectIfNeeded("network_accessibility_reconnect");
                    }
                } else {
                    AppLogger.d("AKCoreService", "network connection is lost,should not start reconnect");
                    AppConfigManager.getInstance().setOnline(false);
                }
            } else if (Constants.ACTION_RECONNECT_STATE.equals(action)) {//重连状态变化
                // disconnected: a login in progress is abandoned; the server is marked not
                // effective, doLogin is cleared and restartLoginAction is sent after 3000 ms.
                // connected: listeners are attached, the CPU lock released and pending log work
                // resumed. connecting: the user goes offline under a CPU lock and a reconnect is
                // tried.
                boolean ignorethisRcv = ConnectionManager.Companion.getInstance().isDoLogin();
                AppLogger.i("AKCoreService", "ignorethisRcv:" + ignorethisRcv);
                String reState = intent.getStringExtra("reconnect_state");
                AppLogger.i("AKCoreService", "receive reconnection action,status:" + reState);
                if ("xmpp.disconnected".equals(reState)) {
                    MessageReliabilityWorker.getInstance().waitingForOnline();
                    if (ignorethisRcv) {
                        AppLogger.i("AKCoreService", "ignore this Rcv :" + ignorethisRcv + "when I logon,Xmpp disconnected, need cancel the login task end re-login");
                        AppConfigManager.getInstance().getServer().setEffective(false);

                        ConnectionManager.Companion.getInstance().setDoLogin(false);
                        asimCoreServicePostRunner(() -> sendAKBroadcast(restartLoginAction), 3000L);

                        return;
                    }
                } else if ("xmpp.connected".equals(reState)) {
                    if (!active) {
                        addChatListeners();
                    } else {
                        addMucInviteListener(ConnectionManager.Companion.getInstance().getConnection());
                    }

                    ConnectionManager.Companion.getInstance().cpuUnlock();
                    AppLogger.i("UserManager", "CONNECTED 2");
                    job = createCollectLogTask();
                    resendCollectLog();
                } else if ("xmpp.connecting".equals(reState)) {
                    AppLogger.i("AKCoreService", "rcv connecting");
                    MessageReliabilityWorker.getInstance().waitingForOnline();
                    ConnectionManager.Companion.getInstance().cpuLock();
                    AppConfigManager.getInstance().setOnline(false);
                    AppLogger.i("AKCoreService", "start ConnThread; reconn");
                    reconnectIfNeeded("xmpp_reconnect");
                }
            } else if (Constants.AUKEY_STATUS_UPDATE.equals(action) || ABKeySettingActivity.UPDATE_BINDED_ACTION.equals(action)) {
                // Once a binding key is attached and the user is known, stored encrypted messages
                // are decrypted in one batch.
                if (AKeyManager.getInstance().getAttachedBindingAKey() != null && UserManager.getInstance().getUserMe() != null) {
                    AppLogger.i("AKCoreService", "now binding akey attached, start batch decryption task.");
                    MessageManager.addHandlerIntoRecver(new RawEncrMessageDecryptionHandler(context));
                }
            } else if (Constants.RECEIPTS_READ.equals(action)) {
                // Read receipts are sent only while the privacy switch is on. single, channel and
                // bot chats share ReadReceiptsHandler, while unstable and group chats have their
                // own handlers.
                if (!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
                    AppLogger.w("AKCoreService", "switch is off,do not send read receipts");
                    return;
                }
                String peer = intent.getStringExtra("immessage.receipts.key.peer");
                String type = intent.getStringExtra("message.prop.type.chat");
                ArrayList<String> packetList = intent.getStringArrayListExtra("immessage.receipts.key.messages");
                if ("single".equals(type) || "channel".equals(type) || "bot".equals(type)) {
                    job = new ReadReceiptsHandler(peer, packetList);
                } else if ("unstable".equals(type)) {
                    job = new UnstableMessageReadReceiptsHandler(peer, packetList);
                } else if ("group".equals(type)) {
                    AppLogger.d("AKCoreService", "recv group chat read receipt action.");
                    job = new GroupMessageReadReceiptsHandler(packetList, peer);
                } else {
                    AppLogger.w("AKCoreService", "unknown message type want to send read receipt.");
                }

            } else if (Constants.REMOTE_DESTROY.equals(action)) {
                // Remote destroy of one message: single-like chat types use
                // ChatRemoteDestroyHandler, groups use GroupRemoteDestroyMessageHandler.
                ChatMessage message = intent.getParcelableExtra("immessage.remotedestroy.key.message");
                String msgType = message.getChatType();
                if ("single".equals(msgType) || "unstable".equals(msgType) || "channel".equals(msgType) || "bot".equals(msgType)) {
                    AppLogger.i("AKCoreService", "send remote destroy:" + msgType);
                    job = new ChatRemoteDestroyHandler(message);
                } else if (message.getChatType().equals("group")) {
                    job = new GroupRemoteDestroyMessageHandler(message);
                }
            } else if (Constants.BUCK_REMOTE_DESTROY.equals(action)) {
                // Bulk remote destroy of the listed ids in one session.
                String session = intent.getStringExtra("name");
                String type = intent.getStringExtra("message.prop.type.chat");
                ArrayList<String> removeIds = intent.getStringArrayListExtra("destroy_msgs_id_list_key");
                job = new SendBulkRemoteDestroyHandler(type, session, removeIds);
            } else if (Constants.RECEIPTS_DESTROYED.equals(action)) {
                // Burn receipts are sent only while the destroy privacy switch is on, split by
                // chat type like the read receipts.
                if (!AppConfigManager.getInstance().getPrivacyDestroySwitch()) {
                    AppLogger.w("AKCoreService", "switch is off,do not send burn receipts");
                    return;
                }
                ChatMessage message = intent.getParcelableExtra("immessage.receipts.key.message");
                String chatType = message.getChatType();
                if ("single".equals(chatType) || "unstable".equals(chatType) || "channel".equals(chatType) || "bot".equals(chatType)
                        ) {
                    job = new SingleChatBurnReceiptsHandler(message);
                } else if ("group".equals(message.getChatType())) {
                    AppLogger.w("AKCoreService", "group chat messge burn,msg id:" + message.toString());
                    job = new GroupMessageBurnReceiptsHandler(message);
                }
            } else if (Constants.IMMESSAGE_SEND_FILE.equals(action)) {
                // Without an authenticated connection, the message is marked error and redrawn,
                // and the send job is still built. An active unstable chat has its activity time
                // bumped.
                ChatMessage m = intent.getParcelableExtra("immessage.sendfile.key.message");
                XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
                if (connection == null || !connection.isAuthenticated()) {
                    m.setStatus("error");
                    de.greenrobot.event.EventBus.getDefault().post(new ChatMessageFlags(m, false, false));
                }


                AppLogger.d("AKCoreService", "send file action in single chat");
                    if (UnStableManager.getIntance().getmActiveUnstableChatID() != null) {
                        UnStableManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                    }

                    job = MessageManager.getInstance().handleFileMsgBeforeSend(m);
            } else if (Constants.IMMESSAGE_SEND_MESSAGE.equals(action)) {
                // Text messages are prepared by MessageManager, which returns the send job.
                ChatMessage message = intent.getParcelableExtra("immessage.sendmessage.key.message");
                job = MessageManager.getInstance().handleTxtMsgBeforeSend(message, false);
            } else if (Constants.GROUP_UPDATE.equals(action)) {
                String groupName = intent.getStringExtra("immessage.group.key.group.name");
                String avatarName = intent.getStringExtra("immessage.group.key.group.info");
                job = new UploadGroupAvatarHandler(groupName, avatarName);
            } else if (Intent.ACTION_MEDIA_SHARED.equals(action)) {
                // A missing SD card root after the media-shared event is reported with a toast.
                if (FileUtils.getSDCardRootDirectory() == null) {
                    AppLogger.d("AKCoreService", "sdcard switch to mass storage mode at time:" + TimeUtils.getCurDateStr() + ",which effect our APP");
                    de.greenrobot.event.EventBus.getDefault().post(new ToastEvent(getString(R.string.sdcard_swtich_to_mass_storage)));
                } else {
                    AppLogger.d("AKCoreService", "sdcard switch to mass storage mode at time:" + TimeUtils.getCurDateStr() + ",which don't effect our APP");
                }
            } else if (Constants.SHOW_TOAST_ACTION.equals(action)) {
                // A resource id other than -1 takes priority over the string extra.
                int tiptext = intent.getIntExtra("toast_content_key", -1);
                if (-1 != tiptext) {
                    showToastById(tiptext, Toast.LENGTH_SHORT);
                    return;
                }
                String ip = intent.getStringExtra("toast_content_string_key");
                if (ip != null) {
                    showToast(ip, Toast.LENGTH_SHORT);
                }
            } else if (Constants.DELETE_SESSION_HOME_ACTION.equals(action)) {
                // Remote destroy for the peer is queued. Locally, sent burn-after-read messages in
                // the session are hidden and burn events posted. An empty session ends here,
                // before the common job step.
                String with = intent.getStringExtra("delete_session_key");
                //del remote msg and hide local msg
                if (with != null) {
                    MessageManager.addHandlerIntoSender(new RemoteDestroyHandler(with));
                    //notify ui refresh
                    List<ChatMessage> msgs = MessageManager.getInstance().getSessionMessages(with);
                    if (msgs == null || msgs.isEmpty()) return;
                    for (ChatMessage msg : msgs) {
                        if (msg == null) continue;
                        if (msg.getDir().equals("send_message") && msg.getDestroy().equals("burn_after_read")) {
                            MessageManager.getInstance().hideMessageByUniqueId(msg.getUniqueId());
                            de.greenrobot.event.EventBus.getDefault().post(new BurnMessageEvent(msg));
                        }
                    }
                } else {
                    AppLogger.d("AKCoreService", "with or type is null,with:" + with);
                }
            } else if (Constants.DELETE_CONTACT_MSG_ACTION.equals(action)) {
                // Remote destroy of every message with a contact is queued on the sender worker.
                String userJid = intent.getStringExtra("delete_contact_msg_key");
                if (userJid != null) {
                    MessageManager.addHandlerIntoSender(new SendJidRemoteDestroyHandler(userJid));
                } else {
                    AppLogger.w("AKCoreService", "userJid is null,user jid");
                }
                return;
            } else if (Constants.SESSION_DELETE_RECEIPT_ACTION.equals(action)) {
                // Receipt broadcasts for session, JID and room destroys are turned straight into
                // sender jobs, with the extras passed through.
                AppLogger.d("AKCoreService", "send bulk remote destroy receipt.");
                MessageManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(intent.getStringArrayListExtra("session_delete_receipt_action_key"), "bulk_destroy_type_session", intent.getIntExtra("delete_receipt_statue", 1), intent.getIntExtra("remote_destroy_version", 0), "", intent.getStringExtra("FIRST_IN_LIST"), intent.getStringExtra("packetID")));
            } else if (Constants.JID_DELETE_RECEIPT_ACTION.equals(action)) {
                AppLogger.i("AKCoreService", "send jid bulk remote destroy receipt.");
                MessageManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(intent.getStringArrayListExtra("jid_delete_receipt_action_key"), "bulk_destroy_type_jid", 0, intent.getIntExtra("remote_destroy_version", 1), intent.getStringExtra("jid_delete_receipt_fromhd"), "", ""));
            } else if (Constants.ROOM_DESTROY_RECEIPT_ACTION.equals(action)) {
                AppLogger.i("AKCoreService", "send room remote destroy receipt.");
                MessageManager.addHandlerIntoSender(new SendRoomDestroyReceiptsHandler(intent.getStringExtra("mucroom"), intent.getStringExtra("src"), intent.getStringExtra("id")));
            } else if (Constants.STOP_ASIM_APP_ACTION.equals(action)) {
                // Without a toast id the exit reason is unknown; with one it is a conflict showing
                // that text. The pid extra selects which process exitWithReason kills.
                AppLogger.d("AKCoreService", "recv stop app action.");
                int i = intent.getIntExtra("toast_content_key", -1);
                int pid = intent.getIntExtra("asim_app_pid_key", -1);
                if (-1 == i) {
                    exitWithReason("unknown", -1, pid);
                } else {
                    exitWithReason("conflict", i, pid);
                }
            } else if (Constants.DELETE_ALL_CIPHER_MSG_ACTION.equals(action)) {
                MessageManager.addHandlerIntoSender(new SendCipherDestroyReceiptHandler(intent.getStringExtra("delete_all_cipher_msg_action")));
            }


            //执行相应的action
            if (job != null) {
                MessageManager.addHandlerIntoSender(job);
            }

        }
    };

    /**
     * Login worker, created on first use by executeLoginTask and destroyed in onDestroy.
     */
    AtomicReference<ReOperationWorker> activeTask = new AtomicReference<>();

    /**
     * AIDL binder returned from onBind. Each call forwards to the matching unstable-chat method of
     * the service.
     */
    private ICoreService.CoreServiceStub coreServiceStub = new ICoreService.CoreServiceStub() {

        //偷窥通话
        @Override
        public void make_unstablechat_call(String fromJid, String toJid, String chatId) {
            makeUnStableChatCall(fromJid, toJid, chatId);
        }

        //挂断通话
        @Override
        public void unstablechat_hangup(String fromJid, String toJid, String chatId) {
            sendUnStableChatHangup(fromJid, toJid, chatId);
        }

        //对方忙
        @Override
        public void unstablechat_busy(String fromJid, String toJid, String chatId) {
            sendUnStableChatBusy(fromJid, toJid, chatId);
        }

        //发送心跳
        @Override
        public void unstablechat_heart(String fromJid, String toJid, String chatId) {
            unstablechat_heart_(fromJid, toJid, chatId);
        }

        //立即销毁
        @Override
        public void unstablechat_destroy(String fromJid, String toJid, String chatId) throws RemoteException {
            unstablechat_destroy_(fromJid, toJid, chatId);
        }

        //接受偷窥
        @Override
        public void unstablechat_accept(String fromJid, String toJid, String chatId) {
            sendUnStableChatAccept(fromJid, toJid, chatId);
        }

        @Override
        public void unstablechat_config(String fromJid, String toJid, String chatId) {
            sendUnStableChatConfig(fromJid, toJid, chatId);
        }

    };
    /**
     * Created once by registerStatusReceiver and unregistered in onDestroy.
     */
    private UnStableChatStatusReceiver unStableChatStatusReceiver = null;


    /**
     * Exit flags filled by STOP_SERVICE and read in onDestroy. autoRestart set to true makes the
     * service start itself again instead of cleaning up.
     */
    private boolean autoRestart = true;
    private boolean clearPassword = false;
    private boolean killProcessOnExit = false;
    /**
     * Makes exitWithReason run only once.
     */
    private boolean exiting = false;

    /**
     * Handles available presences with a clean-unread or session-delete extension, each a Base64
     * protobuf holding a session id. Presences this very device sent, as in
     * onEventAsync(TextItem), are skipped by comparing the sender's local part and resource with
     * the user's. Other devices' presences zero the session's unread count or delete the session
     * on the receiver worker.
     */
    private StanzaListener cleanUnreadPresenceListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            Presence presence = (Presence) packet;
            final String from = packet.getFrom().toString();
            ChatSessionCleanUnreadPresenceExtension extension = packet.getExtension(ChatSessionCleanUnreadPresenceExtension.elementName, ChatSessionCleanUnreadPresenceExtension.namespace);

            if (extension != null) {
                //清除会话消息未读数
                AppLogger.i("AKCoreService", "clean-unread-num presence listener in,presence");
                try {
                    Akeychat.ChatSessionCleanUnreadPresence chatSessionCleanUnreadPresence = null;
                    String sessionId = null;
                    chatSessionCleanUnreadPresence = Akeychat.ChatSessionCleanUnreadPresence.parseFrom(Base64Codec.decode(extension.getProtobuf()));
                    if (chatSessionCleanUnreadPresence != null) {
                        sessionId = chatSessionCleanUnreadPresence.getSessionId();
                        AppLogger.i("AKCoreService", "clean-unread-num,sessionId:" + sessionId);
                    }

                    if (TextUtils.isEmpty(sessionId)) {
                        AppLogger.i("AKCoreService", "clean-unread-num,sessionId is null.");
                        return;
                    }
                    //本端的presence不能删除自己>=1的未读数
                    String fromOfCurrent = AppConfigManager.getInstance().getResource();
                    // A sender without a resource is never treated as this device.
                    if (from.contains("/") && from.split("@")[0].equals(currentUsername) && from.split("/")[1].equals(fromOfCurrent)) {
                        AppLogger.w("AKCoreService", "clean-unread-num,it's me do nothing");
                        return;
                    }

                    final String sessionIdFinal = sessionId;
                    MessageManager.addHandlerIntoRecver(new Job() {
                        @Override
                        public void execute() {
                            SessionInfo sessionInfo = SessionManager.getInstance().getAKSessionBySessionId(sessionIdFinal);
                            if (sessionInfo == null) {
                                AppLogger.w("AKCoreService", "session is null:" + sessionIdFinal);
                                return;
                            }
                            String with = sessionInfo.getWith();
                            SessionManager.getInstance().updateSessionUnreadCountByWith(with, 0, "" + TimeUtils.getRightTime() );
                            EventBus.getDefault().post(new StringPair(sessionInfo.getWith(), sessionInfo.getChatType()));

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                //删除会话
                SessionDeleteElement sessionDeleteElement = packet.getExtension(SessionDeleteElement.elementName, SessionDeleteElement.namespace);
                AppLogger.i("AKCoreService", "delete-session presence listener in,presence:" + sessionDeleteElement);

                if (sessionDeleteElement != null) {
                    try {
                        Akeychat.ChatSessionDeletePresence chatSessionDeletePresence = null;
                        String sessionId = null;
                        chatSessionDeletePresence = Akeychat.ChatSessionDeletePresence.parseFrom(Base64Codec.decode(sessionDeleteElement.getProtobuf()));
                        if (chatSessionDeletePresence != null) {
                            sessionId = chatSessionDeletePresence.getSessionId();
                            AppLogger.i("AKCoreService", "delete-session,sessionId:" + sessionId);
                        }

                        if (TextUtils.isEmpty(sessionId)) {
                            AppLogger.i("AKCoreService", "delete-session,sessionId is null.");
                            return;
                        }
                        //本端的presence不能删除自己会话
                        String fromOfCurrent = AppConfigManager.getInstance().getResource();
                        if (from.contains("/")) {
                            if (from.split("@")[0].equals(currentUsername) && from.split("/")[1].equals(fromOfCurrent)) {
                                AppLogger.w("AKCoreService", "delete-session,it's me do nothing");
                                return;
                            }

                        }
                        final String sessionIdFinal = sessionId;
                        MessageManager.addHandlerIntoRecver(new Job() {
                            @Override
                            public void execute() {
                                SessionInfo sessionInfo = SessionManager.getInstance().getAKSessionBySessionId(sessionIdFinal);
                                if (sessionInfo == null) {
                                    AppLogger.w("AKCoreService", "session is null:" + sessionIdFinal);
                                    return;
                                }
                                String with = sessionInfo.getWith();
                                if (!TextUtils.isEmpty(with)) {
                                    // Single-chat notifications are cleared through the contact
                                    // object, others through the with string.
                                    if ("single".equals(sessionInfo.getChatType())) {
                                        NoticeManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(with)); //单聊
                                    } else {
                                        NoticeManager.getInstance().clearIMMessageNotify(with);
                                    }
                                    MessageManager.getInstance().deleteSessionMessage(with);
                                }
                                EventBus.getDefault().post(new TextHolder());

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    };


    //删除单聊消息
    private StanzaListener deleteChatMessageListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            Presence presence = (Presence) packet;
            AppLogger.i("AKCoreService", "delete-singleChatMsg presence listener in,presence:" + presence.toString() + ",presence ID:" + presence.getStanzaId());

            // Deletes single-chat messages picked elsewhere; the Base64 protobuf gives a session
            // id and seqNos. On the receiver worker an IdListEvent goes out first. Then each
            // stored message with a listed seqNo is deleted with its attachment, and unread and
            // last-message state are adjusted. One BulkDeleteEvent lists what was removed.
            SingleChatDeleteElement chatMessageDeleteElement = packet.getExtension(SingleChatDeleteElement.elementName, SingleChatDeleteElement.namespace);
            if (chatMessageDeleteElement != null) {
                try {
                    Akeychat.ChatMessageDeletePresence chatMessageDeletePresence = null;
                    String sessionId = null;
                    List<Long> seqNos = new ArrayList<>();
                    chatMessageDeletePresence = Akeychat.ChatMessageDeletePresence.parseFrom(Base64Codec.decode(chatMessageDeleteElement.getProtobuf()));
                    if (chatMessageDeletePresence != null) {
                        sessionId = chatMessageDeletePresence.getSessionId();
                        seqNos = chatMessageDeletePresence.getSeqNosList();
                        AppLogger.i("AKCoreService", "delete-singleChatMsg,sessionId:" + sessionId + ",seqNos sizes:" + seqNos.size());
                    }

                    if (TextUtils.isEmpty(sessionId) || seqNos.size() == 0) {
                        AppLogger.i("AKCoreService", "delete-singleChatMsg,sessionId or seqNos is null.");
                        return;
                    }

                    final String sessionIdFinal = sessionId;
                    final List<Long> seqNosFinal = seqNos;
                    MessageManager.addHandlerIntoRecver(new Job() {
                        @Override
                        public void execute() {
                            EventBus.getDefault().post(new IdListEvent(sessionIdFinal, seqNosFinal));
                            SessionInfo sessionInfo = SessionManager.getInstance().getAKSessionBySessionId(sessionIdFinal);
                            if (sessionInfo == null) {
                                AppLogger.w("AKCoreService", "session is null:" + sessionIdFinal);
                                return;
                            }
                            String with = sessionInfo.getWith();
                            ChatMessage chatMessageFromDelInOneSession = SessionManager.getInstance().getLastMessage(with);
                            List<ChatMessage> bulkMsg = new ArrayList<ChatMessage>();
                            for (int i = 0; i < seqNosFinal.size(); i++) {
                                long seq = seqNosFinal.get(i);
                                ChatMessage chatMessage = MessageManager.getInstance().getOneMsgByWithAndSeqNo(with, seq);
                                if (chatMessage != null) {
                                    MessageManager.getInstance().delChatHisById(chatMessage.getId());
                                    MessageManager.getInstance().deleteChatMessageAttachment(chatMessage);//删除其附件

                                    if ("unread".equals(chatMessage.getReadStatus())) {
                                        //若删除的是未读消息则更新未读数
                                        SessionManager.getInstance().updateSessionUnreadWhenDelUnreadMsg(with);
                                    }

                                    if (chatMessage.getUniqueId().equals(chatMessageFromDelInOneSession.getUniqueId())) {
                                        //更新最后一条消息
                                        SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(chatMessage);
                                    }
                                    bulkMsg.add(chatMessage);
                                }
                            }

                            BulkDeleteEvent deleteEvent = new BulkDeleteEvent();
                            deleteEvent.messages = bulkMsg;
                            EventBusUtils.sendEvent(deleteEvent);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            AppLogger.i("AKCoreService", "delete-singleChatMsg presence listener out");

        }
    };

    // 清空所有会话
    private StanzaListener deleteAllMessageListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            Presence presence = (Presence) packet;

            final String fromJid = UserManager.getStrJid(packet.getFrom());
            // Clears every message and session except the user's cloud chat. A toast explains it
            // when the presence's sender does not end with this device's resource.
            ClearAllMessagePresenceExtension delAllMsgExtension = (ClearAllMessagePresenceExtension) presence.getExtension(ClearAllMessagePresenceExtension.elementName, ClearAllMessagePresenceExtension.namespace);
            if (delAllMsgExtension != null) {
                MessageManager.addHandlerIntoRecver(() -> {
                    AppLogger.i("AKCoreService", "receive one delete all message presence so delete all message");

                    MessageManager.getInstance().deleteAllMessageExceptAKCloud();
                    SessionManager.getInstance().clearAllSessionsExceptAkeyCloud();

                    EventBusUtils.sendEvent(new ClearMessageEvent("clear-all-msg-except-akcloud"));
                    // 清空下载列表记录
                    DownloadFileManager.getInstance().deleteDownloadRecordDirectly(AKCoreService.this);
                    if (!fromJid.endsWith(AppConfigManager.getInstance().getResource())) {
                        ToastEvent toastEvent = ToastEvent.newToastEvent(R.string.do_clear_all_msg_op_in_other_device);
                        EventBusUtils.sendEvent(toastEvent);
                    }

                });
            }

            AppLogger.i("AKCoreService", "clear all msg presence listener out");
        }
    };

    // 清空所有消息（包括密云）
    private StanzaListener cleanAllMessageListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            Presence presence = (Presence) packet;
            // Clears everything, the cloud chat included. ConnectionManager's clearAllMessages
            // flag is set for the duration and reset in finally even if the deletion throws. A
            // BackgroundSwitchEvent afterwards makes the service check the login.
            DeleteAllMessagePresence deleteAllMessagePresence = (DeleteAllMessagePresence) presence.getExtension("x", "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageincludemiyun");
            if (deleteAllMessagePresence != null) {
                MessageManager.addHandlerIntoRecver(() -> {
                    AppLogger.i("AKCoreService", "receive one delete all message presence so delete all message");
                    ConnectionManager.Companion.setClearAllMessages(true);
                    try {
                        MessageManager.getInstance().deleteAllMessageIncludeAKCloud();
                        SessionManager.getInstance().clearAllSessions();
                        EventBusUtils.sendEvent(new ClearMessageEvent("clear-all-msg-include-akcloud"));
                        //清空下载列表记录
                        DownloadFileManager.getInstance().deleteDownloadRecordDirectly(AKCoreService.this);
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.do_clear_all_msg_op_in_oss));
                        EventBusUtils.sendEvent(new ClearAllMessagesIncludeAKCloud());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ConnectionManager.Companion.setClearAllMessages(false);
                    }
                    EventBusUtils.sendEvent(new BackgroundSwitchEvent("after clear all messages cmd which is come from oss"));

                });
            }

            AppLogger.i("AKCoreService", "clear all msg presence listener out");
        }
    };

    //个人隐私信息的更新
    private StanzaListener userPrivateInfoListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            Presence presence = (Presence) packet;
            AppLogger.i("AKCoreService", "userExPrivateInfo presence listener in.");
            // Decodes the private-info presence and queues createPrivateSyncTask on the receiver
            // worker.
            String userExPrivateInfo = MessageManager.getStringProperty(presence, "presence.privateprop.update.info");
            if (!TextUtils.isEmpty(userExPrivateInfo)) {
                try {
                    Akeychat.UserPrivateSyncResponse userPrivateSyncResponse = Akeychat.UserPrivateSyncResponse.parseFrom(Base64Codec.decode(userExPrivateInfo));
                    if (userPrivateSyncResponse == null) return;
                    MessageManager.addHandlerIntoRecver(createPrivateSyncTask(userPrivateSyncResponse));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    //...listener the license info
    private StanzaListener licenseConfigListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            String licenseInfo = MessageManager.getStringProperty(packet, "presence.prop.update.license.config");
            AppLogger.i("AKCoreService", "license info changed:" + licenseInfo);
            try {
                Akeychat.LicensePresenceInfo.parseFrom(Base64Codec.decode(licenseInfo));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    // 按控制消息类型分发VoIP消息
    private StanzaListener voipMessageListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            // The five handled types match the filter in registerVoipListener.
            String msgType = MessageManager.getStringProperty(packet, "message.prop.ctrl.msgtype");
            Message message = (Message) packet;
            if ("voip_call".equals(msgType)) {
                VoIpManager.getInstance().handleVoIpInviteCallMessage(message);
            } else if ("voip_kick".equals(msgType)) {
                VoIpManager.getInstance().handleVoIPKickMessage(message);
            } else if ("voip_audio_control".equals(msgType)) {
                VoIpManager.getInstance().handleVoIPAudioCtrlMessage(message);
            } else if ("voip_video_control".equals(msgType)) {
                VoIpManager.getInstance().handleVoIPVideoCtrlMessage(message);
            } else if ("voip_audio_status".equals(msgType)) {
                VoIpManager.getInstance().handleAudioConferenceUpdateStatus(message);
            }
        }
    };

    //....create task for collect log==============
    private Job createCollectLogTask() {
        // Rebuilds the upload job from a collect request that saveCollectLog stored after a failed
        // upload. It returns null when nothing is stored or the JSON cannot be read.
        String json = AppConfigManager.getInstance().getCollect_log();
        if (json != null) {
            org.json.JSONObject object = null;
            try {
                object = new org.json.JSONObject(json);
                String start_time = object.getString("start_time");
                String end_time = object.getString("end_time");
                String collect_id = object.getString("collect_id");
                if (start_time == null || end_time == null || collect_id == null) {
                    return null;
                }
                return createCollectLogUploadTask(start_time, end_time, collect_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    //....
    private void addChatListeners() {
        // Attaches the chat, groupchat, control, receipt, group-receipt, group-event and ping
        // listeners and the outgoing reliability interceptor to the current connection, then the
        // MUC invite listener. active becomes true only when a connection existed and no call
        // threw; until then the connectivity and reconnect handlers call this again.
        try {
            XMPPConnection conn = ConnectionManager.Companion.getInstance().getConnection();
            if (conn != null) {
                conn.addSyncStanzaListener(chatMessageListener, MessageTypeFilter.CHAT);
                conn.addSyncStanzaListener(groupMessageListener, MessageTypeFilter.GROUPCHAT);
                conn.addSyncStanzaListener(ctrlMessageListener, normalMessageFilter);
                conn.addSyncStanzaListener(receiptListener, messageOrPresenceFilter);
                conn.addSyncStanzaListener(groupReceiptListener, mucStatusFilter);
                conn.addSyncStanzaListener(groupEventListener, mucRoomFilter);
                conn.addSyncStanzaListener(pingListener, acceptAllFilter);
                conn.addPacketInterceptor(reliabilityInterceptor, receiptFilter);

                addMucInviteListener(conn);
                AppLogger.i("AKCoreService", "add listener for chat manager");
                active = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 广播非稳定通话的状态
     *
     * @param callState     通话状态
     * @param callerPeerJid 对方jid
     * @param callId        通话id
     */
    public void akUnstableChatBroadcast(String callState, String callerPeerJid, String callId) {
        // The call state travels as an UnStableCallInfo under the receiver's key, sent through the
        // context set in onCreate.
        Intent local = new Intent(Constants.UNSTABLE_CHAT_CALL_STATE);
        UnStableCallInfo unStableCallInfo = new UnStableCallInfo(callerPeerJid, callState, callId);
        local.putExtra(UnStableChatStatusReceiver.callStateKey, unStableCallInfo);
        context.sendBroadcast(local);
    }

    /**
     * 发送文件和日志到七牛服务器
     *
     * @param start_time 开始收集的时间点
     * @param end_time   结束收集的时间点
     * @param collect_id 服务器需要
     */
    private Job createCollectLogUploadTask(String
                                                           start_time, String end_time, String collect_id) {
        // Outcomes of the upload: success clears the stored request, deletes the packed file and
        // reports success with the URL. A failure with a file stores the request for
        // createCollectLogTask, deletes the file and reports nothing. No file at all reports log
        // lost.
        return new SendLogFileHandler(collect_id, context, start_time, end_time, (success, filePath, resUrl) -> {
            Map<String, String> params = new HashMap<>();
            if (success) {
                AppLogger.i("AKCoreService", "upload ok resUrl success :" + resUrl);
                AppConfigManager.getInstance().saveCollect_log(null);
                FileUtils.deleteFile(filePath);
                params.put("collect_id", collect_id);
                params.put("status", "success");
                params.put("logurl", resUrl);

            } else if (filePath != null) {
                AppLogger.i("AKCoreService", "upload log to qi niu failed");
                saveCollectLog(collect_id, start_time, end_time);
                FileUtils.deleteFile(filePath);
                return;

            } else {
                AppLogger.i("AKCoreService", "no log to upload");
                params.put("collect_id", collect_id);
                params.put("status", "log lost");
            }

            uploadCollectLog(params);
        });
    }

    /**
     * 发送收集log的反馈
     */
    private void uploadCollectLog(Map<String, String> params) {
        String baseUrl = "https://" + AppConfigManager.getInstance().getServer().getAppSrvHost() + ":" + AppConfigManager.getInstance()
                .getServer().getAppSrvPort() + "/";
        OkHttpClient.Builder okHttpClientBuilder = HttpsUtils.getOkHttpClientBuilder(baseUrl, AppConfigManager.getInstance().getAccessToken(), false);
        //增加重试机制
        okHttpClientBuilder.addInterceptor(new RetryInterceptor(3));
        OkHttpClient client = okHttpClientBuilder.build();
        Retrofit build = new Retrofit.Builder().baseUrl(baseUrl).client(client) //设置okHttpClient
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build();
        LogCollectApi logCollectApi = build.create(LogCollectApi.class);
        logCollectApi.notifyResult(params).subscribeOn(Schedulers.io()).subscribe(new SafeObserver<ReturnCodeResponse>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(ReturnCodeResponse returnCodeResponse) {
                if (returnCodeResponse.returnCode != 0) {
                    JSONObject jsonObjectLog = new JSONObject();
                    jsonObjectLog.put("collect_id", params.get("collect_id"));
                    jsonObjectLog.put("status", params.get("status"));
                    jsonObjectLog.put("logurl", params.get("logurl"));
                    saveResendCollectLogNotice(jsonObjectLog.toJSONString());
                    if (ConnectionManager.Companion.getInstance().isEffective()) {
                        AppLogger.i("AKCoreService", "notify log upload, disconnection break");
                    } else {
                        try {
                            AppLogger.i("AKCoreService", "notify log upload , connection retry");
                            Thread.sleep(3000);
                            uploadCollectLog(params);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    saveResendCollectLogNotice(null);
                }
            }

            @Override
            public void onComplete() {

            }
        });

    }

    //上传log到七牛失败时，保存收集参数
    private void saveCollectLog(String collect_id, String start_time, String end_time) {
        // Stores the three collect parameters as JSON so createCollectLogTask can retry the upload
        // later.
        org.json.JSONObject jsonObjectLog = new org.json.JSONObject();
        try {
            jsonObjectLog.put("start_time", start_time);
            jsonObjectLog.put("end_time", end_time);
            jsonObjectLog.put("collect_id", collect_id);
            AppConfigManager.getInstance().saveCollect_log(jsonObjectLog.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //保存log通知后台失败的参数
    private void saveResendCollectLogNotice(String notice) {
        // Passing null clears the stored notice.
        AppConfigManager.getInstance().saveReSendCollectLogNotice(notice);
    }

    /**
     * Needs a live connection. It is called both from addChatListeners and directly once chat
     * listeners are active.
     */
    private void addMucInviteListener(XMPPConnection conn) {
        if (conn == null || groupInviteListener == null) {
            AppLogger.i("AKCoreService", "addMucInviteListener ;invitationListener is null or conn is null");
            return;
        }
        AppLogger.i("AKCoreService", "add muc invite listener");
        conn.addSyncStanzaListener(groupInviteListener, mucUserFilter);

    }

    /**
     * Attaches presenceUpdateListener to stanzas carrying presence.prop.update.info.
     */
    private void addUserPrivateInfoListener() {
        StanzaFilter filter = packet -> {
            String userExPrivateInfo = MessageManager.getStringProperty(packet, "presence.prop.update.info");
            return userExPrivateInfo != null;
        };

        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(presenceUpdateListener, filter);

    }

    /**
     * Attaches globalParamsListener to stanzas carrying presence.prop.update.global.params.
     */
    private void addGlobalParamsListener() {
        StanzaFilter filter = packet -> {
            String globalParams = MessageManager.getStringProperty(packet, "presence.prop.update.global.params");
            return globalParams != null;
        };

        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(globalParamsListener, filter);

    }

    /**
     * Passes subscribe presences and presences with a SubscribedMessageExtension, which is what
     * subscribePresenceListener relies on.
     */
    private void addSubscribeListener() {
        StanzaFilter filter = packet -> {
            if (packet instanceof Presence) {
                Presence presence = (Presence) packet;
                Presence.Type type = presence.getType();
                if (Presence.Type.subscribe == type) {
                    AppLogger.i("AKCoreService", "is subscribe ,type:" + type);
                    return true;
                } else {
                    ExtensionElement extension = packet.getExtension(SubscribedMessageExtension.ELEMENTNAME, SubscribedMessageExtension.NAMESPACE);
                    if (extension instanceof SubscribedMessageExtension) {
                        AppLogger.i("AKCoreService", "is new-subscribe ,type:" + type);
                        return true;
                    }

                }
            }
            return false;
        };

        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(subscribePresenceListener, filter);

    }

    /**
     * Passes stanzas carrying a channel subscribe extension to channelFollowListener.
     */
    private void addFollowPresenceListener() {
        StanzaFilter filter = packet -> {
            ExtensionElement channelExtension = packet.getExtension(ChannelSubscribeExtension.elementName, ChannelSubscribeExtension.namespace);
            if (channelExtension instanceof ChannelSubscribeExtension) {
                return true;
            }
            return false;
        };

        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(channelFollowListener, filter);


    }

    /**
     * Passes stanzas carrying a bot subscribe extension to botFollowListener.
     */
    private void addBotFollowListener() {
        StanzaFilter filter = packet -> {
            ExtensionElement botExtension = packet.getExtension(BotSubscribeExtension.elementName, BotSubscribeExtension.namespace);
            if (botExtension instanceof BotSubscribeExtension) {
                return true;
            }
            return false;
        };

        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(botFollowListener, filter);


    }
    long timestamp;
    AtomicReference<ReOperationWorker> workerRef = new AtomicReference<>();

    /**
     * Called from onEventAsync(FlagEvent). It checks the connection once; each register method
     * then reads the connection again and attaches one listener with its filter.
     */
    private void registerListeners() {
        if (ConnectionManager.Companion.getInstance().getConnection() != null) {
            addSubscribeListener();
            addFollowPresenceListener();
            registerChannelUnfollowListener();
            addUserPrivateInfoListener();
            addGlobalParamsListener();
            registerAvailabilityPresenceListener();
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
     * Passes stanzas whose top-message confirm extension is of the expected class.
     */
    private void registerTopMsgConfirmListener() {
        StanzaFilter stanzaFilter = stanza ->
                stanza.getExtension(
                        GroupTopMessageConfirmPresenceExtension.ELEMENTNAME,
                        GroupTopMessageConfirmPresenceExtension.NAMESPACE)
                instanceof
                        GroupTopMessageConfirmPresenceExtension;
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(topMsgConfirmListener,stanzaFilter);
    }


    /**
     * Passes stanzas whose attention extension is of the expected class.
     */
    private void registerAttentionModifyListener() {
        StanzaFilter stanzaFilter = stanza -> stanza.getExtension(AttentionPresenceExtension.elementName,AttentionPresenceExtension.namespace) instanceof AttentionPresenceExtension;
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(attentionModifyListener,stanzaFilter);
    }
    /**
     * The unfollow and update filters below all work the same way: the extension must be present
     * and of the casted class.
     */
    private void registerChannelUnfollowListener() {
        StanzaFilter stanzaFilter = stanza -> {
            return stanza.getExtension(
                    UnfollowChannelPresence.ELEMENT_NAME,
                    UnfollowChannelPresence.NAMESPACE) instanceof UnfollowChannelPresence;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(channelUnfollowListener,stanzaFilter);
    }

    private void registerBotUnfollowListener() {
        StanzaFilter stanzaFilter = stanza -> {
            return stanza.getExtension(
                    UnfollowBotPresence.ELEMENT_NAME,
                    UnfollowBotPresence.NAMESPACE) instanceof UnfollowBotPresence;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(botUnfollowListener,stanzaFilter);
    }

    private void registerBotUpdatePresenceListener() {
        StanzaFilter stanzaFilter = stanza -> {
            return stanza.getExtension(
                    UpdateBotPresence.ELEMENT_NAME,
                    UpdateBotPresence.NAMESPACE) instanceof UpdateBotPresence;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(botUpdatePresenceListener,stanzaFilter);
    }

    /**
     * Feeds presenceListener with both available and unavailable presences.
     */
    private void registerAvailabilityPresenceListener() {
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
     * Called when the user's friend request was accepted. The roster is scanned for the authorizer
     * by local part: a both entry that is already a contact just completes the wait_accept notice,
     * a from entry means the friendship is complete, and a to entry makes the user send subscribed
     * back. A missing roster skips everything and returns 0.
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
            if (!toLocalPart(authorizer).equals(toLocalPart(jid))) {
                continue;
            }

            // A both entry not yet in the contacts falls through to later entries; entries of
            // other types are skipped as well.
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
            } else if (!RosterPacket.ItemType.from.equals(entry.getType())) {
                continue;
            } else {
                type_from = true;
            }
            break;
        }

        NoticeManager instance = NoticeManager.getInstance();
        List<Notice> notices;
        if (authorizer.contains("@")) {
            notices = instance.getNoticeByWith(authorizer);
        } else {
            notices = instance.getNoticeByWith(StringUtils2.getJidByName(authorizer));
        }

        if (type_from) {
            AppLogger.i("AKCoreService", "recv add friend confirm from " + authorizer + " when type is From, directly successful");

            if (notices == null || notices.size() == 0) {
                // No notice exists yet: a read, complete add-friend notice is built from the
                // authorizer's user info and broadcast only if the save did not return -1.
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
            try {
                UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, authorizer);
            } catch (Exception e) {
                e.printStackTrace();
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
     * Text before the first @, or the whole key; name@host gives name.
     */
    private String toLocalPart(String key) {
        if (key.contains("@")) {
            return key.split("@")[0];
        } else {
            return key;
        }
    }

    /**
     * Handles an incoming friend request according to the roster entry for the sender. With to,
     * the user already subscribed to this person, so subscribed is sent back, the stranger becomes
     * a contact and the notice is completed. With from, the request notice is refreshed or
     * created. With neither, the outcome depends on the existing notice's status. A FromEvent is
     * posted at the end.
     */
    private int handleAddFriendRequest(Stanza packet) {
        Presence presencePacket = (Presence) packet;
        String content = presencePacket.getStatus();
        AppLogger.i("AKCoreService", "add friend tips:" + content);
        AppLogger.i("AKCoreService", "add friend packet:" + packet.toString());

        boolean type_to = false;
        boolean type_from = false;
        String fromJid = MessageManager.getJid(packet, true);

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
            } else if (RosterPacket.ItemType.from.equals(entry.getType())) {
                type_from = true;
                break;
            }
        }
        NoticeManager instance = NoticeManager.getInstance();
        List<Notice> notices;
        if (fromJid.contains("@")) {
            notices = instance.getNoticeByWith(fromJid);
        } else {
            // A bare user name is extended with the app server host before the notice lookup.
            notices = instance.getNoticeByWith(fromJid + "@" + AppConfigManager.getInstance().getServer().getAppSrvHost());
        }
        AppLogger.i("AKCoreService", "isToType: " + type_to + " ,isFromType: " + type_from + " ,notices size :" + notices.size());
        if (type_to) {
            AppLogger.e("AKCoreService", "recv add friend request from " + fromJid + " when type is To");
            try {
                UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, UserManager.getStrJid(packet.getFrom()));
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w("AKCoreService", "send subscribed failed");
            }

            String with = fromJid.split("@")[0];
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
                instance.newNoticeCreate(fromJid, content);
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
            if (notices.size() == 0) {
                AppLogger.i("AKCoreService", "there are nothing notices");
                instance.newFriendAddRequestNotice(UserManager.getStrJid(packet.getFrom()), content);
            } else {
                AppLogger.i("AKCoreService", "there is a notice");
                Notice notice = notices.get(0);
                Intent intent = new Intent();
                intent.setAction(Constants.ROSTER_SUBSCRIBE);
                intent.putExtra("aim_notify", notice);

                // add_request: a visible notice is refreshed, and a hidden one is recreated
                // through newFriendAddRequestNoticeUpdate. wait_accept: both sides asked, so
                // subscribed is sent and the notice completed. Any other status: the old notice is
                // replaced by a new request notice.
                if (notice.getStatus().equals("add_request")) {
                    AppLogger.i("AKCoreService", "recv more add friend requests from " + packet.getFrom());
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
                        e.printStackTrace();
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

        EventBusUtils.sendEvent(new FromEvent());
        return 0;
    }


    /**
     * 添加流文件文件夹
     */
    private void createUserDirs() {
        // Creates the current user's video, image, audio, file and temp directories, skipping any
        // path that comes back empty.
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

    private boolean isShowing = false;

    /**
     * Runs on the login worker. If the connection is already effective, doLogin is cleared and
     * nothing else happens. A known server, or an automatic login (type 3), goes straight to
     * checkLoginPrecondition while a discovery refreshes the stored server info in the background.
     * Otherwise discovery runs first, and its result decides whether to log in.
     */
    private void login(int loginType){
        AppLogger.i("AKCoreService","login,thread:" +
                Thread.currentThread().getName());
        if(ConnectionManager.Companion.getInstance().isEffective()){
            AppLogger.w("AKCoreService","is effective do not continue");
            ConnectionManager.Companion.getInstance().setDoLogin(false);
            return;
        }

        //服务器是否可用
        ServerConfig mServer = AppConfigManager.getInstance().getServer();
        boolean isAutoLogin = 3 == loginType;
        if(mServer != null && mServer.isEffective() || isAutoLogin){
            AppLogger.i("AKCoreService","server address is "
                    +" available or is auto login we login directly,is auto login:" + isAutoLogin);
            checkLoginPrecondition(loginType);
            io.reactivex.Observable<ServerConfig> observable = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(),
                                                                                                    false,false);
            // The background refresh only stores the discovered server; it does not affect the
            // login already started.
            if(observable != null){
                observable.observeOn(Schedulers.io()).subscribe(new SafeObserver<ServerConfig>() {
                    @Override
                    public void onNext(ServerConfig serverConfig) {
                        AppConfigManager.getInstance().setAndSaveServerInfo(serverConfig);
                    }
                });
            }
            return;
        }
        AppLogger.i("AKCoreService","server address is not available,query and parse.");
        io.reactivex.Observable<ServerConfig> observable = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(),
                false,false);
        try {
            // Without a discovery observable, the only step is to report 911 if the stored server
            // is not effective.
            if (observable == null) {
                checkServerAvailable();
            } else {
                observable.subscribe(new SafeObserver<ServerConfig>() {
                    @Override
                    public void onComplete() {
                        AppLogger.i("AKCoreService", "discover complete");
                    }

                    // Maps the discovery error to a message. For timeouts, refused connections and
                    // HTTP errors, a stored server is marked effective and the login is tried
                    // anyway. Otherwise a LoginResult goes out with the exception's own code, or
                    // 911.
                    @Override
                    public void onError(Throwable e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        ConnectionManager.Companion.getInstance().setDoLogin(false);
                        String strError = null;
                        int strErrorId = -1;
                        int code = -1;
                        boolean isSocketTimeout = false;
                        if (e instanceof DiscoverException) {
                            DiscoverException dException = (DiscoverException) e;
                            if (dException.mCode == DiscoverException.HAS_NOT_CHOOSE_ENTERPRISE) {
                                strErrorId = R.string.pls_choose_a_server;
                            } else {
                                strErrorId = R.string.unkown_error;
                            }
                        } else if (e instanceof SocketTimeoutException) {
                            strErrorId = R.string.discover_server_unavailable;
                            isSocketTimeout = true;
                        } else if (e instanceof ConnectException) {
                            strErrorId = R.string.discover_server_unavailable;
                            isSocketTimeout = true;
                        } else if(e instanceof UnknownHostException) {
                            strErrorId = R.string.please_check_your_network_configure;
                        } else if (e instanceof SSLHandshakeException) {
                            String message = ((SSLHandshakeException) e).getMessage();
                            if (!TextUtils.isEmpty(message) && message.contains("invalid date of")) {
                                strErrorId = R.string.certificate_invalid_data;
                            } else {
                                strErrorId = R.string.ssl_handshake_failed;
                            }

                        } else if (e instanceof AKStrException) {
                            strError = ((AKStrException) e).des;
                            code = ((AKStrException) e).errorCode;
                        } else if (e instanceof HttpException) {
                            strErrorId = R.string.discover_server_unavailable;
                            isSocketTimeout = true;
                        } else {
                            strErrorId = R.string.unkown_error;
                        }

                        //服务器不可用,可能是由于断网等不确定原因导致的.此时直接进入下面语句,会进行尝试联网.
                        if (isSocketTimeout) {
                            ServerConfig server = AppConfigManager.getInstance().getServer();
                            AppLogger.w("AKCoreService", "socket time out:" + server);
                            if (server != null) {
                                server.setEffective(true);
                                checkLoginPrecondition(loginType);
                                return;
                            }
                        }
                        if (TextUtils.isEmpty(strError)) {
                            strError = getString(strErrorId);
                        }
                        if (code == -1) {
                            code = 911;
                        }

                        EventBusUtils.sendEvent(new LoginResult(code, strError));
                        AppLogger.w("AKCoreService", "discover failed");
                    }

                    @Override
                    public void onNext(ServerConfig value) {
                        AppLogger.i("AKCoreService", "on next-discover");
                        if (value != null && value.isEffective()) {
                            AppConfigManager.getInstance().getmLoginCfg().setServer(value);
                            checkLoginPrecondition(loginType);
                            return;
                        } else {
                            checkServerAvailable();
                        }
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
            checkServerAvailable();
        }

    }

    /**
     * Sends again a result notice stored after a failed report; unreadable JSON is dropped.
     */
    private void resendCollectLog(){
        String resendNotice = AppConfigManager.getInstance().getReSendCollectLogNotice();
        if(resendNotice != null){
            JSONObject jsonObject ;

            try{
                jsonObject =JSONObject.parseObject(resendNotice);
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            Map<String,String> collectLogInfo = new HashMap<>();
            collectLogInfo.put("collect_id",jsonObject.getString("collect_id"));
            collectLogInfo.put("status",jsonObject.getString("status"));
            collectLogInfo.put("logurl",jsonObject.getString("logurl"));
            uploadCollectLog(collectLogInfo);
        }

    }

    /**
     * Queues an automatic login (type 3) only if no login is running, the app is in the foreground
     * or exempt from battery optimization, the connection is not already effective, and a password
     * is stored. reason is used only in logs.
     */
    private void reconnectIfNeeded(String reason){
        if (ConnectionManager.Companion.getInstance().isDoLogin()) {
            AppLogger.w("AKCoreService", "is login give up reconnect :" + reason);
            return;
        }
        if(AKApplication.inBackground){
            if(!AkeyChatUtils.isIgnoringBatteryOptimizations()){
                AppLogger.w("AKCoreService","app run background-stop re-connect");
                return;
            }
            AppLogger.i("AKCoreService","ignore battery optimize so reconnect");
        }
        if (ConnectionManager.Companion.getInstance().isEffective()) {
            AppLogger.w("AKCoreService", "xmpp connection is ok,do not reconnect:" + reason);
            return;
        }
        AppLogger.i("AKCoreService", "start reconnect thread in-" + reason);

        if (TextUtils.isEmpty(AppConfigManager.getInstance().getPassword())) {
            AppLogger.w("AKCoreService", "pwd is null stop reconnect");
            return;
        }
        executeLoginTask(3);

    }

    /**
     * In the background it refuses only when login failures have overflowed and the app is not
     * exempt from battery optimization. doLogin is set before queuing, so a second call is logged
     * and dropped. The worker also refuses a second task while one is still waiting.
     */
    private void executeLoginTask(int loginType) {
        if(AKApplication.inBackground){
            if(ConnectionManager.Companion.getInstance().isFailedTimesOverflow()
                    && !AkeyChatUtils.isIgnoringBatteryOptimizations()) {
                AppLogger.w("AKCoreService", "app run background and do not ignore battery optimization stop re-connect");
                return;
            }
            AppLogger.w("AKCoreService","app run bg we still allow it reconnect");
        }
        ReOperationWorker worker = activeTask.get();
        if (worker == null) {
            worker = new ReOperationWorker();
            worker.initilize("login-W-"+worker.hashCode());
            activeTask.set(worker);
        }
        AppLogger.i("AKCoreService", "executeLoginTask,thread:" +
                Thread.currentThread().getName() + ",login-type:" + loginType);
        if (!ConnectionManager.Companion.getInstance().isDoLogin()) {
            final int finalLoginType = loginType;
            ConnectionManager.Companion.getInstance().setDoLogin(true);
            if (worker.isWorkerEmpty()) {
                worker.addHandler(() -> login(finalLoginType));
            } else {
                AppLogger.w("AKCoreService", "there is a login task do not add it repeat");
            }
        } else {
            AppLogger.w("AKCoreService",  "other br ,do not login,is logining");
        }
    }

    /**
     * Returns true when AkeyChatUtils reports a blocking environment; the code is then stored, the
     * LoginResult posted and the connection destroyed. A null result means no problem.
     */
    private boolean checkEnvironment(){
        LoginResult loginResult = AkeyChatUtils.getEnvironmentDetectResult(this);
        if(loginResult == null){
            return false;
        }
        ConnectionManager.Companion.setmLoginCode(loginResult.code);
        EventBusUtils.sendEvent(loginResult);
        ConnectionManager.Companion.getInstance().destroy();
        return true;
    }

    /**
     * Runs the actual connect. Type 2 is the manual login and refreshes the saved-password
     * validity; other types stop with 441 when the saved password is invalid. Stored login codes
     * can forbid the attempt. Otherwise the connection listener is replaced and reconnect is
     * called with whether the login is manual.
     */
    @SuppressLint("CheckResult")
    private void startLogin(int loginType){
        AppLogger.i("AKCoreService","start login progress,current thread:" + Thread.currentThread().getName());
        AppConfigManager.getInstance().loadSimpleData();

        if (loginType == 2) {
            int validDate = AppConfigManager.getInstance().getPwdSaveValidDate();
            if (validDate > 0) {
                AppConfigManager.getInstance().updatePwdSaveValidDate(validDate).subscribeOn(Schedulers.io()).subscribe();
            }
        } else if (AppConfigManager.getInstance().isPwdInvalid()) {
            AppLogger.i("AKCoreService", "pwd invalid do not auto login");
            AppConfigManager.getInstance().clearPwdInSharedPref();
            ConnectionManager.Companion.getInstance().setDoLogin(false);
            EventBusUtils.sendEvent(new LoginResult(441,getString(R.string.pwd_invalid)));
            return;
        }

        //检查环境
        boolean forbidden = checkEnvironment();
        int loginCode = ConnectionManager.getLoginCode();
        // Code 902 blocks every login type.
        forbidden |= 902 == loginCode;
        if(forbidden){
            AppLogger.w("AKCoreService","forbidden go on:"+loginCode);
            return;
        }
        // Because | binds tighter than &&, the listed codes block only when loginType is not 2.
        // Code 401 stops an automatic login (type 3), but a manual login (type 2) goes ahead.
        forbidden |= 903 == loginCode | 403 == loginCode | 900 == loginCode | 901 == loginCode | 483 == loginCode |
                401 == loginCode | 13 == loginCode |
                814 == loginCode|815 == loginCode|816 == loginCode |
                12 == loginCode && loginType != 2;
        if(forbidden){
            AppLogger.w("AKCoreService","for login code is:"+loginCode+",forbidden login");
            ConnectionManager.Companion.getInstance().setDoLogin(false);
            return;
        }
        lastLoginMillis=System.currentTimeMillis();

        ConnectionManager connectionManager = ConnectionManager.Companion.getInstance();
        // Earlier connection listeners are removed before the new one is registered.
        connectionManager.unregisterConnectionChangeListeners();
        connectionManager.registerConnectionChangeListener(new ConnectionListener());

        // Each failure counts toward the failed-login total and clears doLogin. The wait before a
        // retry is 200 ms in the foreground and 5000 ms in the background.
        try {
            ConnectionManager.Companion.getInstance().reconnect(loginType == 2);
        }catch (Exception e){
            AppLogger.i("AKCoreService","login - exception");

            ConnectionManager.Companion.getInstance().increaseLoginFailedTimes();
            e.printStackTrace();
            ConnectionManager.Companion.getInstance().setDoLogin(false);
            boolean hadLogined = AKApplication.isAppHadLogin();
            long makeWaitTime = 200L;
            if (AKApplication.inBackground) {
                makeWaitTime = 5000L;
            }
            // No response: the user goes offline, a reconnect is tried if the app had logged in
            // before, and 502 is reported.
            if(e instanceof SmackException.NoResponseException){
                sleepQuietly(makeWaitTime);

                AppConfigManager.getInstance().setOnline(false);
                if (hadLogined) {
                    reconnectIfNeeded("xmpp_reconnect");
                }
                EventBusUtils.sendEvent(new LoginResult(502, getString(R.string.bad_network_environment)));

            } else if (e instanceof CertificateException) {
                // Storing 483 makes later automatic logins stop in the forbidden-code check; only
                // a manual login passes it.
                ConnectionManager.Companion.setmLoginCode(483);
                EventBusUtils.sendEvent(new LoginResult(483, getString(R.string.certificate_verify_failed)));

            } else if (e instanceof  SocketTimeoutException) {
                // The timeout code is stored and reported with a hint to check the network.
                ConnectionManager.Companion.setmLoginCode(914);;
                EventBusUtils.sendEvent(new LoginResult(914, getString(R.string.please_check_your_network_configure)));
            } else if (e instanceof LoginException) {

                String errorText = StringUtils2.getStrByResId(R.string.pls_repeat_choose_server);
                EventBusUtils.sendEvent(new LoginResult(301, errorText));
            } else if (e instanceof SmackException.ConnectionException || e instanceof  SSLHandshakeException) {
                // With a physical network, 405 is reported and a reconnect follows the wait.
                // Without one, only 913 is reported.
                String errorText = StringUtils2.getStrByResId(R.string.net_con_unstable);
                //1.检查网络
                if(AkeyChatUtils.isNetWorkAvailableInPhysical()) {
                    EventBusUtils.sendEvent(new LoginResult(405, errorText));
                    sleepQuietly(makeWaitTime);
                    reconnectIfNeeded("xmpp_reconnect");
                }else {
                    EventBusUtils.sendEvent(new LoginResult(913, errorText));
                    AppLogger.w("AKCoreService","network is unavailable");

                }

            } else if (!(e instanceof AKLoginException)){
                // AKLoginException posts nothing here; any other exception reports -1.
                EventBusUtils.sendEvent(new LoginResult(-1, getString(R.string.unrecoverable_error)));
            }

        }
        // When the clock is not confirmed against internet time, the time recorder is initialised
        // on an io thread and the user directories are created there.
        if(!TimeUtils.isInternetTimeRight()){
            io.reactivex.Observable.timer(0,TimeUnit.MILLISECONDS,Schedulers.io()).subscribe(t -> {
                try {
                    TimeUtils.initTimeRecorder();
                } catch (InterruptedException error) {
                    AppLogger.w("AKCoreService","timer init is interrupted");
                }
                createUserDirs();
            });
        }
    }

    /**
     * Starts an outgoing unstable chat. The UI gets callstate_calling and the invite is queued.
     * Once onCreate has created the handler, two checker threads watch for 30 s without an answer.
     */
    private void makeUnStableChatCall(String fromJid,String toJid,String chatID){
        AppLogger.i("AKCoreService", "make_unstablechat_call_ >");
        Message message = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatID,toJid,fromJid,"launch_unstablechat_in");
        if (message != null) {
            AppLogger.i("AKCoreService", "make_unstablechat_call_ ===");
            Intent intent = new Intent(Constants.ACTION_UNSTABLE_CHAT_STATUS);
            UnStableCallInfo unStableCallInfo = new UnStableCallInfo(toJid,"callstate_calling",chatID);
            intent.putExtra(UnStableChatStatusReceiver.callStateKey, unStableCallInfo);
            sendBroadcast(intent);
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(message));
            if (handler != null) {
                new Thread(new InviteTimeoutChecker(fromJid, toJid, chatID)).start();
                new Thread(new AcceptTimeoutChecker(fromJid, toJid, chatID)).start();
            }
        }
        AppLogger.i("AKCoreService", "make_unstablechat_call_ <");
    }

    /**
     * Also cancels reliability tracking for the chat id.
     */
    private void sendUnStableChatHangup(String fromJid,String toJid,final String chatID) {
        AppLogger.i("AKCoreService", "unstablechat_hangup_ >");
        Message message = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatID,toJid,fromJid,"launch_unstablechat_cancle");
        if (message != null) {
            AppLogger.i("AKCoreService", "unstablechat_hangup_ =====");
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(message));
            MessageReliabilityWorker.getInstance().cancelSYSReliability(chatID);
        }
        AppLogger.i("AKCoreService", "unstablechat_hangup_ <");
    }

    /**
     * Marks no heartbeat as received before replying busy.
     */
    private void sendUnStableChatBusy(final String from,final String to,final String chatID) {
        Message message = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatID,to,from,"launch_unstablechat_busy");
        if (message != null) {
            UnStableManager.getIntance().setRecvHeart(false);
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(message));
        }
    }

    /**
     * Used by the AIDL stub and by the accept branch, which sends a first heartbeat right after
     * acceptance.
     */
    public void unstablechat_heart_(final String fromjid,final String tojid,final String chatId){
        Message heart = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatId,tojid,fromjid,"unstablechat_heart");
        if (heart != null) {
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(heart));
        }
    }

    /**
     * Tells the peer to destroy the chat; the peer handles it in the destroy_unstatblechat_in
     * branch.
     */
    public void unstablechat_destroy_(final String fromjid,final String tojid,final String chatId) {
        Message msg = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatId,tojid,fromjid,"destroy_unstatblechat_in");
        if (msg!=null) {
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(msg));
        }
    }

    private void sendUnStableChatAccept(String from,String to,final String chatID) {
        Message message = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatID,to,from,"launch_unstablechat_accept");
        if (message != null) {
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(message));
        }
    }

    /**
     * Carries the local destroy time; the receiving side parses it in the
     * launch_unstablechat_config branch.
     */
    private void sendUnStableChatConfig(String from,String to,final String chatID) {
        Message message = UnStableManager.getIntance().getUnStableChatCtrlMessage(chatID,to,from,"launch_unstablechat_config");
        if (message != null) {
            MessageManager.addProperty(message,"message.unstable.destroytime", UnStableManager.getIntance().getmSendSetTime());
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(message));
        }
    }
    /**
     * Registered only once, and only for ACTION_UNSTABLE_CHAT_STATUS, the action
     * makeUnStableChatCall broadcasts.
     */
    private void registerStatusReceiver() {
        if (unStableChatStatusReceiver == null) {
            unStableChatStatusReceiver = new UnStableChatStatusReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Constants.ACTION_UNSTABLE_CHAT_STATUS);
            context.registerReceiver(unStableChatStatusReceiver, filter);
        }
    }

    private void unregisterStatusReceiver() {
        if (unStableChatStatusReceiver != null) {
            context.unregisterReceiver(unStableChatStatusReceiver);
        }
    }

    /**
     * Bound clients get the AIDL stub for call control.
     */
    @Override
    public IBinder onBind(Intent intent){
        AppLogger.i("AKCoreService", "onBind");
        return coreServiceStub;
    }

    /**
     * Order matters here. The message workers exist before anything queues. context and the
     * main-thread handler are set before listeners or broadcasts use them. doLogin is cleared so
     * autoLogin may start. The receivers and EventBus are registered before autoLogin runs.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        AppLogger.i("AKCoreService", "core service create ");
        autoRestart = true;
        MessageManager.initWorker();
        
        context = this;
        ConnectionManager.Companion.getInstance().setDoLogin(false);
        handler = new Handler();
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        localFilter.addAction(restartLoginAction);
        localFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//3:网络的广播断开或连接
        localFilter.addAction(Constants.STOP_SERVICE);
        localFilter.addAction(Constants.ACTION_RECONNECT_STATE);
        localFilter.addAction(Constants.RECEIPTS_READ);
        localFilter.addAction(Constants.REMOTE_DESTROY);
        localFilter.addAction(Constants.BUCK_REMOTE_DESTROY);
        localFilter.addAction(Constants.RECEIPTS_DESTROYED);
        localFilter.addAction(Constants.IMMESSAGE_SEND_FILE);
        localFilter.addAction(Constants.IMMESSAGE_SEND_MESSAGE);
        localFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        localFilter.addAction(ABKeySettingActivity.UPDATE_BINDED_ACTION);
        localFilter.addAction(Constants.GROUP_UPDATE);
        localFilter.addAction(Constants.SHOW_TOAST_ACTION);
        localFilter.addAction(Constants.DELETE_SESSION_HOME_ACTION);
        localFilter.addAction(Constants.DELETE_CONTACT_MSG_ACTION);
        localFilter.addAction(Constants.SESSION_DELETE_RECEIPT_ACTION);
        localFilter.addAction(Constants.JID_DELETE_RECEIPT_ACTION);
        localFilter.addAction(Constants.ROOM_DESTROY_RECEIPT_ACTION);
        localFilter.addAction(Constants.STOP_ASIM_APP_ACTION);
        localFilter.addAction(Constants.DELETE_ALL_CIPHER_MSG_ACTION);
        registerReceiver(coreServiceReceiver,localFilter);


        // AKeyManager is initialised on the sender worker, off the main thread.
        MessageManager.addHandlerIntoSender(() -> AKeyManager.getInstance().init());
        registerStatusReceiver();
        registerEventBus();
        //自动登录
        autoLogin();
    }

    /**
     * Logs in with type 3 when a user name and password are stored, no login is running and the
     * user is not online. In the background this happens only when the app is exempt from battery
     * optimization.
     */
    private void autoLogin() {
        String name = AppConfigManager.getInstance().getUsername();
        String psd = AppConfigManager.getInstance().getPassword();
        boolean isNull = TextUtils.isEmpty(name);
        boolean psdEmpty = TextUtils.isEmpty(psd);
        AppLogger.i("AKCoreService", "auto re-login + empty name :" + isNull + " empty psd :" + psdEmpty);
        if (AKApplication.inBackground) {
            if(!AkeyChatUtils.isIgnoringBatteryOptimizations()){
                AppLogger.w("AKCoreService","app run background do not auto login");
                return;
            }else {
                AppLogger.i("AKCoreService","run bg but user ignore battery so we connect");
            }
        }
        if(!isNull && !psdEmpty && !ConnectionManager.Companion.getInstance().isDoLogin() && !AppConfigManager.getInstance().isOnline()){
            AppLogger.i("AKCoreService","user name and pwd is not null so login now");
            executeLoginTask(3);
        }else{
            AppLogger.i("AKCoreService","can not auto re-login");
        }
    }

    /**
     * Built from Constants.ACTION_SUFFIX, unlike imRightAction, which uses Constants.PID.
     */
    public static final String CORE_SERVICE_ACTION = "asimCoreService.imright.action_" + Constants.ACTION_SUFFIX;
    private boolean clearName = false;

    /**
     * Hangs up an unstable chat call that has not been accepted within 30 seconds.
     */
    class CheckAcceptOutTimeRunnable implements Runnable {
        private String fromJid;
        private String toJid;
        private String chatId;

        private CheckAcceptOutTimeRunnable(String fromJid, String toJid, String chatId) {
            this.fromJid = fromJid;
            this.toJid = toJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(30000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Same test as AcceptTimeoutChecker: the same chat id ignoring case, still active and
            // not accepted.
            if (chatId.equalsIgnoreCase(UnStableManager.getIntance().getmActiveUnstableChatID())
                    && UnStableManager.getIntance().hasActiveUnstableChat(fromJid, toJid)
                    && !UnStableManager.getIntance().isAccepted()) {
                UnStableManager.getIntance().setmActiveUnstableChatID(null);
                AKCoreService.this.akUnstableChatBroadcast("callstate_recvring_outtime", toJid, chatId);
                AKCoreService.this.sendUnStableChatHangup(fromJid, toJid, chatId);
            } else {
                AppLogger.i("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }

    /**
     * Wakes KeepLiveReceiver every 1000 * 60 * 5 ms, that is 300000 ms or 5 minutes, on the
     * elapsed-realtime clock, first firing one interval from now. From API 23 an idle-allowed
     * alarm is also set for that first time.
     */
    private void scheduleKeepLiveAlarm() {
        AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alm == null) {
            AppLogger.w("AKCoreService", "alar mgr is null");
            return;
        }
        Intent intent = new Intent(getApplicationContext(), KeepLiveReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int interval = 1000 * 60 * 5;
        long elapsedSecs = SystemClock.elapsedRealtime() + interval;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedSecs, pi);
        }
        alm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedSecs, interval, pi);
    }

    /**
     * Every start posts a BackgroundSwitchEvent so onEventBackgroundThread can reconnect if
     * needed. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.i("AKCoreService", "service start");
        BackgroundSwitchEvent event = new BackgroundSwitchEvent("start-check-login-in-on-start-service");
        EventBusUtils.sendEvent(event);
        return START_STICKY;

    }


    /**
     * onDestroy方法
     */
    @Override
    @SuppressLint("CheckResult")
    public void onDestroy() {
        // Unregisters the receivers and EventBus, stops the login worker, and cancels
        // notifications and the keep-alive alarm. What happens next depends on autoRestart.
        super.onDestroy();
        AppLogger.i("AKCoreService", "onDestroy");
        unregisterStatusReceiver();
        unregisterEventBus();
        ReOperationWorker task = activeTask.get();
        if (task != null) {
            task.destroy();
        }
        NoticeManager.getInstance().clearAllMessageNotify();
        unregisterReceiver(coreServiceReceiver);
        Intent intent = new Intent(getApplicationContext(), KeepLiveReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alm != null) {
            alm.cancel(pi);
        }
        // With autoRestart, the service starts itself again with launch-mode auto_login, except in
        // the background on API 26 and up, where such starts are restricted. Without it, the
        // STOP_SERVICE flags decide what user data is wiped, and the process is killed on an io
        // thread if that was asked.
        if (autoRestart) {
            if (AKApplication.inBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppLogger.w("AKCoreService", "run bg do not start service");
            } else {
                Intent localIntent = new Intent(this, AKCoreService.class);
                localIntent.putExtra("launch-mode", "auto_login");
                try {
                    startService(localIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else {

            AppLogger.i("AKCoreService", "clear name:" + clearName + ",clear pwd:" + clearPassword + ",needKillPro:" + killProcessOnExit + ",need clear data:" + started);
            //删除路径资料
            if (started) {
                // Clear-data removes the user's root folder, the encrypted database and the
                // download folder, then logs whether the paths still exist.
                String path = FileUtils.getUserRootPath();
                AppLogger.i("AKCoreService", "delete file path:" + path);
                FileUtils.deleteFile(path);

                File encryptedFile = ChatConfig.getEncryptedDatabasePath(this, AppConfigManager.getInstance().getUsername());
                FileUtils.deleteFile(encryptedFile);

                FileUtils.deleteFile(FileUtils.getDownloadPath(this));

                AppLogger.w("AKCoreService", "after delete folder,ret:" + FileUtils.checkPathValid(path));
                boolean encryETBoo = FileUtils.checkPathValid(encryptedFile.getAbsolutePath());

                AppLogger.w("AKCoreService", "after delete db-file:" + encryptedFile.getAbsolutePath() + ",ret:" + encryETBoo);
            }
            if (clearName) {
                AppConfigManager.getInstance().setUsername(null);
                AppConfigManager.getInstance().setCountryCode(null);
            }
            if (clearPassword) {
                AppConfigManager.getInstance().setPassword(null);
                AkeyChatUtils.cancelConnectivityJobScheduler();
            }
            AppConfigManager.getInstance().saveCollect_log(null);
            AppConfigManager.getInstance().saveReSendCollectLogNotice(null);
            AppConfigManager.getInstance().saveLoginConfig();
            Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> {
                if (killProcessOnExit) {// 是否需要杀掉进程
                    stopForeground(true);
                    BadgeManager.getSingleton().clearBadge(context);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }
    }

    /**
     * Sent through the context set in onCreate.
     */
    public void sendAKBroadcast(String action) {
        Intent it = new Intent(action);
        this.context.sendBroadcast(it);
    }


    private void showToastById(int resId, int type) {
        showToast(getString(resId), type);
    }

    private void showToastText(String des) {
        showToast(des, Toast.LENGTH_SHORT);
    }

    /**
     * <p>显示消息 Toast 消息提示
     *
     * @param var      要显示的字符串信息
     * @param duration 显示的时间长度
     */
    public void showToast(String var, int duration) {
        // Toasts are suppressed while the app is in the background.
        if (AKApplication.inBackground) {
            AppLogger.w("AKCoreService", "app run bg we do not toast:" + var);
            return;
        }
        Toast.makeText(context, var, duration).show();
    }

    /**
     * Runs r on the main thread after the delay. It is a no-op before onCreate.
     */
    public void asimCoreServicePostRunner(Runnable r, long delayMillis) {
        if (handler != null) {
            handler.postDelayed(r, delayMillis);
        }
    }

    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * <p>系统退出
     *
     * @param reason
     */
    private void exitWithReason(String reason, int resid, int pid) {
        // Runs once; later calls return. After a toast it waits 2000 ms on an io thread, asks the
        // service to stop, then kills the given pid, or this process when pid is -1.
        if (exiting) {
            return;
        }
        exiting = true;
        if ("unknown".equals(reason)) {
            this.showToastById(R.string.unknow_error_asim_will_exit, Toast.LENGTH_LONG);
        } else if ("conflict".equals(reason)) {
            this.showToastById(resid, Toast.LENGTH_LONG);
        }

        Observable.timer(2000L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(new SafeObserver<Long>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Long aLong) {
                AppLogger.w("AKCoreService", ",pid:" + pid + ",my pid:" + android.os.Process.myPid());
                AppContext.sendStopService(false, false, true);
                if (pid == -1) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    android.os.Process.killProcess(pid);
                }
            }
        });
    }


    /**
     * Records the user name and start time. Without a physical network the attempt counts as
     * failed, 913 is posted and doLogin cleared; otherwise startLogin runs on this thread.
     */
    private void checkLoginPrecondition(int loginMode) {
        currentUsername = AppConfigManager.getInstance().getUsername();
        lastActiveTime = System.currentTimeMillis();
        AppLogger.i("AKCoreService", "check-user name:" + currentUsername);
        if (!AkeyChatUtils.isNetWorkAvailableInPhysical()) {
            AppLogger.w("AKCoreService", "network is unavailable");
            ConnectionManager.Companion.getInstance().increaseLoginFailedTimes();
            LoginResult netlr = new LoginResult(913, null);
            EventBusUtils.sendEvent(netlr);
            //无网络直接退出登录
            ConnectionManager.Companion.getInstance().setDoLogin(false);
        } else {
            startLogin(loginMode);
        }
    }

    /**
     * Reports 911 and clears doLogin only when the stored server is not effective.
     */
    private void checkServerAvailable() {
        if (!AppConfigManager.getInstance().getServer().isEffective()) {//获取服务器校验是否存在，如果不存在，则直接退出
            AppLogger.i("AKCoreService", "get serv fail ,can not find serv");
            ConnectionManager.Companion.getInstance().setDoLogin(false);
            LoginResult lr = new LoginResult(911, this.getString(R.string.discover_server_unavailable));
            EventBusUtils.sendEvent(lr);
        }
    }

    /**
     * greenrobot EventBus finds the onEvent methods below by name, and each suffix picks the
     * thread they run on.
     */
    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs once the connection is online. It schedules the keep-alive alarm and rejoins all
     * groups. On the sender worker it then posts OptionalText update.info, which
     * onEventBackgroundThread(OptionalText) turns into a presence, and marks the user online. It
     * also checks unstable push and resumes pending log collection and result reporting.
     */
    private void startOnlineTasks() {
        //启动网络常亮闹钟
        scheduleKeepLiveAlarm();
        //发送自动重新进入所有群组的任务
        MessageManager.addHandlerIntoSender(new ReJoinAllGroupHandler());

        MessageManager.addHandlerIntoSender(() -> {
            AppLogger.i("AKCoreService", "send update.presence; recv offline msgs");
            EventBus.getDefault().post(new OptionalText("update.info"));
            AppConfigManager.getInstance().setOnline(true);
        });

        // 发送未稳定通道push消息
        MessageManager.addHandlerIntoSender(() -> {
            UnStableManager.getIntance().checkUnstablePush();
        });
        Job cJob = createCollectLogTask();
        if (cJob != null) {
            MessageManager.addHandlerIntoSender(cJob);
        }
        resendCollectLog();
    }

    /**
     * Only the start_online event is handled. It also sends queued offline messages and announces
     * start-on-line.
     */
    public void onEventBackgroundThread(EventTypeHolder holder) {
        AppLogger.i("AKCoreService", "onEventBackgroundThread,recv one event:" + holder.getmEventType());
        if ("start_online".equals(holder.getmEventType())) {
            startOnlineTasks();
            //发送待发消息
            MessageReliabilityWorker.getInstance().sendOffLineMessage();
            SingletonText text = SingletonText.getInstance("start-on-line");
            EventBusUtils.sendEvent(text);
        }

    }


    /**
     * Each OptionalText becomes a presence sent on the sender worker.
     */
    public void onEventBackgroundThread(OptionalText val) {
        MessageManager.addHandlerIntoSender(new SendPresenceHandler(val.text));
    }

    /**
     * A session read on this device (its chat opened, or the open chat's timer or pause): the
     * clean-unread presence to the user's own JID tells the user's other devices and the server.
     */
    public void onEventAsync(TextItem item) {
        Presence presence = new Presence(Presence.Type.available);
        presence.addExtension(new ChatSessionCleanUnreadPresenceExtension(Base64Codec.encodeBytes(
                Akeychat.ChatSessionCleanUnreadPresence.newBuilder().setSessionId(item.text).build().toByteArray())));
        try {
            // Sent to the user's own bare JID. Failures, including a missing connection, are only
            // logged.
            presence.setTo(JidCreate.bareFrom(UserManager.getInstance().getUserMe().getJID()));
            ConnectionManager.Companion.getInstance().getConnection().sendStanza(presence);
        } catch (Exception e) {
            AppLogger.w("AKCoreService", "clean-unread-num presence not sent:" + e);
        }
    }


    /**
     * A text takes priority over a resource id; an id of 0 or less shows nothing.
     */
    public void onEventMainThread(ToastEvent event) {
        if (event.message != null) {
            this.showToastText(event.message);
            return;
        }
        if (event.messageResId > 0) {
            this.showToastText(getResources().getString(event.messageResId));
        }
    }

    /**
     * The async thread is renamed for logs, and the report is queued on the sender worker.
     */
    public void onEventAsync(ChatMessageContext messageContext) {
        Thread.currentThread().setName("send-report-message-event-" + Thread.currentThread());
        ChatMessage chatMessage = messageContext.message;
        Group sendGroup = messageContext.group;
        MessageManager.addHandlerIntoSender(new SendReportMessageHandler(messageContext.context, chatMessage, sendGroup));
    }

    /**
     * @-notifications go out for attention messages received from others, for messages with at
     * least one mentioned JID, and for replies to the user. A save id of 0 or less is only logged.
     */
    private Job createSaveMessageHandler(String fromJid, String groupId, Message packet) {
        return new RecvGroupTextMsgHandler(packet, chatMessage -> {
            long saveId = MessageManager.getInstance().saveIMMessageWithoutSession(chatMessage);
            if (saveId > 0) {
                chatMessage.setId("" + saveId);
                //发送群消息通知
                NoticeManager.getInstance().dispatchGroupMsg(fromJid, groupId, false);
                if ("attention".equals(chatMessage.getmAttention()) && "recv_message".equals(chatMessage.getDir())) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(fromJid, groupId, chatMessage);
                } else if (chatMessage.getmBeAtJidsList() != null && chatMessage.getmBeAtJidsList().size() > 0) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(fromJid, groupId, chatMessage);
                } else if ("replyMe".equals(chatMessage.getReplyInfo())) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(fromJid, groupId, chatMessage);
                }
                EventBusUtils.sendEvent(new ChatMessageFlags(chatMessage, true, false));
            } else {
                AppLogger.w("AKCoreService", "save message error,save id is :" + saveId);
            }
        });
    }


    /**
     * Refreshes group info, group list and notices, then attaches the presence listeners.
     */
    public void onEventAsync(FlagEvent event) {
        this.sendAKBroadcast(Constants.REFRESH_GROUP_INFO);
        this.sendAKBroadcast(Constants.REFRESH_GROUP_LIST);
        this.sendAKBroadcast(Constants.REFRESH_NOTICE);
        this.registerListeners();
    }

    /**
     * Passes available presences that carry a clean-unread or session-delete extension to
     * cleanUnreadPresenceListener.
     */
    private void registerPresenceListener() {

        StanzaFilter filter = stanza -> {
            if (stanza instanceof Presence) {
                Presence presence = (Presence) stanza;
                if (presence.getType().equals(Presence.Type.available)) {
                    ExtensionElement child = stanza.getExtension(ChatSessionCleanUnreadPresenceExtension.ELEMENT, ChatSessionCleanUnreadPresenceExtension.NAMESPACE);
                    ExtensionElement sessionDelete= stanza.getExtension(SessionDeleteElement.elementName,SessionDeleteElement.namespace);
                    if (child instanceof ChatSessionCleanUnreadPresenceExtension || sessionDelete instanceof SessionDeleteElement) {
                        return true;
                    }
                }
            }
            return false;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(cleanUnreadPresenceListener, filter);
    }


    /**
     * Passes available presences carrying a single-chat delete element.
     */
    private void registerOnlinePresenceListener() {
        StanzaFilter filter = stanza -> {
            if (stanza instanceof Presence) {
                Presence presence = (Presence) stanza;
                if (presence.getType().equals(Presence.Type.available)) {
                    ExtensionElement child = stanza.getExtension(SingleChatDeleteElement.elementName, SingleChatDeleteElement.namespace);
                    if (child instanceof SingleChatDeleteElement) {
                        return true;
                    }
                }
            }
            return false;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(deleteChatMessageListener, filter);
    }

    /**
     * Two filters on available presences: one for clearing all messages except the cloud chat, one
     * for clearing everything including it.
     */
    private void registerSmackPresenceListeners() {


        StanzaFilter clearAllMessageFilter = stanza -> {
            if (stanza instanceof Presence) {
                Presence presence = (Presence) stanza;
                if (presence.getType().equals(Presence.Type.available)) {
                    ExtensionElement child = stanza.getExtension(ClearAllMessagePresenceExtension.ELEMENT, ClearAllMessagePresenceExtension.NAMESPACE);
                    if (child instanceof ClearAllMessagePresenceExtension) {
                        return true;
                    }
                }
            }
            return false;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(deleteAllMessageListener, clearAllMessageFilter);

        StanzaFilter deleteAllMessageFilter = stanza -> {
            if (stanza instanceof Presence) {
                Presence presence = (Presence) stanza;
                if (presence.getType().equals(Presence.Type.available)) {
                    ExtensionElement child = stanza.getExtension("x", "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageincludemiyun");
                    if (child instanceof DeleteAllMessagePresence) {
                        return true;
                    }
                }
            }
            return false;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(cleanAllMessageListener, deleteAllMessageFilter);

    }

    /**
     * Passes presences that carry the private-info property.
     */
    private void registerPresenceInfoListener() {

        StanzaFilter filter = stanza -> {
            if (stanza instanceof Presence) {
                Object o = MessageManager.getStringProperty((Presence) stanza, "presence.privateprop.update.info");
                if (o != null) {
                    return true;
                }
            }
            return false;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(userPrivateInfoListener, filter);
    }
    /**
     * Suffix-based twins of imRightAction and restartLoginAction.
     */
    public static final String ACTION_IM_RIGHT = "asimCoreService.imright.action_" + Constants.ACTION_SUFFIX;
    public static final String ACTION_RESTART_LOGIN = "asimCoreService.restartlogin.action" + Constants.ACTION_SUFFIX;


    /**
     * Applies the user's private settings sent from another device or the server, judged by the
     * local my_private_info version. If the local version is equal or newer, the update is
     * ignored. If it is exactly one older (local 9, remote 10), the update is applied. If it is
     * further behind, a full private-info sync runs. A peer id containing an underscore is a
     * group, otherwise a user; push status is the inverse of mute.
     */
    private Job createPrivateSyncTask(Akeychat.UserPrivateSyncResponse userExPrivateInfo){
        return ()->{
            ArrayList<String> ver= new ArrayList<>();
            ver.add("my_private_info");
            SparseArray<Long> syncInfoVersionCode = SyncManager.getSingleton().getSyncInfoVersionCode(ver);
            // The single requested key's version is read at index 0 of the SparseArray.
            long localVerCode = syncInfoVersionCode.get(syncInfoVersionCode.keyAt(0));
            AppLogger.i("AKCoreService", "userExPrivateInfo.local ver code:" + localVerCode+",remote ver code:"+userExPrivateInfo.getVersioncode());
            if(localVerCode>=userExPrivateInfo.getVersioncode()){
                AppLogger.w("AKCoreService","userExPrivateInfo.versioncode error,ignore.");
                return;
            }
            if(localVerCode==(userExPrivateInfo.getVersioncode()-1)){
                if(userExPrivateInfo.hasWithProperties()){
                    //modify
                    AppLogger.w("AKCoreService","presence modify："+userExPrivateInfo.getWithProperties().toString());
                    //push status
                    if(userExPrivateInfo.getWithProperties().getPushstatusCount()>0){
                        for(int i=0;i<userExPrivateInfo.getWithProperties().getPushstatusCount();i++ ){
                            Akeychat.UserPrivateWithBoolean p=userExPrivateInfo.getWithProperties().getPushstatus(i);
                            String peer=p.getWithId();//user may be group
                            boolean mute=p.getValue();
                            if(!peer.contains("_")){//user
                                if(UserManager.getInstance().contactersContainsKey(peer)){
                                    User u=UserManager.getInstance().getContacterByUserName(peer.split("@")[0]);
                                    if(u!=null) {
                                        AppLogger.i("AKCoreService", "modify.user:" + u.getName() + ",pushStatus:" + !mute);
                                        u.setPushStatus(!mute);
                                        UserManager.getInstance().updateContactPushStatus(u);
                                        EventBusUtils.sendEvent(new UserFlag(true, u));
                                    }
                                }
                            }else{
                                Group g=GroupManager.getInstance().getGroupBySimpleName(peer.split("@")[0]);
                                if(g!=null){
                                    AppLogger.i("AKCoreService","modify.group:"+g.getSimpleName()+",pushStatus:"+!mute);
                                    g.setPushStatus(!mute);
                                    GroupManager.getInstance().updateGroupPushStatus(g.getPushStatus(),g);
                                    EventBusUtils.sendEvent(new GroupEvent(g));
                                }
                            }
                        }
                    }
                    //alias
                    if(userExPrivateInfo.getWithProperties().getAliasCount()>0){
                        for(int i=0;i<userExPrivateInfo.getWithProperties().getAliasCount();i++ ){
                            Akeychat.UserPrivateWithString p=userExPrivateInfo.getWithProperties().getAlias(i);
                            String peer=p.getWithId();
                            String alias=p.getValue();
                            if(UserManager.getInstance().contactersContainsKey(peer)){
                                User u=UserManager.getInstance().getContacterByUserName(peer.split("@")[0]);
                                if(u!=null){
                                    AppLogger.i("AKCoreService","modify.user:"+u.getName()+",alias:"+alias);
                                    u.setRemarkNickName(alias);
                                    UserManager.getInstance().updateContactAlias(u);
                                    EventBus.getDefault().post(new UserOrGroupEvent(u.getName(), u));
                                }
                            }
                        }
                    }
                    //group focus list
                    if(userExPrivateInfo.getWithProperties().getFocusListCount()>0){
                        for(int i=0;i<userExPrivateInfo.getWithProperties().getFocusListCount();i++ ){
                            Akeychat.UserPrivateWithString p=userExPrivateInfo.getWithProperties().getFocusList(i);
                            String peer=p.getWithId();//group
                            String focusList=p.getValue();
                            Group g=GroupManager.getInstance().getGroupBySimpleName(peer.split("@")[0]);
                            if(g!=null){
                                AppLogger.i("AKCoreService","modify.group:"+g.getSimpleName()+",focus list:"+focusList);
                                g.setmAttentionList(JSON.parseArray(focusList));
                                GroupManager.getInstance().updateGroupAttentionListInDB(g);
                            }
                        }
                    }
                }
                // Deletions reset push status to false and aliases and focus lists to empty on the
                // cached objects, without the per-item database updates used for modifications.
                if(userExPrivateInfo.hasDelwithproperties()){
                    //delete
                    AppLogger.w("AKCoreService","presence delete："+userExPrivateInfo.getDelwithproperties().toString());
                    //del push status
                    if(userExPrivateInfo.getDelwithproperties().getDelpushstatuswithCount()>0){
                        for(int i=0;i<userExPrivateInfo.getDelwithproperties().getDelpushstatuswithCount();i++ ){
                            String peer=userExPrivateInfo.getDelwithproperties().getDelpushstatuswith(i);//user,group
                            if(!peer.contains("_")){//user
                                User u=UserManager.getInstance().getUserInfoByName(peer.split("@")[0],false,false);
                                if(u!=null){
                                    u.setPushStatus(false);
                                    AppLogger.i("AKCoreService","delete.user:"+u.getName()+",pushStatus:"+u.getPushStatus());
                                }
                            }else{
                                Group g=GroupManager.getInstance().getGroupBySimpleName(peer.split("@")[0]);
                                if(g!=null){
                                    g.setPushStatus(false);
                                    AppLogger.i("AKCoreService","delete.group:"+g.getSimpleName()+",pushStatus:"+g.getPushStatus());
                                }
                            }

                        }
                    }
                    //del alias
                    if(userExPrivateInfo.getDelwithproperties().getDelaliaswithCount()>0){
                        for(int i=0;i<userExPrivateInfo.getDelwithproperties().getDelaliaswithCount();i++ ){
                            String peer=userExPrivateInfo.getDelwithproperties().getDelaliaswith(i);//user
                            User u=UserManager.getInstance().getUserInfoByName(peer);
                            if(u!=null){
                                u.setRemarkNickName("");
                                AppLogger.i("AKCoreService","delete.user:"+u.getName()+",alias:"+u.getRemarkNickName());
                            }
                        }
                    }
                    //del group focuslist
                    if(userExPrivateInfo.getDelwithproperties().getDelfocusListwithCount()>0){
                        for(int i=0;i<userExPrivateInfo.getDelwithproperties().getDelfocusListwithCount();i++ ){
                            String peer=userExPrivateInfo.getDelwithproperties().getDelfocusListwith(i);//group
                            Group g=GroupManager.getInstance().getGroupBySimpleName(peer);
                            if(g!=null){
                                g.setmAttentionList(JSON.parseArray(""));
                                AppLogger.i("AKCoreService","delete.group:"+g.getSimpleName()+",focuslist:"+g.getmAttentionList());
                            }
                        }
                    }
                }
                /**
                 * 存本地一份proto数据
                 */
                SyncManager.getSingleton().generateUserMePrivateInfoSyncResponse(userExPrivateInfo);
                // Option events follow: SecurityOptionStateEvent 1 for the hidden mode, then
                // OptionStateHolder 1, 2, 4, 5 and 6 for receipts, destroy receipts, receipt
                // labels, ID search and phone search. The version is stored last.
                if(userExPrivateInfo.hasSecModeSwitchHidden()){//隐号广播
                    EventBusUtils.sendEvent(new SecurityOptionStateEvent(1, userExPrivateInfo.getSecModeSwitchHidden()));
                }
                if(userExPrivateInfo.hasSendRecvReadReceipts()) {//回执
                    EventBusUtils.sendEvent(new OptionStateHolder(1, userExPrivateInfo.getSendRecvReadReceipts()));
                }
                if(userExPrivateInfo.hasSendDestroyReceipts())//阅后即焚
                    EventBusUtils.sendEvent(new OptionStateHolder(2, userExPrivateInfo.getSendDestroyReceipts()));
                if(userExPrivateInfo.hasShowReceiptsLabel())//阅后即焚（显示）
                    EventBusUtils.sendEvent(new OptionStateHolder(4, userExPrivateInfo.getShowReceiptsLabel()));
                if(userExPrivateInfo.hasAkeyidsearch())//akeyid搜索
                    EventBusUtils.sendEvent(new OptionStateHolder(5, userExPrivateInfo.getAkeyidsearch()));
                if(userExPrivateInfo.hasPhonesearch())//手机搜索
                    EventBusUtils.sendEvent(new OptionStateHolder(6, userExPrivateInfo.getPhonesearch()));

                SyncManager.getSingleton().updateSyncInfo("my_private_info",userExPrivateInfo.getVersioncode());
            }else{
                AppLogger.i("AKCoreService","sync my pri all");
                AppLogger.i("AKCoreService","sync my info ret:"+SyncManager.getSingleton().syncMyPrivateInfo(userExPrivateInfo.getVersioncode()));
            }
        };
    }

    /**
     * Passes stanzas that carry the license config property.
     */
    private void registerLicenseListener() {
        StanzaFilter filter = stanza -> {
            String licenseConfig= MessageManager.getStringProperty(stanza,"presence.prop.update.license.config");
           return licenseConfig!=null;
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(licenseConfigListener, filter);
    }

    /**
     * Listens for VoIP control messages.
     */
    private void registerVoipListener() {
        // Accepts the five VoIP control types that voipMessageListener dispatches.
        StanzaFilter filter=stanza->{
            String action=MessageManager.getStringProperty(stanza, "message.prop.ctrl.msgtype");
            return "voip_call".equals(action)||"voip_kick".equals(action )||"voip_audio_status".equals(action )
                    ||"voip_video_control".equals(action)||"voip_audio_control".equals(action);
        };
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(voipMessageListener, filter);
    }

    /**
     * register a one-time task in msg receiver to send receipts
     */
    public void onEventBackgroundThread(ChatMessageList list) {
        List<ChatMessage> msgs = list.messages;
        if (msgs == null){
            AppLogger.w("AKCoreService","empty message list do not need send recv receipts ");
            return;
        }
        if(!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()){
            AppLogger.w("AKCoreService","sorry switch is off so can not send receive receipts");
            return;
        }
        // Only received messages get a receipt, with one handler for each.
        for (ChatMessage msg : msgs) {
            if ("recv_message".equals(msg.getDir())){
                MessageManager.addHandlerIntoRecver(new RecvReceiptsHandler(msg));
            }
        }
    }

    /**
     * Reconnects only when the connection is not effective; the reason only goes into the log.
     */
    public void onEventBackgroundThread(BackgroundSwitchEvent event) {
        if (ConnectionManager.Companion.getInstance().isEffective()) {
            AppLogger.w("AKCoreService", "xmpp is effective do not need re-connect:" + event.reason);
            return;
        }
        AppLogger.i("AKCoreService", "receive a check login event in ak-coreservice");
        reconnectIfNeeded("check_login");
    }

    /**
     * Only types 3 and 2 start a login, and only with a physical network and a stored password.
     * Without a network, 913 is posted.
     */
    public void onEventMainThread(IntEvent ev) {
        int login_type = ev.value;
        if (3 == login_type || 2 == login_type) {
            if (AkeyChatUtils.isNetWorkAvailableInPhysical()) {
                boolean passwordIsEmpty=TextUtils.isEmpty(AppConfigManager.getInstance().getPassword());
                AppLogger.i("AKCoreService", "auto login or manual login,is empty pwd:"+passwordIsEmpty);
                if(!passwordIsEmpty){
                    executeLoginTask(login_type);
                }
            } else {
                AppLogger.w("AKCoreService", "network unavailable do not login");
                EventBusUtils.sendEvent(new LoginResult(913, null));
            }
        }
    }

    /**
     * Re-initialises the app's root path.
     */
    public void onEventBackgroundThread(CheckEvent ev) {
        AppLogger.i("AKCoreService", "check event:"+ev.getCome());
        AKApplication.initRootPath();
    }

    /**
     * Handles an incoming unstable chat invite after a short delay.
     */
    public class UnstableChatLaunchThread extends Thread {

        private String peerJid;
        private Message message;

        public UnstableChatLaunchThread(String peerJid, Message message) {
            super();
            this.peerJid = peerJid;
            this.message = message;
        }

        @Override
        public void run() {


            // During the 2 s pause, a delayed cancel handled by ctrlMessageListener can set
            // unstableChatCancelled.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // All work happens only while "unstableChatCancelled" is false, and both flags are reset to
            // false here.
            if (!unstableChatCancelled) {
                AppLogger.i("AKCoreService", "isCancle_unstable " + unstableChatCancelled);
                AppLogger.i("AKCoreService", "isLaunch_unstable_in " + unstableChatLaunchedIn);
                unstableChatCancelled = false;
                unstableChatLaunchedIn = false;


                // Same handling as a live invite, except that there is no 5-minute send-time
                // check.
                if (!VoIpManager.getIsWantLogout()) {
                    AppLogger.i("AKCoreService", "LAUNCH_UNSTABLECHAT_IN le............");
                    ConnectionManager.Companion.getInstance().cpuLock();

                    if (UnStableManager.getIntance().getmActiveUnstableChatID() == null) {
                        UnStableManager.getIntance().setmActiveUnstableChatID(message.getBody());
                        UnStableManager.getIntance().setmActiveUnstableChatJID(peerJid);

                        akUnstableChatBroadcast("callstate_recvinvite", peerJid, message.getBody());

                        SendUnStableChatCtrlMessageHandler send_unstable_ctrl_msg_handler = new SendUnStableChatCtrlMessageHandler(UnStableManager.getIntance().getUnStableChatCtrlMessage(message.getBody(), peerJid, UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_ring"));
                        MessageManager.addHandlerIntoSender(send_unstable_ctrl_msg_handler);

                    } else {
                        SendUnStableChatCtrlMessageHandler send_unstable_ctrl_msg_handler = new SendUnStableChatCtrlMessageHandler(UnStableManager.getIntance().getUnStableChatCtrlMessage(message.getBody(), peerJid, UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_busy"));
                        MessageManager.addHandlerIntoSender(send_unstable_ctrl_msg_handler);
                    }
                } else {
                    // During logout, a cancel for whatever chat is active is built by hand and
                    // sent at once on this thread.
                    AppLogger.i("AKCoreService", "Hang UP an unstable call when user is going to logout");
                    /*for cancle hang up*/
                    String todo_cancle = UnStableManager.getIntance().getmActiveUnstableChatJID();
                    if (UnStableManager.getIntance().getmActiveUnstableChatID() != null && todo_cancle != null) {
                        Message cancle_msg = new Message(UserManager.getJid(todo_cancle));
                        cancle_msg.setBody(UnStableManager.getIntance().getmActiveUnstableChatID());
                        cancle_msg.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                        MessageManager.addProperty(cancle_msg, "message.prop.type", "message.prop.type.sys");
                        MessageManager.addProperty(cancle_msg, "message.prop.sys.msgtype", "launch_unstablechat_cancle");
                        MessageManager.addProperty(cancle_msg, "message.prop.time", TimeUtils.getFullDate(TimeUtils.getCurDateLong()));

                        new SendUnStableChatCtrlMessageHandler(cancle_msg).execute();
                    }
                }
                // Releases the CPU lock that either branch above may have taken.
                ConnectionManager.Companion.getInstance().cpuUnlock();

            }
        }
    }

    /**
     * Briefly enters the foreground with an empty Notification under requestCode, waits 200 ms on
     * the calling thread, then stops; onDestroy removes the notification.
     */
    public class InnerService extends Service {

        @Override
        public void onCreate()
        {
            super.onCreate();
        }

        @Override
        public IBinder onBind(Intent intent)
        {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            // startForeground runs before the 200 ms wait and stopSelf after it.
            startForeground(requestCode, new Notification());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy()
        {
            stopForeground(true);
            super.onDestroy();
        }

    }
}
