package ak.im.service;

import app.util.Base64Codec;
import ak.event.BackgroundSwitchEvent;
import ak.event.BulkDeleteEvent;
import ak.event.ClearAllMessagesIncludeAKCloud;
import ak.event.ClearMessageEvent;
import ak.event.IdListEvent;
import ak.event.StringPair;
import ak.event.TextHolder;
import ak.event.ToastEvent;
import ak.handler.Job;
import ak.handler.SendLogFileHandler;
import ak.network.LogCollectApi;
import ak.network.RetryInterceptor;
import app.AppResources;
import app.Constants;
import app.im.module.ChatMessage;
import app.im.module.ReliabilityStanzaListener;
import app.im.module.ReturnCodeResponse;
import app.im.module.SessionDeleteElement;
import app.im.module.SessionInfo;
import app.im.module.SingleChatDeleteElement;
import app.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UnstableManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.TimeUtils;
import ak.rx.SafeObserver;
import app.smack.BotSubscribeExtension;
import app.smack.ChannelSubscribeExtension;
import app.smack.ChatSessionCleanUnreadPresenceExtension;
import app.smack.ClearAllMessagePresenceExtension;
import app.smack.DeleteAllMessagePresence;
import app.smack.SubscribedMessageExtension;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import de.greenrobot.event.EventBus;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {

    public static final String imRightAction = "asimCoreService.imright.action_" + Constants.PID;
    public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.PID;
    private Context context = null;
    private boolean initialized = false;

    private ReliabilityStanzaListener connectionState = new ReliabilityStanzaListener();


    StanzaFilter messageOrPresenceFilter = new StanzaFilter() {
        @Override
        public boolean accept(Stanza stanza) {
            return stanza instanceof Message || stanza instanceof Presence;
        }

    };

    StanzaFilter normalMessageFilter = new StanzaFilter() {
        @Override
        public boolean accept(Stanza stanza) {
            if (stanza == null) {
                return false;
            }
            if (!(stanza instanceof Message)) {
                return false;
            }
            Message.Type type = ((Message) stanza).getType();
            return type == null || type == Message.Type.normal;
        }

    };

    StanzaFilter acceptAllFilter = new StanzaFilter() {

        @Override
        public boolean accept(Stanza stanza) {
            return true;
        }
    };


    StanzaListener pingListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            AppConfigManager.getInstance().setDelayPing(30L);
            checkEnvironment();
        }
    };
    private boolean active = false;


    private StanzaFilter mucUserFilter = new StanzaExtensionFilter(MUCUser.ELEMENT, MUCUser.NAMESPACE);
    private StanzaListener channelFollowListener = new StanzaListener() {

        @Override
        public void processStanza(Stanza packet) {
            ChannelSubscribeExtension mse = (ChannelSubscribeExtension) packet.getExtension(ChannelSubscribeExtension.elementName, ChannelSubscribeExtension.namespace);
            ChannelManager.getSingleton().handleFollowPresence(mse);
        }
    };

    private StanzaListener botFollowListener = new StanzaListener() {

        @Override
        public void processStanza(Stanza packet) {
            BotSubscribeExtension mse = (BotSubscribeExtension) packet.getExtension(BotSubscribeExtension.elementName, BotSubscribeExtension.namespace);
            BotManager.getSingleton().handleFollowPresence(mse);
        }
    };

    private String currentUsername = null;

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
                    ThrowableExtension.printStackTrace(e);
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
                        ThrowableExtension.printStackTrace(e);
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
                    ThrowableExtension.printStackTrace(e);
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
                        ToastEvent toastEvent = ToastEvent.newToastEvent(AppResources.StringKeys.do_clear_all_msg_op_in_other_device);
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
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.do_clear_all_msg_op_in_oss));
                        EventBusUtils.sendEvent(new ClearAllMessagesIncludeAKCloud());
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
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
            String userExPrivateInfo = MessageManager.getStringProperty(presence, "presence.privateprop.update.info");
            if (!TextUtils.isEmpty(userExPrivateInfo)) {
                try {
                    Akeychat.UserPrivateSyncResponse userPrivateSyncResponse = Akeychat.UserPrivateSyncResponse.parseFrom(Base64Codec.decode(userExPrivateInfo));
                    if (userPrivateSyncResponse == null) return;
                    MessageManager.addHandlerIntoRecver(createPrivateSyncTask(userPrivateSyncResponse));
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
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
                ThrowableExtension.printStackTrace(e);
            }
        }
    };

    // 按控制消息类型分发VoIP消息
    private StanzaListener voipControlListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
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
                ThrowableExtension.printStackTrace(e);
            }
            return null;
        }
        return null;
    }

    //....
    private void addChatListeners() {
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
                conn.addPacketInterceptor(connectionState, receiptFilter);

                addMucInviteListener(conn);
                AppLogger.i("AKCoreService", "add listener for chat manager");
                active = true;

            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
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
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(retrofit2.a.a.a.create()).build();
        LogCollectApi logCollectApi = build.create(LogCollectApi.class);
        logCollectApi.notifyResult(params).subscribeOn(Schedulers.io()).subscribe(new SafeObserver<ReturnCodeResponse>() {
            @Override
            public void onError(Throwable e) {
                ThrowableExtension.printStackTrace(e);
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
                            ThrowableExtension.printStackTrace(e);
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
        org.json.JSONObject jsonObjectLog = new org.json.JSONObject();
        try {
            jsonObjectLog.put("start_time", start_time);
            jsonObjectLog.put("end_time", end_time);
            jsonObjectLog.put("collect_id", collect_id);
            AppConfigManager.getInstance().saveCollect_log(jsonObjectLog.toString());
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    //保存log通知后台失败的参数
    private void saveResendCollectLogNotice(String notice) {
        AppConfigManager.getInstance().saveReSendCollectLogNotice(notice);
    }

    private void addMucInviteListener(XMPPConnection conn) {
        if (conn == null || groupInviteListener == null) {
            AppLogger.i("AKCoreService", "addMucInviteListener ;invitationListener is null or conn is null");
            return;
        }
        AppLogger.i("AKCoreService", "add muc invite listener");
        conn.addSyncStanzaListener(groupInviteListener, mucUserFilter);

    }

    private void addUserPrivateInfoListener() {
        StanzaFilter filter = packet -> {
            String userExPrivateInfo = MessageManager.getStringProperty(packet, "presence.prop.update.info");
            return userExPrivateInfo != null;
        };

        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(presenceUpdateListener, filter);

    }

    private void addGlobalParamsListener() {
        StanzaFilter filter = packet -> {
            String globalParams = MessageManager.getStringProperty(packet, "presence.prop.update.global.params");
            return globalParams != null;
        };

        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(globalParamsListener, filter);

    }

    private void addSubscribeListener() {
        StanzaFilter filter = packet -> {
            if (packet instanceof Presence) {
                Presence presence = (Presence) packet;
                Presence.Type type = presence.getType();
                if (Presence.Type.subscribe == type) {
                    AppLogger.i("AKCoreService", "is subscribe ,type:" + type);
                    return true;
                } else {
                    ExtensionElement extension = packet.getExtension(SubscribedMessageExtension.elementName, SubscribedMessageExtension.namespace);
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
            if (chatId.equalsIgnoreCase(UnstableManager.getIntance().getmActiveUnstableChatID()) &&
                    UnstableManager.getIntance().hasActiveUnstableChat(this.fromJid, this.toJid) &&
                    !UnstableManager.getIntance().isAccepted()) {
                UnstableManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", this.toJid, this.chatId);
                sendUnStableChatHangup(this.fromJid, this.toJid, chatId);
            } else {
                AppLogger.i("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }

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
            if (UnstableManager.getIntance().hasActiveUnstableChat(this.callerId, this.peerJid) &&
                    this.chatId.equals(UnstableManager.getIntance().getmActiveUnstableChatID()) &&
                    !UnstableManager.getIntance().isAccepted() &&
                    UnstableManager.getIntance().isInviteResponseOutTime(chatId)) {

                UnstableManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", this.peerJid, this.chatId);
            } else {
                AppLogger.i("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }
        }
    }
}
