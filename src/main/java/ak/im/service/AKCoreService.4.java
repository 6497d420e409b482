package ak.im.service;

import ak.application.AKApplication;
import ak.event.ChatMessageFlags;
import ak.event.FriendEvent;
import ak.event.ValueHolder;
import ak.handler.GroupRemoteDestroyReceiptHandler;
import ak.handler.Job;
import ak.handler.JoinGroupHandler;
import ak.handler.RecvGroupCtrlMsgHandler;
import ak.handler.RecvGroupFileMsgHandler;
import ak.handler.RemoteGroupDestroyHandler;
import ak.handler.RemoteSessionDestroyHandler;
import app.AppResources;
import app.Constants;
import app.im.module.ChatMessage;
import app.im.module.CtrlMessage;
import app.im.module.MessageEnvelope;
import app.im.module.User;
import app.im.sdk.manager.AccountManager2;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ChatHistoryManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UnstableChatManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.TimeUtils;
import app.smack.AttentionPresenceExtension;
import app.smack.BotSubscribeExtension;
import app.smack.ChannelSubscribeExtension;
import app.smack.GroupTopMessageConfirmPresenceExtension;
import app.smack.SubscribedMessageExtension;
import app.smack.UnfollowBotPresence;
import app.smack.UnfollowChannelPresence;
import app.smack.UpdateBotPresence;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat.SubscribeType;
import com.asim.protobuf.Akeychat.SubscribedMessage;
import com.asim.protobuf.Akeychat.UserPublicSyncResponse;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import de.greenrobot.event.EventBus;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONException;
import org.json.JSONTokener;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
    public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.PID;
    public static final String imRightAction = "asimCoreService.imright.action_" + Constants.PID;
    private Context                           context;
    /**
     * This accepts Message stanzas whose type is null or normal. Chat, groupchat, headline and
     * error messages are rejected.
     */
    StanzaFilter normalMessageFilter = stanza -> {
        if (null == stanza) return false;
        if (!(stanza instanceof Message)) return false;
        Message.Type mtype = ((Message) stanza).getType();
        return (null == mtype || mtype == Message.Type.normal) ? true : false;
    };
    StanzaFilter acceptAllFilter     = stanza -> true;
    private boolean started = false;

    /**
     * This is armed when a call invitation arrives. If the call is still unaccepted after the
     * wait, it reports the ring timeout and sends a hangup.
     */
    class AcceptTimeoutChecker implements Runnable{
        private String toJid;
        private String fromJid;
        private String chatId;
        private AcceptTimeoutChecker(String from, String to, String chatId){
            fromJid=from;
            toJid=to;
            this.chatId=chatId;
        }
        @Override
        public void run(){
            // The check waits 30000 ms, which is 30 seconds. An interrupt is logged and the check
            // runs at once instead of aborting.
            try{Thread.sleep(30000);}catch(InterruptedException e){ThrowableExtension.printStackTrace(e);}
            // This acts only if the call that armed the checker is still the active one and was
            // never accepted. The active id is cleared first, so a later check for the same chat
            // id does not fire again.
            if(chatId.equalsIgnoreCase(UnstableChatManager.getIntance().getmActiveUnstableChatID())&&UnstableChatManager.getIntance().hasActiveUnstableChat(fromJid,toJid)&& !UnstableChatManager.getIntance().isAccepted()) {
                UnstableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime",toJid,chatId);
                sendUnStableChatHangup(fromJid,toJid,chatId);
            }else {
                AppLogger.i("AKCoreService","do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }

    /**
     * This is armed on the calling side. After the wait, it reports the timeout if the callee has
     * not responded.
     */
    class InviteTimeoutChecker implements Runnable{
        private String callerId;
        private String peerJid;
        private String chatId;

        public InviteTimeoutChecker(String callerId, String peerJid, String chatId){
            this.callerId=callerId;
            this.peerJid=peerJid;
            this.chatId=chatId;
        }
        @Override
        public void run(){
            try{Thread.sleep(30000);}catch(InterruptedException e){ThrowableExtension.printStackTrace(e);}
            // This also requires the manager to report the invite response as timed out. Unlike
            // the accept check, it only broadcasts and sends no hangup.
            if(UnstableChatManager.getIntance().hasActiveUnstableChat(callerId,peerJid)&&chatId.equals(UnstableChatManager.getIntance().getmActiveUnstableChatID())&& !UnstableChatManager.getIntance().isAccepted()&& UnstableChatManager.getIntance().isInviteResponseOutTime(chatId)) {
                UnstableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime",peerJid,chatId);
            }else {
                AppLogger.i("AKCoreService","do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }
        }
    }

    /**
     * This handles group stanzas. It records this account's own messages, skips copies from this
     * device and senders not in the group, then routes by type and control type to a job on the
     * receiver queue.
     */
    StanzaListener groupMessageListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanzapacket) {
            Message msgPacket = (Message) stanzapacket;
            String msgID = msgPacket.getStanzaId();
            String logID = ChatHistoryManager.getStringProperty(msgPacket, "message.prop.id");
            AppLogger.d("AKCoreService", "group packet: " + stanzapacket+"with :"+ChatHistoryManager.getStringProperty(msgPacket, "message.prop.with")+
                    "from ："+msgPacket.getFrom());
            AppLogger.d("AKCoreService", "message type: "+ChatHistoryManager.getStringProperty(msgPacket, "message.prop.type")+
                    "type 2 :"+ChatHistoryManager.getStringProperty(msgPacket, "message.prop.ctrl.msgtype"));
            AppLogger.i("AKCoreService", "get one group message,id:" + logID + ",msg-id:" + msgID);

            // A group packet without a "with" property cannot be assigned to a group, so it is
            // dropped.
            final String with = ChatHistoryManager.getStringProperty(msgPacket, "message.prop.with");
            if (null == with) {
                AppLogger.w("AKCoreService", "with is null return");
                return;
            }
            String myname = AccountManager2.getInstance().getUsername();
            // The group name is the part of "with" before the first '@', or the whole string if it
            // has none.
            final String group = with.split("@")[0];
            // Only stanzas with a non-empty body are processed. The others fall through to the
            // exit log.
            if (!TextUtils.isEmpty(msgPacket.getBody())) {
                String who;
                String userName;
                try {
                    // If the sender jid has no part before '@', the split throws and the whole
                    // message is dropped.
                    who = ChatHistoryManager.getJid(msgPacket, true);
                    userName = who.split("@")[0];
                } catch (ArrayIndexOutOfBoundsException e) {
                    ThrowableExtension.printStackTrace(e);
                    return;
                }
                if (!GroupManager.getInstance().isGroupExist(group)) {
                    AppLogger.d("AKCoreService", "receive message from unknown group " + with);
                    return;
                }
                // A message sent from this account is recorded for reliability before the
                // source-device check below. It is therefore recorded even when this device sent
                // it. Moving that check above this block would skip the recording for local sends.
                if (myname.equals(userName)) { // 自己的消息
                    MessageEnvelope msgEnv = new MessageEnvelope(msgPacket);
                    String keyval = with + "_" + msgID;
                    msgEnv.setMessageID(keyval);
                    msgEnv.setMessageType("message");
                    String timestamp_bymysql = ChatHistoryManager.getStringProperty(msgPacket, "message.prop.timestamp");
                    String seqno = ChatHistoryManager.getStringProperty(msgPacket, "message.prop.seqNo");
                    msgEnv.setTimestamp(timestamp_bymysql);
                    AppLogger.i("AKCoreService", "receive message from me ,id:" + keyval + ",timestamp:" + timestamp_bymysql + ",seqno:" + seqno);

                    // A missing seqNo is stored as -1.
                    if (null != seqno) {
                        msgEnv.setmSeqNO(Long.parseLong(seqno));
                    } else {
                       msgEnv.setmSeqNO(Long.parseLong("-1"));
                    }
                    UserManager.getInstance().getUserMe();
                    ChatHistoryManager.addMessageReliability(msgEnv); // this is my message in group chat
                }

                String source_device = ChatHistoryManager.getStringProperty(msgPacket, "message.prop.source_device");
                String resource = AccountManager2.getInstance().getResource();
                // Copies that this device sent are dropped here, after the own-message bookkeeping
                // above and before the membership check and any save.
                if (resource.equals(source_device)) {
                    AppLogger.w("AKCoreService", "this message is from this device,ignore it");
                    return;
                }

                // Messages from senders who are not members of the group are dropped before any
                // handler is created.
                boolean userInGroup = GroupManager.getInstance().userIsInGroup(with, who);
                if (!userInGroup) {
                    AppLogger.d("AKCoreService", "recv message from user " + who + " is not in a group: " + with);
                    return;
                }

                Job job = null;
                String msgType = ChatHistoryManager.getStringProperty(msgPacket, "message.prop.type");
                String ctrl_msgType = ChatHistoryManager.getStringProperty(msgPacket, "message.prop.ctrl.msgtype");
                // The non-short-circuit | evaluates every comparison, and the result matches ||.
                // Plain chat, card, articles and webpage messages all go to the save handler.
                if( "message.prop.type.chat".equals(msgType)|"card".equals(ctrl_msgType)|"articles".equals(ctrl_msgType)|"webpage".equals(ctrl_msgType)){
                    AppLogger.i("AKCoreService", "msgType in chat,:");
                    job= createSaveMessageHandler(who, with, msgPacket);
                }else if("muc_vote".equals(ctrl_msgType)|"muc_review".equals(ctrl_msgType)){
                    GroupManager.getInstance().handleMucVoteMessage(msgPacket);
                }else if(CtrlMessage.isAttachmentMsg(ctrl_msgType)){
                    // The callback runs later on the handler. The group is checked again by simple
                    // name there, because it may have been removed since the check above. The
                    // message is saved without touching the session, and the group notice is
                    // dispatched explicitly.
                    job=new RecvGroupFileMsgHandler(context, msgPacket, (ChatMessage chatMessage)->{
                        if(!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(group)){
                            AppLogger.d("AKCoreService", "receive message from unknown group " + chatMessage.getWith());
                            return;
                        }
                        long result = ChatHistoryManager.getInstance().saveIMMessageWithoutSession(chatMessage);
                        chatMessage.setId(result + "");
                        NoticeManager.getInstance().dispatchGroupMsg(who,with,false);
                        EventBusUtils.sendEvent(new ChatMessageFlags(chatMessage,true,false));
                    });
                }else{
                    AppLogger.i("AKCoreService","msgType in not chat,:"+ctrl_msgType);
                    // Key-exchange control messages queue no job here.
                    if ("sek_exchange".equals(ctrl_msgType)) {
                        return;
                    }else if("remote_destroy".equals(ctrl_msgType)){
                        // The body is either a JSON object with "messageid" or the bare unique id.
                        // If parsing fails or yields no object, the raw body is used as the id.
                        String messageUniqueId=msgPacket.getBody();
                        JSONObject uniqueObj = null;
                        try{
                            uniqueObj = JSONObject.parseObject(messageUniqueId);
                        }catch(Exception e){
                            ThrowableExtension.printStackTrace(e);
                        }
                        if (uniqueObj != null) {
                            messageUniqueId = uniqueObj.getString("messageid");
                        }
                        String finalMessageUniqueId = messageUniqueId;
                        String uniqueId= messageUniqueId;
                        AppLogger.i("AKCoreService","recevie remote destroy command for message unique id:"+ messageUniqueId);
                        ChatHistoryManager.addHandlerIntoRecver(()->{
                            ChatMessage msg = ChatHistoryManager.getInstance().getOneMessageByUniqueId(finalMessageUniqueId);
                            if(null != msg){
                                // The removal broadcast is sent only for messages that are not
                                // already hidden. This avoids a second UI removal.
                                if (!"hide".equals(msg.getStatus())) {
                                    //refresh chat history (remove destroyed msg)
                                    Intent intent = new Intent(Constants.RECV_DESTROY_MSG_DEL_MSG_ACTION);
                                    intent.putExtra("message.prop.type.chat", msg);
                                    sendBroadcast(intent);
                                }
                                if( "file".equals(msg.getType())) {
                                    // A file that is still downloading is stopped instead of
                                    // deleted. The wait loop below gives that stop time to
                                    // complete.
                                    if (DownloadFileManager.getInstance().isDownloading(uniqueId)) {
                                        AppLogger.i("AKCoreService", "stopDownloadingFile");
                                        DownloadFileManager.getInstance().stopDownloadingFile(uniqueId);
                                    } else {
                                        AppLogger.i("AKCoreService", "deleteFile");
                                        FileUtils.deleteFile(FileUtils.getUserFilePath() + msg.getAttachment().getFilename());
                                    }
                                }
                            }

                            // wait up to 2 seconds for a running download to stop
                            long startTime=System.currentTimeMillis();
                            while(AccountManager2.getInstance().isIsstopdownloadover()!=true&& (System.currentTimeMillis()-startTime)<2000){

                            }
                            AccountManager2.getInstance().setIsstopdownloadover(false);

                            // The stored attachment is removed and the message hidden, whether or
                            // not a download was stopped.
                            ChatHistoryManager.getInstance().deleteChatMessageAttachment(msg);
                            ChatHistoryManager.getInstance().hideMessageByUniqueId(uniqueId);
                            // The receipt carries status 0 when a stored message with a non-empty
                            // unique id was found and hidden. Otherwise status 1 goes out on a
                            // stub message that carries only the unique id and the "with" jid from
                            // the packet.
                            if(null!=msg&&null!=msg.getUniqueId()&&msg.getUniqueId().length()>0) {
                                ChatHistoryManager.addHandlerIntoSender(new GroupRemoteDestroyReceiptHandler(msg, 0));
                                if (SessionManager.getInstance().isAttentionMsg(msg) && SessionManager.getInstance().isCurrentMsgSecurity(msg.getWith(), uniqueId)) {
                                    SessionManager.getInstance().updateSessionUnreadCountReduceOtherByDefault(msg.getWith(), msg.getTimestamp(), uniqueId);
                                } else {
                                    SessionManager.getInstance().updateSessionUnreadCountReduceByDefault(msg.getWith(), msg.getTimestamp(), uniqueId);
                                }
                                EventBus.getDefault().post(new ChatMessageFlags(msg, true));
                            }else{
                                if(msg==null)msg=new ChatMessage();
                                msg.setUniqueId(uniqueId);
                                msg.setWith(ChatHistoryManager.getStringProperty(msgPacket, "message.prop.with"));
                                ChatHistoryManager.addHandlerIntoSender(new GroupRemoteDestroyReceiptHandler(msg, 1));
                            }
                        });
                        return;
                    }else if("bulk_remote_destroy".equals(ctrl_msgType)){
                        AppLogger.i("AKCoreService","receive bulk remote destroy command for message group chat.");
                        final String withKey = ChatHistoryManager.getStringProperty(msgPacket, "message.prop.with");
                        JSONTokener jsonParser = new JSONTokener(msgPacket.getBody());
                        try{
                            org.json.JSONObject receivedContent = (org.json.JSONObject) jsonParser.nextValue();
                            org.json.JSONArray bulkDestroyMsgsId = receivedContent.getJSONArray("destroy_msgs_id_list_key");
                            Job handler = new RemoteGroupDestroyHandler(bulkDestroyMsgsId, who, withKey);
                            ChatHistoryManager.addHandlerIntoRecver(handler);
                        }catch(JSONException e){
                            ThrowableExtension.printStackTrace(e);
                        }
                    }else if("room_remote_destroy".equals(ctrl_msgType)){
                        AppLogger.i("AKCoreService","receive room remote destroy command for message group chat.");
                        String sessionDestroyedDateTimeStr=ChatHistoryManager.getStringProperty(msgPacket,"message.prop.timestamp");
                        try{
                            String mucRoomNoName= group;
                            if (mucRoomNoName == null) {
                                JSONTokener jsonParser = new JSONTokener(msgPacket.getBody());
                                org.json.JSONObject jsonObject = (org.json.JSONObject) jsonParser.nextValue();
                                mucRoomNoName = jsonObject.getString("mucroom");
                            }
                            String timestamp = sessionDestroyedDateTimeStr;
                            // Without a timestamp property, the "message.prop.time" string is
                            // parsed as "yyyy-MM-dd HH:mm:ss" into a long and passed on as text.
                            if (timestamp == null) {
                                String createTime = ChatHistoryManager.getStringProperty(msgPacket,"message.prop.time");
                                timestamp = TimeUtils.str2Long(createTime,"yyyy-MM-dd HH:mm:ss") + "";
                            }
                            Job handler = new RemoteSessionDestroyHandler(who, mucRoomNoName, timestamp, msgPacket.getStanzaId());
                            ChatHistoryManager.addHandlerIntoRecver(handler);
                        }catch(JSONException e){
                            ThrowableExtension.printStackTrace(e);
                        }
                    }else if("translate_atten_msg".equals((ctrl_msgType))){
                        AppLogger.i("AKCoreService","recv command of translating general msg to attention message .");
                        // Unread counts are raised only when the sender is someone other than this
                        // account.
                        final boolean isOther = !myname.equals(userName);
                        ChatHistoryManager.addHandlerIntoRecver(()->{
                            ChatHistoryManager.getInstance().translateGeneralMsgAttention(logID, isOther);
                            ChatMessage chatMessage = ChatHistoryManager.getInstance().getOneMessageByUniqueId(logID);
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
                        ChatHistoryManager.addHandlerIntoRecver(new RecvGroupCtrlMsgHandler(msgPacket, context, (chatMessage)->{
                            // The message is saved only when no message with this unique id exists
                            // yet, so a repeated screenshot or tips packet is ignored.
                            if(ChatHistoryManager.getInstance().getMessageNumberByUniqueId(chatMessage.getUniqueId())==0) {
                                long result=ChatHistoryManager.getInstance().saveIMMessage(chatMessage);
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
                    ChatHistoryManager.addHandlerIntoRecver(job);
            }

            AppLogger.i("AKCoreService", "group message listener out");
        }
    };


    /**
     * This handles MUC invitations only. It skips messages with no invite and error messages, then
     * queues a join for the inviting room.
     */
    StanzaListener groupInviteListener = (stanzapacket) -> {
        if (!(stanzapacket instanceof Message)) return;
        MUCUser muc = (MUCUser) stanzapacket.getExtension("x", "http://jabber.org/protocol/muc#user");
        Message msgPacket = (Message) stanzapacket;
        // A message with this extension but no invite element is not a group invitation.
        if (muc.getInvite() == null) return;
        if (msgPacket.getType() == Message.Type.error) return;
        String room = ChatHistoryManager.getJid(msgPacket, false);
        String reason = muc.getInvite().getReason();
        AppLogger.i("AKCoreService", "group invite message received room : " + room + ",reason is :" + reason);
        String timestamp_str = ChatHistoryManager.getStringProperty(msgPacket, "message.prop.timestamp");
        long timestamp = -1;
        // Timestamp strings of four characters or fewer are treated as absent and leave -1. Longer
        // ones must parse as a long.
        if (null != timestamp_str && timestamp_str.length() > 4) {
            timestamp = Long.parseLong(timestamp_str);
        }
        // The join is flagged when the invite reason is "forwardmsg".
        JoinGroupHandler handler = new JoinGroupHandler(room, "forwardmsg".equals(reason), timestamp);
        ChatHistoryManager.addHandlerIntoRecver(handler);
    };


    private StanzaFilter mucUserFilter = new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");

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

    private StanzaListener topMsgConfirmListener = (stanza) ->{
        GroupTopMessageConfirmPresenceExtension topMessageConfirmPresenceExtension = (GroupTopMessageConfirmPresenceExtension)
                stanza.getExtension(GroupTopMessageConfirmPresenceExtension.elementName,
                        GroupTopMessageConfirmPresenceExtension.namespace);
        ChatHistoryManager.getInstance().handleTopMsgConfirmPresence(topMessageConfirmPresenceExtension);
    };

    private StanzaListener attentionModifyListener = (stanza) ->{
        AttentionPresenceExtension attentionPresenceExtension = (AttentionPresenceExtension)stanza.getExtension(AttentionPresenceExtension.elementName,
                AttentionPresenceExtension.namespace);
        ChatHistoryManager.getInstance().handleAttentionModifyPresence(attentionPresenceExtension);
    };


    /**
     * This handles subscription presences. A subscribe request is queued for processing. Otherwise
     * the subscribed-message extension decides whether this account is the authorizer or the
     * subscriber of a new friendship, or whether a friendship ended.
     */
    private StanzaListener subscribePresenceListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            Presence packet = (Presence) stanza;
            String from = ChatHistoryManager.getJid(packet, false);
            AppLogger.i("AKCoreService", "new subcribe," + from);
            if (packet.getType().equals(Presence.Type.subscribe)) {
                AppLogger.i("AKCoreService", "receive subscribe packet from " + stanza.getFrom());
                ChatHistoryManager.addHandlerIntoRecver(new Job() {
                    @Override
                    public void execute() {
                        // A -1 result re-queues the same job object at the tail of the receiver
                        // queue. No retry limit is kept, so retries repeat until the handler
                        // returns something else.
                        int result = handleAddFriendRequest(stanza);
                        if (-1 == result) {
                            AppLogger.w("AKCoreService", "userAddFriendRequest add handler again");
                            ChatHistoryManager.addHandlerIntoRecver(this);
                        }
                    }
                });
            }else{
                SubscribedMessageExtension smExts = (SubscribedMessageExtension) stanza.getExtension(SubscribedMessageExtension.elementName, SubscribedMessageExtension.namespace);
                SubscribedMessage msg = smExts.getSubscribedMessage();
                SubscribeType mtype = msg.getType();
                String authorizer = msg.getAuthorizer();
                String subscriber = msg.getSubscriber();
                if (SubscribeType.Subscribed == mtype) {
                    AppLogger.i("AKCoreService", "receive new-subscribed packet from " + from);
                    // This account approved the request. The new friend comes from the subscriber
                    // info and is posted with FriendEvent code 2.
                    if (AccountManager2.getInstance().getUsername().equals(authorizer.split("@")[0])) {
                        AppLogger.i("AKCoreService", "i'm authorizer:" +authorizer);
                        long friendListVersion = msg.getFriendsVersioncode();
                        UserPublicSyncResponse pb = msg.getSubscriberUserinfo();
                        User user = UserManager.getInstance().generateAFriend(pb);
                        user.setRemarkNickName("");
                        // The friend-list version is recorded before the contact is added in
                        // memory and saved by the worker.
                        SyncManager.getSingleton().updateFriendsListSyncInfo(friendListVersion);
                        UserManager.getInstance().addOneUserIntoContacters(user);
                        UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(user);
                        EventBus.getDefault().post(new FriendEvent(user, 2));
                        ChatHistoryManager.addHandlerIntoRecver(()->{
                            String jidname = user.getName();
                            UserManager.getInstance().removeOneStrangerFromRam(jidname);
                            UserManager.getInstance().deleteOneStrangerFromDB(jidname);
                            NoticeManager.getInstance().updateAddFriendNotice(user.getJID(), "add_request", "complete");
                            ValueHolder valueHolder = new ValueHolder();
                            valueHolder.value = user.getJID();
                            EventBusUtils.sendEvent(valueHolder);
                            long timestamp = TimeUtils.getRightTime();
                            String displayName = user.getDisplayName();
                            String message = context.getString(AppResources.StringKeys.you_had_add_x)+ displayName +context.getString(AppResources.StringKeys.x_as_your_friend);
                            ChatHistoryManager.getInstance().generateOneTipsMessage(user.getJID(), user.getJID(), "single", "recv_message", timestamp, message, false);

                        });
                    } else if (AccountManager2.getInstance().getUsername().equals(subscriber.split("@")[0])) {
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
                        ChatHistoryManager.addHandlerIntoRecver(new Job() {
                            @Override
                            public void execute() {
                                String jidname = user.getName();
                                UserManager.getInstance().removeOneStrangerFromRam(jidname);
                                UserManager.getInstance().deleteOneStrangerFromDB(jidname);
                                AppLogger.i("AKCoreService", "i'm subscriber,generate tips message.");
                                // A -1 result re-queues this whole job. The stranger removal runs
                                // again on each retry, and the tips message below is still
                                // generated on the failing pass as well.
                                int result = handleFriendConfirm(msg);
                                if (-1 == result) {
                                    AppLogger.w("AKCoreService", "userAddFriendConfirm add handler again");
                                    ChatHistoryManager.addHandlerIntoRecver(this);
                                }
                                long timestamp = ((AKApplication) getApplication()).getRightTime();
                                String displayName = user.getDisplayName();
                                String message = context.getString(AppResources.StringKeys.you_had_add_x)+ displayName +context.getString(AppResources.StringKeys.x_as_your_friend);
                                ChatHistoryManager.getInstance().generateOneTipsMessage(user.getJID(), user.getJID(), "single", "recv_message", timestamp, message, false);

                            }
                        });
                    }
                } else if (SubscribeType.UnSubscribed == mtype) {
                    AppLogger.i("AKCoreService", "receive new-unsubscribe packet from " + from);
                    long friendListVersion = msg.getFriendsVersioncode();
                    // On unsubscribe, the user is always built from the subscriber info, whichever
                    // side this account is on.
                    UserPublicSyncResponse pb = msg.getSubscriberUserinfo();
                    User user = UserManager.getInstance().generateAFriend(pb);
                    user.setRemarkNickName("");
                    SyncManager.getSingleton().updateFriendsListSyncInfo(friendListVersion);
//                    添加删除好友的处理代码
                    ChatHistoryManager.addHandlerIntoRecver(()->UserManager.getInstance().safeDeleteAFriend(user));
                }
            }
        }
    };

}
