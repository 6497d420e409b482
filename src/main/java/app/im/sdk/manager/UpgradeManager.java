/*
 * Checks the server for a newer app package, downloads and verifies it, and launches the system
 * installer. startCheckUpgradeTask runs fetchUpgradeInfo on an IO thread, either once (manual) or
 * every four hours (automatic), and posts an UpgradeEvent with the result. startApkDownloadTask
 * makes sure a file with the expected MD5 is cached and posts an UpgradeEvent for it.
 * ensureUpgrade installs that file and cancelUpgrade deletes it; both persist the bean as JSON in
 * one simple_data row keyed check_upgrade, which the next check reads back to decide whether to
 * skip a cancelled version.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.database.DataBaseHelper;
import ak.event.ToastEvent;
import ak.event.UpgradeEvent;
import ak.handler.ReceiveCallback;
import ak.network.FileDownloader;
import app.AppContext;
import app.R;
import app.im.module.AKStrException;
import ak.im.ui.activity.IBaseActivity;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.rx.SafeObserver;
import app.util.Md5Util;
import app.view.HintProgressDialog;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;


import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * <p>App升级模块
 */
public enum UpgradeManager {
    Singleton;
    private String logTag = "UpgradeManager";
    /**
     * Filled lazily by getDbHelper.
     */
    private DataBaseHelper dbHelper;
    /**
     * Observer of the automatic polling stream. A new automatic start disposes it first, so only
     * one poll runs; manual checks never replace it.
     */
    private SafeObserver upgradeSubscriber;

    /**
     * Copied from the stored bean at the start of each fetch; stays -1 until a stored record
     * exists.
     */
    private long lastCheckTime =-1;

    /**
     * channel and localVersion are looked up once and cached by getChannel and getLocalVersion.
     */
    private String channel;
    private String localVersion;
    public static UpgradeManager getSingleton(){
        return Singleton;
    }
    public void init(){
    }

    /**
     * Upgrade info parsed either from a server reply or from the stored row. The stored form is
     * written by upgradeCheckBeanToJson, which omits resultCode.
     */
    public static class UpgradeCheckBean {
        private static String CHECK_TIME_KEY = "checkTime";
        private static String FIRMWARE_URL_KEY = "firmware_url";//下载apk路径
        private static String VERSION_KEY = "version";//apk版本
        private static String MODULE_KEY = "moudle";
        private static String MD5_KEY = "md5";
        private static String RELEASE_NOTES_KEY = "release_notes";
        private static String FORCE_UPGRADE_KEY = "force_upgrade";
        private static String IS_CANCEL_KEY = "is_cancel";
        private static String TAG = UpgradeManager.class.getSimpleName()+".UpgradeCheckBean";
        /**
         * 检测到的时间戳
         */
        private long checkTimestamp;
        /**
         * 下载地址
         */
        private String downloadUrl;
        /**
         * 版本号
         */
        public String version;
        /**
         * 模块
         */
        private String module;
        /**
         * 文件的md5码
         */
        public String md5;

        /**
         * 服务器返回的结果
         */
        private int resultCode = -1;
        public String releaseNotes;//app版本更新描述
        public boolean forceUpgrade;//强制升级
        public boolean cancelled = false;//是否已取消该版本的更新
        /**
         * 解析json
         */
        private static UpgradeCheckBean parseFromJson(String data) {
            // Empty or unparsable input gives null.
            if(TextUtils.isEmpty(data)){
                AppLogger.w(TAG,"your json is null get null bean");
                return null;
            }
            JSONObject jsonObject = null;
            try {
                jsonObject = JSONObject.parseObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject == null) {
                return null;
            }
            UpgradeCheckBean bean = new UpgradeCheckBean();
            // A nonzero result_code returns early with only resultCode set, leaving version, md5
            // and the URL null. A reply without result_code keeps -1, which fetchUpgradeInfo also
            // treats as non-success. Stored JSON never has this key.
            if (jsonObject.containsKey("result_code")) {
                bean.resultCode = jsonObject.getIntValue("result_code");
                if (bean.resultCode != 0) {
                    AppLogger.w(TAG,"result code is not 0,return ");
                    return bean;
                }
            }
            if (jsonObject.containsKey(CHECK_TIME_KEY)) {
                bean.checkTimestamp = jsonObject.getLong(CHECK_TIME_KEY);
            } else {
                bean.checkTimestamp = TimeUtils.getRightTime();
            }
            // Server replies may nest the fields under info, while stored JSON has them at top
            // level; both paths read the same keys.
            if (jsonObject.containsKey("info")) {
                jsonObject = jsonObject.getJSONObject("info");
            }
            bean.downloadUrl = jsonObject.getString(FIRMWARE_URL_KEY);
            bean.version = jsonObject.getString(VERSION_KEY);
            bean.module = jsonObject.getString(MODULE_KEY);
            bean.md5 = jsonObject.getString(MD5_KEY);
            if(jsonObject.containsKey(RELEASE_NOTES_KEY)){
                bean.releaseNotes = jsonObject.getString(RELEASE_NOTES_KEY);
            }
            if(jsonObject.containsKey(FORCE_UPGRADE_KEY)){
                bean.forceUpgrade = jsonObject.getBoolean(FORCE_UPGRADE_KEY);
            }
            if(jsonObject.containsKey(IS_CANCEL_KEY)){
                bean.cancelled = jsonObject.getBooleanValue(IS_CANCEL_KEY);
            }
            return bean;
        }

        /**
         * Because resultCode is not written, a bean read back through parseFromJson has resultCode
         * -1.
         */
        public static JSONObject upgradeCheckBeanToJson(UpgradeCheckBean bean) {
            if (bean == null) {
                AppLogger.w(TAG,"your bean is null get null obj");
                return null;
            }
            JSONObject json = new JSONObject();
            json.put(CHECK_TIME_KEY, bean.checkTimestamp);
            json.put(FIRMWARE_URL_KEY, bean.downloadUrl);
            json.put(VERSION_KEY, bean.version);
            json.put(MODULE_KEY, bean.module);
            json.put(MD5_KEY, bean.md5);
            json.put(RELEASE_NOTES_KEY,bean.releaseNotes);
            json.put(FORCE_UPGRADE_KEY,bean.forceUpgrade);
            json.put(IS_CANCEL_KEY,bean.cancelled);
            return json;
        }

        @Override
        public String toString() {
            return "UpgradeCheckBean{" +
                    "checkTimestamp=" + checkTimestamp +
                    ", mDownloadUrl='" + downloadUrl + '\'' +
                    ", mVersion='" + version + '\'' +
                    ", mModle='" + module + '\'' +
                    ", mMd5='" + md5 + '\'' +
                    '}';
        }
    }
    private DataBaseHelper getDbHelper() {
        if (dbHelper == null) {
            AppLogger.w(logTag,"dbhelper is null get again");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }
        return dbHelper;
    }
    /**
     * 开始检测更新:手动检测或自动检测
     */
    public void startCheckUpgradeTask(boolean isManual, HintProgressDialog dialog) {
        // Only automatic runs cancel the earlier automatic poll; a manual run leaves it running
        // alongside.
        if(!isManual && upgradeSubscriber!=null && !upgradeSubscriber.isDisposed()){
            upgradeSubscriber.dispose();
        }
        SafeObserver<Long> observer = new SafeObserver<Long>() {
            @Override
            public void onNext(Long duration) {
                // The dialog is dismissed before the network request starts, on each emission.
                if(dialog!=null){
                    dialog.dismiss();
                }
                AppLogger.i(logTag,"start check app upgrade,current time:" + TimeUtils.getRightTime());
                UpgradeCheckBean b = fetchUpgradeInfo(isManual);//获取升级信息
                // Null means nothing is posted. A non-null bean is posted even when its version is
                // not newer than the local one (see fetchUpgradeInfo), tagged manual or auto.
                if (b != null) {
                    String type = isManual?UpgradeEvent.manualType:UpgradeEvent.autoType;
                    EventBus.getDefault().post(new UpgradeEvent(b,type));
                }
            }

            @Override
            public void onError(Throwable e) {
                if(dialog!=null){
                    dialog.dismiss();
                }
                AppLogger.w(logTag,"check encounter error");
                if(e!=null){
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                AppLogger.i(logTag,"check complete");
            }
        };
        // Manual: a single immediate emission on an IO thread, not stored in upgradeSubscriber.
        if (isManual) {
            Observable.timer(0, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(observer);
            return;
        }
        upgradeSubscriber = observer;
        // Automatic: first tick at once, then every 4*60*60 = 14,400 seconds.
        Observable.interval(0, 4*60*60, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(upgradeSubscriber);
    }


    /**
     * 检测版本是否更新
     */
    private UpgradeCheckBean fetchUpgradeInfo(boolean isManual) {
        // Returns null in three cases: the request or parse fails; the server reports a nonzero or
        // missing result_code; or an automatic check meets a cancelled version whose stored
        // timestamp is still ahead of now. Otherwise it returns the server bean, newer or not.
        UpgradeCheckBean mBean = null;
        UpgradeCheckBean currentBean  = getLastUpgradeCheckBean();
        if(currentBean!=null){
            lastCheckTime = currentBean.checkTimestamp;
        }
        UpgradeCheckBean serverBean = null;
        String b = requestUpgradeInfo();
        if (TextUtils.isEmpty(b) == false) {
            serverBean = UpgradeCheckBean.parseFromJson(b);//转数据
        }
        if (serverBean == null) {
            AppLogger.w(logTag,"b is empty");
            if (isManual) {
                // Manual checks show a network error toast only when the connection is not
                // effective; otherwise a failed request is silent.
                if(!ConnectionManager.Companion.getInstance().isEffective()){
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.net_err_op_failed)));
                }
            }
            return mBean;
        }
        if (serverBean.resultCode != 0) {
            if (isManual) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.is_latest_version)));
            }
        }else{
            // String.compareTo compares character by character, e.g. "2.1.0" against "2.0.9" first
            // differs at the third character, '1' > '0', so the result is positive.
            int result = serverBean.version.compareTo(getLocalVersion());//两个版本比较
            if (result > 0) {
                AppLogger.i(logTag,"result > 0 server version:" + serverBean.version + ",local version:" + getLocalVersion());
                // A stored, cancelled bean with the same version suppresses automatic checks only
                // while the current time is earlier than its checkTimestamp. Once the difference
                // reaches zero or more, the version is offered again. Manual checks never take
                // this branch.
                if (!isManual && (currentBean != null && currentBean.cancelled && currentBean.version.equals(serverBean.version))) {
                    long currTime = TimeUtils.getRightTime();
                    if (currTime - currentBean.checkTimestamp < 0){
                        AppLogger.i(logTag,"last check time:" + currentBean.checkTimestamp + ",current time:" + currTime);
                        return mBean;
                    }
                }
                //不相等都是更新版本
                mBean = serverBean;
                AppLogger.i(logTag,"we get check info:" + mBean+",local info:" + currentBean);
            } else{
                //没有检测到新版本
                AppLogger.w(logTag,"server version:" + serverBean.version + ",local version:" + getLocalVersion());
                // The bean is still returned, so an UpgradeEvent is posted for a version that is
                // not newer too.
                mBean = serverBean;
            }
        }
        return mBean;
    }
    /**
     * 开始下载APK
     */
    public void startApkDownloadTask(final UpgradeCheckBean bean , ReceiveCallback cb) {
        // A cached file whose MD5 matches is reused without downloading; a mismatching one is
        // deleted and downloaded again. Both paths end by posting an UpgradeEvent that carries
        // only the bean.
        String path = getLocalApkFilePath(bean.version);
        if(FileUtils.checkPathValid(path)){
            //文件存在判断是否正确
            File existFile = new File(path);
            AppLogger.w(logTag,"file had exist");
            String existFileMd5 = Md5Util.calculateMD5(existFile);
            //下载的和服务器是一致的不用下载
            if(!existFileMd5.equals(bean.md5)){
                existFile.delete();
                //文件不正确删除文件下载
                File  apkFile = new File(path);
                downloadApk(apkFile, bean, path,cb);
            }else{//文件是正确的不用下载,直接进行更新
                AppLogger.i(logTag,"file is correct, do not need download upgrade it directly");
                EventBus.getDefault().post(new UpgradeEvent(bean));
            }
        }else{
            //文件不存在则直接下载
            AppLogger.i(logTag,"file doesn't exist,so start download it");
            File  apkFile = new File(path);
            downloadApk(apkFile, bean, path,cb);
        }
    }

    /**
     * 下载Apk包
     */
    private void downloadApk(File apkFile, UpgradeCheckBean bean, String path,ReceiveCallback cb) {
        AppLogger.i(logTag,"download url:" + bean.downloadUrl);
        // cb goes to the downloader; the observer below only verifies the finished file.
        FileDownloader downResponse = new FileDownloader(bean.downloadUrl,cb);
        downResponse.startDownloadFile(apkFile, new SafeObserver<Object>() {
            @Override
            public void onNext(Object value) {
                // The file is checked against the server MD5 again. On mismatch nothing is posted
                // and the file stays on disk until the next startApkDownloadTask deletes it.
                if(FileUtils.checkPathValid(path)){
                    File file = new File(path);
                    String md5 = Md5Util.calculateMD5(file);
                    if(md5.equals(bean.md5)){
                        AppLogger.i(logTag,"file is correct,upgrade after download");
                        EventBus.getDefault().post(new UpgradeEvent(bean));
                    }else{
                        AppLogger.w(logTag,"file may modified by other party,local md5:" + md5 + ",server md5:" + bean.md5);
                    }
                }else{
                    AppLogger.w(logTag,"file does not exist");
                }
            }
            @Override
            public void onError(Throwable e) {
                if(e!=null){
                    e.printStackTrace();
                }
                AppLogger.w(logTag,"on error in download apk");
            }
            @Override
            public void onComplete() {
                AppLogger.i(logTag,"download apk over");
            }
        });
    }

    /**
     * 从服务器请求升级信息
     */
    private String requestUpgradeInfo() {
        // Query values are appended as they are. Channel and version come from the cached getters.
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(AppConfigManager.getInstance().getServer().getAppSrvHost());
        sb.append(":").append(AppConfigManager.getInstance().getServer().getAppSrvPort());
        sb.append("/app/firmware/upgrade");
        sb.append("?");
        sb.append("device_type=Android");
        sb.append("&");
        sb.append("module=" + getChannel());//渠道
        sb.append("&");
        sb.append("current_version=" + getLocalVersion());//当前版本

        AppLogger.i(logTag,"before query,url:" + sb.toString());
        String res = null;
        byte[] resByte = HttpsUtils.getBytesFromHttpsUrl(sb.toString(), 5 * 1000, null);//获取字节流
        if (resByte != null) {
            // Bytes are decoded with the platform default charset; null bytes give a null result,
            // which fetchUpgradeInfo treats as a failed request.
            res = new String(resByte);
            AppLogger.i(logTag,"get normal upgrade check result:" + res);
        } else {
            AppLogger.w(logTag,"get null result bytes:" + resByte);
        }
        return res;
    }
    private String getChannel(){//更新渠道信息
        // The channel is cached once a non-empty value is found; an empty result is looked up
        // again on the next call.
        if(TextUtils.isEmpty(channel)){
            channel = AKApplication.getChannel();
        }
        return channel;
    }
    private String getLocalVersion(){
        if(localVersion==null){
         localVersion = AppConfigManager.getInstance().getVersion();
        }
        // Development versions are shortened to their first six characters plus the text after the
        // last dot, e.g. "2.3.10-dev.7" becomes "2.3.10" + "7" = "2.3.107". The version must be at
        // least six characters long for this.
        if(localVersion.contains("dev")){
            localVersion = localVersion.substring(0, 6) + localVersion.substring(localVersion.lastIndexOf(".") + 1);
        }
        return localVersion;
    }
    public UpgradeCheckBean getLastUpgradeCheckBean() {//上次的APK信息
        // Reads the value column of the check_upgrade row and parses it with parseFromJson; a
        // missing row or a null value gives null.
        UpgradeCheckBean mCheckBean = getDbHelper().queryForObject(new DataBaseHelper.RowMapper<UpgradeCheckBean>() {
            @Override
            public UpgradeCheckBean mapRow(Cursor cursor, int i) {
                UpgradeCheckBean bean;
                String jsonStr = cursor.getString(cursor.getColumnIndex("value"));
                if(jsonStr==null){
                    AppLogger.w(logTag,"nothing data check time");
                    return null;
                }
                bean =  UpgradeCheckBean.parseFromJson(jsonStr);
                return bean;
            }
        }, "SELECT * FROM simple_data WHERE key=?", new String[]{"check_upgrade"});
        if(mCheckBean==null){
            AppLogger.w(logTag,"data is null");//DB没有取到数据
            return null;
        }
        return mCheckBean;
    }

    public String getLocalApkFilePath(String version) {//下载的Apk名称
        // getName keeps only the last path segment of the version, e.g. "3.1.0" gives the cache
        // path followed directly by "3.1.0.apk"; a null version yields "null.apk".
        return FileUtils.getGlobalCachePath() + new File(String.valueOf(version)).getName() + ".apk";
    }

    public void ensureUpgrade(UpgradeCheckBean b , IBaseActivity baseActivity) {
        // Validation runs on an IO thread. The file must match the MD5 and be larger than 1024
        // bytes; otherwise it is deleted and an AKStrException with the apk_is_broken text reaches
        // onError, which shows it as a toast.
        Observable.<UpgradeCheckBean>create(e -> {
            e.onNext(b);
            e.onComplete();
        }).map(new io.reactivex.functions.Function<UpgradeCheckBean, UpgradeCheckBean>() {
            @Override
            public UpgradeCheckBean apply(UpgradeCheckBean upgradeCheckBean) throws Exception {
                String apkPath = getLocalApkFilePath(upgradeCheckBean.version);
                File apkFile = new File(apkPath);
                if(!FileUtils.checkFileValid(apkPath,upgradeCheckBean.md5)||apkFile.length()<=1024){
                    FileUtils.deleteFile(apkPath);
                    throw new AKStrException( baseActivity.getString(R.string.apk_is_broken) );
                }
                return upgradeCheckBean;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new SafeObserver<UpgradeCheckBean>() {
                    @Override
                    public void onNext(UpgradeCheckBean upgradeCheckBean) {
                        // Started from the application context, hence FLAG_ACTIVITY_NEW_TASK. The
                        // file-provider Uri plus the read grant let the installer open the cached
                        // file.
                        Context context = AppContext.get();
                        Uri uri = AkeyChatUtils.getUriByFileProvider(context,new File(getLocalApkFilePath(b.version)));
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);    //添加这一句表示对目标应用临时授权该Uri所代表的文件
                        intent.setAction(Intent.ACTION_VIEW); //浏览选定的资料，本动作旨在让包内容提供者检视该项资料
                        //设置包装的资料MIME类型
                        String type = "application/vnd.android.package-archive";
                        AppLogger.i(logTag,"openFile Type:"+type);
                        intent.setDataAndType(uri,type );
                        context.startActivity(intent);
                        // The bean is stored only after the installer is launched, becoming the
                        // record the next check compares against.
                        updateCheckInfoIntoDB(b);
                    }
                    @Override
                    public void onError(Throwable e) {
                        if(e!=null){
                            e.printStackTrace();
                            if(e instanceof AKStrException){
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(((AKStrException) e).des));
                            }
                        }
                        AppLogger.w(logTag,"ensure upgrade on error");
                    }
                    @Override
                    public void onComplete() {
                        AppLogger.i(logTag,"ensure  upgrade complete");
                    }
                });
    }


    /**
     * Deletes the cached package and stores the bean as given. Whether later automatic checks skip
     * this version depends on the bean's cancelled flag, which this method does not change.
     */
    public void cancelUpgrade(UpgradeCheckBean b) {
       Observable.create(e->{
           e.onNext(b);
           e.onComplete();
       }).subscribeOn(Schedulers.io())
               .observeOn(Schedulers.io())
               .subscribe(new SafeObserver<Object>() {
                   @Override
                   public void onNext(Object o) {
                       FileUtils.deleteFile(getLocalApkFilePath(b.version));
                       updateCheckInfoIntoDB(b);
                   }

                   @Override
                   public void onError(Throwable e) {
                       if(e!=null){
                           e.printStackTrace();
                       }
                       AppLogger.w(logTag,"cancel upgrade on error");
                   }

                   @Override
                   public void onComplete() {
                       AppLogger.i(logTag,"ensure cancel upgrade");
                   }
               });
    }
    /**
     * Needs a non-null bean, since upgradeCheckBeanToJson returns null for null and toJSONString
     * is called on its result.
     */
    private ContentValues buildContentValues(UpgradeCheckBean bean){
        ContentValues values = new ContentValues();
        values.put("key","check_upgrade");
        values.put("value",UpgradeCheckBean.upgradeCheckBeanToJson(bean).toJSONString());
        return values;
    }
    /**
     * Keeps a single row: updates the check_upgrade row when it exists and inserts it otherwise.
     */
    public void updateCheckInfoIntoDB(UpgradeCheckBean bean){
        if(getDbHelper().isExistsByField("simple_data","key","check_upgrade")){
            getDbHelper().update("simple_data",buildContentValues(bean),"key=?",new String[]{"check_upgrade"});
        }else{
            getDbHelper().insert("simple_data",buildContentValues(bean));
        }
    }
}
