package app.chat.utils;

import ak.application.AKApplication;
import ak.event.ChatMessageRef;
import ak.event.ToastEvent;
import app.AppContext;
import app.AppResources;
import app.Constants;
import app.im.module.ChatMessage;
import app.im.module.GroupUser;
import app.im.module.IQException;
import app.im.module.ThirdAppInfo;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AccountManager2;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.VipModelManager;
import ak.im.ui.activity.AChatActivity;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.LabelActivity;
import ak.im.ui.activity.LabelEditActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.OrganizationEditActivity;
import ak.im.ui.activity.SignUpActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.VoterActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.im.ui.activity.viporder.BuyVipActivity;
import ak.network.RetryInterceptor;
import ak.network.ServerDiscoveryApi;
import ak.rx.SafeObserver;
import app.util.Base64Codec;
import app.util.StringUtils;
import app.view.ProgressDialog2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.w;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import org.pjsip.pjsua2.app.VoIpManager;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public final class AkeyChatUtils {

    private static String TAG = AkeyChatUtils.class.getSimpleName();

    private static Context appContext = AppContext.get();

    public static void startBuyVipActivity(Activity activity, String purpose){
        if (!TextUtils.isEmpty(purpose) && activity != null){
            if (VipModelManager.getInstance().getmLicenseInfo()==null){
                ToastEvent toastEvent= new ToastEvent(StringUtils2.getStrByResId(AppResources.StringKeys.illegal_license));
                EventBusUtils.sendEvent(toastEvent);
                return;
            }
            Intent buyVipIntent = new Intent(activity,BuyVipActivity.class);
            buyVipIntent.putExtra("purpose",purpose);
            activity.startActivity(buyVipIntent);
        }else{
            AppLogger.info(TAG,"illegal params do not start buy activity");
        }


    }

    public static void crop(Uri uri, Uri output, Activity activity) {
//         裁剪图片意图
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            AppLogger.info(TAG,"check package name:"+ activity.getPackageName());
            intent.setDataAndType(uri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
// 设置裁剪的宽高的比例
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
// 设置裁剪图片的宽高
            intent.putExtra("outputX", 250);
            intent.putExtra("outputY", 250);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);
            intent.putExtra("noFaceDetection", true); // no face detection
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            activity.startActivityForResult(intent, 5);
        }catch (Exception e){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.can_t_use_crop));
            e.printStackTrace();
        }
    }

    public static void showDialogChooseImage(final IBaseActivity iBaseActivity){
        showDialogChooseImage(iBaseActivity,null);
    }

    public static void showDialogChooseImage(final IBaseActivity iBaseActivity,
                                             DialogInterface.OnCancelListener onCancelListener){
        if (iBaseActivity==null){
            AppLogger.warn(TAG,"null i base");
            return;
        }

        View dialogContent = LayoutInflater.from(appContext)
                .inflate(AppResources.Layout2.shoot_pic_or_select_dialog_layout,null);

        ProgressDialog2 shotOrGalleryDialog = new ProgressDialog2(iBaseActivity.getActivity());

        if (onCancelListener!=null){
            shotOrGalleryDialog.setOnCancelListener(onCancelListener);
        }

        shotOrGalleryDialog.setView(dialogContent).setViewWidth(236).
                setCanceledOnTouchOutside(true).show();

        Button shotBtn = dialogContent.findViewById(AppResources.IdRes.btn_1);
        shotBtn.setOnClickListener(view->
                iBaseActivity.getMainHandler().post(()->{

                    iBaseActivity.getRxPermissions().request(Manifest.permission.CAMERA)
                            .subscribe(aBoolean -> {
                                if (aBoolean){
                                    shotOrGalleryDialog.dismiss();
                                    String shotTempFileName;
                                    if (iBaseActivity.getActivity() instanceof SignUpActivity){
                                        shotTempFileName= FileUtils.getShotAvatarImageNameBeforeSignUp();
                                    }else if (iBaseActivity.getActivity() instanceof WebViewActivity){
                                        shotTempFileName=FileUtils.generateShotImageNameInWebView();
                                    }
                                    else{
                                        shotTempFileName=FileUtils.getShotAvatarTempImageName(AccountManager2.getInstance()
                                                .getUsername());
                                    }

                                    AppLogger.debug(TAG,"file name :"+shotTempFileName);
                                    File handleFile = new File(shotTempFileName);
                                    captureImage(iBaseActivity.getActivity(),handleFile,iBaseActivity);
                                }else{
                                    handleCameraDenied(iBaseActivity);
                                }
                            });
                }));

        Button galleryBtn = dialogContent.findViewById(AppResources.IdRes.btn_2);
        galleryBtn.setOnClickListener(view->
                iBaseActivity.getMainHandler().post(()->
                        iBaseActivity.getRxPermissions().request(Manifest.permission.READ_EXTERNAL_STORAGE).
                        subscribe(aBoolean -> {
                            if (aBoolean){
                                shotOrGalleryDialog.dismiss();
                                pickImage(iBaseActivity.getActivity());
                            }else{
                                handleStorageDenied(iBaseActivity);
                            }
                        })));
    }
    /***
     * 启动相机获取图片
     * @param activity 用启动相机activity
     * @param file 拍摄照片后的目标文件
     */
    @SuppressLint("CheckResult")
    public static void captureImage(Activity activity, File file,
                                    IBaseActivity iBaseActivity) {
        if (activity == null || file == null) {
            AppLogger.warn(TAG, "illegal params:" + activity + ",f：" + file);
            return;
        }
        iBaseActivity.getRxPermissions().request(Manifest.permission.CAMERA).
                subscribe(aBoolean -> {
                    if (aBoolean){
                        Intent intent = getImageCaptureIntent(activity, file);
                        activity.startActivityForResult(intent,4);
                    }else{
                        handleCameraDenied(iBaseActivity);
                    }
                });

    }
    public static void handleCameraDenied(IBaseActivity iBaseActivity){
        iBaseActivity.showToast(AppResources.StringKeys.permission_deny_camera);
    }

    public static void handleStorageDenied(IBaseActivity iBaseActivity){
        iBaseActivity.showToast(AppResources.StringKeys.permission_deny_read_storage);
    }

    public static void handleMediaRecordDenied(IBaseActivity iBaseActivity){
        iBaseActivity.showToast(AppResources.StringKeys.permission_denied_in_media_record2);
    }
    /**
     * 将f转为符合当前安卓sdk版本的uri
     * @param context 上下文环境
     * @param f 原始f
     * @return FileProvider生成的Uri
     */
    public static Uri getUriByFileProvider(Context context, File f){
        if (f==null){
            return null;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", f);
        } else {
            return Uri.fromFile(f);
        }
    }
    /***
     * 获得相机拍摄intent 经过fileprovider进行文件地址转化
     * @param context 上下文环境
     * @param f 需要存储的文件
     * @return 启动intent
     */
    public static Intent getImageCaptureIntent(Context context, File f) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri = getUriByFileProvider(context,f);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        AppLogger.info(TAG,"check uri :"+fileUri);
        return captureIntent;
    }

    /***
     * 启动选择照片activity
     * @param activity 启动用的activity
     */
    public static void pickImage(Activity activity){
        if (activity == null) {
            AppLogger.warn(TAG, "activity is null");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 3);
    }


    /***
     * 启动编辑机构界面
     * @param nextActivityClassName 从调用处传来的next参数
     * @param parentActivity 启动用的父 activity
     */
    public static void startOrgEditActivity(String nextActivityClassName,Activity parentActivity){
        if (parentActivity==null){
            AppLogger.warn(TAG,"parent activity is null return");
            return;
        }
        Intent authCodeGenIntent = new Intent(parentActivity, OrganizationEditActivity.class);
        authCodeGenIntent.putExtra("purpose", nextActivityClassName);
        parentActivity.startActivity(authCodeGenIntent);
    }

    /*****
     * 启动指定编辑index的编辑界面
     * @param index 指定编辑项index
     * @param parentActivity 启动用的父activity
     */
    public static void startLabelEditActivity(IBaseActivity parentActivity,int index){
        if (parentActivity==null){
            AppLogger.warn(TAG,"parent activity is null return");
            return;
        }
        Intent intent = new Intent(parentActivity.getContext(), LabelEditActivity.class);
        intent.putExtra("index",index);
        startForResult(parentActivity.getActivity(), intent);
    }


    /****
     * 启动标签列表界面
     * @param parentActivity 启动界面用的parentactivity
     */
    public static void startLabelActivity(IBaseActivity parentActivity){
        if (parentActivity==null){
            AppLogger.warn(TAG,"parent activity is null return");
            return;
        }
        Intent intent = new Intent(parentActivity.getContext(), LabelActivity.class);
        startForResult(parentActivity.getActivity(), intent);
    }


    public static int getUserAKeyImage(User user){
        if (user == null){
            AppLogger.warn(TAG,"user is null");
            return 0;
        }
        boolean isSecret = AKeyManager.isSecurity();
        int bkeyImgId;
        if (user.getBindingID()!=null && user.getBindingID().contains("akey.bt")){
            if (isSecret){
                bkeyImgId = AppResources.Drawable2.bkey_normal;
            }else {
                bkeyImgId = AppResources.Drawable2.bkey_gray;
            }
        }else if (user.getBindingID()!=null &&user.getBindingID().contains("akey.tf")){
            if (isSecret){
                bkeyImgId = AppResources.Drawable2.tkey_normal;
            }else {
                bkeyImgId = AppResources.Drawable2.tkey_gray;
            }
        }else if(user.getBindingID()!=null &&user.getBindingID().contains("akey.sw")) {
            if (isSecret){
                bkeyImgId = AppResources.Drawable2.ic_solid_s_shield;
            }else {
                bkeyImgId = AppResources.Drawable2.skey_gray;
            }
        }else if(user.getBindingID()!=null &&(user.getBindingID().contains("akey.usb") ||
                user.getBindingID().contains("@"))) {
            if (isSecret){
                bkeyImgId = AppResources.Drawable2.ukey_normal;
            }else {
                bkeyImgId = AppResources.Drawable2.ukey_gray;
            }
        } else {
            bkeyImgId =0;
        }
        return bkeyImgId;
    }

    private static final float density = Resources.getSystem().getDisplayMetrics().density;
    private static final int defaultSizePx = DensityUtils.dip2px(150);

    private static final int iconSizePx = DensityUtils.dip2px(100);

    public static w<String> discoverServerFromRemote(String baseUrl, String url) {
        if (TextUtils.isEmpty(baseUrl)) {
            AppLogger.warn(TAG, "base url is empty");
            return null;
        }
        AppLogger.info(TAG, "will discover server from:" + baseUrl + "" + url);
        OkHttpClient.Builder okHttpClientBuilder = HttpsUtils.getOkHttpClientBuilder
                (baseUrl, AccountManager2.getInstance().getAccessToken(), false);
        okHttpClientBuilder.addInterceptor(new RetryInterceptor(3)).
                connectTimeout(5000, TimeUnit.MILLISECONDS).
                readTimeout(5000, TimeUnit.MILLISECONDS).
                writeTimeout(5000, TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = okHttpClientBuilder.build();
        Retrofit retrofit = new Retrofit.Builder().
                baseUrl(baseUrl).client(okHttpClient).addCallAdapterFactory
                (RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.a.b.c.create()).build();
        ServerDiscoveryApi msgDiscoveryApi = retrofit.create(ServerDiscoveryApi.class);
        return msgDiscoveryApi.discoverServer(url);
    }

    public static String discoverServerFromLocal() {
        String assetsLocation = FileUtils.readFile(new File(Constants.CURRENT_USER_NAME
                + "/get_asim_server.json"));
        return assetsLocation.trim();
    }

    public static void prepareAVCall(Activity callerActivity,String aimGroup,boolean isVideoCall,boolean isAudioCall){
        if (isAudioCall){
            ArrayList<String> users = new ArrayList<>();
            users.add(aimGroup);
            VoIpManager.getInstance().launchAVConference(users,null,isVideoCall,isAudioCall);
        }else {
            selectUserForAVCall(callerActivity, aimGroup,isVideoCall);
        }
    }


    /****
     * @param callerActivity 启动activity用的activity
     * @param aim_group 目标的关联group
     * @param isVideoCall 是否是视频电话连线
     */
    public static void selectUserForAVCall(Activity callerActivity,
                                           String aim_group,boolean isVideoCall){
        Intent userListIntent = new Intent(callerActivity, UserListActivity.class);
        userListIntent.putExtra("purpose", "voip_call");
        userListIntent.putExtra("aim_group",aim_group);
        userListIntent.putExtra("is_video",isVideoCall);
        callerActivity.startActivity(userListIntent);
    }





    public static void startVoterActivity(Activity activity, long voteID, GroupUser groupUser, String groupName) {
        if (-1L == voteID) {
            return;
        }
        Intent i = new Intent(activity, VoterActivity.class);
        i.putExtra("aim_user", groupUser.getName());
        i.putExtra("aim_group", groupName);
        i.putExtra("vote_id", voteID);
        activity.startActivity(i);
    }


    public static void handleIQException(IQException e) {
        ToastEvent toastEvent;
        if (e.status_code == IQException.OFFLINE) {
            toastEvent = ToastEvent.newToastEvent(StringUtils2.getStrByResId(
                    AppResources.StringKeys.offline_pls_try_later));
        } else if (e.status_code == IQException.SERVER_INTERNAL_ERR) {
            toastEvent = ToastEvent.newToastEvent(StringUtils2.getStrByResId(
                    AppResources.StringKeys.server_internal_error));// 服务器内部错误，请稍后重试
        } else if (e.status_code == IQException.TIMEOUT) {
            toastEvent = ToastEvent.newToastEvent(StringUtils2.getStrByResId(
                    AppResources.StringKeys.op_timeout));// 请求超时

        } else {
            toastEvent = ToastEvent.newToastEvent(StringUtils2.getStrByResId(
                    AppResources.StringKeys.unknow_error));// 未知错误
        }
        EventBusUtils.sendEvent(toastEvent);
    }

    public static void setTextColor(TextView tv, int colorId) {
        if (tv == null){
            return;
        }
        if (Build.VERSION.SDK_INT >= 23){

            tv.setTextColor(tv.getResources().getColor(colorId, null));
        }else{

            tv.setTextColor(tv.getResources().getColor(colorId));
        }
    }

    @SuppressLint("CheckResult")
    public static void handleFileSendAction(IBaseActivity baseActivity, String jid) {
        Activity activity = baseActivity.getActivity();
        if (activity instanceof ChatActivity || activity instanceof GroupChatActivity) {

            if (activity instanceof ChatActivity && isAKeyAssistant(jid)) {
                User tmp  = UserManager.getInstance().getUserInfoByName(jid);
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                        String.format(baseActivity.getString(AppResources.StringKeys.un_customer_service_sendfile),
                                tmp.getDisplayName())));
                return;
            }
            String destroy = ((BaseChatActivity) activity).getDestroy();
            if ("burn_after_read".equals(destroy) || "antiShot".equals(destroy)) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(baseActivity.getString(AppResources.StringKeys.files_not_suport_burn)));
            } else {

                baseActivity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                    if(granted){
                        startFilePickActivity(baseActivity.getActivity());
                    }else{
                        handleStorageDenied(baseActivity);
                    }
                });
            }
        } else if (activity instanceof AChatActivity) {

            baseActivity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                if(granted){
                    startFilePickActivity(baseActivity.getActivity());
                }else{
                    handleStorageDenied(baseActivity);
                }
            });

        } else if (activity instanceof NewBroadcastActivity) {
            NewBroadcastActivity newBroadActivity = (NewBroadcastActivity) activity;
            String destroy = newBroadActivity.getDestroy();
            if (!"burn_after_read".equals(destroy) && !"antiShot".equals(destroy)) {

                baseActivity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                    if(granted){
                        startFilePickActivity(baseActivity.getActivity());
                    }else{
                        handleStorageDenied(baseActivity);
                    }
                });


            } else {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(baseActivity.getString(AppResources.StringKeys.files_not_suport_burn)));
            }
        }
    }
    
    public static void startFilePickActivity(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            int sdkInt = Build.VERSION.SDK_INT;
            activity.startActivityForResult(intent, 13);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static SafeObserver<String> stringObserver;

    public static void handleBrowserOpenEvent(Intent intent, boolean needStartLock, Activity activity) {

        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                String name = data.getQueryParameter("tophonenumber");
                AppLogger.info(TAG, "we get user name from browser:" + name);
                if (!TextUtils.isEmpty(name)) {
                    name = "u" + name;
                    AppLogger.info(TAG, "after date handling name is:" + name);
                    autoAddFriend(name, needStartLock);
                }


                String scheme = data.getScheme();
                String akData = data.getQueryParameter("ak-data");
                if (!TextUtils.isEmpty(akData)) {
                    String temp = StringUtils.hexToString(akData);
                    String handled = null;
                    byte[] input = null;
                    try {
                        input = temp.getBytes("utf-8");
                        handled = new String(Base64Codec.decode(input));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = JSONObject.parseObject(handled);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jsonObject != null) {


                        String akAction = jsonObject.getString("action");
                        if (TextUtils.isEmpty(akAction)) {
                            AppLogger.warn(TAG, "action is null return");
                            return;
                        }
                        String dataFromAKey = jsonObject.getString("data");
                        AppLogger.info(TAG, "check ak-action:" + akAction + ",data:" + dataFromAKey);
                        if ("auto_join_mucroom".equals(akAction)) {
                            autoJoinGroup(dataFromAKey,needStartLock);



                        } else if ("auto_add_friend".equals(akAction)) {

                            dataFromAKey = "u" + dataFromAKey;
                            AppLogger.info(TAG, "after auto-add-f handling name is:" + dataFromAKey);
                            autoAddFriend(dataFromAKey,needStartLock);
                        } else if ("ak-share".equals(akAction)) {

                            String appId = jsonObject.getString("ak_share_app_id");
                            if(TextUtils.isEmpty(appId)){
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(AppResources.StringKeys.illegal_app_id)));
                                return;
                            }
                            JSONObject shareData = jsonObject;
                            MessageManager.getInstance().queryThirdAppInfo(appId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SafeObserver<ThirdAppInfo>() {

                                        boolean handled;
                                        @SuppressLint("CheckResult")
                                        @Override
                                        public void onNext(ThirdAppInfo appInfo) {
                                            AppLogger.info(AkeyChatUtils.TAG,"check app info:"+appInfo);
                                            if(handled){
                                                AppLogger.warn(AkeyChatUtils.TAG,"ignore this");
                                                return;
                                            }
                                            if (appInfo.getReturnCode() != 0) {
                                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(AppResources.StringKeys.illegal_app_id)));
                                                return;
                                            }

                                            if (shareData.containsKey("ak_share_targets")) {
                                                w.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                                                        .subscribe(aLong -> {
                                                            JSONArray targets = shareData.getJSONArray("ak_share_targets");
                                                            for (int i = 0; i < targets.size(); i++) {
                                                                String target = targets.getString(i);
                                                                ChatMessage temp;
                                                                if (target.contains("_")) {
                                                                    temp = generateAKShareMsgByJson(StringUtils2.
                                                                            getGroupNameBySimpleName(target), "group", shareData);
                                                                } else {
                                                                    temp = generateAKShareMsgByJson(StringUtils2.getJidByName(target), "single", shareData);
                                                                }
                                                                if (temp != null) {
                                                                    MessageManager.getInstance().saveIMMessage(temp);
                                                                    EventBusUtils.sendEvent(new ChatMessageRef(temp));
                                                                } else {
                                                                    AppLogger.warn(AkeyChatUtils.TAG, "get null msg:" + target);
                                                                }
                                                            }
                                                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId
                                                                    (AppResources.StringKeys.send_complete)));

                                                        });

                                            } else {
                                                intent.setAction("com.view.asim.gov.ak_share_action");
                                                intent.putExtra("ak-data", akData);
                                                handleAKShareIntent(intent, activity);
                                            }
                                            handled = true;
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            e.printStackTrace();
                                        }

                                        @Override
                                        public void onComplete() {
                                        }
                                    });
                        }
                    } else {
                        AppLogger.warn(TAG, "empty json pls check data:" + akData + ",base64-str:" + temp);
                    }
                } else {
                    if ("http".equals(scheme) || "https".equals(scheme)) {
                        String aimStartUrl = data.toString();
                        AppLogger.warn(TAG, "ak-data is empty we think this is open with browser:" + aimStartUrl);
                        startWebActivity(aimStartUrl, activity);
                        if (needStartLock) {
                            AKeyManager.getInstance().maybeStartLock();
                        }

                    }
                    AppLogger.warn(TAG, "ak-data is empty is do not continue");
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private static void autoJoinGroup(String dataFromAKey, boolean needStartLock) {
        if (GroupManager.getInstance().isGroupExist(dataFromAKey)) {
            w.timer(0, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
                List<Activity> activityList = AKApplication.getAkeyActivities();
                if (activityList != null && activityList.size() > 0) {
                    String simpleName = StringUtils2.getGroupNameBySimpleName(dataFromAKey);
                    startChatActivity(activityList.get(0), simpleName, null, "group", null);
                }
                if (needStartLock) {
                    AKeyManager.getInstance().maybeStartLock();
                }
            });
        }else {
            AppLogger.info(TAG, "check time-start:" + System.currentTimeMillis());
            GroupManager.getInstance().requestAutoJoinMUC(dataFromAKey);
            handleAutoJoinMuc(dataFromAKey,needStartLock);
            GroupManager.getInstance().checkRequestJoinMUC(dataFromAKey);
        }
    }

    @SuppressLint("CheckResult")
    private static void autoAddFriend(String name, boolean needStartLock) {
        if (UserManager.getInstance().isMyFriend(name)) {
            w.timer(0, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
                List<Activity> activityList = AKApplication.getAkeyActivities();
                if (activityList != null && activityList.size() > 0) {
                    startChatActivity(activityList.get(0), name, null, "single", null);
                }
                if (needStartLock) {
                    AKeyManager.getInstance().maybeStartLock();
                }
            });

        } else {
            AppLogger.info(TAG, "check time-start:" + System.currentTimeMillis());
            UserManager.getInstance().requestAutoAddFriend(name);
            generateAutoAddFriendSub(name,needStartLock,false,null);
            UserManager.getInstance().checkRequestAddFriend();
        }
    }
}
