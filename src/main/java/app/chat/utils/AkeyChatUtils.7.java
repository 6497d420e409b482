package app.chat.utils;

import app.AppResources;
import app.ContextHolder;
import app.util.AKUtil;
import app.util.Base64Codec;
import ak.event.ToastEvent;
import app.im.module.AKStrException;
import app.im.module.ActionItem;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.TopicParser;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ImageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.service.AKJobService;
import ak.im.task.LoadThumbnailTask;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.ImageGridViewActivity;
import ak.rx.SafeObserver;
import app.smack.LoginResult;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Function;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

// Chat helper methods: group member actions, message forwarding checks, image and thumbnail
// loading, base64 and bitmap conversion, environment detection and job scheduling.
public final class AkeyChatUtils {
    private static String TAG = "AkeyChatUtils";

    private static int connectivityJobId = 55;//id of the job cancelled by cancelConnectivityJobScheduler
    private static JobScheduler jobScheduler;
    private static Context appContext = ContextHolder.get();
    /**
     * Converted to pixels once, at class load, with the density current then.
     */
    private static final int defaultSizePx = DensityUtils.dip2px(150.0F);
    private static final int largeSizePx = DensityUtils.dip2px(240.0F);
    private static final int thumbSize = DensityUtils.dip2px(100.0F);
    private static final int iconSizePx = DensityUtils.dip2px(100.0F);

    /**
     * Ties a pending thumbnail task to the ImageView through its drawable. The weak reference
     * keeps the drawable from holding a finished or cancelled task alive; getTask() returns null
     * once the task is collected.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<LoadThumbnailTask> taskRef;

        private AsyncDrawable(Resources res, Bitmap bitmap, LoadThumbnailTask workerTask) {
            super(res, bitmap);
            taskRef = new WeakReference<>(workerTask);
        }

        private LoadThumbnailTask getTask(){
            return taskRef.get();
        }
    }

    /**
     * Any null argument aborts without starting the activity.
     */
    public static void watchSomeoneMsg(User user, Activity activity, Group group){
        if(user == null || activity == null || group == null){
            AppLogger.w(TAG,"user is null,watch failed.");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, GroupChatActivity.class);
        intent.putExtra("message.prop.chattype", "group");
        intent.putExtra("aim_group", group.getName());
        // CLEAR_TOP reuses an existing GroupChatActivity in the task and closes the activities
        // above it. The extra keys must match what GroupChatActivity reads.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("watch_sb_msg_key", user.getJID());
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        activity.startActivity(intent);
    }

    /**
     * Always returns true, so the long click is consumed even when the tag or user is missing. The
     * user is read from the tag keyed by "aim_user".hashCode().
     */
    public static boolean handleGroupMemberLongClick(View view, Group group, IBaseActivity base) {
        Object obj = view.getTag("aim_user".hashCode());
        String kick_member = base.getString(AppResources.StringKeys.kick_member);

        if (obj == null) {
            AppLogger.w(TAG, "obj is null,pls check data");
            return true;
        } else if (obj instanceof GroupUser) {
            GroupUser groupUser = (GroupUser) obj;
            final User member = groupUser.getUser();
            if(member == null){
                AppLogger.w(TAG,"group user is null");
                return true;
            }

            ArrayList<ActionItem> menuItems = new ArrayList<>();

            //if I'm the group owner, then I can make other member as group manager
            if (group.isOwner(SessionManager.getInstance().getUsername())) {
                //if the member is already a manager
                if (group.isOwnerOrManager(member.getJID())) {
                    //can cancel if the member is not the group owner(myself)
                    if (!group.isOwner(member.getJID())) {
                        String cancel_manager = StringUtils2.getStrByResId(AppResources.StringKeys.cancel_manager);
                        menuItems.add(new ActionItem(cancel_manager, new ActionItem.Action() {
                            @Override
                            public void execute() {
                                showGroupManagerDialog(group, member, base.getActivity(), false);
                            }
                        }));
                    }
                }
                //the member is not a manager,could be promoted
                else {
                    String set_manager = StringUtils2.getStrByResId(AppResources.StringKeys.set_manager);
                    menuItems.add(new ActionItem(set_manager, new ActionItem.Action() {
                        @Override
                        public void execute() {
                            showGroupManagerDialog(group, member, base.getActivity(), true);
                        }
                    }));
                }
            }
            String only_check_x = "";
            if (member.getName().equals(SessionManager.getInstance().getUsername())) {
                only_check_x = base.getString(AppResources.StringKeys.only_check_x_mine);
            } else {
                String gender = member.getGender();
                // Only the exact string "Female" selects the "her" wording; any other or null
                // gender uses "his".
                if ("Female".equals(gender))
                    only_check_x = base.getString(AppResources.StringKeys.only_check_x_her);
                else
                    only_check_x = base.getString(AppResources.StringKeys.only_check_x_his);
            }
            String title = StringUtils2.getStrByResId(AppResources.StringKeys.only_check_x_msg,only_check_x);
            menuItems.add(new ActionItem(title, new ActionItem.Action() {
                @Override
                public void execute() {
                    watchSomeoneMsg(member, base.getActivity(), group);
                }
            }));

            if (group.isOwnerOrManager(SessionManager.getInstance().getUsername())) {
                //if I'm group owner,I can kick member who is just a manager
                if (group.isOwner(SessionManager.getInstance().getUsername()) ||
                        !group.isOwnerOrManager(member.getJID())) {
                    menuItems.add(new ActionItem(kick_member, new ActionItem.Action() {
                        @Override
                        public void execute() {
                            //if kick myself
                            if (!groupUser.getUser().getJID().equals(UserManager.getInstance().getUserMe().getJID())) {
                                if(checkIsConnected()){
                                    showKickMemberDialog(groupUser, group, base);
                                }
                            } else {
                                if(checkIsConnected()){
                                    showKickOwnerDialog(groupUser, base,group.getName());
                                }
                            }
                        }
                    }));
                }
            }
            //show the alertdialog,if special,add or cancel
            doAddOrCancelSpecialAttentionOperation(menuItems, member, base.getActivity(), group);
        }
        return true;
    }


    @SuppressLint("CheckResult")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startSelectImageActivity(final IBaseActivity baseActivity,
                                                final String purpose) {
        if (baseActivity == null) {
            AppLogger.w(TAG, "i-base is null do not start select image activity");
            return;
        }
        baseActivity.getRxPermissions().request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(readStoragePermit -> {
                    if (readStoragePermit) {
                        Intent intent = new Intent(baseActivity.getContext(), ImageGridViewActivity.class);
                        if (!TextUtils.isEmpty(purpose)) {
                            intent.putExtra("purpose", purpose);
                        }
                        // Results arrive with request code 17, which the host activity's result
                        // handler must match. The purpose extra is added only when non-empty.
                        baseActivity.getActivity().startActivityForResult(intent, 17);
                    } else {
                        handleStorageDenied(baseActivity);
                    }
                });
    }

    /**
     * check the text
     * 1. clear blank.
     * 2. if the text is only a topic, append a blank.
     * @param text string message to send
     * @return formatted text
     */
    public static String checkTextBeforeSend(String text) {
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
            String topic = TopicParser.findTopic(text);
            if (topic != null) {
                if (text.trim().length() == topic.trim().length()) {
                    return text.trim() + " ";
                }
                return text.trim();
            }
            //topic is null, then use plain text
            return text.trim();
        } else {
            return null;
        }
    }


    /**
     * -1 means unknown size. Integer division truncates, so 1536 gives "1 KB" and 1048575 gives
     * "1023 KB". Other negatives fall into the bytes branch.
     */
    public static String getFormatFileSize(long size) {
        if (size == -1) {
            return StringUtils2.getStrByResId(AppResources.StringKeys.unknown_size);
        }
        String ret;
        if (size < 1024) {
            ret = size + " B";
        } else if (size < 1024 * 1024) {
            ret = size / 1024 + " KB";
        } else if (size < 1024 * 1024 * 1024) {
            ret = size / (1024 * 1024) + " MB";
        } else {
            ret = size / (1024 * 1024 * 1024) + " GB";
        }
        return ret;
    }

    /**
     * only for android 5.0+
     * schedules a periodic job that is persisted across reboots.
     */
    public static void startJobService(IBaseActivity base) {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            AppLogger.w(TAG,"is Android 4.x do not start job scheduler");
            return;
        }
        if(!isIgnoringBatteryOptimizations()){
            AppLogger.w(TAG,"not ignore battery optimize cancel job service");
            return;
        }
        if(jobScheduler == null){
            jobScheduler = (JobScheduler) base.getContext()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }

        base.getRxPermissions().request(Manifest.permission.RECEIVE_BOOT_COMPLETED)
                .subscribe(new SafeObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean granted) {
                        // The job id comes from getRequestCode(), while
                        // cancelConnectivityJobScheduler cancels connectivityJobId. The cancel
                        // reaches this job only if the two values match.
                        JobInfo.Builder builder = new JobInfo.Builder(getRequestCode(),
                                new ComponentName(base.getContext().getPackageName(), AKJobService.class.getName()));
                        // 5 * 60 * 1000 = 300000 ms, a five-minute period.
                        builder.setPeriodic(5 * 60 * 1000L);
                        // The platform requires RECEIVE_BOOT_COMPLETED for a persisted job, hence
                        // the permission request before scheduling.
                        builder.setPersisted(true);

                        jobScheduler.schedule(builder.build());
                    }
                });
    }

    public static void cancelConnectivityJobScheduler(){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            return;
        }
        // Does nothing if startJobService never created the scheduler in this process.
        if(jobScheduler!= null){
            jobScheduler.cancel(connectivityJobId);
        }
    }


    public static void startAKCoreService(Context context){
        Intent intent = new Intent(context, AKCoreService.class);
        intent.putExtra("launch-mode","key.check.self");
        // startService can throw, for example when a background app starts a service on Android
        // 8.0 and later, so failures are only logged.
        try {
            context.startService(intent);
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Only the four reference fields are cleared; the reference head is left as is.
     */
    public static void clearRefInfo(ChatMessage msg) {
        if (msg == null) {
            AppLogger.w(TAG, "msg is null");
            return;
        }
        Attachment attachment = msg.getAttachment();
        if (attachment == null) {
            return;
        }
        attachment.setRefUid(null);
        attachment.setRefSrc(null);
        attachment.setRefBody(null);
        attachment.setRefMsgType(null);
    }

    /**
     * load reference message by the reference attachment string.
     * @param attachment attachment with reference
     * @return loaded reference message
     */
    public static Attachment loadRefAttachment(Attachment attachment) {
        String refBody = attachment.getRefBody();
        Attachment refAttachment = null;
        if (!StringUtils2.isEmptyString(refBody)) {
            refAttachment = Attachment.loads(refBody);
            if (refAttachment != null) {
                //copy ref msg head info
                refAttachment.setRefMsgHead(attachment.getRefMsgHead());
                if (TextUtils.isEmpty(refAttachment.getRefUid())) {
                    refAttachment.setRefUid(attachment.getRefUid());
                }
                if (TextUtils.isEmpty(refAttachment.getRefSrc())) {
                    refAttachment.setRefSrc(attachment.getRefSrc());
                }
                if (TextUtils.isEmpty(refAttachment.getRefMsgType())) {
                    refAttachment.setRefMsgType(attachment.getRefMsgType());
                }
            }

        }
        return refAttachment;
    }


    /**
     * bitmap display in chat list item
     * @param msg    message
     * @param imageView image view
     * @param defaultThumbBitmap default thumbnail
     * @param overRidePropWidthHeight message has width and height props
     * @param sizes sizes []={width,height}
     */
    public static void loadBitmap(ChatMessage msg, ImageView imageView, Bitmap defaultThumbBitmap,
                                  boolean overRidePropWidthHeight, int[] sizes) {
        loadBitmap(msg,imageView,defaultThumbBitmap,false,overRidePropWidthHeight,sizes);
    }

    /**
     *
     * @param msg message
     * @param imageView image view
     * @param defaultThumbBitmap default thumbnail
     * @param isRefMsg if isRefMsg true, then cache path used ref id
     * @param overRidePropWidthHeight over ride width && height info
     * @param sizes sizes s={width,height}
     */
    public static void loadBitmap(ChatMessage msg, ImageView imageView, Bitmap defaultThumbBitmap, boolean isRefMsg,
                                  boolean overRidePropWidthHeight, int[] sizes) {
        Attachment attachmentTemp = msg.getAttachment();
        if (attachmentTemp == null) {
            Log.w(TAG, "attachment is null");
            return;
        }
        if (isRefMsg) {
            attachmentTemp = loadRefAttachment(attachmentTemp);
        }
        if (attachmentTemp == null) {
            Log.w(TAG, "null attachment");
            return;
        }
        String thumbKey = attachmentTemp.getThumbKey();
        // Without a thumb key the message unique id is used as the key compared in
        // cancelPreviousTask.
        if (TextUtils.isEmpty(thumbKey)) {
            AppLogger.w(TAG, "thumbnail key is null");
            thumbKey = msg.getUniqueId();
        }

        String cachePath = ImageManager.getInstance().getCachedPath(msg.getUniqueId(), isRefMsg);
        if (!TextUtils.isEmpty(cachePath)) {//已经拷贝到应用缓存路径
            ImageManager.getInstance().displayImage(cachePath,
                    AppResources.Color2.image_loading, imageView, msg.isGifImg());
            // Width and height are recomputed from the message only when the caller did not supply
            // its own sizes.
            if (!overRidePropWidthHeight) {
                ImageManager.getInstance().refreshImageViewWH(imageView,msg,sizes);
            }
        } else {//图片还未下载（本地不存在）的时候，显示缩略图
            boolean success = cancelPreviousTask(thumbKey, imageView);
            if (success) {//finish previous loading
                // The AsyncDrawable must be set on the view before execute(), so
                // getBitmapWorkerTask can find this task on the next bind of the same view.
                LoadThumbnailTask loadThumbnailTask = new LoadThumbnailTask(imageView, overRidePropWidthHeight);
                AsyncDrawable asyncDrawable = new AsyncDrawable(imageView.getResources(),
                        defaultThumbBitmap, loadThumbnailTask);
                //set default image to the thumb task
                imageView.setImageDrawable(asyncDrawable);
                loadThumbnailTask.setCurrentMsg(msg);
                loadThumbnailTask.setIsRefMsg(isRefMsg);
                loadThumbnailTask.execute();
            }
        }
    }

    /**
     * calculate scaled size
     * max size 240dp,standard width == thumbsize
     * @param msg message
     * @return sizes[].length = 2,sizes[0] == scaled width,sizes[1] == scaled height
     */
    public static int[] calculateScaledSize(ChatMessage msg){
        Attachment attachmentTemp = msg.getAttachment();
        return calculateScaledSize(attachmentTemp);
    }

    public static int[] calculateScaledSize(Attachment attachmentTemp) {
        int imgWidth = attachmentTemp.getWidth();
        int imageHeight = attachmentTemp.getHeight();
        return calculateScaledSize(imgWidth, imageHeight);
    }

    /**
     * calculate scaled size width * height
     * @param imgWidth width
     * @param imageHeight height
     * @return sizes[0]==width, sizes[1]==height
     */
    public static int[] calculateScaledSize(int imgWidth,int imageHeight) {
        if (imgWidth == 0) {
            imgWidth = thumbSize;
        }
        if (imageHeight == 0) {
            imageHeight = thumbSize;
        }
        float imgRatio = imgWidth * 1.0f / imageHeight;//宽高比
        int scaledWidth = 0;
        int scaledHeight = 0;
        //long for width
        if (imgRatio > 1.f){
            scaledWidth = imgWidth > thumbSize ? defaultSizePx : thumbSize;
            scaledHeight = (int) (scaledWidth / imgRatio);
            //keep image height >= iconSizePx
            if(scaledHeight <= iconSizePx){
                scaledHeight = iconSizePx;
            }
        }
        //long for height
        else if(imgRatio < 0.5f){
            scaledHeight = imageHeight> iconSizePx? largeSizePx : iconSizePx;
            scaledWidth = (int)(largeSizePx * imgRatio);
            //keep image width >= thumbwidth
            if(scaledWidth<= thumbSize){
                scaledWidth = thumbSize;
            }
        }
       //ordinary size 1:1
        else{
            scaledWidth = imgWidth > thumbSize ? defaultSizePx : thumbSize;
            scaledHeight = (int) (scaledWidth / imgRatio);

        }

        return new int[]{scaledWidth,scaledHeight};
    }

    /**
     * calculate the thumbnail width and height
     * @param srcWidth source width
     * @param srcHeight source height
     * @return {thumbnailWidth,thumbnailHeight}
     */
    public static int[] calculateThumbnailSize(int srcWidth,int srcHeight) {
        float imgRatio = srcWidth * 1.0f / srcHeight;//宽高比
        int scaledWidth;
        int scaledHeight;
        //long for width
        if (imgRatio > 1.f){
            scaledWidth = thumbSize;
            scaledHeight = (int)(thumbSize / imgRatio);
        }
        //long for height
        else if(imgRatio < 0.5){
            scaledHeight = iconSizePx ;
            scaledWidth = (int)(iconSizePx * imgRatio);
        }
        //ordinary size 1:1
        else{
            scaledWidth = thumbSize;
            scaledHeight = (int) (scaledWidth / imgRatio);
        }
        return new int[]{scaledWidth, scaledHeight};
    }

    /**
     * Returns false, and so makes loadBitmap start no new task, when the view already holds a task
     * whose thumbPath is null or differs from url. Only when the paths match is that task
     * cancelled and true returned. A view with no AsyncDrawable always gets true.
     */
    private static boolean cancelPreviousTask(String url, ImageView imageView) {
        LoadThumbnailTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            String thumbUrl = bitmapWorkerTask.thumbPath;
            //判断当前ImageView中的BitmapWorkerTask是否与要加载的图片url相同
            if (thumbUrl == null || !thumbUrl.equals(url)) {
                return false;
            }
            //相同，取消当前bitmap加载任务后重新加载
            bitmapWorkerTask.cancel(true);
        }
        return true;
    }

    /**
     * Finds the task only through an AsyncDrawable set by loadBitmap. Any other drawable, or a
     * null view, yields null.
     */
    public static LoadThumbnailTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * RxJava 2 does not allow null items, so a null from readBitmapFromLocalFile reaches
     * subscribers as an error, not as a null item.
     */
    public static Observable<Bitmap> loadBitmapWithRx(String path) {
        return Observable.create((ObservableEmitter<Bitmap> e) -> {
            e.onNext(FileUtils.readBitmapFromLocalFile(path));
            e.onComplete();
        });
    }


    /**
     * Only a null key is rejected; imageView must be non-null. Failed loads show the light gray
     * color.
     */
    public static void displayImage(String key, ImageView imageView) {
        if (key == null) {
            AppLogger.w(TAG, "illegal url or key");
            return;
        }
        String url = getDownloadUrl(key);
        RequestOptions options = new RequestOptions();
        options.error(AppResources.Color2.lightgray);
        Glide.with(imageView.getContext()).load(url).apply(options).into(imageView);
    }

    /**
     * check if the message could be transmitted
     * @param msg message to check
     * @return true if supported,false of not supported
     */
    public static boolean beforeTransmitDoCheck(ChatMessage msg, boolean needShowAlert) {
        if (msg == null) {
            return false;
        }
        if ("burn_after_read".equals(msg.getDestroy())) {//burn after read message
            //could not transmit a received one
            if (!"send_message".equals(msg.getDir())) {
                if (needShowAlert) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.transmit_include_not_supported_msg));
                }
                return false;
            }
        }
        String chatMessageType = msg.getType();
        if ("muc_vote".equals(chatMessageType)) {
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.transmit_include_not_supported_msg));
            }
            return false;
        } else if ("muc_review".equals(chatMessageType)) {
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.transmit_include_not_supported_msg));
            }
            return false;
        } else if ("sip_call".equals(chatMessageType)) {
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.transmit_include_not_supported_msg));
            }
            return false;
        } else if("voip_call".equals(chatMessageType)){
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.transmit_include_not_supported_msg));
            }
            return false;
        } else if("call".equals(chatMessageType)){
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.transmit_include_not_supported_msg));
            }
            return false;
        } else if ("tips".equals(chatMessageType)) {
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.transmit_include_not_supported_msg));
            }
            return false;
        } else if ("screenshot".equals(chatMessageType)) {
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.transmit_include_not_supported_msg));
            }
            return false;
        } else if ("articles".equals(chatMessageType)) {
            ArrayList<IMMessage.ArticleMsgInfo> artileList = msg.getArticlesInfo();
            if (artileList != null && artileList.size() > 0) {
                //article is not allowed send
                for (IMMessage.ArticleMsgInfo info : artileList) {
                    if (info != null && !info.forwardable) {
                        if (needShowAlert) {
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.transmit_include_not_supported_msg));
                        }
                        return false;
                    }
                }
            }
        }
        return beforeOpCheckMessageAttach(msg,needShowAlert);
    }

    /**
     * this operation will check the source downloaded yet or not
     * @param msg must attachment message
     * @return true if src could be opened,false if need download
     */
    public static boolean beforeOpCheckMessageAttach(ChatMessage msg,boolean needShowAlert){
        String messageType = msg.getType();
        if ("video".equals(messageType)) {
            if (!FileUtils.checkPathValid(msg.getAttachment().getSrcUri())) {//源文件不存在
                if (needShowAlert) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.need_download_before_forward));
                }
                return false;
            }
        } else if ("image".equals(messageType)) {
            //source downloaded yet
            final Attachment attachment = msg.getAttachment();
            String originSrcPath ;
            String originSrcKey ;
            // Anti-shot images (value 1) are checked through their origin uri and key, all others
            // through src uri and key.
            if(msg.getAttachment().getAntiShot() == 1){
                originSrcPath = msg.getAttachment().getOriginUri();
                originSrcKey = attachment.getOriginKey();
            }else{
                originSrcPath = msg.getAttachment().getSrcUri();
                originSrcKey = attachment.getKey();
            }

            if (!FileUtils.checkPathValid(originSrcPath)) {//原图不存在
                // If the expected file is missing, a path built from the chat peer and the key is
                // tried. When it exists it is written back as the attachment src uri, so this
                // check changes the message.
                String srcImagePath = FileUtils.getImagePathByWith(msg.getWith())
                        + ImageUtils.getLocalSrcImageNameByKey(originSrcKey);
                if(FileUtils.checkPathValid(srcImagePath)){
                    attachment.setSrcUri(srcImagePath);
                }else{
                    if(needShowAlert){
                        EventBusUtils.sendEvent( ToastEvent.newToastEvent(AppResources.StringKeys.need_download_before_forward));
                    }
                    return false;
                }

            }
        } else if ("file".equals(messageType)) {
            AppLogger.i(TAG, "mForwardMsg CHAT_FILE");
            String path = msg.getAttachment().getSrcUri();
            if ((path == null) || (path.length() == 0)) {//无效源文件
                if (needShowAlert) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.need_download_before_forward));
                }
                return false;
            }
            // A received file marked undownload is refused even when its path is set.
            if ("recv_message".equals(msg.getDir())) {
                //接受消息且未下载
                if ("undownload".equals(msg.getAttachment().getFileStatus())) {
                    if (needShowAlert) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.need_download_before_forward));
                    }
                    return false;
                }
            }
            if (!FileUtils.checkPathValid(path)) {//源文件不存在
                if (needShowAlert) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.need_download_before_forward));
                }
                return false;
            }
        } else if ("audio".equals(messageType)) {
            if (!FileUtils.checkPathValid(msg.getAttachment().getSrcUri())) {
                if (needShowAlert) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(AppResources.StringKeys.need_download_before_forward));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * get the mime type by base64 data
     */
    public static String getMimeTypeByBase64Data(String base64) {
        String mimeType = "image/jpg";
        if (base64.startsWith("data:") && base64.contains("base64,")) {
            mimeType = base64.substring("data:".length(), base64.indexOf("base64,"));
        }
        return mimeType;
    }


    /**
     * convert base64 code to bitmap
     */
    public static Bitmap getBitmapByBase64Data(String base64Data) {
        Bitmap bitmap = null;
        if (base64Data.startsWith("data:") && base64Data.contains("base64,")) {
            String imgStr = base64Data.substring(base64Data.indexOf("base64,") + "base64,".length());
            byte[] bytes = new byte[0];
            try {
                bytes = Base64Codec.decode(imgStr);
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
            bitmap = ImageUtils.bytesToBitmap(bytes);
        }
        return bitmap;

    }

    /**
     * http and https strings are fetched as URLs; anything else is decoded as base64. A null
     * bitmap becomes an AKStrException error, because RxJava 2 does not allow null items.
     */
    public static Observable<Bitmap> getBitmapByBase64DataWithRX(final String base64Data) {
        return Observable.just(base64Data)
                .flatMap(s -> {
                    Bitmap bitmap = null;
                    if (s.startsWith("http://") || s.startsWith("https://")) {
                        bitmap = ImageManager.getInstance().getBitmapFromUrl(base64Data);
                    } else {
                        bitmap = AkeyChatUtils.getBitmapByBase64Data(s);
                    }
                    if (bitmap == null) {
                        return Observable.error(new AKStrException("null bitmap"));
                    }
                    return Observable.just(bitmap);
                });
    }


    /**
     * mimeType must start with "image/". The rest becomes the file extension, and "jpg" is used
     * when it is null. The name comes from the bitmap hashCode, so the same Bitmap saved twice
     * overwrites one file. Unlike cacheWebViewBitmap, the file is also added to the media store.
     */
    public static Observable<String> saveWebViewBitmap(final Bitmap bitmap, final String mimeType) {
        return Observable.just(bitmap).map(b -> {
            String imageType;
            if (mimeType != null) {
                imageType = mimeType.substring("image/".length());
            } else {
                imageType = "jpg";
            }
            boolean isGifImg = imageType.toLowerCase().contains("gif");
            //保存在本地
            String key = b.hashCode() + "";
            String path = FileUtils.getSaveAttachImagePath() + key + "." + imageType;
            ImageUtils.saveImage(b, path);
            FileUtils.insertIntoMediaStore(appContext, false, isGifImg, path, System.currentTimeMillis());
            return path;
        });

    }

    public static Observable<String> cacheWebViewBitmap(final Bitmap bitmap, final String mimeType) {
        return Observable.just(bitmap).map(new Function<Bitmap, String>() {

            @Override
            public String apply(Bitmap b) throws Exception {
                String imageType;
                // An empty mimeType also falls back to "jpg" here, unlike saveWebViewBitmap, which
                // checks only for null.
                if (!TextUtils.isEmpty(mimeType)) {
                    imageType = mimeType.substring("image/".length());
                } else {
                    imageType = "jpg";
                }
                //缓存在本地
                String key = b.hashCode() + "";
                String path = FileUtils.getGlobalCachePath() + key + "." + imageType;
                ImageUtils.saveImage(b, path);
                return path;
            }
        });
    }


    public static boolean checkIsRootIfNecessary() {

        return AKUtil.isDeviceRooted();
    }


    public static boolean checkIsDebuggableIfNecessary(Context context) {
        return (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }


    public static boolean checkIsDebuggerConnectIfNecessary() {
        return Debug.isDebuggerConnected();
    }

    /**
     * The checks run in a fixed order and each hit overwrites the last, so a connected debugger
     * outranks a debuggable build, and that outranks root. Returns null when none applies.
     */
    public static LoginResult getEnvironmentDetectResult(Context context) {
        boolean isRoot = checkIsRootIfNecessary();
        String appName = context.getString(AppResources.StringKeys.app_name);
        LoginResult result = null;
        if (isRoot) {
            String message = context.getString(AppResources.StringKeys.root_hint, appName);
            result = new LoginResult(814, message);
        }
        if (checkIsDebuggableIfNecessary(context)) {
            String message = context.getString(AppResources.StringKeys.debuggable_hint, appName, appName);
            result = new LoginResult(815, message);
        }
        if (checkIsDebuggerConnectIfNecessary()) {
            String message = context.getString(AppResources.StringKeys.debugger_connect_hint, appName, appName);
            result = new LoginResult(816, message);
        }
        return result;
    }

    /**
     * True only for these six exact strings; null gives false.
     */
    public static boolean isKnownType(String type) {
        boolean known;
        known = "userinfo".equals(type);
        known |= "groupinfo".equals(type);
        known |= "channelinfo".equals(type);
        known |= "botinfo".equals(type);
        known |= "url".equals(type);
        known |= "server".equals(type);
        return known;
    }

    public static void startSelectCountry(Activity cur) {
    }

    /**
     * Each frame is logged under a tag holding the current thread name.
     */
    public static void logException(Throwable ee) {
        StackTraceElement[] elements = ee.getStackTrace();
        if (elements != null) {
            for (StackTraceElement element : elements) {
                AppLogger.w("thread:" + Thread.currentThread().getName(),
                        element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")");
            }
        }
    }

    public static void wakeScreen(Context context) {
    }

    public static SafeObserver<String> stringObserver;
}
