/*
 * Serves as the process-wide Android Application for the messenger: it boots the main process,
 * tracks every live activity and foreground/background state, and holds static helpers that other
 * components call without a reference to the instance. attachBaseContext installs multidex and the
 * crash handler for every process. For the main process only, it then loads the bundled key
 * material, prepares storage paths and logcat capture on an io thread, and registers the lifecycle
 * callbacks. onCreate starts the core service and runs the remaining SDK setup on a new thread.
 * The inner callbacks keep activityList and a started-activity counter in step, flip inBackground,
 * cancel or arm a delayed disconnect timer, and decide when the app lock is shown. The local
 * content encrypt/decrypt pair works only after loadE2EKeys has filled the key fields.
 */
package ak.application;

import ak.event.BackgroundSwitchEvent;
import ak.event.ToastEvent;
import app.AppContext;
import app.Constants;
import app.R;
import app.im.module.ABKey;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.BadgeManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.ReOperationManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.HasBaseActivity;
import ak.im.ui.activity.settings.ModifyPasswordActivity;
import app.chat.utils.TimeUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.LogcatHelper;
import app.chat.utils.ShareUtil;
import app.chat.utils.InternetTimeSync;
import app.chat.utils.AkeyChatUtils;
import ak.handler.SendUnStableChatCtrlMessageHandler;
import app.smack.XiaomiPushIq;
import ak.rx.SafeObserver;
import app.util.Base64Codec;
import ak.im.listener.CrashHandler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.protobuf.ByteString;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;
import com.view.akcencrypt.api.AKCEncryptWrapper;
import com.xiaomi.mipush.sdk.MiPushClient;

import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.ThreeTeeCallActivity;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Also acts as the HMS client's connection listener: onConnected requests a push token, and a
 * failed connection is only logged.
 */
public class AKApplication extends Application implements HuaweiApiClient.ConnectionCallbacks,
        HuaweiApiClient.OnConnectionFailedListener {
    /**
     * Private and only ever assigned false, by disableDebug, so isAppDebug returns false both
     * before and after startup.
     */
    private static boolean debuggable;
    /**
     * Assigned in the constructor, which runs before attachBaseContext, so static helpers such as
     * getAsimPackageName and getAppName can use it once the application object exists.
     */
    public static Context instance;
    /**
     * Volatile because the login flag is written and read from different threads;
     * onActivityStarted reads it to decide whether to post the background-switch event.
     */
    private static volatile boolean appHadLogin;
    public static String defaultString = "";
    public static HuaweiApiClient huaweiApiClient;
    private static String channel;
    private static String asimPackageName;
    public static int processPid;
    /**
     * Ordered oldest first. onActivityCreated appends and onActivityDestroyed removes, and
     * getStackTopActivity relies on that order. Methods that finish activities loop over a
     * snapshot so that removals cannot disturb the loop.
     */
    private static List<Activity> activityList = new LinkedList<>();
    /**
     * Set when the class is loaded, so onCreate can log how long startup took from that point.
     */
    public static long startTime = System.currentTimeMillis();
    public static String currentChatUser;
    public static String extraInfo;
    public static boolean appLocked;
    /**
     * Holds the single pending delayed-disconnect subscription; each enterBackground call cancels
     * the previous one before arming a new one.
     */
    private static SafeObserver backgroundTimer;
    /**
     * Starts true so the first activity that starts counts as coming to the foreground, which
     * clears notices and resets the login failure count.
     */
    public static volatile boolean inBackground = true;
    /**
     * Set true by enterBackground; onActivityStarted and onActivityResumed read it to decide
     * whether the lock screen is due.
     */
    private static boolean needShowAppLock;
    private static String pushType;//推送类型,主要用来区分是华为还是小米,默认小米
    private static String cpuArch;//CPU构架
    private String localeCode;
    public static boolean mainProcess;//是否为主进程
    /**
     * Static so forceShowLock can reach the callbacks; it stays null until attachBaseContext
     * registers them in the main process, so forceShowLock must not be called earlier.
     */
    static AppLifecycleCallbacks lifecycleCallbacks;
    /**
     * Null until the deferred startup task runs; until then getRightTime falls back to device time
     * and isInternetTimeRight returns false.
     */
    private InternetTimeSync timeSync;

    /**
     * Marks the lock as needed and the app as backgrounded before any early return, so both take
     * effect even when no timer is armed. The timer disconnects the connection five minutes later
     * unless the app is exempt from battery optimization or a three-way call is active.
     */
    private static void enterBackground() {
        try {
            AppLogger.i("AKApplication", "we think our app into background");
            AKApplication.setIsNeedShowAppLock(true);
            AKApplication.inBackground = true;
            // Drops any timer from an earlier background switch so that at most one disconnect
            // stays pending.
            cancelBackgroundTimer();
            TimeUnit unit = TimeUnit.MINUTES;
            // When the app is exempt from battery optimization no timer is armed, and the
            // connection stays up while in background.
            if (AkeyChatUtils.isIgnoringBatteryOptimizations()) {
                AppLogger.w("AKApplication", "allow it run");
                return;
            }
            backgroundTimer = new SafeObserver<Long>() {
                @Override
                public void onError(Throwable e) {
                    AppLogger.w("AKApplication", "background task error");
                    if (null != e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNext(Long aLong) {
                    AppLogger.i("AKApplication", "execute task of background");
                    // A three-way call in progress keeps the connection open when the timer fires.
                    if (VoIpManager.getInstance().getCurrentThreeTeeCall() == null) {
                        // Checked again when the timer fires because the exemption may have been
                        // granted during the five minutes.
                        if (AkeyChatUtils.isIgnoringBatteryOptimizations()) {
                            AppLogger.w("AKApplication", "allow it run-do not disconnect");
                            return;
                        }
                        ConnectionManager.Companion.getInstance().disconnect(null);
                    }
                }

                @Override
                public void onComplete() {
                    AppLogger.i("AKApplication", "one background timer sub is complete:" + backgroundTimer);
                }
            };
            // Observable.timer emits a single 0L after five minutes and then completes, so onNext
            // runs once on an io thread unless onAppForeground disposes the observer first.
            Observable.timer(5, unit).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(backgroundTimer);
            AppLogger.i("AKApplication", "enter background,sub:" + backgroundTimer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no timer has been armed yet or the current one is already disposed.
     */
    private static void cancelBackgroundTimer() {
        if (null != backgroundTimer && !backgroundTimer.isDisposed()) {
            backgroundTimer.dispose();
        }
    }

    public static boolean isAppDebug() {
        return debuggable;
    }

    private void disableDebug() {
        debuggable = false;
    }

    /**
     * Returns the live tracking list itself, so changes made by callers change what the lifecycle
     * callbacks and the finish helpers see.
     */
    public static List<Activity> getActivityList() {
        return activityList;
    }

    public static String getsCurrentChatUser() {
        return currentChatUser;
    }

    public static void setsCurrentChatUser(String sCurrentChatUser) {
        AKApplication.currentChatUser = sCurrentChatUser;
    }

    public AKApplication() {
        super();
        instance = this;
    }

    //get current process name
    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : manager.getRunningAppProcesses()) {
            if (runningAppProcessInfo.pid == pid) {
                return runningAppProcessInfo.processName;
            }
        }
        return null;
    }

    //判断当前处于哪个进程
    @SuppressLint("CheckResult")
    @Override
    public void onCreate() {
        // Secondary processes stop after the Glide tag setup and logging, and under the huawei
        // push type they are also killed. The main process starts the core service on the main
        // thread, then hands the rest of the setup to a new thread so that onCreate returns
        // without waiting.
        super.onCreate();
        ViewTarget.setTagId(R.id.glide_tag_id);
        String name = getCurrentProcessName();
        AppLogger.i("AKApplication", "check cpu arch:" + getCPUArchecture());
        // Android names secondary processes as package plus ':' plus a suffix, so a colon means
        // this is not the main process; a null or empty name is treated as main.
        if (!TextUtils.isEmpty(name) && name.contains(":")) {
            AppLogger.w("AKApplication", "other progress do not continue:" + name);
            if ("huawei".equals(AKApplication.getPushType()))
                android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        AppLogger.i("AKApplication", "we get progress name:" + name);
        mainProcess = true;
        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - startTime, "from application init and application create start");
        startCoreService();
        // A zero delay on Schedulers.newThread still runs the block off the main thread.
        // recordProcessPid runs before initPush because isMainProcess compares against processPid,
        // and with processPid still 0 initPush would skip registration.
        Observable.timer(0, TimeUnit.SECONDS, Schedulers.newThread()).subscribe(aLong -> {
            timeSync = InternetTimeSync.getInstance();
            AppConfigManager.getInstance().setSupportABKey(ABKey.isSupportABKey(this));
            recordProcessPid();
            initImageLoader();
            initCrashReport();
            ShareUtil.initSocializeSharePlatform();
            initPush();
            disableDebug();
            AppLogger.i("AKApplication", "application is debug :" + isAppDebug());
            AppLogger.i("AKApplication", "akeychat version : " + AppConfigManager.getInstance().getVersion() + ",numbercode:" + getAppVersionCode());
            // onStartupComplete and the memory dump run last, after every SDK in this block has
            // been initialised.
            onStartupComplete();
            printMemoryInfo(this);
        });
        AppLogger.setLogLevel(6);
        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - startTime, "from application init and application create over");
    }

    /**
     * Logs system memory and this app's Java and native heap usage in whole megabytes using
     * integer division; for example, an availMem of 1,572,864,000 bytes is logged as 1500 MB.
     */
    public static void printMemoryInfo(Context context) {
        if (null == context) {
            AppLogger.w("AKApplication", "context is null");
            return;
        }
        //输出系统总的内存信息
        ActivityManager.MemoryInfo systemInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(systemInfo);
        AppLogger.w("AKApplication", "check current memory info,total:" + systemInfo.totalMem / (1024 * 1024) + " MB,available:" + systemInfo.availMem / (1024 * 1024) + " MB");
        //输出当前APP内存使用情况
        Runtime runtime = Runtime.getRuntime();
        // Java heap used is the allocated total minus the free part of it. The logged available
        // figure is the max heap minus that used amount; for example, a 256 MB max with 40 MB used
        // logs 216 MB available.
        long usedMem = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long maxMem = runtime.maxMemory() / (1024 * 1024);
        AppLogger.w("AKApplication", "available heap size:" + (maxMem - usedMem) + " MB,max:" + maxMem
                + " MB,used:" + usedMem + " MB");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //输出当前APP native 内存的使用情况
            long totalByte = Debug.getNativeHeapSize();
            long freeByte = Debug.getNativeHeapFreeSize();
            long usedByte = totalByte - freeByte;
            // Integer percentage; for example, 30 MB used of a 40 MB native heap gives 75.
            long percent = (usedByte * 100) / totalByte;
            AppLogger.w("AKApplication", "check native heap,native-size:" + totalByte / (1024 * 1024) + " MB,free:" + freeByte / (1024 * 1024)
                    + " MB,use:" + usedByte / (1024 * 1024) + " MB,percent:" + percent);
        }
    }

    /**
     * Registers push only when isMainProcess confirms this pid is the package's main process. It
     * uses the HMS agent when the push type is huawei and MiPush registration otherwise.
     */
    private void initPush() {
        if (isMainProcess()) {
            if ("huawei".equals(AKApplication.getPushType())) {
                //切换华为 hms
                HMSAgent.init(this);
            } else {
                MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
                if (TextUtils.isEmpty("YOUR_MIPUSH_APP_ID") || TextUtils.isEmpty("YOUR_MIPUSH_APP_KEY")) {
                    AppLogger.w("AKApplication", "empty id or key,do not register mi push service:YOUR_MIPUSH_APP_ID,YOUR_MIPUSH_APP_KEY");
                }
            }
        }
    }

    /**
     * Shows the guide after an upgrade: a stored version 120 with an installed version 121 returns
     * true. When getAppVersionCode fails, it returns -1 and the result is false.
     */
    public static boolean isNeedShowGuideView() {
        int oldVersionCode = AppConfigManager.getInstance().getOldAppVersionFromSharedPref();
        int newVersionCode = AKApplication.getAppVersionCode();
        return oldVersionCode < newVersionCode;
    }

    private void startCoreService() {
        AkeyChatUtils.startAKCoreService(this);
    }

    /**
     * Depends on processPid having been set by recordProcessPid; it returns true only when a
     * running process has that pid and a name equal to the package name.
     */
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = processPid;
        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the pid that isMainProcess later matches against the running-process list.
     */
    private void recordProcessPid() {
        AppConfigManager.getInstance();
        processPid = android.os.Process.myPid();
        AppLogger.i("AKApplication", "my pid :" + processPid + ",available mem:");
    }

    /**
     * Tags crash reports with the stored username when one exists; with an empty or null username,
     * reports carry no user id.
     */
    private void initCrashReport() {
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        String cu = AppConfigManager.getInstance().getUsername();
        if (cu != null && cu.length() > 0)
            CrashReport.setUserId(cu);
    }

    /**
     * Loads images with NORM_PRIORITY - 2, which is priority 3. Tasks are processed LIFO, so the
     * most recently requested image loads first. Only one decoded size per image is kept in
     * memory, and disk cache files get MD5-derived names.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO);

        if (AKApplication.isAppDebug()) {
            builder.writeDebugLogs();
        }
        ImageLoaderConfiguration config = builder.build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Without an SD card root, rootPath becomes null. Otherwise a cached root is kept unless it
     * differs from the current root and fails checkPathValid. For example, cached "/a", current
     * "/b" and an invalid "/a" give rootPath "/b", while the stored value stays "/a" because
     * setRootPath is only called when nothing was cached.
     */
    public static void initRootPath() {
        String sdcardPath = FileUtils.getSDCardRootDirectory();
        if (sdcardPath == null) {
            Constants.rootPath = null;
        } else {
            //如果本地缓存已经记录了根路径，看存储的根路径是否有改变，若有，优先检测本地旧路径是否有效
            String cachedPath = AppConfigManager.getInstance().getRootPath();
            if (cachedPath != null) {
                Constants.rootPath = cachedPath;
                // check if the cachedPath is changed
                if (cachedPath.equals(sdcardPath)) {
                    AppLogger.i("AKApplication", "sdcard path " + sdcardPath + " has been saved.");
                } else {
                    AppLogger.i("AKApplication", "sdcard path " + sdcardPath + " has changed, the saved path is " + cachedPath);
                    if (!FileUtils.checkPathValid(cachedPath)) {
                        Constants.rootPath = sdcardPath;
                    }
                }
            } else {
                AppLogger.i("AKApplication", "save sdcard path: " + sdcardPath);
                AppConfigManager.getInstance().setRootPath(sdcardPath);
                Constants.rootPath = sdcardPath;
            }
        }

        // The app data folder is this fixed relative path appended to rootPath.
        Constants.appDataPath = "/Android/data/com.view.asim.gov/.asim";
        try {
            // Returns before creating any directory when either global path is unavailable.
            if (FileUtils.getGlobalCachePath() == null || FileUtils.getGlobalLogPath() == null) {
                AppLogger.w("AKApplication", "some dir is null:" + FileUtils.getGlobalCachePath());
                return;
            }
            String dir = Constants.rootPath + Constants.appDataPath;
            File dirFile = new File(dir);
            FileUtils.createDir(dirFile);
            AppLogger.i("AKApplication", "create asim folder:" + dir);
            String globalCachePath = FileUtils.getGlobalCachePath();
            if (!TextUtils.isEmpty(globalCachePath)) {
                FileUtils.createDir(new File(globalCachePath));
            }
            String globalLogPath = FileUtils.getGlobalLogPath();
            if (!TextUtils.isEmpty(globalLogPath)) {
                FileUtils.createDir(new File(globalLogPath));
            }
        } catch (Exception e) {
            // Any exception during directory setup ends with a toast event telling the user the SD
            // card is not mounted.
            e.printStackTrace();
            AppLogger.w("AKApplication", "init root path encouter null pointer exception");
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.sdcard_not_mount));
        }
    }

    @SuppressLint("CheckResult")
    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs first so classes from secondary dex files can load. The crash
        // handler is installed before the secondary-process check, so every process gets it, while
        // key loading, path setup and lifecycle tracking happen only in the main process.
        super.attachBaseContext(base);
        long multiDexStartTime = System.currentTimeMillis();
        MultiDex.install(this);
        AppLogger.i("AKApplication", "check multi-dex install time,time diff:" + (System.currentTimeMillis() - multiDexStartTime));

        String name = getCurrentProcessName();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        if (!TextUtils.isEmpty(name) && name.contains(":")) {
            AppLogger.w("AKApplication", "other progress do not continue:" + name);
            return;
        }
        // AppContext is initialised here, before onCreate, so static helpers that use
        // AppContext.get can work from the start of the main process.
        AppContext.getInstance().init(this);
        loadE2EKeys(this);
        // Path setup and logcat capture run on an io thread; LogcatHelper starts only after
        // initRootPath has finished on that same thread.
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> {
            initRootPath();
            LogcatHelper.getInstance().start();
        });
        // Routes errors that RxJava cannot deliver to a subscriber to the app logger instead of
        // the default handler.
        RxJavaPlugins.setErrorHandler(throwable -> AkeyChatUtils.logException(throwable));
        registerLifecycleCallbacks();
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * Destroys the user, group, session, connection, re-operation and sync managers and stops all
     * downloads, in that order, for a full state reset.
     */
    public static void clearAllManagerInstance() {
        AppLogger.i("AKApplication", "clearAllManagerInstance");
        UserManager.getInstance().destroy();
        GroupManager.getInstance().destroy();
        SessionManager.getInstance().destroy();
        ConnectionManager.Companion.getInstance().destroy();
        ReOperationManager.getIntance().destory();
        DownloadFileManager.getInstance().stopallDownloadingFile();
        SyncManager.getSingleton().destroy();
    }

    //检查某个activity对象是否已经回收
    public boolean isActivityDestroyed(Activity activity) {
        if (null == activity) {
            return true;
        }
        AppLogger.i("AKApplication", "activity:" + activity.getLocalClassName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        } else {
            if (activity instanceof HasBaseActivity) return ((HasBaseActivity) activity)
                    .getIBaseActivity().isDestroyOldVersion();
            else return true;
        }
    }

    //检查所有activity是否都被销毁
    public boolean isActivitiesDestroyedExceptForActivity(Activity exceptActivity) {
        try {
            for (Activity it : activityList) {
                AppLogger.i("AKApplication", "local class:" + it.getLocalClassName());
                if (it == exceptActivity) continue;
                if (!isActivityDestroyed(it)) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same check as above, but every MainActivity instance is skipped instead of one given
     * activity.
     */
    public boolean isActivitiesDestroyedExceptMainActivity() {
        try {
            for (Activity it : activityList) {
                if (it instanceof MainActivity) continue;
                if (!isActivityDestroyed(it)) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Same check, skipping every UserConflictActivity instance.
     */
    public boolean isActivitiesDestroyedExceptUserConflictActivity() {
        try {
            for (Activity it : activityList) {
                if (it instanceof UserConflictActivity) continue;
                if (!isActivityDestroyed(it)) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AppLogger.i("AKApplication", "level :" + level);
    }

    /**
     * Ignored until the startup task has created timeSync.
     */
    public void initInternetTime(long dateLong) {
        if (timeSync != null)
            timeSync.initInternetTime(dateLong);
    }

    public long getRightTime() {
        if (null == timeSync) {
            return TimeUtils.getCurDateLong();
        }
        return timeSync.getRightTime();
    }

    public boolean isInternetTimeRight() {
        if (timeSync != null) {
            return timeSync.isInternetTimeRight();
        } else {
            return false;
        }
    }

    /**
     * The step code chooses which activities survive: 2, 4 and 8 keep MainActivity, 3 keeps
     * UserConflictActivity, 6 keeps ModifyPasswordActivity, 16 finishes all, and 1 keeps
     * exceptActivity. Any other code returns -1 and finishes nothing; the listed codes return 0.
     * exceptActivity is used only for code 1.
     */
    public int finishActivityForExitOrClearStack(int stepCode, Activity exceptActivity) {
        // A snapshot, because finishing can lead to onActivityDestroyed removing entries from
        // activityList.
        List<Activity> backidList = new ArrayList<>(activityList);
        switch (stepCode) {
            case 2:
            case 4:
            case 8:
                for (Activity activity : backidList) {
                    if (activity instanceof MainActivity) continue;
                    AppLogger.i("AKApplication", "finish activity:" + activity.getLocalClassName() + ",list size:" + backidList.size());
                    activity.finish();
                }
                break;
            case 3:
                for (Activity activity : backidList) {
                    if (activity instanceof UserConflictActivity) continue;
                    AppLogger.i("AKApplication", "finish activity:" + activity.getLocalClassName() + ",list size:" + backidList.size());
                    activity.finish();
                }
                break;
            case 6:
                for (Activity activity : backidList) {
                    if (activity instanceof ModifyPasswordActivity) continue;
                    AppLogger.i("AKApplication", "finish activity:" + activity.getLocalClassName() + ",list size:" + backidList.size());
                    activity.finish();
                }
                break;
            case 16:
                for (Activity activity : backidList) {
                    AppLogger.i("AKApplication", "clear activity:" + activity.getLocalClassName() + ",list size:" + backidList.size());
                    activity.finish();
                }
                break;
            case 1:
                for (Activity activity : backidList) {
                    if (activity == exceptActivity) continue;
                    AppLogger.i("AKApplication", "finish activity:" + activity.getLocalClassName() + ",list size:" + backidList.size());
                    activity.finish();
                }
                break;
            default:
                return -1;
        }
        return 0;
    }


    /**
     * Called when a MainActivity is created, before it is added to the list, so every previously
     * tracked activity is finished.
     */
    private void finishOtherActivities(Activity except) {
        List<Activity> backidList = new ArrayList<>(activityList);
        if (backidList.size() > 0) {
            for (Activity activity : backidList) {
                if (activity == except) continue;
                activity.finish();
            }
        }
    }

    public void doPreparedWorkBeforeExit(int outerStepCode, Activity exceptActivity) {
        finishActivityForExitOrClearStack(outerStepCode, exceptActivity);
    }


    /**
     * Unregisters push first. If a temporary chat is active, it sends a leave control message to
     * its peer, and only then destroys the connection manager, because the message needs the
     * connection.
     */
    public void disconnectXmppRelatedAndMiPush() {
        unregisterPush();
        if (UnStableManager.getIntance().getmActiveUnstableChatID() != null
                && UnStableManager.getIntance().getmActiveUnstableChatJID() != null) {//临时会话，退出的时候需要发离开临时会话的指令
            org.jxmpp.jid.Jid sj = UserManager.getJid(UnStableManager.getIntance().getmActiveUnstableChatJID());
            org.jivesoftware.smack.packet.Message msg = new Message(sj);
            msg.setBody(UnStableManager.getIntance().getmActiveUnstableChatID());
            msg.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
            // The properties mark the stanza as a system message of type
            // launch_unstablechat_cancle and stamp it with the current full date; the body carries
            // the active temporary chat id.
            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.sys");
            MessageManager.addProperty(msg, "message.prop.sys.msgtype", "launch_unstablechat_cancle");
            MessageManager.addProperty(msg, "message.prop.time", TimeUtils.getFullDate(TimeUtils.getCurDateLong()));
            new SendUnStableChatCtrlMessageHandler(msg).execute();
        }
        ConnectionManager.Companion.getInstance().destroy();
    }

    /**
     * When connected, it first tells the server that push is off with a disabling XiaomiPushIq
     * carrying the push type; a send failure is only logged. Local unregistration then follows:
     * the huawei type deletes the HMS token, and the other type unregisters MiPush only when push
     * is supported.
     */
    public static void unregisterPush() {
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (null != connection) {
            XiaomiPushIq iq = new XiaomiPushIq(false, AKApplication.getPushType());
            try {
                connection.sendStanza(iq);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w("AKApplication", "cancel xiaomipush error");
            }
        }

        //解注册
        if ("huawei".equals(getPushType())) {
            //华为推送取消注册
            deleteHuaweiPushToken();
        } else {
            if (AppConfigManager.isSupportPush())
                MiPushClient.unregisterPush(AppContext.get());
        }
    }

    /**
     * Cached on first success; when the lookup throws, the field stays null and the next call
     * tries again.
     */
    public static String getAsimPackageName() {
        if (null == asimPackageName) {
            try {
                asimPackageName = instance.getApplicationInfo().packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return asimPackageName;
    }

    /**
     * Returns -1 when the package info lookup fails, which makes isNeedShowGuideView return false.
     */
    public static int getAppVersionCode() {
        try {
            PackageInfo pi = instance.getPackageManager().getPackageInfo(getAsimPackageName(), PackageManager.GET_ACTIVITIES);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Empty or null becomes "akey.me". A stored "0" is replaced by the value read from the
     * manifest meta-data.
     */
    public static String getChannel() {
        if (TextUtils.isEmpty(channel)) {
            channel = "akey.me";
        }
        if ("0".equals(channel)) {
            channel = readChannelFromMetaData();
        }
        AppLogger.i("AKApplication", "we get app channel is:" + channel);
        return channel;
    }

    /**
     * Reads the channel meta-data entry as a string first and as an int otherwise. A missing int
     * reads as 0, giving "0", which like an empty value falls back to "akey.me"; an int of 1001
     * gives "1001".
     */
    private static String readChannelFromMetaData() {
        String channel = null;
        try {
            PackageManager packageManager = AppContext.get().getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(AKApplication.
                    getAsimPackageName(), PackageManager.GET_META_DATA);
            Bundle mataData = appInfo.metaData;
            channel = mataData.getString("UMENG_CHANNEL");
            if (null == channel) {
                channel = mataData.getInt("UMENG_CHANNEL") + "";
                AppLogger.i("AKApplication", "we get app channel is:" + channel);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(channel) || "0".equals(channel)) {
            channel = "akey.me";
        }
        return channel;
    }

    /**
     * Walks from the newest entry back and skips null or finishing activities. If all are skipped,
     * the oldest entry is returned even if it is finishing; with no entry, null.
     */
    public Activity getStackTopActivity() {
        // Works on a snapshot so the walk from the newest entry is not affected by concurrent list
        // changes.
        List<Activity> list = new ArrayList<>(activityList);
        for (int i = list.size() - 1; i >= 0; i--) {
            Activity activity = list.get(i);
            if (activity == null
                    || activity.isFinishing())
                continue;
            AppLogger.i("AKApplication", "Top Activity name is" + activity.toString());
            return activity;
        }
        return list.isEmpty() ? null : list.get(0);
    }

    public static boolean isAppHadLogin() {
        return appHadLogin;
    }

    public static void setAppHadLogin(boolean sAppHadLogin) {
        appHadLogin = sAppHadLogin;
    }

    /**
     * Clears in-app message notifications, MiPush notifications and the launcher badge; it runs on
     * each return to the foreground.
     */
    public static void clearAllNotices() {
        Context context = AppContext.get();
        NoticeManager.getInstance().clearAllMessageNotify();
        MiPushClient.clearNotification(context);
        BadgeManager.getSingleton().clearBadge(context);
    }

    /**
     * Registered once, from attachBaseContext, and only in the main process.
     */
    private void registerLifecycleCallbacks() {
        lifecycleCallbacks = new AppLifecycleCallbacks();
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * The flag is consumed on the next resume of a call screen; see onActivityResumed.
     */
    public static void forceShowLock() {
        lifecycleCallbacks.forceLock = true;
    }

    /**
     * Inner class so it can call the enclosing instance's finishOtherActivities, addActivity and
     * updateLocale. It runs on the main thread as the framework delivers lifecycle events.
     */
    class AppLifecycleCallbacks implements ActivityLifecycleCallbacks {
        /**
         * Started activities minus stopped ones; when it reaches zero or below, the app is treated
         * as backgrounded.
         */
        int activityCount = 0;
        /**
         * Set on a start that brings the app back from background and consumed on the next resume,
         * so the lock appears at most once per return.
         */
        boolean pendingLock = false;
        /**
         * Set by forceShowLock; it only takes effect when a call screen resumes.
         */
        boolean forceLock = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            boolean isMainActivity = activity instanceof MainActivity;
            AppLogger.i("AKApplication", "activity created:" + activity.getLocalClassName() + ",is main:" + isMainActivity);
            if (isMainActivity) {
                AKApplication.this.finishOtherActivities(activity);
            }
            updateLocale();
            AKApplication.this.addActivity(activity);
        }

        @Override
        @SuppressLint("CheckResult")
        public void onActivityStarted(Activity activity) {
            activityCount += 1;
            boolean isServiceRunning = AKApplication.isCoreServiceRunning();
            AppLogger.i("AKApplication", "activity started:" + activity.getLocalClassName() + ",count:" + activityCount
                    + ",is service running:" + isServiceRunning);
            // Restarts the core service from an io thread whenever an activity starts while the
            // service is not found running.
            if (!isServiceRunning) {
                Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> AkeyChatUtils.startAKCoreService(activity));
            }
            //每次回到应用时清空消息通知
            boolean shouldShowLock = false;
            // Starting UserConflictActivity does not count as a return to the foreground, so
            // inBackground stays true and notices are kept.
            if (inBackground && !(activity instanceof UserConflictActivity)) {
                inBackground = false;
                // Resets the login failure count, cancels the pending disconnect timer and clears
                // notifications; shouldShowLock records that this start was the switch back.
                ConnectionManager.Companion.getInstance().resetLoginFailedTimes();
                onAppForeground();

                clearAllNotices();
                shouldShowLock = true;
                AppLogger.i("AKApplication", "we think our app into foreground");
            }
            boolean hadLogin = AKApplication.isAppHadLogin();
            if(hadLogin){
                // Posted on every activity start while logged in, not only on the start that
                // switches from background.
                EventBusUtils.sendEvent(new BackgroundSwitchEvent("background-switch-to-foreground"));
            }
            boolean triggerLockPatternViewOnResume = AKApplication.issNeedShowAppLock();
            AppLogger.i("AKApplication", "clear all message notice:" + shouldShowLock
                    + "," + triggerLockPatternViewOnResume + ",is-logined:" + hadLogin);
            //在进入应用后，触发一次手势界面
            if (shouldShowLock && triggerLockPatternViewOnResume && !(activity instanceof AKeyLauncherActivity)) {
                pendingLock = true;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            boolean triggerLockPatternViewOnResume = AKApplication.issNeedShowAppLock();
            AppLogger.i("AKApplication", "check on-resume:" + pendingLock + "," + triggerLockPatternViewOnResume + ",force:" + forceLock + ",is locking:" + appLocked);
            // Precedence on resume: a pending lock first, then a forced lock, but only on call
            // screens, and finally a lock re-shown on any resume while appLocked is set.
            if (pendingLock && triggerLockPatternViewOnResume) {
                AKeyManager.getInstance().runInBackgroundStartLock(activity);
                pendingLock = false;
            } else if (forceLock && (activity instanceof CallActivity || activity instanceof ThreeTeeCallActivity
                    || activity instanceof UnStableInCallScreen)) {
                forceLock = false;
                AKeyManager.getInstance().runInBackgroundStartLock(activity);
            } else {
                if (appLocked) {
                    AKeyManager.getInstance().runInBackgroundStartLock(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityCount -= 1;
            // Each stop that leaves the count at zero or below calls onAppBackground, which
            // re-arms the disconnect timer.
            if (activityCount <= 0) {
                onAppBackground();
            }
            AppLogger.i("AKApplication", "activity stop:" + activity.getLocalClassName() + ",count:" + activityCount);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // remove returns false when the activity was never tracked, for example one created
            // before the callbacks were registered.
            boolean ret = AKApplication.getActivityList().remove(activity);
            AppLogger.i("AKApplication", "activity destroyed:" + activity.getLocalClassName() + ",ret:" + ret);
        }
    }

    /**
     * Returning to the foreground only cancels the pending disconnect; it does not reconnect here.
     */
    static void onAppForeground() {
        cancelBackgroundTimer();
    }

    static void onAppBackground() {
        enterBackground();
    }

    /**
     * Reads the launcher label of the installed application through the instance set in the
     * constructor.
     */
    public static String getAppName() {
        PackageManager pm = instance.getPackageManager();
        return (String) pm.getApplicationLabel(instance.getApplicationInfo());
    }

    /**
     * Same live list as getActivityList.
     */
    public static List<Activity> getAkeyActivities() {
        return activityList;
    }

    /**
     * Finishes only the first CallActivity found in creation order.
     */
    public static void closeCallActivity() {
        if (activityList == null) {
            return;
        }
        for (Activity act : activityList) {
            if (act instanceof CallActivity) {
                act.finish();
                break;
            }
        }
    }

    /**
     * Scans the tracked activities for any MainActivity instance and logs a warning when none is
     * found.
     */
    public static boolean isMainActivityExist() {
        if (activityList == null) {
            AppLogger.w("AKApplication", "we check main activity exist,list is null");
            return false;
        }
        for (Activity act : activityList) {
            if (act instanceof MainActivity) return true;
        }
        AppLogger.w("AKApplication", "main activity do not exist");
        return false;
    }

    /**
     * Counts tracked activities, including ones that are finishing but not yet destroyed.
     */
    public static int getAkeyActivityCount() {
        return activityList == null ? 0 : activityList.size();
    }

    public static boolean issNeedShowAppLock() {
        return needShowAppLock;
    }

    public static void setIsNeedShowAppLock(boolean isNeedShowAppLock) {
        needShowAppLock = isNeedShowAppLock;
    }

    /**
     * Calls the hidden SystemProperties.get through reflection with "unknown" as its fallback, so
     * an unset key yields "unknown"; defaultValue is returned only when the reflective call
     * throws.
     */
    public static String getProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) get.invoke(c, key, "unknown");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 获取push类型
     *
     * @return "huawei" 或 "xiaomi"
     */
    public static String getPushType() {
        if (TextUtils.isEmpty(pushType)) {//小米或者华为
            String romName = getProperty("ro.build.version.emui", "");
            AppLogger.i("AKApplication", "we get rom type:" + romName);
            if (romName.startsWith("EmotionUI")) {
                pushType = "huawei";
            } else {
                pushType = "xiaomi";
            }
        }
        return pushType;
    }

    /**
     * 是否是EMUI
     */
    public static boolean isEMUI() {
        if ("huawei".equals(pushType)) return true;
        String romName = getProperty("ro.build.version.emui", "");
        AppLogger.i("AKApplication", "we get rom type:" + romName);
        return romName.startsWith("EmotionUI");
    }

    /**
     * The lower-cased check makes the match case-insensitive, so a display id containing "Flyme"
     * returns true.
     */
    public static boolean isFlyme() {
        String key = "ro.build.display.id";
        String romName = getProperty(key, "");
        if (TextUtils.isEmpty(romName)) {
            return false;
        } else {
            return romName.contains("flyme") || romName.toLowerCase().contains("flyme");
        }
    }

    /**
     * 获取华为token
     */
    @Override
    public void onConnected() {
        requestHuaweiPushToken();
    }

    @Override
    public void onConnectionSuspended(int errorCode) {

    }

    /**
     * 华为连接失败
     *
     * @param connectionResult
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        AppLogger.w("AKApplication", "hms connection failed:" + connectionResult.getErrorCode());

    }

    /**
     * 请求华为 HMS 推送的 token
     */
    private void requestHuaweiPushToken() {
        if (!isConnected()) {
            AppLogger.e("AKApplication", "get token failed, HMS is disconnect.");
            return;
        } else {

            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> HuaweiPush.HuaweiPushApi.getToken(huaweiApiClient).await());
        }
    }

    /**
     * True only when a client object exists and reports itself connected.
     */
    public static boolean isConnected() {
        return huaweiApiClient != null && huaweiApiClient.isConnected();
    }

    @SuppressLint("CheckResult")
    private static void deleteHuaweiPushToken() {
        //耗时操作
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> {
            try {
                String token = AppConfigManager.getInstance().getHWPushToken();
                if (TextUtils.isEmpty(token) || huaweiApiClient == null) {
                    AppLogger.w("AKApplication", "delete token's params is invalid.");
                    return;
                } else {
                    HuaweiPush.HuaweiPushApi.deleteToken(huaweiApiClient, token);
                }
            } catch (Exception e) {
                AppLogger.w("PushLog", "delete token exception, " + e.toString());
            }
        });
    }


    /**
     * Each entry is split at '*', and the second part minus its first character is compared with
     * code. For example, "A *+86" gives "A " and "+86", so code "86" matches and "A" is returned.
     * Without a match, the china_name string is returned.
     */
    public static String getCountryName(String code) {
        Context context = AppContext.get();
        String[] codeData = context.getResources().getStringArray(R.array.country_code_list);
        for (String str : codeData) {
            String[] codeKv = str.split("\\*");
            if (codeKv[1].substring(1).equals(code)) {
                return codeKv[0].trim();
            }
        }
        return context.getString(R.string.china_name);
    }

    /**
     * Returns early when the current language equals localeCode. A Taiwan or Hong Kong country is
     * replaced by Locale.CHINA and localeCode becomes "CN". The configuration is pushed back into
     * the resources whenever the early return is not taken.
     */
    private void updateLocale() {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        Locale selLocale = config.locale;
        String language = selLocale.getLanguage();
        if (language.equals(localeCode)) return;
        if (selLocale.getCountry().equalsIgnoreCase("TW") ||
                selLocale.getCountry().equalsIgnoreCase("HK")) {
            localeCode = "CN";
            selLocale = Locale.CHINA;
            config.locale = selLocale;
        }
        resources.updateConfiguration(config, dm);
    }

    /**
     * Finishes only the first UserListActivity found; it returns with a warning when the list is
     * null.
     */
    public static void finishUserSelectActivity() {
        if (activityList == null) {
            AppLogger.w("AKApplication", "activity list is null");
            return;
        }
        for (Activity act : activityList) {
            if (act instanceof UserListActivity) {
                act.finish();
                break;
            }
        }
    }

    /**
     * Counts the service as running only when a running service has the core service's class name
     * and runs in the process named after the package, that is, the main process.
     */
    public static boolean isCoreServiceRunning() {
        Context context = AppContext.get();
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
        String cn = AKCoreService.class.getCanonicalName();
        String packageName = context.getPackageName();
        for (ActivityManager.RunningServiceInfo ser : runningServices) {
            if (cn.equals(ser.service.getClassName()) && ser.process.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only while the app is in background. Among up to five running tasks, it picks the last
     * one whose top activity belongs to this package and brings it to the front together with the
     * home task.
     */
    public static void moveTaskToForeground() {
        if (!inBackground) {
            AppLogger.w("AKApplication", "is run in foreground");
            return;
        }
        Context context = AppContext.get();
        if (null == context) {
            AppLogger.w("AKApplication", "current context is null");
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(5);
        ActivityManager.RunningTaskInfo inActivity = null;
        for (ActivityManager.RunningTaskInfo info : taskList) {
            if (info.topActivity.getPackageName().equals(context.getPackageName())) {
                inActivity = info;
            }
        }
        if (null != inActivity)
            am.moveTaskToFront(inActivity.id, ActivityManager.MOVE_TASK_WITH_HOME);
    }

    /**
     * Cached from the os.arch system property after the first non-empty read.
     */
    public static String getCPUArchecture() {
        if (TextUtils.isEmpty(cpuArch)) {
            cpuArch = System.getProperty("os.arch");
        }
        return cpuArch;
    }

    /**
     * Matches any arch containing "x86" or equal to "i686"; for example, "x86_64" gives true and
     * "aarch64" gives false.
     */
    public static boolean isX86() {
        String cpuAbi = getCPUArchecture();
        if (cpuAbi == null)//failed to recognize cpu arch,return false
            return false;
        boolean any = cpuAbi.equals("i686");
        return cpuAbi.contains("x86") | any;
    }

    /**
     * Filled by loadE2EKeys from the bundled asset. They stay null if loading fails, in which case
     * the local encrypt and decrypt methods return null.
     */
    static Akeychat.E2EIDKey e2eIdKey;
    static Akeychat.E2ESignedKey e2eSignedKey;
    static List<Akeychat.E2EOneTimeKey> e2eOneTimeKeys;

    /**
     * Reads the asset in fixed-size blocks: 64 public and 32 private bytes for the identity key,
     * the same for the signed key, then 96-byte records split 64/32 into one-time keys until end
     * of stream. Any exception is printed and leaves later fields unset.
     */
    private static void loadE2EKeys(Context context) {
        try {
            System.currentTimeMillis();
            String fn;
            try {
                // The asset name is kept encoded and decoded here; a decoding failure returns
                // before any key is set.
                fn = new String(Base64Codec.decode("ZGJfMzNjZDczODVhNzRjNmMyOTA4NDI1NmY0NmM1NDk0Yzk="));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            InputStream inputStream = context.getResources().getAssets().open(fn);
            //id keys
            byte[] id_pub = new byte[64];
            byte[] id_priv = new byte[32];
            inputStream.read(id_pub, 0, 64);
            inputStream.read(id_priv, 0, 32);
            Akeychat.E2EIDKey.Builder e2eIdKeyBuilder = Akeychat.E2EIDKey.newBuilder();
            // ByteString.copyFrom copies the bytes, so the local arrays can be discarded after the
            // builders are filled.
            e2eIdKeyBuilder.setPublicKey(ByteString.copyFrom(id_pub));
            e2eIdKeyBuilder.setPrivateKey(ByteString.copyFrom(id_priv));
            e2eIdKey = e2eIdKeyBuilder.build();

            //signed prekeys (固定1个)
            byte[] s_pub = new byte[64];
            byte[] s_priv = new byte[32];
            inputStream.read(s_pub, 0, 64);
            inputStream.read(s_priv, 0, 32);
            Akeychat.E2ESignedKey.Builder e2eSignedKeyBuilder = Akeychat.E2ESignedKey.newBuilder();
            e2eSignedKeyBuilder.setPublicKey(ByteString.copyFrom(s_pub));
            e2eSignedKeyBuilder.setPrivateKey(ByteString.copyFrom(s_priv));
            e2eSignedKey = e2eSignedKeyBuilder.build();

            //one time prekeys (N个)
            e2eOneTimeKeys = new ArrayList<Akeychat.E2EOneTimeKey>(16);
            byte[] key = new byte[96];
            // Each loop turn yields one key, so an asset of 192 + 96×16 bytes produces 16 one-time
            // keys; the shared buffer is reused because each half is copied out before the next
            // read.
            while (inputStream.read(key, 0, 96) != -1) {
                Akeychat.E2EOneTimeKey.Builder e2eOneTimeKeyBuilder = Akeychat.E2EOneTimeKey.newBuilder();
                byte[] o_pub = new byte[64];
                byte[] o_priv = new byte[32];
                System.arraycopy(key, 0, o_pub, 0, 64);
                System.arraycopy(key, 64, o_priv, 0, 32);
                e2eOneTimeKeyBuilder.setPublicKey(ByteString.copyFrom(o_pub));
                e2eOneTimeKeyBuilder.setPrivateKey(ByteString.copyFrom(o_priv));
                e2eOneTimeKeys.add(e2eOneTimeKeyBuilder.build());
            }

            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 本地加密所需要的数据
    static byte[] rootKey;
    static byte[] chainKey;
    static byte[] messageMF;
    static byte[] messageKey;//16bytes
    static byte[] messageIv;//16bytes
    //本地消息解密用
    static byte[] receiverRootKey;
    static byte[] receiverChainKey;
    static byte[] receiverMessageMF;
    static byte[] receiverMessageKey;//16bytes
    static byte[] receiverMessageIv;//16bytes

    /**
     * Root key from the stored identity and one-time keys, then chain key step 1, then message
     * material from msgId's bytes, then a 16-byte key and IV, then native encryption, then Base64.
     * It returns null for missing keys, empty content or a failed native encryption.
     * decryptLocalContent must receive the same oneTimeKeyIndex and msgId.
     */
    public static String encryptLocalContent(String content, int oneTimeKeyIndex, String msgId) {
        if (e2eOneTimeKeys == null || e2eIdKey == null || e2eSignedKey == null) {
            return null;
        }
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        AKCEncryptWrapper wrapper = AKCEncryptWrapper.getInstance();
        byte[] rootKey = null, chainKey = null, messageMF = null, messageKey = null, messageIv = null;
        // Every derived value is computed on each call from this call's oneTimeKeyIndex and
        // msgId.
        if (rootKey == null) {
            //生成rootKey
            byte[] localIdentityKey = e2eIdKey.getPrivateKey().toByteArray();
            // Wraps any index into range; with 16 keys, -17 % 16 is -1, and abs gives index 1.
            int index = Math.abs(oneTimeKeyIndex % e2eOneTimeKeys.size());
            byte[] localOneTimeKey = e2eOneTimeKeys.get(index).getPrivateKey().toByteArray();
            byte[] remoteIdentityKey = e2eSignedKey.getPublicKey().toByteArray();
            byte[] remoteSignedPreKey = e2eIdKey.getPublicKey().toByteArray();
            byte[] remoteOneTimeKey = e2eOneTimeKeys.get(index).getPublicKey().toByteArray();
            rootKey = wrapper.NativeSenderRootKey(localIdentityKey, localOneTimeKey, remoteIdentityKey, remoteSignedPreKey, remoteOneTimeKey);
        }
        if (chainKey == null) {
            //生成chainKey
            chainKey = wrapper.NativeChainKey(rootKey, 1);
        }
        if (messageMF == null) {
            //生成messageMF
            byte[] msgIdBytes = msgId.getBytes();
            messageMF = wrapper.NativeMessageMF(msgIdBytes);
        }
        if (messageKey == null || messageIv == null) {
            //派生messageKey，iv，mac
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            byte[] mac = new byte[32];
            AKeyManager.generateMessageKeyIVMac(key, iv, mac, messageMF, chainKey);
            messageKey = key;
            messageIv = iv;
        }
        // getBytes here and new String in decryptLocalContent both use the platform default
        // charset, so text round-trips only when both calls see the same default.
        byte[] srcData = content.getBytes();
        byte[] encryptData = wrapper.NativeEncryptData(srcData, srcData.length, messageKey, messageIv);
        if (encryptData == null) {
            AppLogger.w("AKApplication", "encrypted data failed");
            return null;
        }
        return Base64Codec.encodeBytes(encryptData);
    }

    /**
     * Mirror of encryptLocalContent, deriving its keys on each call. Returns null on missing keys, empty
     * content, empty msgId, a failed native decrypt, or a bad Base64 input.
     */
    public static String decryptLocalContent(String content, int oneTimeKeyIndex, String msgId) {
        if (e2eOneTimeKeys == null || e2eIdKey == null || e2eSignedKey == null) {
            return null;
        }
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (TextUtils.isEmpty(msgId)) return null;
        AKCEncryptWrapper wrapper = AKCEncryptWrapper.getInstance();
        byte[] receiverRootKey = null, receiverChainKey = null, receiverMessageMF = null, receiverMessageKey = null, receiverMessageIv = null;
        if (receiverRootKey == null) {
            //生成rootKey
            byte[] localIdentityKey = e2eIdKey.getPublicKey().toByteArray();
            // Same index wrapping as in encryptLocalContent, so equal oneTimeKeyIndex values
            // select the same one-time key.
            int index = Math.abs(oneTimeKeyIndex % e2eOneTimeKeys.size());
            byte[] localOneTimeKey = e2eOneTimeKeys.get(index).getPublicKey().toByteArray();
            byte[] remoteIdentityKey = e2eSignedKey.getPrivateKey().toByteArray();
            byte[] remoteSignedPreKey = e2eIdKey.getPrivateKey().toByteArray();
            byte[] remoteOneTimeKey = e2eOneTimeKeys.get(index).getPrivateKey().toByteArray();
            receiverRootKey = wrapper.NativeReceiverRootKey(localIdentityKey, localOneTimeKey, remoteIdentityKey, remoteSignedPreKey, remoteOneTimeKey);
        }
        if (receiverChainKey == null) {
            //生成chainKey
            receiverChainKey = wrapper.NativeChainKey(receiverRootKey, 1);
        }
        if (receiverMessageMF == null) {
            //生成messageMF
            byte[] msgIdBytes = msgId.getBytes();
            receiverMessageMF = wrapper.NativeMessageMF(msgIdBytes);
        }
        if (receiverMessageKey == null || receiverMessageIv == null) {
            //派生messageKey，iv
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            byte[] mac = new byte[32];
            AKeyManager.generateMessageKeyIVMac(key, iv, mac, receiverMessageMF, receiverChainKey);
            receiverMessageKey = key;
            receiverMessageIv = iv;
        }
        try {
            // Decoding sits inside the try, so malformed Base64 ends in the null return after the
            // stack trace.
            byte[] cipherData = Base64Codec.decode(content);
            byte[] message = wrapper.NativeDecryptData(cipherData, cipherData.length, receiverMessageKey, receiverMessageIv);
            if (message == null) {
                AppLogger.w("AKApplication", "decrypted data failed");
                return null;
            }
            return new String(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    public static String getLocation() {
        Location location = null;
        try {
            Context context = AppContext.get();
            //获取地理位置管理器
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            //获取所有可用的位置提供器
            List<String> providers = locationManager.getProviders(true);
            String locationProvider;
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                //如果是网络定位
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                //如果是GPS定位
                locationProvider = LocationManager.GPS_PROVIDER;
            } else {
                return null;
            }

            //快速获取最近位置
            location = locationManager.getLastKnownLocation(locationProvider);
            if (location == null) location = locationManager.getLastKnownLocation(locationProvider);
            if (location == null) {
                AppLogger.w("AKApplication", "location is null");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject object = new JSONObject();
        if (null != location) {
            object.put("latitude", location.getLatitude());
            object.put("longitude", location.getLongitude());
        }
        return object.toJSONString();
    }

    /**
     * Empty hook, called at the end of the deferred startup task in onCreate.
     */
    private void onStartupComplete() {
    }
}
