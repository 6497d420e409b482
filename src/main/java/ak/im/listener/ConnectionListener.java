/*
 * Runs the startup sequence after each new XMPP connection. On the first login in the process, it
 * opens the per-user database and hands it to the managers. It then queries the key bundle,
 * optionally uploads a sign-up avatar, loads local data and runs a chain of server
 * synchronizations. Each XmppExecutor step is executed and then checked, and a failed step ends
 * the sequence at once, so later steps and events only happen if every earlier step succeeded.
 * AKApplication's login flag is set inside loadLocalData, and it decides whether later reconnects
 * repeat database setup and local loading.
 */
package ak.im.listener;

import ak.application.AKApplication;
import ak.database.DataBaseHelper;
import ak.event.ConnectedInitFinishEvent;
import ak.event.EventTypeHolder;
import ak.event.SessionSyncEvent;
import ak.event.SyncAllFinishEvent;
import ak.handler.UploadCallback;
import ak.handler.UploadFilesHandler;
import ak.handler.XmppExecutor;
import ak.video.SmallVideoManager;
import ak.rx.SafeObserver;
import app.AppContext;
import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EmojiUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.OrganizationManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.ReOperationManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UserManager;
import app.smack.LoginResult;
import app.smack.ReliabilityRegisterIQ;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;


import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.pjsip.pjsua2.app.VoIpManager;

public class ConnectionListener extends XmppConnectionListener {

    private String tag = "AKConnectedListener";

    @Override
    public void newConnection(XMPPConnection connection) {
        // False means local data has not been loaded yet. The flag is only set to true inside
        // loadLocalData, so if a step fails before then, the next connection repeats database
        // setup.
        boolean preLoginState = AKApplication.isAppHadLogin();
        if (!preLoginState) {
            String username = AppConfigManager.getInstance().getUsername();
            // Called before the database helper is obtained; its result is only logged and does
            // not change the flow.
            boolean needDataMigration = AkeyChatUtils.dataMigration();
            //数据库的创建放在登录成功后
            DataBaseHelper dbHelper = DataBaseHelper.getInstance(username, 57);
            AppLogger.i(tag, "check database migrate result:" + needDataMigration);
            try {
                // Every manager must receive the helper before loadLocalData and the sync steps
                // below use them.
                initDatabases(dbHelper);
            } catch (SQLiteFullException e) {
                // On a full disk, the pending login is cancelled and a LoginResult with code 910
                // and a low-space message is posted. The exception is then rethrown, so nothing
                // after this block runs.
                ConnectionManager.Companion.getInstance().setDoLogin(false);
                EventBusUtils.sendEvent(new LoginResult(910, StringUtils2.getStrByResId(R.string.sdcard_no_enough_space)));
                throw e;
            }
        }
        XmppExecutor queryKeyBundleExecutor = new XmppExecutor(() -> AKeyManager.getInstance().queryMyKeyBundle(), "query-key-bundle");
        queryKeyBundleExecutor.execute();
        // Without the key bundle, nothing else runs for this connection: no avatar upload, no sync
        // and no events.
        if (!queryKeyBundleExecutor.isSuccess()) {
            AppLogger.w(tag, "query-key-bundle failed");
            return;
        }
        // The avatar upload is started before the sync chain, and its outcome does not gate
        // anything that follows.
        if (AppConfigManager.getInstance().isSignUp()) {
            uploadAvatar(connection, preLoginState);
        }
        afterSyncLogin(connection, preLoginState);

    }

    /**
     * 启动PJSIP
     */
    @SuppressLint("CheckResult")
    private void startPjsip() {
        // The timer with zero delay only moves VoIpManager.init onto the io scheduler. Exceptions
        // thrown inside the lambda happen later on that thread, so this try block does not catch
        // them.
        AppLogger.i(tag, "start pjsip");
        try {
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(aLong -> {
                        VoIpManager.getInstance().init(AppContext.get());
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传注册前选择的头像
     */
    private void uploadAvatar(final XMPPConnection connection, boolean preLoginState) {
        // This user object is captured and changed by the upload callback when URLs arrive.
        final User user = UserManager.getInstance().getUserMe();
        final String headWithImg = FileUtils.getAvatarTempImageNameBeforeSignUp();
        final String headWithImgForThum = FileUtils.getAvatarTempImageNameForThumbBeforeSignUp();
        // Both the original and the thumbnail temp files must exist; otherwise nothing is
        // uploaded.
        if (FileUtils.checkPathValid(headWithImg) && FileUtils.checkPathValid(headWithImgForThum)) {
            Uri encryptUri = Uri.fromFile(new File(headWithImg));
            Uri encryptUriForThum = Uri.fromFile(new File(headWithImgForThum));
            UploadFilesHandler uploadFilesHandler = new UploadFilesHandler(AppContext.get(),
                    new Uri[]{encryptUri, encryptUriForThum},
                    new UploadCallback() {

                        @Override
                        public void onProcess(long l, long l1) {
                            AppLogger.i(tag, "onProgress......");
                        }

                        @Override
                        public void onFailure(Exception e) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                            // On failure, the temp avatar files are kept and nothing is retried.
                            AppLogger.w(tag, "oops terrible");
                        }

                        @Override
                        public void onSuccess(String key, String url) {
                            // Key numorder_1 gives the original image URL, and numorder_2 gives
                            // the thumbnail URL. Any other key is ignored.
                            if (key != null) {
                                if (key.equals("numorder_1")) {
                                    user.setHeadImgOrignal(url);
                                    AppLogger.i(tag, "get uplaod avatar origin url:" + url);
                                } else if (key.equals("numorder_2")) {
                                    AppLogger.i(tag, "get uplaod avatar thumb url:" + url);
                                    user.setHeadImgThumb(url);
                                    FileUtils.deleteFile(headWithImg);
                                    FileUtils.deleteFile(headWithImgForThum);
                                    // The profile update is sent only from the numorder_2 branch,
                                    // so it carries whatever original URL the user holds at that
                                    // moment. The temp files are deleted first.
                                    UserManager.getInstance().updateUserPublicInfo(user, 1, null);
                                }
                            }
                        }
                    });
            uploadFilesHandler.exec();
        }
    }

    /**
     * 同步数据
     */
    private void afterSyncLogin(final XMPPConnection connection, boolean preLoginState) {
        long startTime = System.currentTimeMillis();
        // Local data and channel articles are loaded only once per process; reconnects skip
        // straight to the steps below.
        if (!preLoginState) {
            loadLocalData();
            ChannelManager.getSingleton().loadArticlesFromServer();
        }
        // These three steps run on every connection, before sync-all.
        UserManager.getInstance().addPresenceListener();

        AppConfigManager.getInstance().saveLoginConfig();
        OrganizationManager.getInstance().initOrganizations();
        XmppExecutor syncAllExecutor = new XmppExecutor(() -> SyncManager.getSingleton().syncAll(), "sync-all");
        syncAllExecutor.execute();
        // A failed sync-all skips the friend-request check, SyncAllFinishEvent and every later
        // step.
        if (!syncAllExecutor.isSuccess()) {
            AppLogger.w(tag, "sync-all-failed");
            return;
        }
        UserManager.getInstance().checkRequestAddFriend();
        long syncAllDoneTime = System.currentTimeMillis();
        AppLogger.i(tag, "after sync-all,time diff:" + (syncAllDoneTime - startTime));
        // 完成同步后，发送这个过程通知到各个订阅者
        EventBusUtils.sendEvent(new SyncAllFinishEvent());
        // Session sync runs only after SyncAllFinishEvent has been posted. Its failure prevents
        // the online event and the PJSIP start.
        XmppExecutor syncMessageExecutor = new XmppExecutor(() -> SessionManager.getInstance().syncSession(), "sync-all-message");
        syncMessageExecutor.execute();
        if (!syncMessageExecutor.isSuccess()) {
            AppLogger.w(tag, "sync message failed");
            return;
        }

        long syncMessageDoneTime = System.currentTimeMillis();
        AppLogger.i(tag, "after sync-all-msg,time diff:" + (syncMessageDoneTime - syncAllDoneTime));
        AppLogger.i(tag, "send session sync finish event");
        // SessionSyncEvent is posted before the start_online event, and PJSIP is started after
        // both.
        EventBusUtils.sendEvent(new SessionSyncEvent());
        // 完成消息同步后，发送上线通知
        EventBusUtils.sendEvent(new EventTypeHolder("start_online"));
        startPjsip();
        AppLogger.i(tag, "callback running in thread:" + Thread.currentThread().getName());
        System.currentTimeMillis();
        MessageManager.getInstance().checkLocalMessage();
        //查询加群请求
        XmppExecutor queryJoinGroupExecutor = new XmppExecutor(() -> GroupManager.getInstance().queryJoinGroupRequestFromServer(), "query-join-group-request");
        queryJoinGroupExecutor.execute();
        // This failure returns without a log. It skips push registration, the re-operation list,
        // sync-check preparation and ConnectedInitFinishEvent.
        if (!queryJoinGroupExecutor.isSuccess()) {
            return;
        }
        registerXiaomiPush(connection);
        ReOperationManager.getIntance().startReOperationList();
        SyncManager.getSingleton().prepareForSyncCheck();
        // This event is posted last, so it only fires when every executor step above succeeded.
        EventBusUtils.sendEvent(new ConnectedInitFinishEvent());
    }

    /**
     * 加载相关数据
     */
    private void loadLocalData() {
        // Loads configuration first, then friends, ASKey matching, temp sessions, strangers and
        // groups, logging the elapsed milliseconds between stages.
        long startTime = System.currentTimeMillis();
        AppConfigManager.getInstance().loadPrivacyConfig();
        AppConfigManager.getInstance().loadSecurityConfig();
        // The ABKey test scan runs only when ABKey is both supported and enabled for scanning.
        if (AppConfigManager.getInstance().isSupportABKey() && AppConfigManager.getInstance().isScanABKey())
            AKeyManager.getInstance().scanABKeyTest();
        UserManager.getInstance().initLocalFriends();
        long friendsLoadedTime = System.currentTimeMillis();
        AppLogger.i(tag, "load local contacters ,time diff:" + (friendsLoadedTime - startTime));

        AKeyManager.getInstance().matchASKey();

        MessageManager.getInstance().initTempSessionData();

        UserManager.getInstance().initLocalStrangers();
        long strangersLoadedTime = System.currentTimeMillis();
        AppLogger.i(tag, "load local strangers ,time diff:" + (strangersLoadedTime - friendsLoadedTime));


        GroupManager.getInstance().initGroupLocal();
        long groupsLoadedTime = System.currentTimeMillis();
        AppLogger.i(tag, "init local groups ,time diff:" + (groupsLoadedTime - strangersLoadedTime));
        AppLogger.i(tag, "load local data ,time diff:" + (groupsLoadedTime - startTime));
        // The login flag is set here, before the channel, bot, video and emoji init below, so a
        // throw in those still makes later connections skip this method.
        AKApplication.setAppHadLogin(true);

        ChannelManager.getSingleton().init();
        BotManager.getSingleton().init();
        SmallVideoManager.initSmallVideo(FileUtils.getGlobalCachePath());
        EmojiUtils.initAKEmotionData();

        AppConfigManager.getInstance().loadSimpleData();

        //用来避免导致UI卡顿
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(new SafeObserver<Long>() {
            // Runs on the io scheduler, so message updating and per-session counting do not block
            // the caller. Errors go to SafeObserver.onError.
            @Override
            public void onNext(Long value) {
                MessageManager.getInstance().updateMessagesByLogin();
                MessageManager.getInstance().countDataBySession();
            }
        });

    }

    /**
     * Gives the same helper to seven managers; newConnection calls this before any local loading.
     */
    private void initDatabases(DataBaseHelper dbHelper) {
        UserManager.getInstance().initDbhelper(dbHelper);
        GroupManager.getInstance().initDbHelper(dbHelper);
        NoticeManager.getInstance().init(dbHelper);
        MessageManager.getInstance().init(dbHelper);
        SessionManager.getInstance().init(dbHelper);
        AppConfigManager.getInstance().initDBHelper(dbHelper);
        PrivateInfoManager.getInstance().initDbhelper(dbHelper);
    }

    /**
     * 注册推送，并向服务端发送注册IQ
     */
    private void registerXiaomiPush(XMPPConnection connection) {
        // Registers push, then sends a ReliabilityRegisterIQ with "add" over this connection. Any
        // exception is logged and swallowed, so the remaining startup steps still run.
        try {
            MessageManager.getInstance().registerPush();
            ReliabilityRegisterIQ reliabilityRegisterIQ = new ReliabilityRegisterIQ("add");
            connection.sendStanza(reliabilityRegisterIQ);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.d(tag, "add xiaomipush error");
        }
    }


}
