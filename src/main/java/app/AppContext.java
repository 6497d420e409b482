/*
 * Process-wide holder of an Android Context, through which static helpers send broadcasts. Each
 * helper builds an Intent whose action comes from Constants; most of those actions end with the
 * process id. init must be given a context before any sender runs; otherwise get returns null and
 * the send methods throw on the null context.
 */
package app;

import app.im.module.Notice;
import app.im.module.User;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * 主要提供上下文环境，方便消息发送
 */
public class AppContext {
    private static String TAG = "ApplicationContext";
    /**
     * volatile is needed so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile AppContext instance;
    private Context context;

    private AppContext() {
    }

    public void init(Context context) {
        // The first context given wins; later init calls are ignored.
        if (this.context == null) {
            this.context = context;
        }
    }

    private Context getContext() {
        return this.context;
    }
    public static Context get(){
        return getInstance().getContext();
    }

    public static AppContext getInstance() {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) {
                    instance = new AppContext();
                }
            }
        }
        return instance;
    }
    /**
     * 发送刷新消息的广播
     */
    public static void sendRefreshMsgBroadcast() {
        Intent intent = new Intent(Constants.REFRESH_MSG);
        getInstance().getContext().sendBroadcast(intent);
    }
    /**
     * 发送刷新通知的广播
     */
    public static void sendRefreshNoticeBroadcast() {
        Intent intent = new Intent(Constants.REFRESH_NOTICE);
        getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * 通知广播
     */
    public static void sendRefreshNoticeBrocastForAddFreindOver(Notice aimNotify) {
        Intent intent = new Intent();
        // 设置Action
        intent.setAction(Constants.ROSTER_SUBSCRIBE);
        // 设置跟Intent绑定的附加信息
        intent.putExtra("aim_notify", aimNotify);
        getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * 通知广播刷新群组列表
     */
    public static void sendRefreshGroupListBrocast() {
        Intent intent = new Intent(Constants.REFRESH_GROUP_LIST);
        getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * 通知广播刷新群组信息
     */
    public static void sendRefreshGroupInfoBrocast(String groupJid) {
        Intent intent = new Intent(Constants.REFRESH_GROUP_INFO);
        // With a null JID, the broadcast carries no aim_group extra at all.
        if (groupJid != null) {
            intent.putExtra("aim_group", groupJid);
        }
        getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * 发送停止service广播
     */
    public static void sendStopService(boolean needClearUsername, boolean needClearPwd, boolean needKillProcess) {
        // Delegates with needDeleteAllData set to false.
        sendStopService(needClearUsername, needClearPwd, needKillProcess, false);
    }

    /**
     * 发送停止service广播
     */
    public static void sendStopService(boolean needClearUsername, boolean needClearPwd, boolean needKillProcess, boolean needDeleteAllData) {
        // needDeleteAllData travels under the key stop_service_need_clear_data.
        Intent intent = new Intent(Constants.STOP_SERVICE).putExtra("stop_service_need_clear_username", needClearUsername).
                putExtra("stop_service_need_clear_pwd", needClearPwd).putExtra("stop_service_need_clear_data", needDeleteAllData).
                putExtra("need_kill_process", needKillProcess);
        getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * 发送刷新好友在线状态的广播
     */
    public static void sendRefreshUserInfo(User user, String newStatus) {
        Intent intent = new Intent(Constants.ROSTER_PRESENCE_CHANGED);
        // Only the user's JID is sent, under aim_user.
        intent.putExtra("aim_user", user.getJID());
        getInstance().getContext().sendBroadcast(intent);
    }

    public static void sendNetReconnect() {
        // Sends the platform's connectivity action rather than a PID-suffixed one.
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * 发送移除好友广播
     *
     * @param userJid 移除的用户jid
     */
    public void sendRosterDelete(String userJid) {
        // Unlike the other senders, this is an instance method, yet it still sends through the
        // singleton's context.
        Intent intent = new Intent();
        intent.setAction(Constants.ROSTER_DELETED);
        intent.putExtra("aim_user", userJid);
        getInstance().getContext().sendBroadcast(intent);
    }
}
