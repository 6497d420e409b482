package app.chat.utils;

import app.AppContext;
import app.AppResources;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.module.ChatMessageBuilder;
import app.im.module.ImageThumbInfo;
import app.im.module.ThirdAppInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import ak.im.ui.activity.IBaseActivity;
import app.im.ui.view.VipLimitDialog;
import app.util.StringUtils;
import ak.event.ToastEvent;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 一些工具方法
 */

public final class AkeyChatUtils {
    private static String TAG = "AkeyChatUtils";
    private static Context appContext;
    private static final float density;
    private static final int defaultSizePx;

    static {
        // These values are captured once, when the class loads, so AppContext must already be
        // initialized before this class is first used.
        appContext = AppContext.get();
        density = Resources.getSystem().getDisplayMetrics().density;
        defaultSizePx = DensityUtils.dip2px(150.0F);
    }

    /**
     * 生成具体的消息实体
     *
     * @param mimeType  分享的媒体类型
     * @param filePath  文件路径
     * @param chatType  聊天类型
     * @param with      跟谁聊天
     * @param intentBr  分享进来的 intent
     * @return 消息实体
     */
    public static ChatMessage generateChatMessageByShareContent(final String mimeType, final String filePath, final String chatType, final String with, final Intent intentBr){
        final ChatMessage message;
        if (mimeType != null && mimeType.contains("image")){
            // 由于发送出去的文件我们推荐放址到 Akeychat cache 目录下
            // 所以我们应该先从其他地方拷贝到特定路径下
            String realPath = AkeyChatUtils.prepareImageFileBeforeSend(filePath);
            AppLogger.i(TAG, "we send image path:"+realPath);
            message = app.im.sdk.manager.MessageManager.generateOneImageMessage(realPath, chatType, with, "", "never_burn", 0, null, null);
            ImageThumbInfo i = AkeyChatUtils.generateAKImageThumb(realPath);

            Attachment att = message.getAttachment();
            att.setThumbUri(i.thumbUri);
            // Width and height are stored as strings on the attachment.
            att.setWidth(i.width + StringUtils.getEmptyString());
            att.setHeight(i.height + StringUtils.getEmptyString());
        }else if(mimeType != null && mimeType.contains("text") && TextUtils.isEmpty(filePath)){
            String extraContent = null;
            if(Build.VERSION.SDK_INT >= 16) {
                // On API 16 and later, the first ClipData item's text takes priority, and
                // EXTRA_TEXT is used only when that text is empty.
                ClipData data = intentBr.getClipData();
                if(data != null && data.getItemCount() > 0){
                    ClipData.Item item = data.getItemAt(0);
                    if(item != null && item.getText() != null){
                        extraContent = item.getText().toString();
                    }
                }
                if(TextUtils.isEmpty(extraContent)){
                    extraContent = intentBr.getExtras().getString(Intent.EXTRA_TEXT);
                }
            }else{
                extraContent = intentBr.getExtras().getString(Intent.EXTRA_TEXT);
            }
            message = app.im.sdk.manager.MessageManager.generateOneTextMessage(extraContent, with, chatType, "never_burn", null, "");
        }else{
            AppLogger.i(TAG, "we get mime type in file br:"+mimeType);
            if(ImageUtils.isImage(filePath)){
                message = app.im.sdk.manager.MessageManager.getInstance().generateOneFileMessage(
                        filePath, chatType, with, "never_burn", null, null);
            }else{
                message = app.im.sdk.manager.MessageManager.getInstance().generateOneFileMessage(
                        filePath, chatType, with, "never_burn", null, null);
            }
        }
        return message;
    }

    /**
     * 生成一条akey分享消息
     * @param with 跟谁聊天
     * @param chatType 聊天类型
     * @param data 分享数据
     * @return 消息实体
     */
    public static ChatMessage generateAKShareMsgByIntent(final String with, final String chatType, Intent data){
        String action = parseOuterActionData(data);
        JSONObject json = JSONObject.parseObject(action);
        // A null parse result is logged and ignored without telling the user.
        if(json == null) {
            AppLogger.w(TAG, "illegal data ignore it");
            return null;
        }
        return generateAKShareMsgByJson(with,chatType,json);
    }

    /**
     * 生成一条akey分享消息
     * @param with 跟谁聊天
     * @param chatType 聊天类型
     * @param json 分享数据
     * @return 消息实体
     */
    public static ChatMessage generateAKShareMsgByJson(final String with, final String chatType, JSONObject json){
        // Each failed check below posts a toast and returns null. Only a null JSON object is
        // dropped silently.
        if(json == null) {
            AppLogger.w(TAG, "illegal data ignore it");
            return null;
        }
        String appId = json.getString("ak_share_app_id");
        if(TextUtils.isEmpty(appId)){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(
                    AppResources.StringKeys.illegal_app_id)));
            return null;
        }
        String contentType = json.getString("ak_share_content_type");
        if(TextUtils.isEmpty(contentType)){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(AppResources.StringKeys.not_supported_share_content)));
            return null;
        }
        // Only the "webpage" content type is supported, and the web title, URL and description are
        // all required.
        if(!"webpage".equals(contentType)){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(AppResources.StringKeys.not_supported_share_content)));
            return null;
        }

        String title = json.getString("ak_share_web_title");
        if(TextUtils.isEmpty(title)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(AppResources.StringKeys.share_web_info_error)));
            return null;
        }

        String url = json.getString("ak_share_web_url");
        if(TextUtils.isEmpty(url)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(AppResources.StringKeys.share_web_info_error)));
            return null;
        }

        String des = json.getString("ak_share_web_des");
        if(TextUtils.isEmpty(des)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(AppResources.StringKeys.share_web_info_error)));
            return null;
        }

        // The app ID must match a known third-party app, whose name and small logo are used on the
        // message.
        ThirdAppInfo thirdAppInfo = app.im.sdk.manager.MessageManager.getInstance().getThirdAppInfo(appId);
        if(thirdAppInfo == null){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(AppResources.StringKeys.illegal_app_id)));
            return null;
        }
        // 以外部应用自己配置的URL为准
        String thumbUrl = json.getString("ak_share_web_thumb");
        String appThumb;
        // The share's own thumbnail URL wins, and the app logo is only the fallback.
        if(!TextUtils.isEmpty(thumbUrl)){
            appThumb = thumbUrl;
        }else{
            appThumb = thirdAppInfo.getAppLogo();
        }

        String appName = thirdAppInfo.getAppName();
        String appIcon = thirdAppInfo.getSmallAppLogo();

        ChatMessageBuilder builder = new ChatMessageBuilder();
        builder.setChatType(chatType)
                .setWith(with)
                .setMessageContentType(contentType)
                .setAppId(appId)
                .setAppName(appName)
                .setAppIcon(appIcon)
                .setWebUrl(url)
                .setWebDes(des)
                .setWebThumbUrl(appThumb)
                .setWebTitle(title);

        ChatMessage message = app.im.sdk.manager.MessageManager.generateOneShareWebMessage(builder);
        AppLogger.i(TAG, "check p:"
                +appId
                +","
                +appName
                +","
                +title
                +","
                +des
                +","
                +appThumb
                +appIcon
        );
        return message;
    }

    /**
     * 判定当前消息是否需要加密发送
     *
     * @param chatType 消息类型
     * @param with     跟谁聊天
     * @return true需要,false 不需要
     */
    public static boolean needEncryption(String chatType, String with) {
        if (TextUtils.isEmpty(chatType) || TextUtils.isEmpty(with)) {
            AppLogger.w(TAG, "illegal params,chat type:" + chatType + ",with:" + with);
            return false;
        }

        // Groups are always encrypted, and channels and bots never are, whatever the user lookup
        // would return.
        if ("group".equals(chatType)) {
            return true;
        } else if ("channel".equals(chatType)) {
            return false;
        } else if ("bot".equals(chatType)){
            return false;
        }
        // Only the part before "@" is used as the user name, so "alice@host" looks up "alice". If
        // it is the configured user's own name, the user's own record is used instead of a
        // contact.
        String name = with.split("@")[0];
        String jid;
        User u;
        String cfgUsername = AppConfigManager.getInstance().getUsername();
        if (cfgUsername.equals(name)) {
            u = UserManager.getInstance().getUserMe();
        } else {
            u = UserManager.getInstance().getContacterByUserName(name);
        }
        if (u != null) {
            jid = u.getJID();
        } else {
            AppLogger.w(TAG, "get user is null,name:" + name + ",with:" + with);
            return false;
        }
        String binding_id = u.getBindingID();
        // A single chat is encrypted only when all three hold: the peer is not the assistant, the
        // peer has a binding ID, and AKeyManager reports the secure state. An unknown user is
        // never encrypted.
        return !isAKeyAssistant(jid) && !TextUtils.isEmpty(binding_id)
                && AKeyManager.isSecurity();
    }

    /**
     * 是否是外部调用过来的 active 值
     *
     * @param appropriateAction 合适属性
     * @return true--，其他 -- false
     */
    public static boolean isOutsideSend(final String appropriateAction) {
        if (TextUtils.isEmpty(appropriateAction)) {
            return false;
        }
        return appropriateAction.matches("(.)+/(.)+") || "outside_send".equals(appropriateAction);
    }

    /**
     * 启动我们的主界面
     *
     * @param intent  跳转hintent,可能为空
     * @param context 当前上下文
     */
    public static void startLauncherActivityIntent(final Intent intent, final Context context) {
        Intent newIntent = new Intent(context, AKeyLauncherActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        newIntent.setAction(Intent.ACTION_MAIN);
        newIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        if (intent != null) {
            // The original intent travels as an extra so the launcher can act on it after
            // starting.
            newIntent.putExtra("enter_main_activity_purpose_key", intent);
        }
        context.startActivity(newIntent);
    }

    /**
     * 分享文件进来
     *
     * @param intentOut 分享过来的 Intent 消息
     * @param context   当前界面
     */
    public static void handleOutsideIntent(final Intent intentOut, final Activity context) {
        if (intentOut == null) {
            AppLogger.w(TAG, "out intent is null do not continue");
            return;
        }
        // Only MIME-like types or "outside_send" are forwarded to the recent chat list, where a
        // target chat is chosen. Type, ClipData, EXTRA_TEXT and EXTRA_STREAM are copied over.
        if (AkeyChatUtils.isOutsideSend(intentOut.getType())) {
            AppLogger.i(TAG, "handle outside send file intent,and start recent chat list activity");
            Intent intent = new Intent(context, RecentChatListActivity.class);
            intent.setType(intentOut.getType());
            Parcelable p = intentOut.getParcelableExtra(Intent.EXTRA_STREAM);
            Bundle b = intentOut.getExtras();
            if(Build.VERSION.SDK_INT >= 16){
                intent.setClipData(intentOut.getClipData());
            }
            if(b != null){
                intent.putExtra(Intent.EXTRA_TEXT, b.getString(Intent.EXTRA_TEXT));
            }
            // The cast selects the Bundle overload of putExtra, while other Parcelables use the
            // Parcelable overload.
            if(p instanceof Bundle){
                intent.putExtra(Intent.EXTRA_STREAM, (Bundle) p);
            }else{
                intent.putExtra(Intent.EXTRA_STREAM, p);
            }
            context.startActivity(intent);
            AppLogger.i(TAG, "check start activity:"+intent);
        } else {
            AppLogger.w(TAG, "other intent do not handle it");
        }
    }

    public static void handleAKShareIntent(final Intent intentOut, final Activity context) {
        if (intentOut == null) {
            AppLogger.w(TAG, "out intent is null do not continue");
            return;
        }
        AppLogger.i(TAG, "handle outside send file intent,and start recent chat list activity");
        // The raw "ak-data" string is passed along unparsed, together with the purpose marker that
        // the chat list checks.
        Intent intent = new Intent(context, RecentChatListActivity.class);
        intent.putExtra("purpose", "com.view.asim.gov.ak_share_action");
        intent.putExtra("ak-data", intentOut.getStringExtra("ak-data"));
        context.startActivity(intent);
    }

    /**
     * 传输投票反馈
     * @param group         所在群
     * @param info          投票信息
     * @param activity      当前界面的基本 activity
     */
    public static void transmitVoteFeedback(final Group group, final Akeychat.MucVoteInfo info, final Activity activity){
        if(info == null){
            AppLogger.w(TAG, "info is empty");
            return;
        }
        if(group == null){
            AppLogger.w(TAG, "your group is null pls check it");
            return;
        }
        // Only the vote's originator, matched by configured username, may export feedback. Anyone
        // else returns silently, with no toast.
        if(!AppConfigManager.getInstance().getUsername().equals(info.getOriginator())) {
            AppLogger.w(TAG, "is not launcher");
            return;
        }
        Akeychat.MucVoteResult result = info.getResult();
        if(result == null){
            AppLogger.w(TAG, "empty result");
            showToast(AppResources.StringKeys.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucVoteResult> userVoteResultListList = result.getUserVoteResultListList();
        if(userVoteResultListList == null || userVoteResultListList.size() == 0){
            AppLogger.w(TAG, "empty vote list");
            showToast(AppResources.StringKeys.nothing_feedback);
            return;
        }

        // The builder is created only once a non-empty feedback exists, so a null builder after
        // the loop means there is nothing to export. Feedback from voters not found among the
        // group members is not written.
        StringBuilder sb = null;
        for(Akeychat.UserMucVoteResult r : userVoteResultListList){
            if(!r.hasFeedback()) {
                continue;
            }
            String feedback = r.getFeedback();
            if(TextUtils.isEmpty(feedback)){
                continue;
            }
            if(sb == null){
                sb = new StringBuilder();
            }
            GroupUser m = group.getMemberByName(r.getVoter());
            if(m != null){
                sb.append(m.getDisplayNameIgnorRemark());
                sb.append(" : ");
                sb.append(feedback);
                sb.append("\r\n\r\n");
            }
        }

        if(sb == null){
            showToast(AppResources.StringKeys.nothing_feedback);
            return;
        }

        String name = handleFileName(info.getSubject());
        // Subjects are cut to their first 64 characters before going into the file name.
        if(name.length() > 64){
            name = name.substring(0,64);
        }
        String fileName = String.format(
                StringUtils2.getStrByResId(AppResources.StringKeys.feedback_x_sub)
                ,name);

        int index = 1;
        String wholePath = FileUtils.getFilePathByWith(group.getName());
        File targetFile = new File(wholePath + fileName);
        // Free names are found by appending a counter starting at 1. If the name "Q3" is taken,
        // the loop tries "Q3-1", then "Q3-2", and so on, each filled into the same feedback
        // template.
        while (targetFile.exists()){
            String subName = name + "-"+index;
            fileName = String.format(StringUtils2.getStrByResId(AppResources.StringKeys.feedback_x_sub), subName);
            index ++;
            targetFile = new File(wholePath + fileName);
        }
        String content = sb.toString();
        try {
            content = new String(content.getBytes(), "utf-8");
            FileUtils.write(targetFile, content, false);
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        }
        // The file message is built with no chat type or target and is handed on for the user to
        // forward.
        ChatMessage msg = app.im.sdk.manager.MessageManager.getInstance().generateOneFileMessage(targetFile.getAbsolutePath(),
                null, null, "never_burn", "", null);
        prepareTransmitMsg(msg, activity);
    }

    /**
     * 导出表格文件
     * @param group         所在群
     * @param info          评审信息
     * @param baseActivity  当前界面的基本 activity
     */
    public static void exportCSV(final Group group, final Akeychat.MucReviewInfo info, final IBaseActivity baseActivity){
        if(info == null){
            AppLogger.w(TAG, "info is empty");
            return;
        }
        if(group == null){
            AppLogger.w(TAG, "your group is null pls check it");
            return;
        }
        // Only the review's originator may export, just as for votes.
        if(!AppConfigManager.getInstance().getUsername().equals(info.getOriginator())) {
            AppLogger.w(TAG, "is not launcher");
            return;
        }
        Akeychat.MucReviewResult result = info.getResult();
        if(result == null){
            AppLogger.w(TAG, "empty result");
            showToast(AppResources.StringKeys.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucReviewResult> userReviewResultListList = result.getUserReviewResultListList();
        if(userReviewResultListList == null || userReviewResultListList.size() == 0){
            AppLogger.w(TAG, "empty vote list");
            showToast(AppResources.StringKeys.nothing_feedback);
            return;
        }

        // The header row is written once, on the first reviewer who has at least one scored item.
        // Reviewers without items add no row.
        StringBuilder sb = null;
        for(Akeychat.UserMucReviewResult r : userReviewResultListList){
            if(r.getMucReviewItemListCount() == 0) {
                continue;
            }
            if(sb == null){
                sb = new StringBuilder();
                sb.append(baseActivity.getString(AppResources.StringKeys.review_subject));
                sb.append(",");
                sb.append(baseActivity.getString(AppResources.StringKeys.review_expert_name));

                // Score columns line up with this header only if every reviewer's item list has
                // the same order and length as the info's item list, because rows write scores in
                // the reviewer's own order.
                List<Akeychat.MucReviewItem> itemList = info.getMucReviewItemListList();
                for(Akeychat.MucReviewItem item : itemList) {
                    sb.append(",");
                    String str = StringUtils2.getStrByResId(AppResources.StringKeys.review_index_name_x, item.getName(), item.getMaxScore());
                    sb.append(str);
                }
                sb.append(",");
                sb.append(baseActivity.getString(AppResources.StringKeys.review_feedback));
                sb.append("\r\n");
            }
            GroupUser m = group.getMemberByName(r.getReviewer());
            if(m != null){
                sb.append(info.getSubject());
                List<Akeychat.MucReviewItem> mucReviewItemListList = r.getMucReviewItemListList();
                sb.append(",");
                sb.append(m.getDisplayNameIgnorRemark());
                for(Akeychat.MucReviewItem i : mucReviewItemListList) {
                    sb.append(",")
                            .append(i.getCurrentScore());
                }
                sb.append(",")
                .append(r.getFeedback());
                sb.append("\r\n");
            }
        }

        if(sb == null){
            showToast(AppResources.StringKeys.nothing_feedback);
            return;
        }

        String name = handleFileName(info.getSubject());
        if(name.length() > 64){
            name = name.substring(0,64);
        }
        String fileName = String.format(
                StringUtils2.getStrByResId(AppResources.StringKeys.review_index_x_sub)
                ,name);

        int index = 1;
        String wholePath = FileUtils.getFilePathByWith(group.getName());
        File targetFile = new File(wholePath + fileName);
        while (targetFile.exists()){
            String subName = name + "-"+index;
            fileName = String.format(StringUtils2.getStrByResId(AppResources.StringKeys.review_index_x_sub), subName);
            index ++;
            targetFile = new File(wholePath + fileName);
        }
        String content = sb.toString();
        try {
            FileUtils.createNewFile(targetFile);
            FileOutputStream fos = new FileOutputStream(targetFile);
            // UTF-8 BOM，便于表格软件识别编码
            fos.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
            // The content is encoded as UTF-8 after the BOM bytes.
            OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
            osw.write(content);
            osw.flush();
            fos.close();
            osw.close();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            AppLogger.w(TAG, "export csv file exception");
        }
        // The message is still built from the target path even if writing failed.
        ChatMessage msg = app.im.sdk.manager.MessageManager.getInstance().generateOneFileMessage(targetFile.getAbsolutePath(),
                null, null, "never_burn", "", null);
        prepareTransmitMsg(msg, baseActivity.getActivity());
    }

    /**
     * 传输评审反馈
     * @param group         所在群
     * @param info          评审信息
     * @param activity      当前界面的基本 activity
     */
    public static void transmitReviewFeedback(final Group group, final Akeychat.MucReviewInfo info, final Activity activity){
        if(info == null){
            AppLogger.w(TAG, "info is empty");
            return;
        }
        if(group == null){
            AppLogger.w(TAG, "your group is null pls check it");
            return;
        }
        // Only the review's originator may transmit feedback, just as for votes.
        if(!AppConfigManager.getInstance().getUsername().equals(info.getOriginator())) {
            AppLogger.w(TAG, "is not launcher");
            return;
        }
        Akeychat.MucReviewResult result = info.getResult();
        if(result == null){
            AppLogger.w(TAG, "empty result");
            showToast(AppResources.StringKeys.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucReviewResult> userVoteResultListList = result.getUserReviewResultListList();
        if(userVoteResultListList == null || userVoteResultListList.size() == 0){
            AppLogger.w(TAG, "empty vote list");
            showToast(AppResources.StringKeys.nothing_feedback);
            return;
        }

        StringBuilder sb = null;
        // This mirrors transmitVoteFeedback, keyed by reviewer instead of voter.
        for(Akeychat.UserMucReviewResult r : userVoteResultListList){
            if(!r.hasFeedback()) {
                continue;
            }
            String feedback = r.getFeedback();
            if(TextUtils.isEmpty(feedback)){
                continue;
            }
            if(sb == null){
                sb = new StringBuilder();
            }
            GroupUser m = group.getMemberByName(r.getReviewer());
            if(m != null){
                sb.append(m.getDisplayNameIgnorRemark());
                sb.append(" : ");
                sb.append(feedback);
                sb.append("\r\n\r\n");
            }
        }

        if(sb == null){
            showToast(AppResources.StringKeys.nothing_feedback);
            return;
        }

        String name = handleFileName(info.getSubject());
        if(name.length() > 64){
            name = name.substring(0,64);
        }
        String fileName = String.format(
                StringUtils2.getStrByResId(AppResources.StringKeys.feedback_x_sub)
                ,name);

        int index = 1;
        String wholePath = FileUtils.getFilePathByWith(group.getName());
        File targetFile = new File(wholePath + fileName);
        while (targetFile.exists()){
            String subName = name + "-"+index;
            fileName = String.format(StringUtils2.getStrByResId(AppResources.StringKeys.feedback_x_sub), subName);
            index ++;
            targetFile = new File(wholePath + fileName);
        }
        String content = sb.toString();
        try {
            content = new String(content.getBytes(), "utf-8");
            FileUtils.write(targetFile, content, false);
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        }
        ChatMessage msg = app.im.sdk.manager.MessageManager.getInstance().generateOneFileMessage(targetFile.getAbsolutePath(),
                null, null, "never_burn", "", null);
        prepareTransmitMsg(msg, activity);
    }

    /**
     * 处理一下文件的名字
     * @param fileName  原始文件名
     * @return 处理后适合保存的文件名
     */
    public static String handleFileName(final String fileName){
        // A null or empty name is returned as is. Otherwise "a/b\c" becomes "a_b-c", so the
        // subject cannot introduce path separators.
        if(TextUtils.isEmpty(fileName)){
            return fileName;
        }
        String result = fileName.replace("/","_");
        result = result.replace("\\","-");
        return result;
    }

    /**
     * 当前网络是否是 WiFi
     * @return  true,表示当前是 WiFi,false表示不是 WiFi
     */
    public static boolean isWifiNetwork(){
        ConnectivityManager cm = (ConnectivityManager) AppContext
                .get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as not WiFi.
        if(info == null){
            AppLogger.w(TAG, "network info is null");
            return false;
        }
        return android.net.ConnectivityManager.TYPE_WIFI == info.getType();
    }

    /**
     * 判定当前是否是助手 jid，其中区分大小写
     * @param jid 判定jid
     * @return true,是,false 不是
     */
    public static boolean isAKeyAssistant(String jid){
        // The match is a case-sensitive substring test on the whole JID.
        if(TextUtils.isEmpty(jid)){
            return false;
        }
        return jid.contains("customerservice");
    }

    /**
     * 我们推荐将所有要传输的文件放至cache目录下，所以在我们发送之前
     * 做这一步操作：外部 SD 卡上的文件先拷贝到 cache 目录，其他路径原样返回
     * @param filePath  原始图片路劲
     * @return 真实发送路径
     */
    public static String prepareImageFileBeforeSend(String filePath){
        String externalSD = FileUtils.getExternalSDCardRootDirectory();
        if(externalSD == null){
            externalSD = "";
        }
        // A null SD root becomes "", and every path starts with "", so in that case every file is
        // copied into the cache directory. Paths outside the SD root are returned unchanged.
        if(filePath.startsWith(externalSD)){
            File f = new File(filePath);
            String targetPath = FileUtils.getGlobalCachePath() + f.getName();
            // A file that already sits at the cache target is not copied onto itself. If the copy
            // fails, the error is only logged and the cache path is still returned.
            if(!filePath.equals(targetPath)){
                try {
                    FileUtils.copyFile(f, targetPath);
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            filePath = targetPath;
        }
        return filePath;
    }

    /**
     * 检测后台权限
     * @param activity 当前界面的基本 activity
     */
    public static void checkBatteryOptimizations(final Activity activity){
        // Below API 23 nothing opens. If the app is already exempt, the general exemption list
        // opens. Otherwise the system is asked to exempt this package.
        if (Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.M){
            Intent intent = new Intent();
            String packageName = appContext.getPackageName();
            if(isIgnoringBatteryOptimizations()){
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            }else{
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            }
            activity.startActivity(intent);
        }
    }

    /**
     * 当前应用是否已忽略电池优化（Doze 模式）
     * @return true 已忽略，false 未忽略或系统版本低于 23
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        // This always returns false below API 23.
        if (Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.M){
            Context context = AppContext.get();
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
        }
        return isIgnoring;
    }

    public static void checkTimeDiff(long diff,String from){
        AppLogger.i(TAG,"check time diff,"+from+":"+diff);
    }

    /**
     * 启动视频播放界面
     * @param context 当前界面的基本 activity
     * @param msg     消息实体
     */
    public static void startVideoPreviewActivity(final Activity context, final ChatMessage msg){
        Intent intent = new Intent();
        // The message must be in the temporary store before the activity starts, because the
        // preview receives only its unique ID.
        app.im.sdk.manager.MessageManager.addOneMsgIntoTmp(msg);
        intent.putExtra("message.im.key", msg.getUniqueId());
        intent.setClass(appContext, VideoPreviewActivity.class);
        context.startActivity(intent);
    }

    /**
     * 显示 unstable 功能时长超过每日限制弹窗
     * @param context 当前界面的基本 activity
     */
    public static void showUnstableTimesUpLimitDialog(final Activity context){
        final VipLimitDialog dialog = new VipLimitDialog(context, AppResources.Layouts.vip_limit_dialog_layout);
        dialog.setmLimitCode(6);
        dialog.show();
    }

    /**
     * 显示SIP拨打时长超过每日限制弹窗
     * @param context 当前界面的基本 activity
     */
    public static void showSipTimesUpLimitDialog(final Activity context){
        final VipLimitDialog dialog = new VipLimitDialog(context, AppResources.Layouts.vip_limit_dialog_layout);
        dialog.setmLimitCode(4);
        dialog.show();
    }

    /**
     * 显示禁截屏时长超过每日限制弹窗
     * @param context 当前界面的基本 activity
     */
    public static void showNoShotTimesUpLimitDialog(final Activity context){
        final VipLimitDialog dialog = new VipLimitDialog(context, AppResources.Layouts.vip_limit_dialog_layout);
        dialog.setmLimitCode(3);
        dialog.show();
    }

    /**
     * 显示远程销毁时长超过每日限制弹窗
     * @param context 当前界面的基本 activity
     */
    public static void showRemoteDestroyTimesUpLimitDialog(final Activity context){
        final VipLimitDialog dialog = new VipLimitDialog(context, AppResources.Layouts.vip_limit_dialog_layout);
        dialog.setmLimitCode(5);
        dialog.show();
    }

}
