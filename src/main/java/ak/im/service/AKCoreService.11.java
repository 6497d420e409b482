package ak.im.service;

import ak.application.AKApplication;
import ak.event.BackgroundSwitchEvent;
import ak.event.ChatMessageList;
import ak.event.CheckEvent;
import ak.event.GroupEvent;
import ak.event.IntEvent;
import ak.event.OptionStateHolder;
import ak.event.OptionStateHolder2;
import ak.event.UserFlag;
import ak.event.UserOrGroupEvent;
import ak.handler.Job;
import ak.handler.RecvReceiptsHandler;
import ak.handler.SendUnStableChatCtrlMessageHandler;
import app.AppInfo;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.TimeUtils;
import app.smack.AttentionPresenceExtension;
import app.smack.LoginResult;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * CoreService . 统一调用各个xmpp相关的方法
 */

@SuppressLint("HandlerLeak")

public class AKCoreService extends Service
{
    static int requestCode = 0x307;
    public static final String ACTION_IM_RIGHT = "asimCoreService.imright.action_" + AppInfo.ACTION_SUFFIX;
    public static final String ACTION_RESTART_LOGIN = "asimCoreService.restartlogin.action" + AppInfo.ACTION_SUFFIX;
    private boolean started2 = false;
    private boolean initialized = false;
    StanzaFilter acceptAllFilter = stanza -> true;


    private StanzaListener attentionModifyListener = stanza -> {
        AttentionPresenceExtension attentionPresenceExtension= stanza.getExtension(AttentionPresenceExtension.elementName, AttentionPresenceExtension.namespace);
        MessageManager.getInstance().handleAttentionModifyPresence(attentionPresenceExtension);
    };


    /**
     * Builds a job that applies a pushed change to the user's private settings. Version rule: with
     * a local version of 5, a remote version of 5 or lower is ignored, 6 is applied as a delta,
     * and 7 or more triggers a full sync instead.
     */
    private Job createPrivateSyncTask(Akeychat.UserPrivateSyncResponse userExPrivateInfo){
        return ()->{
            List<String> ver= new ArrayList<>();
            ver.add("my_private_info");
            SparseArray<Long> syncInfoVersionCode = SyncManager.getSingleton().getSyncInfoVersionCode(ver);
            // Only one key was requested, so the first entry holds the local version of
            // "my_private_info".
            long localVerCode = syncInfoVersionCode.get(syncInfoVersionCode.keyAt(0));
            AppLogger.i("AKCoreService", "userExPrivateInfo.local ver code:" + localVerCode+",remote ver code:"+userExPrivateInfo.getVersioncode());
            // Stale or repeated pushes stop here, so replaying the same update changes nothing.
            if(localVerCode>=userExPrivateInfo.getVersioncode()){
                AppLogger.w("AKCoreService","userExPrivateInfo.versioncode error,ignore.");
                return;
            }
            // A delta is applied only when it is exactly one version ahead. Any gap means updates
            // were missed, so the full fetch below is used.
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
                            // A peer id without "_" is treated as a user and any id with "_" as a
                            // group.
                            if(!peer.contains("_")){//user
                                if(UserManager.getInstance().contactersContainsKey(peer)){
                                    // Membership is checked with the full id, but the lookup uses
                                    // the part before "@", e.g. "name@domain" gives "name".
                                    User u=UserManager.getInstance().getContacterByUserName(peer.split("@")[0]);
                                    if(u!=null) {
                                        AppLogger.i("AKCoreService", "modify.user:" + u.getName() + ",pushStatus:" + !mute);
                                        // The server sends a mute flag, so the stored push status
                                        // is its inverse: mute=true gives pushStatus=false.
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
                                // The value is JSON array text and replaces the whole attention
                                // list.
                                g.setmAttentionList(JSON.parseArray(focusList));
                                GroupManager.getInstance().updateGroupAttentionListInDB(g);
                            }
                        }
                    }
                }
                if(userExPrivateInfo.hasDelwithproperties()){
                    //delete
                    AppLogger.w("AKCoreService","presence delete："+userExPrivateInfo.getDelwithproperties().toString());
                    //del push status
                    if(userExPrivateInfo.getDelwithproperties().getDelpushstatuswithCount()>0){
                        for(int i=0;i<userExPrivateInfo.getDelwithproperties().getDelpushstatuswithCount();i++ ){
                            String peer=userExPrivateInfo.getDelwithproperties().getDelpushstatuswith(i);//user,group
                            if(!peer.contains("_")){//user
                                // In the delete branches only the in-memory object is changed. No
                                // update call or event follows, unlike the modify branches.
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
                // Each option event is sent only when the field is present in this update. Absent
                // fields leave that option untouched.
                if(userExPrivateInfo.hasSecModeSwitchHidden()){//隐号广播
                    EventBusUtils.sendEvent(new OptionStateHolder2(1, userExPrivateInfo.getSecModeSwitchHidden()));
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

                // The local version is advanced only after every change above has run. If any step
                // throws, the version stays put and the next push falls back to the gap rule.
                SyncManager.getSingleton().updateSyncInfo("my_private_info",userExPrivateInfo.getVersioncode());
            }else{
                AppLogger.i("AKCoreService","sync my pri all");
                // Fetches the complete private info up to the remote version instead of applying
                // this delta.
                AppLogger.i("AKCoreService","sync my info ret:"+SyncManager.getSingleton().syncMyPrivateInfo(userExPrivateInfo.getVersioncode()));
            }
        };
    }

    private void registerLicenseListener() {
        // Matches only stanzas that carry the license config property.
        StanzaFilter filter = stanza -> {
            String licenseConfig= MessageManager.getStringProperty(stanza,"presence.prop.update.license.config");
           return licenseConfig!=null;
        };
        // Sync listeners run in stanza arrival order on the connection's processing path, so the
        // listener should not block.
        ConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(licenseConfigListener, filter);
    }

    /**
     * Listens for VoIP control messages.
     */
    private void registerVoipListener() {
        StanzaFilter filter=stanza->{
            String action=MessageManager.getStringProperty(stanza, "message.prop.ctrl.msgtype");
            // Only these five control types reach the VoIP listener. Any other value, or a missing
            // property, is filtered out.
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
        // A null list returns early. An empty list passes through, and the loop below does
        // nothing.
        if (msgs == null){
            AppLogger.w("AKCoreService","empty message list do not need send recv receipts ");
            return;
        }
        // With the privacy switch off, no receipt is queued for any message in the list.
        if(!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()){
            AppLogger.w("AKCoreService","sorry switch is off so can not send receive receipts");
            return;
        }
        for (ChatMessage msg : msgs) {
            // Only received messages get a receipt. Sent messages are skipped.
            if ("recv_message".equals(msg.getDir())){
                MessageManager.addHandlerIntoRecver(new RecvReceiptsHandler(msg));
            }
        }
    }

    /**
     * Delivered by EventBus on a background thread, by its method-name convention. Returns at once
     * while the connection is effective.
     */
    public void onEventBackgroundThread(BackgroundSwitchEvent event) {
        if (ConnectionManager.Companion.getInstance().isEffective()) {
            AppLogger.w("AKCoreService", "xmpp is effective do not need re-connect:" + event.reason);
            return;
        }
        AppLogger.i("AKCoreService", "receive a check login event in ak-coreservice");
        reconnectIfNeeded("check_login");
    }

    public void onEventMainThread(IntEvent ev) {
        int login_type = ev.value;
        // Only login types 2 and 3 start a login. Other values are ignored.
        if (3 == login_type || 2 == login_type) {
            if (AkeyChatUtils.isNetWorkAvailableInPhysical()) {
                boolean passwordIsEmpty=TextUtils.isEmpty(AppConfigManager.getInstance().getPassword());
                AppLogger.i("AKCoreService", "auto login or manual login,is empty pwd:"+passwordIsEmpty);
                // With an empty stored password nothing is attempted and no result event is sent.
                if(!passwordIsEmpty){
                    executeLoginTask(login_type);
                }
            } else {
                AppLogger.w("AKCoreService", "network unavailable do not login");
                // The failure is reported as a login result so listeners waiting on login are
                // answered.
                EventBusUtils.sendEvent(new LoginResult(913, null));
            }
        }
    }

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


            try {
                // An interrupt only logs and cuts the wait short. The checks below still run.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }

            // All work happens only while "initialized" is false, and both flags are reset to
            // false here.
            if (!initialized) {
                AppLogger.i("AKCoreService", "isCancle_unstable " + initialized);
                AppLogger.i("AKCoreService", "isLaunch_unstable_in " + started2);
                initialized = false;
                started2 = false;


                if (!VoIpManager.getIsWantLogout()) {
                    AppLogger.i("AKCoreService", "LAUNCH_UNSTABLECHAT_IN le............");
                    // Paired with cpuUnlock below, which both branches reach.
                    ConnectionManager.Companion.getInstance().cpuLock();

                    // Only one unstable chat can be active. The first invite claims it, using the
                    // message body as the chat id, and later invites are answered busy.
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

                        // Runs on this thread instead of being queued to the sender.
                        new SendUnStableChatCtrlMessageHandler(cancle_msg).execute();
                    }
                }
                ConnectionManager.Companion.getInstance().cpuUnlock();

            }
        }
    }

    /**
     * After 30 s, drops an invite that is still pending and unanswered.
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
                ThrowableExtension.printStackTrace(e);
            }
            // Acts only if the same chat is still active, not accepted, and its response time has
            // passed. Any newer chat id leaves state alone.
            if (UnStableManager.getIntance().hasActiveUnstableChat(callerId, peerJid) && chatId.equals(UnStableManager.getIntance().getmActiveUnstableChatID())
                    && !UnStableManager.getIntance().isAccepted() && UnStableManager.getIntance().isInviteResponseOutTime(chatId)) {
                // Clearing the id frees the slot, so the next invite is no longer answered busy.
                UnStableManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
            } else {
                AppLogger.i("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }
        }
    }

    /**
     * After 30 s, ends a chat that was never accepted and sends a hangup to the peer.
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
                ThrowableExtension.printStackTrace(e);
            }
            // Unlike the invite check, the chat id is compared ignoring case.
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
            // Android requires a nonzero notification id here; requestCode is 0x307.
            startForeground(requestCode, new Notification());
            try {
                // onStartCommand runs on the main thread, so this sleep blocks it for 200 ms.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
            // The service stops right after starting in the foreground. onDestroy then removes the
            // notification.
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
