package ak.im.service;

import ak.event.BurnMessageEvent;
import ak.event.ChatMessageFlags;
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
import app.Constants;
import app.im.module.ChatMessage;
import app.im.module.CtrlMessage;
import app.im.module.MessageEnvelope;
import app.im.module.SessionInfo;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.util.StringUtils;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {

    /**
     * Receivers must match these strings exactly. The imright action has "_" before Constants.PID;
     * the restart-login action does not.
     */
    public static final String imRightAction = "asimCoreService.imright.action_" + Constants.PID;
    public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.PID;

    private Context context;

    /**
     * Passes only Message stanzas whose type is absent or normal. Chat, groupchat, headline and
     * error messages are rejected.
     */
    StanzaFilter normalMessageFilter = stanza -> {
        if (stanza == null) {
            return false;
        }

        if (!(stanza instanceof Message)) {
            return false;
        }

        Message message = (Message) stanza;
        Message.Type type = message.getType();
        return type == null || type == Message.Type.normal;
    };


    /**
     * Passes every stanza, including presence and IQ stanzas.
     */
    StanzaFilter acceptAllFilter = stanza -> true;

    /**
     * Waits 30 seconds on the thread that runs it, then ends the call only if the same chat is
     * still active and not accepted. An interrupt cuts the wait short but the check still runs.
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
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }

            // The chat id is compared case-insensitively and must not be null, since it is the
            // receiver of the call.
            if (chatId.equalsIgnoreCase(UnStableManager.getIntance().getmActiveUnstableChatID())
                    && UnStableManager.getIntance().hasActiveUnstableChat(fromJid, toJid)
                    && !UnStableManager.getIntance().isAccepted()) {
                // Clears the active chat id first, so any later checker for this chat finds no
                // match and does nothing.
                UnStableManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", toJid, chatId);
                sendUnStableChatHangup(fromJid, toJid, chatId);
            } else {
                AppLogger.info("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }


    /**
     * Like AcceptTimeoutChecker but uses a case-sensitive id match and also requires
     * isInviteResponseOutTime. On timeout it only broadcasts; no hangup is sent.
     */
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
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
            if (UnStableManager.getIntance().hasActiveUnstableChat(callerId, peerJid) && chatId.equals(UnStableManager.getIntance().getmActiveUnstableChatID())
                    && !UnStableManager.getIntance().isAccepted() && UnStableManager.getIntance().isInviteResponseOutTime(chatId)) {
                UnStableManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
            } else {
                AppLogger.info("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }

        }
    }


    /**
     * Casts every stanza to Message without a check, so this listener must be registered with a
     * filter that passes only Message stanzas, such as normalMessageFilter; acceptAllFilter would
     * let other stanzas through and the cast would throw.
     */
    StanzaListener chatMessageListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            AppLogger.info("AKCoreService", "chat message listener in" + packet.getStanzaId());
            final String packetId = packet.getStanzaId();
            Message message = (Message) packet;

            String from = MessageManager.getJid(message, true);
            // A message with an empty or missing body is skipped entirely; only the exit is
            // logged.
            if (!TextUtils.isEmpty(message.getBody())) {
                final String userMe = AppConfigManager.getInstance().getUsername();
                String type = MessageManager.getStringProperty(message, "message.prop.type");
                String from_resource = MessageManager.getResource(message);
                String ctrlType = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
                // A message from the own account is handled in two ways. A chat or attachment
                // message with the same username is recorded as a synced copy and then goes on to
                // the resource check and a handler. Any other type goes on only if it is one of
                // the destroy or receipt control types listed below.
                if (UserManager.getInstance().isUserMebyJID(from)) {
                    // split("@")[0] is the local part, e.g. "alice@host/res" gives "alice".
                    if (userMe.equals(from.split("@")[0]) &&
                            ("message.prop.type.chat".equals(type) || CtrlMessage.isAttachmentMsg(ctrlType))) {
                        AppLogger.info("AKCoreService", "receive message from me:" + from_resource);
                        MessageEnvelope messageEnvelope = new MessageEnvelope(message);
                        messageEnvelope.setMessageType("message");
                        String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                        String with = MessageManager.getStringProperty(message, "message.prop.with");
                        String id = MessageManager.getStringProperty(message, "message.prop.id");
                        String seqNo = MessageManager.getStringProperty(message, "message.prop.seqNo");

                        // Builds the id as with + "_" + id, e.g. with "bob@host" and id "42" give
                        // "bob@host_42". A missing property becomes the text "null".
                        String messageId = with + "_" + id;
                        messageEnvelope.setMessageID(messageId);
                        messageEnvelope.setTimestamp(timestamp);
                        // A missing seqNo is stored as -1. A non-numeric value throws
                        // NumberFormatException out of processStanza.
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

                // Runs after the own-account branch, so even a synced copy is dropped here when it
                // carries this client's own resource.
                if (AppConfigManager.getInstance().getResource().equals(from_resource)) {//接收自己的消息 发生在另一终端登录场景 这时不做处理
                    AppLogger.warn("AKCoreService", "resource is me,ignore this message:" + from_resource);
                    return;
                }

                // Stays null for branches that queue their own work on the receiver or sender,
                // such as bulk_remote_destroy, jid_remote_destroy and jid_destroy_all_receipts,
                // and for receipts whose chat-type property is set. In those cases nothing more is
                // queued at the end.
                Job handler = null;
                if ("message.prop.type.chat".equals(type)
                        | "card".equals(ctrlType)
                        | "articles".equals(ctrlType)
                        | "webpage".equals(ctrlType)) {
                    handler = MessageManager.getInstance().doRecvSingleTxtOrCardMsg(message, from);
                } else {// control message,RECEIPTS messege
                    AppLogger.info("AKCoreService", "message is control message::" + ctrlType);
                    if("remote_destroy".equals(ctrlType)){
                        String messageId = message.getBody();
                        AppLogger.info("AKCoreService", "REMOTE DESTROY");
                        JSONObject object;
                        try {
                            // The body may be a plain unique id or a JSON object with "messageid".
                            // If parsing throws, the raw body is kept as the id.
                            object = JSONObject.parseObject(message.getBody());
                        } catch (Exception e) {
                            object = null;
                            ThrowableExtension.printStackTrace(e);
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
                        final String packetId2 = packetId;
                        handler = () -> {
                            ChatMessage burnMessage = MessageManager.getInstance()
                                    .getOneMessageByUniqueId(messageUniqueId);
                            Intent intent1 = new Intent(Constants.RECV_DESTROY_MSG_DEL_MSG_ACTION);
                            // The broadcast goes out before the null check, so receivers may get a
                            // null extra when the message is not stored locally.
                            intent1.putExtra("message.prop.type.chat", burnMessage);
                            AKCoreService.this.sendBroadcast(intent1);

                            // For file messages, an ongoing download is stopped instead of
                            // deleting the file, since the local file may not be complete yet.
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
                            // A return of 1 is treated as a real deletion. Only then is the unread
                            // count reduced and burn events posted. A destroy receipt is sent
                            // either way, with second argument 0 on deletion and 1 otherwise.
                            if(remoteDestroyRet == 1){
                                MessageManager.addHandlerIntoSender(new SendMsgDestroyReceiptsHandler(chatMessage, 0, 1, packetId2));
                                SessionManager.getInstance().updateSessionUnreadCountReduceByDefault(burnMessage.getWith(), burnMessage.getTimestamp(), messageUniqueId);
                                EventBusUtils.sendEvent(new ChatMessageFlags(burnMessage, true));
                                EventBusUtils.sendEvent(new BurnMessageEvent(burnMessage));
                            }else{
                                AppLogger.info("AKCoreService", "new version remote destroy::not really");
                                MessageManager.addHandlerIntoSender(new SendMsgDestroyReceiptsHandler(chatMessage, 1, 1, packetId2));
                            }
                        };

                    }else if ("bulk_remote_destroy".equals(ctrlType)) {
                        AppLogger.info("AKCoreService", "receive bulk remote destroy command in single chat.");
                        String userJID = UserManager.getStrJid(ConnectionManager.NetworkMonitor.getInstance().getConnection().getUser());
                        String props_type_chat_str = message.getBody();
                        final JSONTokener props_type_chat_jsonTokener = new JSONTokener(props_type_chat_str);
                        //new version
                        String toProp = MessageManager.getStringProperty(message, "message.prop.to");
                        // Three forms are handled. With no message.prop.to, the body is destroyed
                        // in mode 0. When the target is this user's JID, it is destroyed in mode
                        // 1. For any other target, only a receipt is sent back and nothing local
                        // is removed.
                        if (toProp == null) {//old version to content to param
                            AppLogger.warn("AKCoreService", "BULK REMOTE DESTROY old version");
                            org.json.JSONObject props_type_chat_jsonObject;
                            try {
                                props_type_chat_jsonObject = (org.json.JSONObject) props_type_chat_jsonTokener.nextValue();
                                JSONArray jsonArray = props_type_chat_jsonObject.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkDestroyHandler(jsonArray, from, 0, packetId));
                            } catch (JSONException e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        } else if (toProp.equals(userJID)) {//new version to me
                            org.json.JSONObject props_type_chat_jsonObject;
                            try {
                                props_type_chat_jsonObject = (org.json.JSONObject) props_type_chat_jsonTokener.nextValue();
                                JSONArray jsonArray = props_type_chat_jsonObject.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkDestroyHandler(jsonArray, from, 1, packetId));
                            } catch (JSONException e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        } else {
                            AppLogger.warn("AKCoreService", "BULK REMOTE DESTROY new version not me");
                            org.json.JSONObject props_type_chat_jsonObject;
                            try {
                                props_type_chat_jsonObject = (org.json.JSONObject) props_type_chat_jsonTokener.nextValue();
                                // The sender goes first and the message ids follow, so ids.get(1)
                                // is the first message id.
                                ArrayList<String> ids = new ArrayList<String>();
                                ids.add(from);
                                for (int i = 0; i < props_type_chat_jsonObject.length(); i++) {
                                    ids.add(props_type_chat_jsonObject.getJSONArray("destroy_msgs_id_list_key").getString(i));
                                }
                                MessageManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(ids, "bulk_destroy_type_session"
                                        , 1, 1, "", ids.get(1), packetId));
                            } catch (JSONException e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }else if("jid_remote_destroy".equals(ctrlType)){
                        String withjid = message.getBody();
                        String resource = MessageManager.getResource(message);
                        String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                        // With no message.prop.timestamp, falls back to message.prop.time parsed
                        // as "yyyy-MM-dd HH:mm:ss" and turned into a long string, for example
                        // "2000-01-01 00:00:00" to its epoch-millis digits.
                        if (null == timestamp) {
                            timestamp = "" + TimeUtils.str2Long(MessageManager.getStringProperty(message, "message.prop.time"), "yyyy-MM-dd HH:mm:ss");
                        }

                        User userByJID = UserManager.getInstance().getUserIncontacters(withjid);
                        if(null != userByJID){
                        	// Notifications are cleared here, before the handler runs, so they
                        	// disappear at once even though the history deletion is queued.
                        	NoticeManager.getInstance().clearIMMessageNotify(userByJID.getName());
                        }
                        NoticeManager.getInstance().delNoticeByWith(withjid);

                        AppLogger.info("AKCoreService", "receive jid remote destroy command  ,jid:" + withjid);
                        MessageManager.addHandlerIntoRecver(new RemoteJidDestroyHandler(withjid, resource, timestamp));
                    }else if("screenshot".equals(ctrlType)){
						handler = new RecvScreenShotMsgHandler(message, context, screenShotMsg -> {
							// A non-zero count means this screenshot notice was already stored, so
							// a re-delivered copy is ignored.
							if (MessageManager.getInstance().getMessageNumberByUniqueId(screenShotMsg.getUniqueId()) != 0) {
								return;
							}

							long success_last_id = "unstable".equals(screenShotMsg.getChatType()) ? UnStableManager.getIntance().saveUnstableMessage(screenShotMsg) : MessageManager.getInstance().saveIMMessage(screenShotMsg);
							screenShotMsg.setId(success_last_id + StringUtils.getEmptyString());
							// The second argument tells the dispatcher whether the chat is
							// unstable; it must match the store chosen above.
							AkeyChatUtils.dispatchSingleMsg(from, "unstable".equals(screenShotMsg.getChatType()), false);
							EventBusUtils.sendEvent(new ChatMessageFlags(screenShotMsg, true, false));
						});
					} else if ("destroy_receipts".equals(ctrlType)) {
                        final String messageUniqueId = MessageManager.getStringProperty(message, "message.prop.id");
                        String chatType = MessageManager.getStringProperty(message, "message.prop.type.chat");
                        // Burn receipts are acted on only when no chat-type property is present.
                        // Otherwise handler stays null and the receipt is ignored.
                        if (chatType == null || "".equals(chatType)) {
                            AppLogger.info("AKCoreService", "receive message burn receipts command for message unique id:" + messageUniqueId);
                            handler = () -> {
                                MessageManager.getInstance().updateReadStatusByUniqueId(messageUniqueId, "peer_destroyed");
                                // Must be read before delMessageByUniqueId below, because after
                                // the delete the lookup finds nothing and the session update needs
                                // its with value.
                                ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(messageUniqueId);
                                EventBus.getDefault().post(new ChatMessageFlags(chatMessage, false, false));

                                MessageManager.getInstance().delMessageByUniqueId(messageUniqueId.trim());
                                SessionManager.getInstance().changeSessionWhenDelete(chatMessage.getWith(), messageUniqueId);
                                EventBusUtils.sendEvent(new BurnMessageEvent(chatMessage));
                            };
                        }
                    } else if ("remote_destroy_receipts".equals(ctrlType)) {
                        final String messageUniqueId = message.getBody().trim();
                        AppLogger.info("AKCoreService", "receive message remote destroy receipts command for message unique id:" + messageUniqueId);
                        handler = () -> {
                            // Fetched before deletion for the same reason: changeSessionWhenDelete
                            // needs the peer JID of the record being removed.
                            ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(messageUniqueId);
                            MessageManager.getInstance().delMessageByUniqueId(messageUniqueId.trim());
                            SessionManager.getInstance().changeSessionWhenDelete(chatMessage.getWith(), messageUniqueId);
                            EventBusUtils.sendEvent(new BurnMessageEvent(chatMessage));
                        };
                    } else if ("bulk_remote_destroy_receipts".equals(ctrlType)) {
                        AppLogger.info("AKCoreService", "receive bulk remote destroy receipt in single chat.");
                        String props_type_chat_str = message.getBody();
                        final JSONTokener props_type_chat_jsonTokener = new JSONTokener(props_type_chat_str);
                        org.json.JSONObject props_type_chat_jsonObject = null;
                        try {
                            props_type_chat_jsonObject = (org.json.JSONObject) props_type_chat_jsonTokener.nextValue();
                            JSONArray jsonArray = props_type_chat_jsonObject.getJSONArray("destroy_msgs_id_list_key");
                            MessageManager.addHandlerIntoSender(new DeleteMessagesHandler(jsonArray, from));
                        } catch (JSONException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    } else if ("room_remote_destroy_receipts".equals(ctrlType)) {
                        AppLogger.info("AKCoreService", "receive room remote destroy receipt");

                        String props_type_chat_str = message.getBody();
                        final JSONTokener props_type_chat_jsonTokener = new JSONTokener(props_type_chat_str);
                        org.json.JSONObject props_type_chat_jsonObject;
                        try {
                            props_type_chat_jsonObject = (org.json.JSONObject) props_type_chat_jsonTokener.nextValue();
                            // The room is read from the "mucroom" key of the JSON body; the
                            // timestamp falls back to message.prop.time as elsewhere.
                            String mucRoom = props_type_chat_jsonObject.getString("mucroom");
                            String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                            if (null == timestamp) {
                                timestamp = "" + TimeUtils.str2Long(MessageManager.getStringProperty(message, "message.prop.time"),
                                        "yyyy-MM-dd HH:mm:ss");
                            }
                            MessageManager.addHandlerIntoSender(new AllRemoteDestroyedHandler(mucRoom, timestamp));
                        } catch (JSONException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    } else if ("jid_destroy_all_receipts".equals(ctrlType)) {
                        AppLogger.info("AKCoreService", "receive jid all destroy");
                        // The whole update runs on the sender queue and reads the captured message
                        // there, not on the listener thread.
                        MessageManager.addHandlerIntoSender(() -> {
                            try {
                                String withjid = message.getBody().trim();
                                String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                                if (null == timestamp) {
                                    timestamp = "" + TimeUtils.str2Long(MessageManager.getStringProperty(message, "message.prop.time"),
                                            "yyyy-MM-dd HH:mm:ss");
                                }

                                // Stays -1 when the timestamp does not parse; the NameTimestamp
                                // event is still posted with -1.
                                long updateTime = -1l;
                                try {
                                    updateTime = Long.parseLong(timestamp);
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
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
                                    // The local unread count is cleared only when the newest
                                    // stored message matches the session's last sequence number,
                                    // or is a call. Otherwise local data may lag, so the session
                                    // is pulled from the server instead.
                                    if (null != chatmessage && (chatmessage.getmSeqNO() == mSessionInfo.getLastMessageSeqNo() || "call".equals(chatmessage.getType()))) {
                                        SessionManager.getInstance().updateSessionUnreadCountReduce(withjid, 0, true);
                                    } else {
                                        AppLogger.info("AKCoreService", "last seq:" + chatmessage.getmSeqNO() + " session seq:" + mSessionInfo.getLastMessageSeqNo());
                                        SessionManager.getInstance().pullOneSessionFromServerByWith(withjid);
                                    }
                                }

                                EventBusUtils.sendEvent(new NameTimestamp(AppConfigManager.getInstance().getUsername(),updateTime));
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        });
                    } else if ("read_receipts".equals(ctrlType)) {
                        final String messageUniqueId = message.getBody();
                        String chatType = MessageManager.getStringProperty(message, "message.prop.type.chat");
                        // Same rule as destroy receipts: a receipt carrying a chat-type property
                        // is ignored.
                        if (chatType == null || "".equals(chatType)) {
                            AppLogger.info("AKCoreService", "receive message read receipts command for message unique id:" + messageUniqueId);
                            handler = () -> {
                                ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(messageUniqueId);
                                if (chatMessage != null) {
                                	String userMe2Jd = StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
                                	// Messages whose with and from are both the own JID are notes
                                	// to self, so their read status is left unchanged.
                                	if(userMe2Jd.equals(chatMessage.getWith()) && userMe2Jd.equals(chatMessage.getFrom())){
                                		AppLogger.warn("AKCoreService", "akey cloud msg do not need update read status");
                                		return;
                                	}
                                	MessageManager.getInstance().updateReadStatusByUniqueId(messageUniqueId, "peer_read");
                                    chatMessage.setReadStatus("peer_read");
                                    chatMessage.setStatus("success");
                                } else {
                                    // Falls back to the unstable store when the id is not in the
                                    // main store. If neither store knows it, no event is posted.
                                    chatMessage = UnStableManager.getIntance().updateReadStatusByUniqueID(messageUniqueId, "peer_read");
                                    if (null == chatMessage) {
                                        return;
                                    }
                                }
                                EventBusUtils.sendEvent(new ChatMessageFlags(chatMessage, false, false));
                            };
                        }
                    } else if ("recv_receipts".equals(ctrlType)) {
                        final String messageUniqueId = message.getBody();
                        final String resource;
                        // The resource stored with the receipt is empty for customer-service JIDs.
                        // Otherwise it is the full JID only when it contains "/", e.g.
                        // "bob@host/phone" is kept and "bob@host" gives "".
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
                                MessageManager.getInstance().updateReadStatusAndFromHDByUniqueId(messageUniqueId, "success", "peer_received", resource);
                                chatMessage.setReadStatus("peer_received");
                                chatMessage.setStatus("success");
                            } else {
                                chatMessage = UnStableManager.getIntance().updateReadStatusByUniqueID(messageUniqueId, "peer_received");
                                if (null == chatMessage) {
                                    return;
                                }
                                if("unstable".equals(MessageManager.getStringProperty(message, "message.prop.chattype"))){
                                    chatMessage.setpPrivacy(true);
                                }
                                // Records when the peer received this unstable message, keyed by
                                // unique id.
                                UnStableManager.getIntance().getRecvTimes().put(messageUniqueId, TimeUtils.getCurDateLong());
                            }
                            EventBusUtils.sendEvent(new ChatMessageFlags(chatMessage, false, false));
                        };
                    } else if (CtrlMessage.isAttachmentMsg(ctrlType)) {
                        handler = new RecvFileMsgHandler(context, message, chatMessage -> {
							long success_last_id = -1;
							String chatType = chatMessage.getChatType();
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
								// Compared with the active unstable chat id to decide whether this
								// message belongs to the current session.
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
							// For chat types not listed above, success_last_id stays at -1 and the
							// id becomes "-1".
							chatMessage.setId(StringUtils.getEmptyString() + success_last_id);
							if ("channel".equals(chatType)) {
								AkeyChatUtils.dispatchChannelMsg(from, true);
							}else if("bot".equals(chatType)){
								AkeyChatUtils.dispatchBotMsg(from, true);
							} else {
								AkeyChatUtils.dispatchSingleMsg(from, "unstable".equals(chatMessage.getChatType()), true);
							}
							EventBusUtils.sendEvent(new ChatMessageFlags(chatMessage, true, false));

							// A receive receipt is returned only for customer-service peers, when
							// the privacy receive/read switch is on, or for unstable chats.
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

}
