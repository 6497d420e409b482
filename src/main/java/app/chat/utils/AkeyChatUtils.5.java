package app.chat.utils;

import ak.application.AKApplication;
import ak.rx.SafeObserver;
import app.AppContext;
import app.R.StringKeys;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.IMMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.AppChooserAdapter;
import app.im.ui.view.OpenFileDialog;
import ak.im.ui.activity.ArticleListActivity;
import ak.im.ui.activity.BotInfoActivity;
import ak.im.ui.activity.BotListActivity;
import ak.im.ui.activity.BurnMsgViewActivity;
import ak.im.ui.activity.ChannelInfoActivity;
import ak.im.ui.activity.ChannelListActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.ChooseEnterpriseActivity;
import ak.im.ui.activity.FileDownloadActivity;
import ak.im.ui.activity.GroupReviewActivity;
import ak.im.ui.activity.ImagePreviewActivity;
import ak.im.ui.activity.QRCodeActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.SearchActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.event.ChatMessageRef;
import ak.event.ToastEvent;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zxing.CaptureActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

public final class AkeyChatUtils {
    private static String TAG = "AkeyChatUtils";
    private static Context appContext = AppContext.get() ;
    private final static float density = Resources.getSystem().getDisplayMetrics().density;
    public static SafeObserver<String> stringObserver;
    private final static int defaultSizePx = DimensionUtils.dip2px(150.0F);



    /**
     * Opens a local file in an external app. A missing file only gives a toast. Otherwise the app
     * is a remembered choice, a chooser dialog, or a direct start when no handler is listed.
     */
    public static void openFile(Activity activity, String srcPath, ChatMessage chatMessage, String app) {
        if (FileUtils.isFileExist(srcPath)) {
            Uri uri = getUriByFileProvider(activity, new File(srcPath));
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            String type;
            // An explicit app value is used as the MIME type in place of detection from the path.
            if (TextUtils.isEmpty(app)) {
                type = FileUtils.getMIMEType(srcPath);
            } else {
                type = app;
            }
            if ("*/*".equals(type) && chatMessage != null) {
                String cm = chatMessage.getType();
                if ("image".equals(cm)) {
                    type = "image/*";
                } else if ("video".equals(cm)) {
                    type = "video/*";
                }
            }
            AppLogger.i(TAG, "openFile Type:" + type + ",src:" + srcPath + "," + uri.getEncodedPath());
            //设置intent的data和Type属性
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, type);
            //跳转
            List<ResolveInfo> apps = null;
            try {
                // MATCH_ALL also lists handlers that lack the default category. If the query
                // throws, apps stays null and the direct start below is used.
                apps = activity.getApplicationContext().getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_ALL);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // With no handler listed, the intent is still started once. ActivityNotFoundException
            // then becomes a "cannot open" toast and not a crash.
            if (apps == null || apps.size() == 0) { // If there are no relevant handler can open the file
                try {
                    activity.startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    EventBus.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(StringKeys.file_cannotopen)));
                }
                return;
            }
            Context context = activity.getApplicationContext();
            ResolveInfo selectedApp = null;
            // if has select it before
            String configData = AppConfigManager.getInstance().getSelectOpenFileAppInfo(type);
            if (!TextUtils.isEmpty(configData)) {
                // {"pkg":"xxxxxx" , "isAlways":true/false}
                JSONObject json = JSONObject.parseObject(configData);
                String pkg = json.getString("pkg");
                // The stored JSON must contain "isAlways". getBoolean gives a Boolean, and
                // unboxing it into boolean needs a non-null value.
                boolean isAlways = json.getBoolean("isAlways");
                // If "always" was not chosen, the remembered app is only preselected in the
                // chooser, and it is preselected only if it still handles this intent.
                if (!isAlways) {
                    for (ResolveInfo tmp : apps) { // compare
                        if (tmp.activityInfo.packageName.equals(pkg)) {
                            selectedApp = tmp;
                            break;
                        }
                    }
                } else {
                    // If "always" was chosen, the remembered app is launched directly. When it no
                    // longer handles the intent, the code falls through to the chooser with
                    // nothing preselected.
                    for (ResolveInfo tmp : apps) {
                        if (tmp.activityInfo.packageName.equals(pkg)) {
                            startTargetActivityForOpenFile(activity, type, uri, tmp);
                            return;
                        }
                    }
                }
            }
            // Else show a dialog for user select
            AppChooserAdapter adapter = new AppChooserAdapter(context, apps);
            // A null selectedApp means the chooser opens with no app preselected.
            adapter.setSelectedApp(selectedApp);
            OpenFileDialog dialog = new OpenFileDialog(activity);
            dialog.setUri(uri);
            dialog.setType(type);
            dialog.setmAdapter(adapter);
            dialog.show();
        } else {
            EventBus.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(StringKeys.file_unex)));
        }
    }


    public static void openFile(Activity activity, String src) {
        openFile(activity, src, null);
    }

    public static void openFile(Activity activity, String src, String app) {
        openFile(activity, src, null, app);
    }

    /**
     * Launches one specific activity by explicit component, with read permission granted on the
     * URI.
     */
    public static void startTargetActivityForOpenFile(Activity activity, String type, Uri uri, ResolveInfo tmp) {
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mIntent.setComponent(new ComponentName(tmp.activityInfo.packageName, tmp.activityInfo.name));
        mIntent.setDataAndType(uri, type);
        activity.startActivity(mIntent);
    }

    /**
     * Writes the {"pkg","isAlways"} record that openFile reads back. The type must be the same
     * MIME string openFile computed, or the choice is never found.
     */
    public static void handleSelectAppForOpenFile(ResolveInfo info, String type, boolean isAlways) {
        JSONObject configData = new JSONObject();
        configData.put("pkg", info.activityInfo.packageName);
        configData.put("isAlways", isAlways);
        AppConfigManager.getInstance().updateSimpleData(type, configData.toJSONString());
    }

    /**
     * @param bMute ture: 获取 音频焦点，可以使audio stream中，其他的music停止。
     * false: 释放 音频焦点，其它的music可以继续播放
     * @return ture  获取或者释放音频焦点成功
     */
    public static boolean muteAudioFocus(Context context, boolean bMute) {
        // A null context returns false without touching audio focus.
        if (null == context) {
            AppLogger.d("ANDROID_LAB", "context is null.");
            return false;
        }
        boolean bool = false;
        OnAudioFocusChangeListener l = null;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (bMute) {
            // A transient gain asks other players to pause for a short time.
            int result = am.requestAudioFocus(l, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            bool = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        } else {
            // Focus is abandoned with the same null listener used in the request.
            int result = am.abandonAudioFocus(l);
            bool = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }

        AppLogger.d("ANDROID_LAB", "pauseMusic bMute=" + bMute + " result=" + bool);
        return bool;
    }

    /**
     * Only the unique id goes into the intent. The message itself is placed with addOneMsgIntoTmp
     * before launch. A null message throws.
     */
    public static void openBurnMessage(Activity activity, ChatMessage message) {
        if (activity == null) {
            AppLogger.w(TAG, "activity is null");
            return;
        }
        Intent intent = new Intent();
        String msgType = message.getType();
        String burn_message_single_or_group_tag = message.getChatType();
        intent.putExtra("burn_message_left_or_right_tag", "right");
        intent.putExtra("burn_message_single_or_group_tag", burn_message_single_or_group_tag);
        intent.putExtra("message.im.key", message.getUniqueId());
        MessageManager.addOneMsgIntoTmp(message);
        // Images and videos open in their preview screens. Every other burn message type uses
        // BurnMsgViewActivity.
        if ("image".equals(msgType)) {
            intent.setClass(appContext, ImagePreviewActivity.class);
        } else if ("video".equals(msgType)) {
            intent.setClass(appContext, VideoPreviewActivity.class);
        } else {
            intent.setClass(appContext, BurnMsgViewActivity.class);
        }
        // start read burn message
        activity.startActivity(intent);
    }



    public static String getAPKSignature() {
        return ScreenUtils.getSignature(AppContext.get(), AKApplication.getAsimPackageName());
    }



    public static void startChooseEnterpriseActivity(Activity activity, String purpose) {
        if (activity == null) {
            AppLogger.w(TAG, "last activity is null");
            return;
        }
        Intent intent = new Intent(activity, ChooseEnterpriseActivity.class);
        if (purpose != null) {
            intent.putExtra("purpose", purpose);
        }
        activity.startActivity(intent);
    }

    public static void startQRCodeActivity(Activity activity, String type,
                                           String name, String info) {
        Intent intent = new Intent();
        intent.setClass(appContext, QRCodeActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("info", info);
        intent.putExtra("name", name);
        startForResult(activity, intent);
    }

    public static void startQRCodeScanActivity(IBaseActivity baseActivity, String purpose) {
        Intent intent = new Intent(baseActivity.getContext(), CaptureActivity.class);
        intent.putExtra("purpose", purpose);
        startForResult(baseActivity.getActivity(), intent);
    }

    /**
     * A request code of -1 is negative, so Android delivers no result and the launch acts like a
     * plain startActivity.
     */
    private static void startForResult(Activity activity, Intent intent) {
        startForResultWithCode(activity, intent, -1);
    }

    private static void startForResultWithCode(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * aimUser should be a channel jid, see {@link #getChannelJid(String)}
     */
    public static void startChannelChatActivity(Activity activity, String aimUser, ChatMessage chatMessage, String purpose) {
        Intent intent = new Intent(appContext, ChatActivity.class);
        intent.putExtra("message.prop.chattype", "channel");
        intent.putExtra("aim_user", aimUser);

        if (null != chatMessage) {
            MessageManager.addOneMsgIntoTmp(chatMessage);
            intent.putExtra("message.im.key", chatMessage);
            // File and card messages are not supported in channels. A toast is shown and no chat
            // screen is started.
            if ("file".equals(chatMessage.getType()) || "card".equals(chatMessage.getType())) {
                EventBus.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(StringKeys.channel_not_support_the_msg)));
                return;
            }
        }
        // CLEAR_TOP brings an existing ChatActivity forward and removes the screens above it, so
        // no second copy is stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The security mode is read at launch time and passed along with the intent.
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        intent.putExtra("purpose", purpose);
        activity.startActivity(intent);
        // Passing 0, 0 turns off the transition animation.
        activity.overridePendingTransition(0, 0);
    }

    public static void startBotChatActivity(Activity activity, String aimUser, ChatMessage chatMessage, String purpose) {
        Intent intent = new Intent(appContext, ChatActivity.class);
        intent.putExtra("message.prop.chattype", "bot");
        intent.putExtra("aim_user", aimUser);

        if (null != chatMessage) {
            MessageManager.addOneMsgIntoTmp(chatMessage);
            intent.putExtra("message.im.key", chatMessage);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        intent.putExtra("purpose", purpose);
        startForResult(activity, intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void startChannelInfoActivity(Activity activity, String channelJid) {
        Intent intent = new Intent(activity, ChannelInfoActivity.class);
        intent.putExtra("12CFF710F2357181", channelJid);
        startForResult(activity, intent);
    }

    public static void startBotInfoActivity(Activity activity, String jid) {
        Intent intent = new Intent(activity, BotInfoActivity.class);
        intent.putExtra("40AD75F28615AD86", jid);
        startForResult(activity, intent);
    }

    public static void startArticleListActivity(Activity activity, String channelJid) {
        Intent intent = new Intent(activity, ArticleListActivity.class);
        intent.putExtra("12CFF710F2357181", channelJid);
        startForResult(activity, intent);
    }

    public static void startSearchActivity(Activity activity, String purpose) {
        Intent searchIntent = new Intent(activity, SearchActivity.class);
        searchIntent.putExtra("search_type", purpose);
        activity.startActivity(searchIntent);
        activity.overridePendingTransition(0, 0);
    }

    public static void startChannelListActivity(Activity activity) {
        Intent intent = new Intent(activity, ChannelListActivity.class);
        startForResult(activity, intent);
    }

    public static void startBotListActivity(Activity activity) {
        Intent intent = new Intent(activity, BotListActivity.class);
        startForResult(activity, intent);
    }

    /**
     * use this for get channel`s jid
     * <p>
     * now,we use {CHANNEL_NAME@channel.XMPP_DOMAIN}
     */
    public static final String getChannelJid(String channelName) {
        if (channelName == null) {
            AppLogger.w(TAG, "null channel name");
            return null;
        }
        if (channelName.contains("@channel.")) {
            AppLogger.w(TAG, "error logic pls check your code:" + channelName);
            return channelName;
        }
        return channelName + "@channel." + AppConfigManager.getInstance().getServer().getXmppDomain();
    }

    /**
     * use this for get bot`s jid
     * <p>
     * now,we use {BOT_NAME@bot.XMPP_DOMAIN}
     */
    public static final String getBotJid(String botName) {
        if (botName == null) {
            AppLogger.w(TAG, "null bot name");
            return null;
        }
        if (botName.contains("@bot.")) {
            AppLogger.w(TAG, "error logic pls check your code:" + botName);
            return botName;
        }
        return botName + "@bot." + AppConfigManager.getInstance().getServer().getXmppDomain();
    }


    public static String getDownloadUrl(String downloadUrlKey) {
        if (downloadUrlKey == null) {
            ThrowableExtension.printStackTrace(new Exception("pls-check-your-code-for-null-ku"));
            return null;
        }
        return (!downloadUrlKey.startsWith("http://") && !downloadUrlKey.startsWith("https://")) ?
                FileUtils.getDownloadUrlByKey(downloadUrlKey) : downloadUrlKey;
    }

    public static String getArticleUrl(String articleUrlKey) {
        if (articleUrlKey == null) {
            ThrowableExtension.printStackTrace(new Exception("pls-check-your-code-for-null-ku"));
            return null;
        }
        // This uses the same prefix rule as getDownloadUrl, but keys are resolved through the
        // article lookup.
        return (!articleUrlKey.startsWith("http://") &&
                !articleUrlKey.startsWith("https://")) ?
                FileUtils.getArticleUrlByKey(articleUrlKey) : articleUrlKey;
    }


    /**
     * All the web launchers share WebViewActivity and differ only in the "purpose" extra and the
     * payload key. A null activity or null URL only logs a warning.
     */
    public static void startWebActivityForWorkSpace(String aurl, Activity activity) {
        if (activity == null || aurl == null) {
            AppLogger.w(TAG, "illegal params for start workspace activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "work-space");
        intent.putExtra("ak-url-k", aurl);
        activity.startActivity(intent);
    }

    public static void startWebActivityForBotMenu(String aurl, Activity activity) {
        if (activity == null || aurl == null) {
            AppLogger.w(TAG, "illegal params for start bot menu activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "bot-menu");
        intent.putExtra("ak-url-k", aurl);
        activity.startActivity(intent);
    }

    public static void startWebActivity(String aurl, Activity activity) {
        if (activity == null || aurl == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "ak-url");
        intent.putExtra("ak-url-k", aurl);
        activity.startActivity(intent);
    }


    public static void startFileDownloadActivity(IBaseActivity baseActivity, int defSelectFragment) {
        if (baseActivity == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(baseActivity.getContext(), FileDownloadActivity.class);
        intent.putExtra("DEFAULT_FRAGMENT", defSelectFragment);
        startForResult(baseActivity.getActivity(), intent);
    }


    public static void startGroupReviewActivity(IBaseActivity fromActivity, String group) {
        Intent intent = new Intent(fromActivity.getActivity(), GroupReviewActivity.class);
        intent.putExtra("aim_group", group);
        startForResult(fromActivity.getActivity(), intent);
    }


    public static void startZMWebActivity(String aurl, Activity activity, String titleKey,String wbChatType) {
        if (activity == null || aurl == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "ak-url");
        intent.putExtra("ak-url-k", aurl);
        intent.putExtra("name-key",titleKey);
        intent.putExtra("chat_type",wbChatType);
        activity.startActivity(intent);
    }


    public static void startSonicWebActivity(String link, int LocalStatus, Activity fromActivity) {
        if (fromActivity == null || link == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
    }


    public static void startArticleViewActivity(IMMessage.ArticleMsgInfo articleMsgInfo, Activity activity) {
        if (activity == null || articleMsgInfo == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "5ededa3c69349f30");
        intent.putExtra("a-m-k", articleMsgInfo);
        activity.startActivity(intent);
    }


    public static void startShareWebViewActivity(Akeychat.AKWebShare webShare, Activity activity) {
        if (activity == null || webShare == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "ak-share-web");
        intent.putExtra("ak-s-w-k", webShare);
        activity.startActivity(intent);
    }


    /**
     * Copies a message into a single chat whose sender and peer are both the current user. The
     * work runs on the io scheduler, and the progress dialog is closed on the main thread.
     */
    public static void transmitToAKCloud(ChatMessage chatMessage, IBaseActivity baseActivity) {
        // baseActivity may be null. In that case no dialog is shown and none is dismissed.
        if (baseActivity != null) baseActivity.showPGDialog(null,
                StringUtils2.getStrByResId(StringKeys.please_wait), true);
        Observable.create(new ObservableOnSubscribe<ChatMessage>() {
            @Override
            public void subscribe(ObservableEmitter<ChatMessage> e) throws Exception {
                ChatMessage tm;
                try {
                    // Edits are made on a clone so the original chatMessage stays unchanged. A
                    // failed clone ends the stream with onError.
                    tm = (ChatMessage) chatMessage.clone();
                } catch (CloneNotSupportedException ex) {
                    ThrowableExtension.printStackTrace(ex);
                    e.onError(ex);
                    return;
                }

                String type = chatMessage.getType();
                Attachment fileAttachment = chatMessage.getAttachment();

                // A video whose source path is invalid emits nothing and completes. onComplete
                // still dismisses the dialog.
                if (fileAttachment != null && "video".equals(type)) {
                    if (!FileUtils.checkPathValid(fileAttachment.getSrcUri())) {
                        EventBus.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(StringKeys.pls_check_video_first)));
                        e.onComplete();
                        return;
                    }
                }
                // Media message content is replaced with a fixed text. Other types keep their
                // content.
                if ("video".equals(type)) {
                    tm.setContent(StringUtils2.getStrByResId(StringKeys.you_send_a_video));
                } else if ("file".equals(type)) {
                    tm.setContent(StringUtils2.getStrByResId(StringKeys.you_send_a_file));
                } else if ("audio".equals(type)) {
                    tm.setContent(StringUtils2.getStrByResId(StringKeys.you_send_a_voice));
                } else if ("image".equals(type)) {
                    tm.setContent(StringUtils2.getStrByResId(StringKeys.you_send_a_picture));
                }
                tm.setFrom(UserManager.getInstance().getUserMe().getJID());
                tm.setWith(UserManager.getInstance().getUserMe().getJID());
                tm.setChatType("single");
                tm.setDir("send_message");
                // Reply, mention and sequence data belong to the source conversation, so they are
                // cleared. A sequence of -1 marks the copy as having no server sequence yet.
                tm.setReplyInfo(null);
                tm.setmAttention(null);
                tm.setmBeAtJidsList(null);
                tm.setmSeqNO(-1L);
                // The encryption choice is made for the self chat, not the original chat, and the
                // same flag is also applied through MessageManager.
                String security = AkeyChatUtils.needEncryption("single", tm.getWith()) ?
                        "encryption" : "plain";
                tm.setSecurity(security);
                MessageManager.setSecurity(tm, security.equals("encryption"));
                // Time and timestamp come from a single reading, so both fields always agree.
                long time = TimeUtils.getRightTime();
                tm.setTime(TimeUtils.getDate(time));
                tm.setTimestamp("" + time);
                if ("text".equals(type)) {
                    tm.setAttachment(null);
                }
                AkeyChatUtils.clearRefInfo(tm);
                // A fresh unique id makes the copy a separate stored message. Its id is the value
                // returned when it is saved.
                tm.setUniqueId(StringUtils2.genMessageUniqueId());
                tm.setId(MessageManager.getInstance().saveIMMessage(tm) + "");
                EventBus.sendEvent(new ChatMessageRef(tm));
                // The collect map uses the copy's unique id as both key and value.
                MessageManager.getInstance().getCollectMsg().put(tm.getUniqueId(), tm.getUniqueId());
                e.onNext(tm);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ChatMessage>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ChatMessage chatMessage) {
                AppLogger.i(TAG, "collect over,is main:" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                if (baseActivity != null) baseActivity.dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                ThrowableExtension.printStackTrace(e);
                if (baseActivity != null) baseActivity.dismissPGDialog();
            }

            @Override
            public void onComplete() {
                if (baseActivity != null) baseActivity.dismissPGDialog();
            }
        });
    }

    public static void prepareTransmitArticle(IMMessage.ArticleMsgInfo articleMsgInfo, Activity fromActivity) {
        if (articleMsgInfo == null || fromActivity == null) {
            AppLogger.w(TAG, "article or base is null:" + articleMsgInfo);
            return;
        }
        Intent intent = new Intent(fromActivity, RecentChatListActivity.class);
        intent.putExtra("purpose", "dHJhbnNtaXQtYQ==");
        intent.putExtra("a-m-k", articleMsgInfo);
        fromActivity.startActivity(intent);
    }

    /**
     * Like openBurnMessage, this stores the message in the temp store and passes only its unique
     * id.
     */
    public static void prepareTransmitMsg(ChatMessage chatMessage, Activity fromActivity) {
        if (chatMessage == null || fromActivity == null) {
            AppLogger.w(TAG, "msg is is null or base is null:" + chatMessage);
            return;
        }
        Intent intent = new Intent(fromActivity, RecentChatListActivity.class);
        intent.putExtra("purpose", "dHJhbnNtaXQtbmV3LW1zZw==");
        MessageManager.addOneMsgIntoTmp(chatMessage);
        intent.putExtra("message.im.key", chatMessage.getUniqueId());
        fromActivity.startActivity(intent);
    }

    public static final String checkSendPermissionAndChatMessageExist(String chatJid, String chatType,
                                                                      String msgType, String burn, String msgUniqueId, boolean checkExist) {
        String permission = null;
        if (checkExist)
            permission = MessageManager.getInstance().isChatMessageDeleted(msgUniqueId) ?
                    StringUtils2.getStrByResId(StringKeys.msg_is_deleted_or_remote_destroied) : null;
        // A deleted message short-circuits with its own text and skips the permission check. A
        // null here means either checkExist was false or the message still exists, so the send
        // rules decide.
        return permission == null ? checkSendMessagePermission(chatJid, chatType, msgType, burn) : permission;
    }

    /**
     * Returns exactly "C-S-M-P" when sending is allowed. Any other string is a reason that callers
     * show as a toast. For group and single chats only the part before "@" is checked, e.g.
     * "alice@host" becomes "alice", so chatJid must not be null there.
     */
    public static final String checkSendMessagePermission(String chatJid,
                                                          String chatType, String msgType, String burn) {
        if ("group".equals(chatType)) {
            return GroupManager.checkSendGroupMessage(chatJid.split("@")[0], msgType);
        } else if ("single".equals(chatType)) {
            return UserManager.checkSendSingleMessage(chatJid.split("@")[0], msgType, burn);
        } else if ("channel".equals(chatType)) {
            // Channel and bot chats are always allowed by this check, whatever the message type or
            // burn flag.
            return "C-S-M-P";
        } else if ("bot".equals(chatType)) {
            return "C-S-M-P";
        } else {
            // An unknown chat type is never "C-S-M-P", so callers end up toasting this text.
            return "not-supported-chat type";
        }
    }

    /**
     * An article forward is checked as type "articles" with "never_burn", and the message is built
     * only once the check passes.
     */
    public static void doTransmitArticle(IMMessage.ArticleMsgInfo articleMsgInfo, String aimJid, Activity fromActivity, String chatType) {
        String ret = checkSendMessagePermission(aimJid, chatType, "articles", "never_burn");
        // Only the exact marker allows the forward. Every other value, including the
        // unsupported-type text, is shown to the user as is.
        if (!"C-S-M-P".equals(ret)) { // sorry,you can`t do this
            EventBus.sendEvent(ToastEvent.newToastEvent(ret));
            return;
        }
        ChatMessage chatMessage = MessageManager.generateOneArticleMessage(articleMsgInfo, chatType, aimJid);
        startChatActivity(fromActivity, aimJid, chatMessage, chatType, null);
    }

    public static void doTransmitMsg(ChatMessage chatMessage, String aimJid, Activity fromActivity, String chatType, boolean checkExist) {
        // just() receives a value that is already computed, so the deleted-message and permission
        // check runs on the calling thread. subscribeOn(io) only affects delivery, and onNext
        // still arrives on the main thread.
        Observable.just(checkSendPermissionAndChatMessageExist(aimJid, chatType,
                chatMessage.getType(), chatMessage.getDestroy(), chatMessage.getUniqueId(), checkExist))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<String>() {
            @Override
            public void onNext(String ret) {
                if (!"C-S-M-P".equals(ret)) { // sorry,you can`t send the msg
                    EventBus.sendEvent(ToastEvent.newToastEvent(ret));
                    return;
                }
                startChatActivity(fromActivity, aimJid, chatMessage, chatType, null);
            }
        });
    }

    public static boolean doTransmitMessages(List<ChatMessage> chatMessages,
                                             String aimJid, IBaseActivity baseActivity, String chatType) {
        // Every message is checked with checkExist set to true. The first rejection stops the loop
        // and returns false, and then nothing is forwarded and the activity stays open.
        for (ChatMessage tcm : chatMessages) {
            String ret = checkSendPermissionAndChatMessageExist(aimJid,
                    chatType, tcm.getType(), tcm.getDestroy(), tcm.getUniqueId(), true);
            if (!"C-S-M-P".equals(ret)) { // sorry,you can`t send the msg
                baseActivity.showToast(ret);
                return false;
            }
        }
        // No single message is passed here. The purpose marker tells the chat screen this is a
        // multi-message forward.
        startChatActivity(baseActivity.getActivity(), aimJid,
                null, chatType, "dHJhbnNtaXRfbXNncw==");
        // The calling activity is finished only after all checks pass and the chat screen has been
        // started.
        baseActivity.getActivity().finish();
        return true;
    }


}
