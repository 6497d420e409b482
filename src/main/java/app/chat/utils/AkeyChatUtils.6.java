package app.chat.utils;

import ak.application.AKApplication;
import ak.event.ChatMessageFlags;
import ak.event.GroupEvent;
import ak.event.ToastEvent;
import ak.event.UserHolder;
import app.AppContext;
import app.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.ImageThumbInfo;
import app.im.module.OperationItem;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AccountManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnstableChatManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.ActivityProgressTask;
import ak.im.task.CreateGroupTask;
import ak.im.ui.activity.ChannelInfoActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.ImageSelectPreviewActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import ak.im.ui.activity.IBaseActivity;
import ak.rx.SafeObserver;
import app.view.HintProgressDialog;
import app.view.ProgressDialog2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mabeijianxi.smallvideorecord2.MediaRecorderActivity;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;

public final class AkeyChatUtils {
    private static String TAG = "AkeyChatUtils";

    private static Context appContext = AppContext.get();

    public static SafeObserver<String> stringObserver;

    /**
     * Copies a message attachment to the public save folder on the io scheduler and shows the
     * folder in a toast. If the copy throws, nothing is emitted and no toast appears.
     */
    public static void saveAsMsgAttachment(ChatMessage chatMessage) {
        Observable.create(
                (ObservableOnSubscribe<String>) emitter -> {
                    try {
                        emitter.onNext(AttachmentDownloader.saveAttachToAkeychatFolder(chatMessage));
                        emitter.onComplete();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        String hintText = null;
                        Logger.i(TAG, "onNext");
                        if (TextUtils.isEmpty(s) || !AttachmentDownloader.checkPathValid(s)) {
                            Logger.w(TAG, "illegal state:" + s);
                        }
                        if ("image".equals(chatMessage.getType())) {
                            AttachmentDownloader.insertIntoMediaStore(appContext, false, false, s, System.currentTimeMillis());

                            hintText = ResourceUtils.getStrByResId(R.StringKeys.image_has_saved_as) + AttachmentDownloader.getSaveAttachImagePath() + ResourceUtils.getStrByResId(R.StringKeys.folder);
                        } else if ("video".equals(chatMessage.getType())) {
                            AttachmentDownloader.insertIntoMediaStore(appContext, true, false, s, System.currentTimeMillis());

                            hintText = ResourceUtils.getStrByResId(R.StringKeys.video_has_saved_as) + AttachmentDownloader.getSaveAttachVideoPath() + ResourceUtils.getStrByResId(R.StringKeys.folder);
                        } else if ("audio".equals(chatMessage.getType())) {
                            hintText = ResourceUtils.getStrByResId(R.StringKeys.audio_has_saved_as) + AttachmentDownloader.getSaveAttachAudioath() + ResourceUtils.getStrByResId(R.StringKeys.folder);
                        } else if ("file".equals(chatMessage.getType())) {
                            // A "file" that is an image is registered as an image so it shows up
                            // in galleries. Other files go through the generic media-store insert.
                            if (ImageUtils.isImage(s)) {
                                AttachmentDownloader.insertIntoMediaStore(appContext, false, false, s, System.currentTimeMillis());
                            } else {
                                AttachmentDownloader.insertMediaStore(appContext, s);
                            }

                            hintText = ResourceUtils.getStrByResId(R.StringKeys.file_has_saved_as) + AttachmentDownloader.getSaveAttachFilePath() + ResourceUtils.getStrByResId(R.StringKeys.folder);
                        }
                        // Types other than image, video, audio and file leave hintText null.
                        Toast.makeText(appContext, hintText, Toast.LENGTH_SHORT).show();
                        Logger.i(TAG, "save attach success");
                    }
                });
    }


    /**
     * Opens the target picker for forwarding one message. The result comes back under request code
     * 20 and carries the message type so the picker can filter targets.
     */
    public static void prepareForTransmit(Activity activity, ChatMessage chatMessage) {
        Intent mChoiceIntent = new Intent();
        mChoiceIntent.setClass(appContext, RecentChatListActivity.class);
        mChoiceIntent.putExtra("message_type", chatMessage.getType());
        if ("card".equals(chatMessage.getType())) {
            mChoiceIntent.putExtra("purpose", "forward_card_select_a_target");
        }
        // For a card that is not never_burn, this second putExtra replaces the card purpose, so
        // the burn purpose wins when both apply.
        if (!"never_burn".equals(chatMessage.getDestroy())) {
            mChoiceIntent.putExtra("purpose", "transmit_burn_msg");
        }
        activity.startActivityForResult(mChoiceIntent, 20);
    }

    public static void toRecentChatListForTransmit(final IBaseActivity activity) {
        Intent mChoiceIntent = new Intent();
        mChoiceIntent.setClass(appContext, RecentChatListActivity.class);
        // The purpose value is compared as an opaque literal, so the receiver must check against
        // exactly this string.
        mChoiceIntent.putExtra("purpose", "dHJhbnNtaXRfbXNncw==");
        // Request code 19 tells the caller's result handler that this is a multi-message forward.
        startForResultWithCode(activity.getActivity(), mChoiceIntent, 19);
    }

    /**
     * Routes a forwarded message to the target chosen in the picker: a group, one user, or several
     * users.
     */
    public static void handleSelectUsers(final IBaseActivity activity, final Intent data, final ChatMessage chatMessage) {
        // "C-S-M-P" means the message may be sent; anything else is a hint to show
        Observable.just(chatMessage)
                .map( message->
                    MessageManager.getInstance().isChatMessageDeleted(message.getUniqueId())
                             ? ResourceUtils.getStrByResId(R.StringKeys.msg_is_deleted_or_remote_destroied)
                             : "C-S-M-P"
                 ).subscribeOn(Schedulers.io())
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe(new SafeObserver<String>() {
                     @Override
                     public void onNext(String s) {
                         if (!"C-S-M-P".equals(s))
                             activity.showToast(s);
                         else {
                             if (data.getBooleanExtra("message_forwarding", false)) {
                                 Intent intent = new Intent(appContext, GroupChatActivity.class);
                                 intent.putExtra("message.prop.chattype", "group");
                                 intent.putExtra("aim_group", data.getStringExtra("aim_group"));
                                 intent.putExtra("message.im.key", chatMessage);
                                 intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                                 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                 activity.getActivity().startActivity(intent);
                                 // A ChannelInfoActivity caller stays open behind the group chat.
                                 // Every other caller is closed.
                                 if (!(activity.getActivity() instanceof ChannelInfoActivity))
                                     activity.getActivity().finish();
                             } else {
                                 ArrayList<String> userNames = data.getStringArrayListExtra("aim_user_list");
                                 // An empty list means nothing was picked. A null list is not
                                 // caught here and falls through to the multi-user branch.
                                 if (userNames != null && userNames.size() == 0) return;
                                 if (userNames != null && userNames.size() == 1) {
                                     String msgType = chatMessage.getType();
                                     String msgDes = chatMessage.getDestroy();
                                     // checkSendSingleMessage uses the same "C-S-M-P" sentinel as
                                     // above. Any other return value is a hint shown to the user.
                                     String result = UserManager.checkSendSingleMessage(ResourceUtils.getUserNameByJid(userNames.get(0)), msgType, msgDes);
                                     if ("C-S-M-P".equals(result)) {
                                         Intent intent = new Intent(appContext, ChatActivity.class);
                                         intent.putExtra("message.prop.chattype", "single");
                                         intent.putExtra("aim_user", userNames.get(0));
                                         intent.putExtra("message.im.key", chatMessage);
                                         intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                                         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                         activity.getActivity().startActivity(intent);
                                         activity.getActivity().finish();
                                     } else {
                                         activity.showToast(result);
                                     }
                                 } else {
                                     String name = data.getStringExtra("ucg-n");
                                     String selectResult = data.getStringExtra("select_a_chat");
                                     // An existing chat picked from the list (name present with
                                     // select_a_chat "single" or "group") is opened directly.
                                     // Otherwise a new group is created from all selected users.
                                     if (name != null) {
                                         if ("single".equals(selectResult)) {
                                             AkeyChatUtils.startChatActivity(activity.getActivity(), name, chatMessage, "single", null);
                                             activity.getActivity().finish();
                                             return;
                                         } else if ("group".equals(selectResult)) {
                                             AkeyChatUtils.startChatActivity(activity.getActivity(), data.getStringExtra("aim_group"), chatMessage, "group", null);
                                             activity.getActivity().finish();
                                             return;
                                         }
                                     }
                                     new CreateGroupTask(activity, userNames, chatMessage, true).execute("CreateGroup");
                                 }
                             }
                         }
                     }
                 });

    }


    /**
     * Rewrites the original file in place with rotation and sampling applied. The map is lazy, so
     * the subscriber's scheduler decides which thread does the bitmap work.
     */
    public static Observable<File> checkImageRotation(Context context, File originFile) {
        return Observable.just(originFile)
                .map(f -> {
                    try {
                        Bitmap newBitmap = ImageUtils.handleSamplingAndRotationBitmap(context, getUriByFileProvider(context, f));
                        ImageUtils.saveImage(newBitmap, f.getAbsolutePath());
                    } catch (IOException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    return f;
                });
    }

    /**
     * The preview activity gets a single path, and its result returns under request code 17.
     */
    public static void startImageChooseActivity(File imageFile, Activity activity) {
        checkImageRotation(activity, imageFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<File>() {
                    @Override
                    public void onNext(File f) {
                        if (imageFile == null || activity == null) {
                            Logger.w(TAG, "article or base is null:" + activity);
                            return;
                        }
                        Intent photoSelectIntent = new Intent(activity, ImageSelectPreviewActivity.class);
                        ArrayList<String> fileNames = new ArrayList<>(1);
                        fileNames.add(imageFile.getAbsolutePath());
                        photoSelectIntent.putStringArrayListExtra("photodata", fileNames);
                        activity.startActivityForResult(photoSelectIntent, 17);
                    }
                });
    }

    public static void startCallPhone(IBaseActivity curActivity, String phoneNumber) {
        // ACTION_DIAL only fills in the dialer and never places the call, so no call permission is
        // needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startForResult(curActivity.getActivity(), intent);
    }

    @SuppressLint("CheckResult")
    public static void startVideoRecord(final IBaseActivity iBaseActivity) {
        if (iBaseActivity == null) {
            Logger.w(TAG, "illegal activity");
            return;
        }
        // RxPermissions emits true only when both camera and audio are granted, and false if
        // either is refused.
        iBaseActivity.getRxPermissions().request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .subscribe(granted -> {
                    if (granted) {
                        Intent mIntent = new Intent();
                        mIntent.setClass(appContext, MediaRecorderActivity.class);
                        iBaseActivity.getActivity().startActivityForResult(mIntent, 14);
                        // Zero animation ids turn off the transition into the recorder.
                        iBaseActivity.getActivity().overridePendingTransition(0, 0);
                    } else {
                        Logger.w(TAG, "permission denied");
                    }
                });
    }


    public static void startSendSMS(Activity activity, String toPhoneNumber, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + toPhoneNumber));
        // sms_body is the extra SMS apps read for prefilled text. An empty body is left out so the
        // composer opens blank.
        if (!TextUtils.isEmpty(body))
            intent.putExtra("sms_body", body);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Checks a password and reports only the first failed rule as a toast. Returns true only if
     * every rule passes.
     */
    public static final boolean checkAKPwd(String num) {
        if (TextUtils.isEmpty(num)) {
            EventBusUtil.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getStrByResId(R.StringKeys.passwd_not_null)));
            return false;
        }
        int length = num.length();
        // Length is accepted from 8 to 30 inclusive: 8 passes, 7 and 31 fail.
        if (length < 8 || length > 30) {
            EventBusUtil.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getStrByResId(R.StringKeys.pwd_length_less)));
            return false;
        }
        // Any character outside 0x21–0xFF is rejected, which includes space, control characters
        // and anything beyond Latin-1. For example "abc 1234" fails here.
        Pattern sp = Pattern.compile("[^\\x21-\\xff]", Pattern.CASE_INSENSITIVE);
        Matcher spm = sp.matcher(num);
        if (spm.find()) {
            EventBusUtil.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getStrByResId(R.StringKeys.pwd_contains_illegal_chars)));
            return false;
        }

        // Both a digit and an ASCII letter are required. With CASE_INSENSITIVE, [a-z] also matches
        // A–Z. "abc12345" passes, while "abcdefgh" and "12345678" fail. Latin-1 letters such as é
        // get past the character check but do not count as letters.
        Pattern numPattern = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE);
        Matcher numMatcher = numPattern.matcher(num);
        boolean isNum = numMatcher.find();

        Pattern charpattern = Pattern.compile("[a-z]+", Pattern.CASE_INSENSITIVE);
        Matcher charMatcher = charpattern.matcher(num);
        boolean isChars = charMatcher.find();
        if (isNum && isChars)
            return true;
        else {
            EventBusUtil.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getStrByResId(R.StringKeys.pwd_must_include_number_and_letter)));
            return false;
        }
    }

    /**
     * Both values are read once when the class loads. density comes from the system resources, not
     * the app's configuration.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;
    private static final int defaultSizePx = DimensionUtils.dip2px(150f);

    /**
     * Writes a scaled copy next to the source as "<path>.thumb", replacing any earlier one.
     * Returns null when the source cannot be decoded.
     */
    public static ImageThumbInfo generateAKImageThumb(String localFilePath) {
        String localThumbFilePath = localFilePath + ".thumb";

        Bitmap oriBitmap = AttachmentDownloader.readBitmapFromLocalFile(localFilePath);
        if (oriBitmap == null) {
            Logger.w(TAG, "load thumbnail failed");
            return null;
        }

        int[] newThumbSize = calculateThumbnailSize(oriBitmap.getWidth(), oriBitmap.getHeight());

        Bitmap thumbBitmap = ImageUtils.zoomBitmap(oriBitmap, newThumbSize[0], newThumbSize[1]);
        ImageUtils.saveImage(thumbBitmap, localThumbFilePath);

        // Width and height are read from the scaled bitmap, so they match the saved thumb file.
        return new ImageThumbInfo()
                .setWidth(thumbBitmap.getWidth())
                .setHeight(thumbBitmap.getHeight())
                .setThumbnailPath(localThumbFilePath);
    }

    public static void setSearchBoxHint(EditText searchText) {
        Context context = searchText.getContext();

        String hintText = context.getString(R.StringKeys.search);

        // ImageSpan draws using the drawable's bounds, so they must be set first or the icon
        // renders at zero size.
        Drawable image = context.getResources().getDrawable(R.Drawable2.search_icon);
        image.setBounds(0, 0, image.getMinimumWidth(), image.getMinimumHeight());
        ImageSpan span = new ImageSpan(image);
        // The leading space is a placeholder character that the image span covers from index 0 to
        // 1.
        SpannableStringBuilder ssb = new SpannableStringBuilder(" " + hintText);
        ssb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        searchText.setHint(ssb);
    }

    /**
     * Returns -1 when deletion is refused up front: null user, assistant account, or an unstable
     * chat in progress. Returns 0 in every other case, even when no dialog was shown because the
     * server is unreachable or a voice call is active.
     */
    public static int deleteOneFriend(User user, IBaseActivity iBaseActivity) {
        if (user == null) {
            Logger.w(TAG, "be deleted user is null");
            return -1;
        }

        String jid = user.getJID();

        if (AkeyChatUtils.isAKeyAssistant(jid)) {
            String delHint = iBaseActivity.getContext().getString(R.StringKeys.delete_customerservice_hint, user.getDisplayName());
            showToast(delHint);
            return -1;
        }

        if (jid.equals(UnstableChatManager.getIntance().getmActiveUnstableChatJID())) {
            showToast(user.getDisplayName() + iBaseActivity
                    .getString(R.StringKeys.in_a_voice_call_new_unstablemessage_with_you)
                    + iBaseActivity.getString(R.StringKeys.apoint)
                    + iBaseActivity.getString(R.StringKeys.eidt_wait));
            // The caller is closed while an unstable chat with this user is active.
            iBaseActivity.getActivity().finish();
            return -1;
        }

        if (AkeyChatUtils.checkIsConnected()) {
            if (NoticeManager.getInstance().getmCurrentCallUser() != null
                    && NoticeManager.getInstance().getmCurrentCallUser().getJID().equals(user.getJID())) {
                showToast(NoticeManager.getInstance().getmCurrentCallUser().getDisplayName()
                        + iBaseActivity.getString(R.StringKeys.in_a_voice_call_with_you)
                        + iBaseActivity.getString(R.StringKeys.apoint)
                        + iBaseActivity.getString(R.StringKeys.eidt_wait));
            } else {
                showDeleteFriendDialog(iBaseActivity, user);
            }
        }
        return 0;
    }

    /**
     * Confirms and then deletes a friend. The remote unsubscribe runs before any local cleanup, so
     * a failure leaves the local contact, notices and history in place.
     */
    private static void showDeleteFriendDialog(final IBaseActivity iBaseActivity, final User user) {
        ProgressDialog2 dialog = new ProgressDialog2(iBaseActivity.getActivity());
        dialog.setTip(iBaseActivity.getString(R.StringKeys.delete_user_confim))
                .setPositiveButton(iBaseActivity.getString(R.StringKeys.yes), v -> {
                    // The call state is checked again at confirm time because a call may have
                    // started while the dialog was open. In that case the dialog stays up and the
                    // in-call screen is brought forward.
                    if (user.getJID().equals(UnstableChatManager.getIntance()
                            .getmActiveUnstableChatJID())) {
                        showToast(user.getDisplayName()
                                + iBaseActivity.getString(R.StringKeys.in_a_voice_call_new_unstablemessage_with_you)
                                + iBaseActivity.getString(R.StringKeys.apoint)
                                + iBaseActivity.getString(R.StringKeys.eidt_wait));
                        Intent intent = new Intent();
                        intent.setClass(iBaseActivity.getContext(), UnStableInCallScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        iBaseActivity.getActivity().startActivity(intent);
                        return;
                    }

                    dialog.dismiss();
                    iBaseActivity.showPGDialog(R.StringKeys.deling_user);
                    Observable.just(user)
                            .map(u -> {
                                // Local cleanup works on a clone, so the cached entry can be
                                // re-added as a stranger while the contact is removed.
                                User user1 = u.clone();
                                String name = u.getJID();
                                // A user who still shares a group is kept as a stranger so group
                                // views can still resolve the name.
                                if (GroupManager.getInstance().isSomeBodyInGroups(user1.getName())) {
                                    UserManager.getInstance().addOrUpdateStrangerInRamAndDB(user1);
                                }
                                try {
                                    UserManager.getInstance().removeSubscriber(name);
                                    UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribe, user1.getJID());
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                    EventBusUtil.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getStrByResId(R.StringKeys.delete_failed)));
                                    // After a failed unsubscribe, the value is still emitted so
                                    // onNext closes the progress dialog.
                                    return user1;
                                }
                                // This clears the remark on the passed-in user object, not on the
                                // clone.
                                if (!TextUtils.isEmpty(user.getRemarkNickName()))
                                    user.setRemarkNickName("");
                                AKApplication.setsCurrentChatUser(null);
                                NoticeManager.getInstance().clearIMMessageNotify(user1);
                                NoticeManager.getInstance().delNoticeByWith(name);
                                NoticeManager.getInstance().generateDeleteFriendNotice(user1, "delete_friend_notify");
                                MessageManager.getInstance().delChatHisByName(name);
                                // Tells listeners the chat list changed after the history is
                                // deleted.
                                EventBus.getDefault().post(new ChatMessageFlags(null, false, false));
                                UserManager.getInstance().delUserLocal(user1.getName());
                                EventBusUtil.sendEvent(new UserHolder(user1));
                                return user1;
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SafeObserver<User>() {
                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    iBaseActivity.dismissPGDialog();
                                }

                                @Override
                                public void onNext(User s) {
                                    iBaseActivity.dismissPGDialog();
                                }
                            });
                })
                .setNegativeButton(iBaseActivity.getString(R.StringKeys.no), v -> dialog.dismiss())
                .setCanceledOnTouchOutside(true)
                .show();
    }

    /**
     * Connected means a connection exists and is authenticated. Returns false and shows a toast
     * when either is missing.
     */
    public static boolean checkIsConnected() {
        Context context = AppContext.get();
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        boolean isSeverUnnormal = connection == null || !connection.isAuthenticated();
        if (isSeverUnnormal) {
            showToast(context.getString(R.StringKeys.message_server_unavailable)
                    + context.getString(R.StringKeys.apoint)
                    + context.getString(R.StringKeys.eidt_wait));
            return false;
        }
        return true;
    }

    /**
     * flag true makes the member a group manager, and false removes the role. The server gets
     * "true" or "false" as the value for "group_manager".
     */
    private static void showGroupManagerDialog(final Group group, final User manager, Activity activity, final boolean flag) {
        ProgressDialog2 dialog = new ProgressDialog2(activity);
        dialog.setTip(flag ? String.format(activity.getString(R.StringKeys.group_manager_set), manager.getDisplayName())
                : String.format(activity.getString(R.StringKeys.group_manager_cancel), manager.getDisplayName()));
        dialog.setCanceledOnTouchOutside(true)
                .setPositiveButton(activity.getString(R.StringKeys.yes), v -> {
                    dialog.dismiss();
                    HintProgressDialog hintDialog = new HintProgressDialog(activity);
                    hintDialog.setMessage(activity.getString(R.StringKeys.please_wait));
                    hintDialog.show();
                    Observable.create(
                            (ObservableOnSubscribe<String>) emitter -> {
                                String[] keys = {"group_manager"};
                                String[] values = new String[]{manager.getName(), flag + ""};
                                String reslut = GroupManager.getInstance().updateGroupInfoToServer(group, keys, values);
                                emitter.onNext(reslut);
                                emitter.onComplete();
                            }
                    ).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                            .subscribe(new SafeObserver<String>() {
                                @Override
                                public void onComplete() {
                                    hintDialog.dismiss();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    ThrowableExtension.printStackTrace(e);
                                }

                                @Override
                                public void onNext(String s) {
                                    // The local member role and manager map change only after the
                                    // server returns "success". Any other reply keeps local state
                                    // as it was.
                                    if ("success".equals(s)) {
                                        if (flag) {
                                            group.getMemberByName(manager.getName()).setGroupRole("group_manager");
                                            group.getmGroupManagerMap().put(manager.getName(), new GroupUser(manager));
                                        } else {
                                            group.getMemberByName(manager.getName()).setGroupRole("");
                                            group.getmGroupManagerMap().remove(manager.getName());
                                        }
                                        EventBusUtil.sendEvent(ToastEvent.newToastEvent(R.StringKeys.success));
                                        EventBusUtil.sendEvent(new GroupEvent(group));
                                    } else {
                                        EventBusUtil.sendEvent(ToastEvent.newToastEvent(R.StringKeys.failed));
                                    }
                                }
                            });
                }).setNegativeButton(activity.getString(R.StringKeys.no), v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Asks for confirmation, then destroys the whole group in a progress task. Does nothing if any
     * argument is null.
     */
    public static void showKickOwnerDialog(GroupUser owner, final IBaseActivity iBaseActivity, final String groupname) {
        if (owner == null || groupname == null || iBaseActivity == null) {
            Logger.w(TAG, "some var is null,pls check them");
            return;
        }

        ProgressDialog2 dialog = new ProgressDialog2(iBaseActivity.getActivity());
        dialog.setTip(iBaseActivity.getString(R.StringKeys.group_owner_kickout));
        dialog.setCanceledOnTouchOutside(true)
                .setPositiveButton(iBaseActivity.getString(R.StringKeys.yes), v -> {
                    dialog.dismiss();
                    final ActivityProgressTask activityProgressTask = new ActivityProgressTask(
                            () -> destroyGroup(groupname), R.StringKeys.desing_group, true, iBaseActivity);
                    activityProgressTask.execute("des-group");
                })
                .setNegativeButton(iBaseActivity.getString(R.StringKeys.no), v -> dialog.dismiss());
        dialog.show();
    }


    public static void destroyGroup(String groupName) {
        // Messages are hidden before the group is destroyed.
        MessageManager.getInstance().hideAllMessagesByGroup(groupName);
        GroupManager.getInstance().destroyOneGroup(groupName);
    }

    public static void showKickMemberDialog(final GroupUser guser, final Group group, final IBaseActivity iBaseActivity) {
        if (guser == null || group == null || iBaseActivity == null) {
            Logger.w(TAG, "some var is null,pls check them");
            return;
        }
        ProgressDialog2 dialog = new ProgressDialog2(iBaseActivity.getActivity());
        dialog.setTitle(guser.getUser().getDisplayName());
        dialog.setMessage(iBaseActivity.getString(R.StringKeys.kick_member_confirm));
        dialog.setCanceledOnTouchOutside(true).setPositiveButton(iBaseActivity.getString(R.StringKeys.yes), v -> {
            dialog.dismiss();
            ActivityProgressTask task = new ActivityProgressTask(() -> {
                try {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(guser.getUser().getJID());
                    // Sends a one-element JSON array holding the member's JID.
                    String result = GroupManager.getInstance().kickMemberFromExistGroup(group.getName(), jsonArray);
                    // Only "kick_failed" counts as failure. Any other result is treated as success
                    // and drops the member from the manager map.
                    if ("kick_failed".equals(result)) {
                        EventBus.getDefault()
                                .post(ToastEvent.newToastEvent(ResourceUtils.getStrByResId(R.StringKeys.kick_failed)));
                    } else {
                        group.getmGroupManagerMap().remove(guser.getName());
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

            }, R.StringKeys.kiking_member, false, iBaseActivity);
            task.execute("kik-mem");
        }).setNegativeButton(iBaseActivity.getString(R.StringKeys.no), v -> dialog.dismiss());
        dialog.show();
    }


    /**
     * Adds a toggle item for the member's special-attention state to the caller's list, then shows
     * every item as a dialog. The current account gets no toggle for itself.
     */
    public static void doAddOrCancelSpecialAttentionOperation(ArrayList<OperationItem> operationItems, User groupMember, Activity activity, Group group) {
        if (groupMember == null || group == null || activity == null || operationItems == null) {
            Logger.w(TAG, "some var is null,pls check them-do add-or cancel");
            return;
        }

        if (!AccountManager.getInstance().getUsername().equals(groupMember.getName())) {
            if (group.isMemberInAttentionList(groupMember.getName())) {
                String description = activity.getString(R.StringKeys.cancel_attention_list);
                operationItems.add(new OperationItem(description, () -> GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(group, groupMember.getName(), "GroupInfoActivity")));
            } else {
                String description = activity.getString(R.StringKeys.add_attention_list);
                operationItems.add(new OperationItem(description, () -> GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(group, groupMember.getName(), "GroupInfoActivity")));
            }
        }
        // Item order in the list is the order shown, so the tapped index maps straight back to its
        // OperationItem.
        String[] items = new String[operationItems.size()];
        int i = 0;
        for (OperationItem operationItem : operationItems) {
            items[i++] = operationItem.getmName();
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items,
                (dialog1, which) -> operationItems.get(which).doOperation()).show();
    }

}
