/*
 * Turns incoming push messages into app navigation. handleHuaWeiPushEvent unpacks a JSON array
 * into a message type and body. handleIntent then either records a pending chat target or hands
 * call and unstable-chat invites to their managers. The pending target in mCurrentChatIntent is
 * the only shared state: handleChatIntent later consumes it, opening the matching chat screen from
 * the first tracked activity and clearing it. When the user is not logged in, only the launcher is
 * started and the pending target stays set.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import app.chat.utils.AppLogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;

import org.pjsip.pjsua2.app.VoIpManager;

public enum  IntentManager {
    Singleton;

    private String logTag = "IntentManager";
    /**
     * Pending chat target. handleIntent sets it; handleChatIntent reads it and clears it only
     * after a chat screen has actually been started.
     */
    private AKeyIntent mCurrentChatIntent;

    public static IntentManager getSingleton() {
        return IntentManager.Singleton;
    }


    public AKeyIntent getCurrentChatIntent() {
        return mCurrentChatIntent;
    }

    public void setCurrentChatIntent(AKeyIntent currentChatIntent) {
        this.mCurrentChatIntent = currentChatIntent;

    }

    /**
     * Every early return (no pending target, no tracked activity, unknown chat type) leaves the
     * pending target in place, so a later call can still use it.
     */
    public void handleChatIntent() {
        AKeyIntent akeyIntent = getCurrentChatIntent();
        if (akeyIntent == null) {
            AppLogger.w(logTag,"current a-key intent is null");
            return;
        }
        List<Activity> akeyActivities = AKApplication.getAkeyActivities();
        if(akeyActivities==null || akeyActivities.size()==0){
            AppLogger.w(logTag,"handle chat intent failed for empty activity");
            return;
        }
        // The first tracked activity serves as the launch context, so the chat screen starts
        // without needing FLAG_ACTIVITY_NEW_TASK.
        Activity baseActivity = akeyActivities.get(0);
        Intent intent = null;
        //handle chat activity
        String chattype = akeyIntent.data.get("message.prop.chattype");

        if ("group".equals(chattype)) {
            intent = new Intent(baseActivity, GroupChatActivity.class);
            intent.putExtra("aim_group", akeyIntent.data.get("aim_group"));
        } else if("single".equals(chattype)){
            intent = new Intent(baseActivity, ChatActivity.class);
            intent.putExtra("aim_user", akeyIntent.data.get("aim_user"));
        }else if("channel".equals(chattype)){
            // Channel and bot targets keep only the text before the first '@', e.g. "news@d"
            // becomes "news". Single chats keep the full address built in handleIntent.
            intent = new Intent(baseActivity, ChatActivity.class);
            intent.putExtra("aim_user",akeyIntent.data.get("aim_user").split("@")[0]);
        }else if("bot".equals(chattype)){
            intent = new Intent(baseActivity, ChatActivity.class);
            intent.putExtra("aim_user",akeyIntent.data.get("aim_user").split("@")[0]);
        } else{
            AppLogger.w(logTag,"illegal chat type ignore it");
            return;
        }
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        intent.putExtra("message.prop.chattype",chattype);
        baseActivity.startActivity(intent);
        AppLogger.i(logTag,"we start a chat activity");
        //after start the intent,we reset the a-key intent to null
        setCurrentChatIntent(null);
    }

    public void checkAVPushIntent(){
        VoIpManager.getInstance().checkMCUPush();
    }

    /**
     * Only the three chat types store a pending target. For the invite types, msgBody goes to the
     * matching manager, and the purpose is set only on a local object that is never stored. An
     * unrecognised type stores nothing but still goes through the login and launcher logic below.
     */
    public void handleIntent(Context context ,String messageType,JSONObject msgBody){
        AKeyIntent intent = new AKeyIntent();
        if("single_chat_message".equals(messageType)){
            // Single and group targets are the bare id from the body plus the XMPP domain, e.g.
            // sender "alice" with domain "d" gives "alice@d".
            String user = msgBody.getString("sender") + "@" + AppConfigManager.getInstance().getServer().getXmppDomain();
            intent.purpose = AKeyIntent.CHAT_PURPOSE;
            intent.data.put("aim_user",user);
            intent.data.put("message.prop.chattype","single");
            setCurrentChatIntent(intent);
        }else if("channel_chat_message".equals(messageType)){
            // Channel senders are stored as received; handleChatIntent strips any '@' suffix
            // later.
            String user = msgBody.getString("sender");
            intent.purpose = AKeyIntent.CHAT_PURPOSE;
            intent.data.put("aim_user",user);
            intent.data.put("message.prop.chattype","channel");
            setCurrentChatIntent(intent);
        }else if("group_chat_message".equals(messageType)){
            String group = msgBody.getString("group")  + "@" + AppConfigManager.getInstance().getServer().getXmppDomain() ;
            intent.purpose = AKeyIntent.CHAT_PURPOSE;
            intent.data.put("aim_group",group);
            intent.data.put("message.prop.chattype","group");
            setCurrentChatIntent(intent);
        }else if("voip_invite".equals(messageType)){
            intent.purpose = AKeyIntent.VOIP_PURPOSE;
            VoIpManager.getInstance().handleVoIPPushMessage(msgBody);
        }else if("mcu_invite".equals(messageType)){
            intent.purpose = AKeyIntent.MCU_PURPOSE;
            VoIpManager.getInstance().handleMCUPushMessage(msgBody);
        }else if("unstable_chat_message_invite".equals(messageType)){
            intent.purpose = AKeyIntent.UNSTABLE_PURPOSE;
            UnStableManager.getIntance().handleUnstablePushMessage(msgBody);
        }
        //for start main acitivity

        int c = AKApplication.getAkeyActivityCount();
        AppLogger.i(logTag,"receive push with:" + messageType +",obj:" + msgBody+",c:" + c);
        // Not logged in: the launcher is started only when no tracked activity exists, and the
        // pending target is left set in both cases.
        if(!AKApplication.isAppHadLogin()){
            if(c>0){
                AppLogger.w(logTag,"do not need start launcher again");
            }else{
                Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (i == null) {
                    AppLogger.w(logTag,"i is null so return");
                    return;
                }
                // NEW_TASK is needed because context need not be an Activity. CLEAR_TOP with
                // SINGLE_TOP reuses a running launcher instead of stacking another.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(i);
            }
        }else if(!(context instanceof AKeyLauncherActivity)){ // the launcher goes on to MainActivity, whose start opens the chat
            handleChatIntent();
        }
    }

    /**
     * The type comes from the last element that has asim_message_type, and the body from the first
     * element whose asim_message_body is non-null. Each element must be a JSON object for the cast
     * to succeed. With no type found, handleIntent receives an empty string and only runs its
     * launcher check; a null or empty array does nothing.
     */
    public void handleHuaWeiPushEvent(Context context,String msg){
        String messageType = "";
        JSONObject msgBody = null;
        JSONArray array = JSON.parseArray(msg);
        if(array!=null && array.size()>0){
            for (int i=0;i<array.size();i++) {
                JSONObject obj = (JSONObject) array.get(i);
                if(obj.containsKey("asim_message_type")){
                    messageType = obj.getString("asim_message_type");
                }
                if(msgBody==null){
                    msgBody = obj.getJSONObject("asim_message_body");
                }
            }
            handleIntent(context,messageType,msgBody);
        }
    }
    /**
     * Carrier for a pending action. purpose holds one of the constants below; data holds string
     * extras under aim_user, aim_group and message.prop.chattype.
     */
    public static class AKeyIntent{
        public static String CHAT_PURPOSE = "chat";
        public static String VOIP_PURPOSE = "voip";
        public static String MCU_PURPOSE = "mcu";
        public static String UNSTABLE_PURPOSE = "unstable";
        public static String SHARE_PURPOSE = "share";

        public String purpose;
        public HashMap<String,String> data = new HashMap<>();

        @Override
        public String toString() {
            return "AKeyIntent{" +
                    "purpose='" + purpose + '\'' +
                    ", data=" + data +
                    '}';
        }
    }
}
