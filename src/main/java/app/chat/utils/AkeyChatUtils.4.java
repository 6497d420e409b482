package app.chat.utils;

import ak.application.AKApplication;
import app.AppContext;
import app.AppResources;
import app.im.module.Group;
import app.im.module.IMMessage;
import app.im.module.IQException;
import app.im.module.User;
import app.im.module.ChannelInfo;
import app.im.module.BotInfo;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.ChooseEnterpriseActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.GroupPreviewActivity;
import ak.im.ui.activity.ImageActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.event.CloseEnterpriseChooseActivity;
import ak.event.CaptureErrorEvent;
import ak.event.ToastEvent;
import ak.rx.SafeObserver;
import app.util.Base64Codec;
import app.util.StringUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.zxing.CaptureActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// This file holds one section of the AkeyChatUtils class: chat and group launch helpers,
// QR code and card recognition, and file size checks. Members used here but declared elsewhere:
//   public static void startChatActivity(Activity activity, String target, ChatMessage message, String chatType, String extra)
//   public static void handleIQException(IQException ex)
//   private static void startForResult(Activity activity, Intent intent)
//   public static void startChannelInfoActivity(Activity activity, String channelId)
//   public static void startBotInfoActivity(Activity activity, String botId)
//   public static void startWebActivity(String url, Activity activity)
public final class AkeyChatUtils {

    private static String TAG = AkeyChatUtils.class.getSimpleName();
    private static Context appContext= AppContext.get();

    private static final float density = Resources.getSystem().getDisplayMetrics().density;
    private static final int defaultSizePx = DensityUtils.dip2px(150.0F);

    public static SafeObserver<String> stringObserver = null;

    public static void generateAutoAddFriendSub(final String userName, final boolean startLock, final boolean showHint, final IBaseActivity baseActivity) {
        stringObserver = new SafeObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                if (baseActivity != null) {
                    if(Thread.currentThread()== Looper.getMainLooper().getThread()){
                        baseActivity.showPGDialog(null,CommonStringUtils.getStrByResId(AppResources.StringKeys.please_wait),true);
                    }
                }
            }

            @Override
            public void onComplete() {
                if (baseActivity != null) {
                    baseActivity.dismissPGDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                AppLogger.w(TAG,"check time-on-error:"+System.currentTimeMillis());
                if (baseActivity != null) {
                    baseActivity.dismissPGDialog();
                }
                if(!showHint){
                    AppLogger.w(TAG,"auto add user failed and do not need hint it");
                    return;
                }
                if (e instanceof IQException) {
                    IQException exception = (IQException) e;
                    AkeyChatUtils.handleIQException(exception);
                } else {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(e.getMessage()));
                }
            }

            @Override
            public void onNext(String s) {
                AppLogger.i(TAG,"check time-on next:"+System.currentTimeMillis());
                if (baseActivity != null) {
                    baseActivity.dismissPGDialog();
                    if (baseActivity instanceof Activity) {
                        ((Activity) baseActivity).finish();
                    }
                }
                if (UserManager.getInstance().
                        contactersContainsKey(userName)) {

                    final List<Activity> akeyActivities = AKApplication.getAkeyActivities();

                    if (akeyActivities != null && akeyActivities.size() > 0) {
                        UserManager.getInstance().clearAutoAddFriendRequest();
                        startChatActivity(akeyActivities.get(0), userName, null, "single", null);
                    }
                    if (startLock) {
                        AKeyManager.getInstance().maybeStartLock();
                    }
                } else {
                    AppLogger.w(TAG, "user still not my friend:" + userName);
                }
            }
        };
    }

    public static SafeObserver<String> autoJoinMucSubscriber = null;

    private static void handleAutoJoinMuc(final String simpleName, final boolean startLock){

        autoJoinMucSubscriber = new SafeObserver<String>() {

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                AppLogger.w(TAG,"check time-on error:"+System.currentTimeMillis());
            }

            @Override
            public void onNext(String s) {
                AppLogger.i(TAG, "auto join muc complete");
                if (GroupManager.getInstance().isGroupExist(simpleName)) {
                    final List<Activity> akeyActivities = AKApplication.getAkeyActivities();
                    if (akeyActivities != null && akeyActivities.size() > 0) {
                        GroupManager.getInstance().clearAutoJoinMUCRequest();
                        String groupNameBySimpleName = CommonStringUtils.getGroupNameBySimpleName(simpleName);
                        AkeyChatUtils.startChatActivity(akeyActivities.get(0),groupNameBySimpleName,null,"group",null);
                    } else {
                        AppLogger.w(TAG,"activity size error:"+(akeyActivities!=null? akeyActivities.size():0));
                    }
                    if (startLock) {
                        AKeyManager.getInstance().maybeStartLock();
                    }
                }else{
                    AppLogger.w(TAG,"do not exist in my group list:"+simpleName);
                }
            }

            @Override
            public void onComplete() {
                //doNothing
            }
        };
    }

    public static void startActivityWithoutAnimation(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            AppLogger.w(TAG, "illegal params:" + activity + "," + intent);
            return;
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    private static void startImageActivity(Activity activity, String uri, String type) {
        Intent intent = new Intent(activity, ImageActivity.class);
        intent.putExtra("image_uri", uri);
        intent.putExtra("image_type", type);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void startImageActivityOpenHttp(Activity activity, String uri) {
        startImageActivity(activity, uri, "http");
    }

    public static void startImageActivityOpenFile(Activity activity, String uri) {
        startImageActivity(activity, uri, "file");
    }

    public static void startVoIPInviteActivity(Activity activity, String group_id){
        Intent voip_list_intent = new Intent(activity, UserListActivity.class);
        voip_list_intent.putExtra("purpose", "voip_invite");
        voip_list_intent.putExtra("aim_group", group_id);
        activity.startActivity(voip_list_intent);
    }

    public static Observable<Object> flatRecognisedQRCodeData(String qrInfo) {
        return Observable.just(qrInfo)
                .map(s -> {
                    JSONObject qrCodeInfo;
                    try {
                        qrCodeInfo = JSONObject.parseObject(s);
                    } catch (JSONException e) {
                        throw new RuntimeException(CommonStringUtils.getStrByResId(AppResources.StringKeys.error_qr_code_type));
                    }
                    return qrCodeInfo;
                })
                .flatMap(o -> {
                    int verIdent;
                    try{
                        verIdent = o.getIntValue("ver");
                    } catch (Exception e) {
                        e.printStackTrace();
                        verIdent = 1;
                    }
                    if (verIdent == 2){
                        String hexStr = o.getString("bi");
                        hexStr = StringUtils.hexToString(hexStr);
                        String base64Str = null;
                        try {
                            base64Str = new String(Base64Codec.decode(hexStr.getBytes("utf-8")));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        AppLogger.i(TAG, "get qrcode all info:"+ o.toString());
                        AppLogger.i(TAG, "get qrcode to-base64:"+hexStr);
                        AppLogger.i(TAG, "get qrcode to-str:"+ base64Str);
                        o = JSONObject.parseObject(base64Str);
                    }
                    return handleQRCodeData(o);
                });
    }

    public static void recogniseQRCode(final String file, final IBaseActivity baseActivity, final Activity activity) {
        baseActivity.showPGDialog(null, CommonStringUtils.getStrByResId(AppResources.StringKeys.recognising_qr__code));
        QRCodeUtils.recognizeQRCode(file).flatMap(recognisedQRCodeData -> flatRecognisedQRCodeData(recognisedQRCodeData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(generateUGCHandleSubscriber(baseActivity, activity,false));
    }

    public static void handleQRCode(final String qrInfo, final IBaseActivity baseActivity) {
        baseActivity.showPGDialog(null,CommonStringUtils.getStrByResId(AppResources.StringKeys.recognising_qr__code));
        Observable.just(qrInfo)
                .flatMap(s -> flatRecognisedQRCodeData(s))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(generateUGCHandleSubscriber(baseActivity, baseActivity.getActivity(),false));
    }

    public static void recogniseQRCode(final Bitmap bitmap, final IBaseActivity baseActivity, final Activity activity) {
        baseActivity.showPGDialog(null, CommonStringUtils.getStrByResId(AppResources.StringKeys.recognising_qr__code));
        QRCodeUtils.readQRCodeInfoFromBitmapByRX(bitmap).flatMap(recognisedQRCodeData -> flatRecognisedQRCodeData(recognisedQRCodeData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(generateUGCHandleSubscriber(baseActivity, activity,false));
    }

    public static Observer<Object> generateUGCHandleSubscriber(final IBaseActivity baseActivity,final Activity activity,final boolean clear){
        return new SafeObserver<Object>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                baseActivity.dismissPGDialog();
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(e.getMessage()));
                if(activity instanceof CaptureActivity){
                    EventBusUtils.sendEvent(new CaptureErrorEvent());
                }
            }

            @Override
            public void onNext(Object o) {
                baseActivity.dismissPGDialog();
                if (o == null) {
                    AppLogger.w(TAG, "o is null ignore this result");
                    return;
                }
                if(clear){
                    activity.finish();
                }

                if(o instanceof User){
                    startUserInfoActivity(activity,((User) o).getJID());
                }else if(o instanceof Group){
                    String simpleName = ((Group) o).getSimpleName();
                    AkeyChatUtils.startGroupInfoOrGroupPreviewActivity(activity,simpleName);
                }else if(o instanceof ChannelInfo){
                    ChannelInfo info = (ChannelInfo) o;
                    startChannelInfoActivity(activity, info.name);
                }else if(o instanceof BotInfo){
                    BotInfo info = (BotInfo)o;
                    startBotInfoActivity(activity, info.name);
                }else if(o instanceof JSONObject){
                    JSONObject object = (JSONObject) o;
                    if(object.containsKey("name")){
                        AkeyChatUtils.startWebActivity(object.getString("name"),activity);
                    }
                }else if(o instanceof ServerConfig){
                    EventBusUtils.sendEvent(new CloseEnterpriseChooseActivity());
                    Intent intent = new Intent(activity, ChooseEnterpriseActivity.class);
                    intent.putExtra("purpose", "scan_server");
                    intent.putExtra("ak-data",((ServerConfig) o).getSeverData());
                    AkeyChatUtils.startForResult(activity, intent);
                }else{
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(o.toString()));
                }
            }
        };
    }

    public static void startGroupInfoOrGroupPreviewActivity(Activity activity, String simpleName) {
        if(activity==null||TextUtils.isEmpty(simpleName)){
            AppLogger.w(TAG,"illegal params:"+simpleName);
            return;
        }
        Intent intent = new Intent();
        if (!GroupManager.getInstance().isGroupExist(simpleName)) {
            if (GroupManager.getInstance().isGroupInTempCache(simpleName)) {
                intent.setClass(activity,GroupPreviewActivity.class);
                intent.putExtra("aim_group",simpleName);
            } else {
                AppLogger.w(TAG, "group is does't exist:" + simpleName);
                return;
            }
        }else{
            intent.setClass(activity,GroupInfoActivity.class);
            intent.putExtra("aim_group",simpleName);
        }
        activity.startActivity(intent);
    }

    public static void startUserInfoActivity(Activity activity,String jid){
        if(activity==null||TextUtils.isEmpty(jid)){
            AppLogger.w(TAG,"illegal params:"+jid);
            return;
        }
        Intent intent = new Intent(activity, UserInfoActivity.class);
        intent.putExtra("aim_user",jid);
        intent.setClass(appContext,UserInfoActivity.class);
        activity.startActivity(intent);
    }

    public static Observable<Object> handleQRCodeData(JSONObject object) {
        String type = null;
        String info = null;
        try {
            AppLogger.i(TAG,"scan qrcode result:"+object.toString());
            type = object.getString("type");
            info = object.getString("info");
        } catch (Exception e) {
            e.printStackTrace();
            return Observable.create(e1 -> {
                throw new RuntimeException(appContext.getString(AppResources.StringKeys.error_qr_code_type));
            });
        }
        String jidOfAccounts;
        try {
            jidOfAccounts = object.getString("name");
        } catch (Exception e) {
            AppLogger.w(TAG,"no user name");
            return Observable.create(e1 -> {
                throw new RuntimeException(appContext.getString(AppResources.StringKeys.error_qr_code_type));
            });
        }
        if ("userinfo".equals(type)) {
            User user = null;
            if (jidOfAccounts != null) {
                User contacter = UserManager.getInstance().getContacterByUserName(jidOfAccounts);
                if (contacter != null) {
                    return Observable.create(e -> {
                        e.onNext(contacter);
                        e.onComplete();
                    });

                }
                user = UserManager.getInstance().getOneStrangerFormServer(jidOfAccounts);
            }
            if (user == null) {
                if (info != null) {
                    User fromServer = UserManager.getInstance().queryUserFromServer(info);
                    user = fromServer;
                }
            }

            if (user == null) {
                return Observable.create(e -> {
                    throw new RuntimeException(CommonStringUtils.getStrByResId(AppResources.StringKeys.not_find_user));
                });
            }
            String userJIDName = user.getName();
            if (!UserManager.getInstance().contactersContainsKey(userJIDName)) {
                UserManager.getInstance().addOneStrangerIntoRam(user);
            }
            User finalUser = user;
            return Observable.create(e -> {
                e.onNext(finalUser);
                e.onComplete();
            });


        } else if ("groupinfo".equals(type)) {
            Group g = GroupManager.getInstance().getGroupBySimpleName(jidOfAccounts);
            Group result = null;
            if (g != null) {
                return Observable.create(e -> {
                    e.onNext(g);
                    e.onComplete();
                });
            } else {
                if (ConnectionManager.Companion.getInstance().isEffective()) {
                    Object groupBySpecifyServer = GroupManager.getInstance().
                            queryStrangeGroupFromServer(jidOfAccounts);
                    if(groupBySpecifyServer instanceof SparseArray){
                        result = ((SparseArray<Group>)groupBySpecifyServer).get(jidOfAccounts.split("@")[0].hashCode());
                        if (result != null) {
                            final Group finalResult = result;
                            return Observable.create(e -> {
                                e.onNext(finalResult);
                                e.onComplete();
                            });
                        } else {
                            return Observable.create(e -> {
                                throw new RuntimeException(appContext.getString(AppResources.StringKeys.not_find_group));
                            });
                        }

                    }else if(groupBySpecifyServer instanceof String){
                        return Observable.create(e -> {
                            if("empty".equals(groupBySpecifyServer)){
                                throw new RuntimeException(CommonStringUtils.getStrByResId(AppResources.StringKeys.not_find_group));
                            }else if("error".equals(groupBySpecifyServer)){
                                throw new RuntimeException(CommonStringUtils.getStrByResId(AppResources.StringKeys.net_err_op_failed));
                            }else{
                                throw new RuntimeException(groupBySpecifyServer.toString());
                            }
                        });
                    }
                }
            }
        } else if ("channelinfo".equals(type)){
            return ChannelManager.getSingleton().searchChannelFromServer(jidOfAccounts,
                    Akeychat.ChannelQueryRequestType.ChannelInnerIdType)
                    .map(infos -> {
                        for (ChannelInfo channelInfo : infos) {
                            if (jidOfAccounts.equals(channelInfo.name)){
                                return channelInfo;
                            }
                        }
                        return null;
                    });
        } else if ("botinfo".equals(type)) {
            return BotManager.getSingleton().searchBotFromServer(jidOfAccounts,
                    Akeychat.BotQueryRequestType.BotInnerIdType)
                    .map(infos -> {
                        for (BotInfo botInfo : infos) {
                            if (jidOfAccounts.equals(botInfo.name)){
                                return botInfo;
                            }
                        }
                        return null;
                    });
        } else if ("url".equals(type)) {
            return Observable.create(e -> {
                e.onNext(object);
                e.onComplete();
            });
        } else if ("server".equals(type)) {
            return AppConfigManager.getInstance().startDiscover(jidOfAccounts, false, false)
                    .map(serverConfig -> serverConfig);
        }
        return Observable.create(e -> {
            throw new RuntimeException(CommonStringUtils.getStrByResId(AppResources.StringKeys.can_read_info_from_qr_code));
        });
    }

    public static Observable<Object> recogniseCardInfo(IMMessage.CardInfo ci, IBaseActivity baseActivity) {
        AppLogger.i(TAG, "recognise card info:" + ci.toString());
        String type = ci.type;
        String jid = ci.jid;
        String username = ci.name;
        baseActivity.showPGDialog(null, CommonStringUtils.getStrByResId(AppResources.StringKeys.searching), true);
        if ("single".equals(type)) {
            User user = null;
            if (username != null) {
                User contacter = UserManager.getInstance().getContacterByUserName(username);
                if (contacter != null) {
                    return Observable.create(e -> {
                        e.onNext(contacter);
                        e.onComplete();
                    });

                }
                user = UserManager.getInstance().getOneStrangerFormServer(username);
            }
            if (user == null) {
                if (jid != null) {
                    User fromServer = UserManager.getInstance().queryUserFromServer(jid);
                    user = fromServer;
                }
            }

            if (user == null) {
                throw new RuntimeException(CommonStringUtils.getStrByResId(AppResources.StringKeys.not_find_user));
            }
            String userJIDName = user.getName();
            if (!UserManager.getInstance().contactersContainsKey(userJIDName)) {
                UserManager.getInstance().addOneStrangerIntoRam(user);
            }
            User finalUser = user;
            return Observable.create(e -> {
                e.onNext(finalUser);
                e.onComplete();
            });

        } else if ("group".equals(type)) {
            Group g = GroupManager.getInstance().getGroupBySimpleName(username);
            Group result = null;
            if (g != null) {
                return Observable.create(e -> {
                    e.onNext(g);
                    e.onComplete();
                });
            } else {
                if (ConnectionManager.Companion.getInstance().isEffective()) {
                    Object groupBySpecifyServer = GroupManager.getInstance().
                            queryStrangeGroupFromServer(username);
                    if(groupBySpecifyServer instanceof SparseArray){
                        result = ((SparseArray<Group>)groupBySpecifyServer).get(username.split("@")[0].hashCode());
                        Group finalResult = result;
                        return Observable.create(e -> {
                            if (finalResult == null) {
                                throw new RuntimeException(CommonStringUtils.getStrByResId(AppResources.StringKeys.not_find_group));
                            }
                            e.onNext(finalResult);
                            e.onComplete();
                        });

                    }else if(groupBySpecifyServer instanceof String){
                        return Observable.create(e -> {
                            if("empty".equals(groupBySpecifyServer)){
                                throw new RuntimeException(CommonStringUtils.getStrByResId(AppResources.StringKeys.not_find_group));
                            }else if("error".equals(groupBySpecifyServer)){
                                throw new RuntimeException(CommonStringUtils.getStrByResId(AppResources.StringKeys.net_err_op_failed));
                            }else{
                                throw new RuntimeException(groupBySpecifyServer.toString());
                            }
                        });
                    }

                }
            }
        } else if ("channel".equals(type)) {
            return ChannelManager.getSingleton().searchChannelFromServer(username,
                    Akeychat.ChannelQueryRequestType.ChannelInnerIdType)
                    .map(infos -> {
                        for (ChannelInfo channelInfo : infos) {
                            if (username.equals(channelInfo.name)){
                                return channelInfo;
                            }
                        }
                        return null;
                    });
        } else if ("bot".equals(type)) {
            return BotManager.getSingleton().searchBotFromServer(username,
                    Akeychat.BotQueryRequestType.BotInnerIdType)
                    .map(infos -> {
                        for (BotInfo botInfo : infos) {
                            if (username.equals(botInfo.name)){
                                return botInfo;
                            }
                        }
                        return null;
                    });
        }
        return Observable.create(e -> {
            throw new RuntimeException(CommonStringUtils.getStrByResId(AppResources.StringKeys.can_read_info_from_card));
        });
    }

    public static int judgeFileSize(Uri uri) {
        String imagePath = FileUtils.getPath(AppContext.get(), uri);
        return judgeFileSize(imagePath);
    }

    public static void handleJudgeFileSizeResult(IBaseActivity activity, int errCode) {
        if (errCode == 3) { ///< blank size
            activity.showToast(AppResources.StringKeys.file_is_empty_send_failed);
        } else if (errCode == 1) {
            activity.showToast(AppResources.StringKeys.media_file_does_not); ///< 媒体文件不存在
        } else if (errCode == 2) {
            activity.showToast(AppResources.StringKeys.file_size_over_limit);
        }
    }

    public static int judgeFileSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 1;
        }
        File file = new File(path);
        if(file.length() == 0){
            return 3;
        }
        // 500 MB limit
        if (file.length() > 524288000L) {
            AppLogger.w(TAG,"send media file " + path + ", size " + file.length() + " out of limit.");
            EventBusUtils.sendEvent(CommonStringUtils.getStrByResId(AppResources.StringKeys.file_size_over_limit));
            return 2;
        }
        return 0;
    }

    public static String getBroadcastTargetName(ArrayList<String> list) {
        if (list == null) {
            return CommonStringUtils.getEmptyStr();
        }
        StringBuilder builder = new StringBuilder();
        int size = list.size();
        for (int x = 0; x < size; x++) {
            String jid = list.get(x);
            if (jid.contains("_")) {
                String user = jid.split("@")[0];
                Group groupBySimpleName = GroupManager.getInstance().getGroupBySimpleName(user);
                if (groupBySimpleName != null) {
                    builder.append(groupBySimpleName.getNickName());
                } else {
                    AppLogger.w(TAG, "some error-g:" + jid);
                }
            } else {
                String simpleName = jid.split("@")[0];
                User contacter = UserManager.getInstance().getContacterByUserName(simpleName);
                if(contacter!=null){
                    builder.append(contacter.getDisplayName());
                } else {
                    AppLogger.w(TAG, "some error-u:" + jid);
                }
            }
            if(x<size-1){
                builder.append(CommonStringUtils.getStrByResId(AppResources.StringKeys.caesura_sign));
            }else{
                builder.append(CommonStringUtils.getStrByResId(AppResources.StringKeys.full_stop));
            }
        }
        return builder.toString();
    }

    public static void startNewBroadcastActivity(Activity activity, final ArrayList<String> list) {
        Intent intent = new Intent(activity, NewBroadcastActivity.class);
        intent.putExtra("aim_user_list", list);
        activity.startActivity(intent);
    }

}
