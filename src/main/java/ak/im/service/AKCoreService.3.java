package ak.im.service;

import ak.event.GroupEvent;
import ak.event.GroupMemberHideEvent;
import ak.event.StringPair;
import ak.event.TransferGroupOwnerEvent;
import app.util.Base64Codec;
import ak.handler.GroupDestroyedHandler;
import ak.handler.Job;
import ak.handler.RecvCipherTextDestroyHandler;
import ak.handler.SendUnStableChatCtrlMessageHandler;
import app.AppContext;
import app.Constants;
import app.im.module.Group;
import app.im.module.MemberInfoUpdateExtension;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.smack.MucItemWithVersion;
import app.smack.MucRoomUpdateExtension;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.packet.JivePropertiesExtension;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONArray;
import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {

	public static final String imRightAction = "asimCoreService.imright.action_"+ Constants.PID;
	public static final String restartLoginAction = "asimCoreService.restartlogin.action"+ Constants.PID;
	private boolean started2 = false;
	private boolean initialized = false;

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
				Thread.sleep(30 * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (UnStableManager.getIntance().hasActiveUnstableChat(callerId, peerJid)
					&& chatId.equals(UnStableManager.getIntance().getmActiveUnstableChatID())
					&& !UnStableManager.getIntance().isAccepted()
					&& UnStableManager.getIntance().isInviteResponseOutTime(chatId)) {
				UnStableManager.getIntance().setmActiveUnstableChatID(null);
				akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
			} else {
				AppLogger.i("AKCoreService", "do not need check isInviteResponseOutTime or is not " + "isInviteResponseOutTime");
			}
		}
	}

	StanzaListener ctrlMessageListener = new StanzaListener() {

		@Override
		public void processPacket(Stanza stanza) {
			Message message = (Message) stanza;
			String jid = null;
			if (message != null && message.getFrom() != null) {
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
				if (!"collect_log".equals(type)) {//日志收集不能延迟
					if (delay != null) {
						if ("launch_unstablechat_in".equals(type)) {
							started2 = true;
							long delt = (TimeUtils.getRightTime() - delay.getStamp().getTime()) / 1000;
							AppLogger.i("AKCoreService", "time offset :" + delt);
							if (delt <= 27) {
								UnstableChatLaunchThread mCreateChatThread = new UnstableChatLaunchThread(jid, message);
								mCreateChatThread.start();
							}
						} else if ("launch_unstablechat_cancle".equals(type)) {
							initialized = true;
						}
						AppLogger.w("AKCoreService", "not collect log return:" + type);
						return;
					}
				}

				if ("message.prop.type.sys".equals(msgType)) {//system msgs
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
								String secretChatId = UnStableManager.getIntance().getmActiveUnstableChatID();
								if (!secretChatId.equals(message.getBody())) {
									Message ctrlMsg = UnStableManager.getIntance().getUnStableChatCtrlMessage(
											message.getBody(), jid, UserManager.getInstance().getUserMe().getJID(),
											"launch_unstablechat_busy");
									MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(ctrlMsg));
								}
							}

						} else {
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
							UnStableManager.getIntance().setAccepted(true);
							UnStableManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
							unstablechat_heart_(UserManager.getInstance().getUserMe().getJID(), jid,
									message.getBody());
							akUnstableChatBroadcast("callstate_recvaccept", jid, message.getBody());
						}
						ConnectionManager.Companion.getInstance().cpuUnlock();
					} else if ("destroy_unstatblechat_in".equals(type)) {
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
						if (UnStableManager.getIntance().hasActiveUnstableChat(
								UserManager.getInstance().getUserMe().getJID(), jid) && message.getBody() != null
								&& message.getBody().equals(UnStableManager.getIntance().getmActiveUnstableChatID())) {
							UnStableManager.getIntance().setRecvHeart(true);
							UnStableManager.getIntance().setRecvHeartCount(0);
						}
					} else if ("voip_notify".equals(type)) {
						VoIpManager.getInstance().handleVoIPNotifyMessage(message);
					} else {
						AppLogger.w("AKCoreService", "recv single unknown ctrl message: " + type);
					}
				}
			} else {
				String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
				String type = MessageManager.getStringProperty(message,
						"message.prop.ctrl.msgtype");//消息类型，带"ctrl"字眼的控制消息
				String msgTime = MessageManager.getStringProperty(message, "message.prop.time");
				if ("ciphertext_destroy".equals(type)) {
					if (timestamp == null) {
						timestamp = "" + TimeUtils.str2Long(msgTime, "yyyy-MM-dd HH:mm:ss");
					}
					MessageManager.addHandlerIntoRecver(
							new RecvCipherTextDestroyHandler(message.getStanzaId(), timestamp, getApplicationContext()));
					return;
				}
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

							final Group g = GroupManager.getInstance().getGroupBySimpleName(groupName);
							if (g == null) {
								AppLogger.w("AKCoreService", "g is null");
								return;
							}
							//判断是否是离线消息
							JivePropertiesExtension ext = (JivePropertiesExtension) message.getExtension(
									"x", "jabber:x:delay");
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
							MessageManager.addHandlerIntoRecver(new Job() {

								@Override
								public void execute() {
									JSONArray jsonArray = new JSONArray();
									final long receivedVersioncode = roomUpdatePresence.getVersioncode();
									long listersioncode = roomUpdatePresence.getListversioncode();
									Akeychat.MucRoomSetPropertiesRequest mucRoomSetPropertiesRequest = roomUpdatePresence
										.getUpdateFields();
									AppLogger.i("AKCoreService", "r-g-v-c:" + receivedVersioncode + ",list-v-c:" + listersioncode
											+ ",l-g-v-c:" + g.getmVersionCode());
									if (receivedVersioncode < g.getmVersionCode()) {//can not handle illeal version code
										AppLogger.w("AKCoreService", "illegal version code ignore");
										return;
									}

									if (mucRoomSetPropertiesRequest.hasAkeyid()) {
										g.setAkeyId(mucRoomSetPropertiesRequest.getAkeyid());
										jsonArray.put("akeyid");
										jsonArray.put("akeyidsearchswitch");
									}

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
										g.setForbiddenBlackBoard(!mucRoomSetPropertiesRequest.getMemberSendTopMessage());
									}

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
							MemberInfoUpdateExtension memberHconsExt = (MemberInfoUpdateExtension) message
									.getExtension(MemberInfoUpdateExtension.ELEMENT_NAME,
											MemberInfoUpdateExtension.NAME_SPACE);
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
}
