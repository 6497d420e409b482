/*
 * Displays user, group, channel and bot avatars and chat file icons in ImageViews through Glide,
 * falling back to drawable resources chosen by chat type or gender when a URL is missing or fails
 * to load. Avatar keys that are not http(s) URLs or absolute paths are turned into download URLs
 * before loading. For users and groups, a weakly held bitmap map filled by addIntoMap is checked
 * first. A group with no avatar URL gets a composite built off the main thread from member avatars
 * and saved to a cache file named from the group's MD5 name and old version; the result is
 * announced with a GroupAvatarChangedEvent, and a concurrent map of pending file names holds back
 * a second build of the same file. The class also keeps a one-pixel placeholder bitmap and an
 * in-memory path cache keyed by the ref flag and the original path.
 */
package app.im.sdk.manager;

import ak.event.GroupAvatarChangedEvent;
import app.AppContext;
import app.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.User;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.HasBaseActivity;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.ImageUtils;
import ak.rx.SafeObserver;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

public class AvatarImageManager {

    /**
     * Maps an avatar URL or key to a weakly held bitmap, so an entry whose bitmap was collected
     * behaves like a missing key in getOneBitmap.
     */
    private HashMap<String, WeakReference<Bitmap>> bitmapCache=null;
    /**
     * Weakly held one-pixel fill bitmap; getPlaceHolderImg rebuilds it whenever it was never made
     * or has been collected.
     */
    private WeakReference<Bitmap> placeholderBitmap;
    private AvatarImageManager() {
        initCache();
    }

    public static AvatarImageManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * makes that construction happen once across threads.
     */
    private static class SingletonHolder {

        static AvatarImageManager INSTANCE=new AvatarImageManager();

    }

    private void initCache(){
        if (bitmapCache==null){
            bitmapCache=new HashMap<>();
        }
    }

    public void displayUserAvatar(String src, ImageView target) {
        boolean isMe = AppConfigManager.getInstance().getUsername().equals(src);
        displayUserAvatar( isMe? UserManager.getInstance().getUserMe() :UserManager.getInstance().getUserInfoByName(src,false,false),target);
    }

    /**
     * The TextView argument is ignored; this behaves exactly like the two-argument overload.
     */
    public void displayUserAvatar(User user, ImageView target,TextView textView){
        displayUserAvatar(user,target);
    }

    /**
     * Uses the cached bitmap for the thumbnail URL when present; otherwise Glide loads the URL
     * with a gender-based default as both placeholder and error image. A null user gets the male
     * default directly.
     */
    public void displayUserAvatar(User user, ImageView target) {
        if (user != null) {
            String url = user.getHeadImgThumb();
            Bitmap bmp=getOneBitmap(url);
            if (bmp!=null){
                target.setImageBitmap(bmp);
            }else {
                int resId = R.drawable.ic_default_male;
                if (!TextUtils.isEmpty(url)) {
                    // Scheme-less keys become download URLs while http(s) URLs pass through;
                    // unlike resolveAvatarUrl, a value starting with / is also converted here.
                    if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                        url = FileUtils.getDownloadUrlByKey(url);
                    }
                }
                // Only the exact string Female selects the female default; any other value,
                // including null, keeps the male one.
                if ("Female".equals(user.getGender()))
                    resId = R.drawable.ic_default_female;
                RequestOptions requestOptions = new RequestOptions()
                        .error(resId)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(resId);
                Glide.with(AppContext.get()).load(url).apply(requestOptions).into(target);

            }
        }else{
            target.setImageResource(R.drawable.ic_default_male);
        }
    }


    public void loadImageFromResource(ImageView target, int resId){
        RequestOptions requestOptions = new RequestOptions()
                .error(R.color.lightgray);
        Glide.with(AppContext.get()).load(resId).apply(requestOptions).into(target);
    }

    /**
     * Returns null when the key is absent or its bitmap has been garbage-collected; a null key is
     * a valid lookup because HashMap accepts null keys.
     */
    public Bitmap getOneBitmap(String key){
        if (bitmapCache == null){
            AppLogger.w("GlideImageManager","avatar bmp is null");
            return null;
        }
        WeakReference<Bitmap> get=bitmapCache.get(key);
        if (get==null){
            return null;
        }
        return get.get();
    }
    /**
     * Sources are tried in order: weak cache by avatar URL, the group's in-memory head image, then
     * displayAvatar as a group, which starts a composite build when the URL is empty. A null group
     * leaves the view unchanged.
     */
    public void displayGroupAvatar(Group g, ImageView mImgAvatar) {
        if (g != null){
            String url = g.getAvatarUrl();
            Bitmap bmp=getOneBitmap(url);
            if (bmp==null){
                bmp=g.getHeadImg();
            }
            if (bmp!=null){
                mImgAvatar.setImageBitmap(bmp);
            }else {
                displayAvatar("group",url,mImgAvatar,g.getSimpleName());
            }
        }
    }
    /**
     * Path under the global cache directory's ak-avatar folder; because the old version is part of
     * the name, a different version gives a different file. Returns null for a null group.
     */
    private String localGroupAvatarName(Group group){
        if (group==null){
            return null;
        }
        String sdDir = FileUtils.getGlobalCachePath();
        return sdDir+"ak-avatar/"+group.getMD5Name()+group.getOldVersion();
    }

    /**
     * With no avatar URL this answers the local composite path, otherwise the resolved URL.
     */
    public String getGroupAvatarUri(Group group) {
        if (group==null){
            return null;
        }
        String avatarUrl = group.getAvatarUrl();
        if (TextUtils.isEmpty(avatarUrl)){
            return localGroupAvatarName(group);
        }else{
            return resolveAvatarUrl(avatarUrl);
        }
    }


    /**
     * File names of composites being built or already built; created lazily, and a name is removed
     * only on failure, so after a successful build the same name is not built again while this
     * instance lives.
     */
    private ConcurrentHashMap<String,String> pendingKeys;
    // Shows the cached composite avatar and, if not already running, builds it from up to five member avatars.
    private void composeGroupAvatar(Group g,ImageView mImgAvatar){
        if (g ==null){
            AppLogger.w("GlideImageManager","g is null do not calculate md5");
            return;
        }
        if (pendingKeys==null){
            pendingKeys=new ConcurrentHashMap<>();
        }
        String savedName=localGroupAvatarName(g);
        String localAvatar= g.getLocalAvatarPath();
        // A non-empty local path that differs from the computed name is shown as is; otherwise the
        // group is pointed at the computed file, which may not exist yet, in which case Glide
        // shows the group default.
        if (!savedName.equals(localAvatar) && !TextUtils.isEmpty(localAvatar)){
            displayImage(localAvatar,R.drawable.ic_default_group,mImgAvatar);
        }else {
            g.setLocalAvatarPath(savedName);
            displayImage(savedName,R.drawable.ic_default_group,mImgAvatar);
        }
        // When a build for this file name is pending or done, only the display above happens.
        if (pendingKeys.containsKey(savedName)){
            return;
        }else {
            pendingKeys.put(savedName,savedName);
        }

        // Runs on the io scheduler; each member avatar is loaded with Glide's blocking
        // submit().get(), which holds that background thread until the bitmap is ready.
        Observable.<List<Bitmap>>create(e -> {
            if (FileUtils.checkPathValid(savedName)){
                e.onComplete();
            }
            ConcurrentHashMap<String, GroupUser> membersMap = g.getMemberMap();
            // A null member map counts as zero members, giving an empty list that the map step
            // turns into an error.
            int size = membersMap != null ? membersMap.size() : 0;
            List<Bitmap> bitmaps=new ArrayList<>();
            if (size>0){
                Iterator<Map.Entry<String, GroupUser>> iterator = membersMap.entrySet().iterator();
                // Every member avatar is requested as a 100x100 circular crop, so each tile drawn
                // later starts round.
                RequestOptions requestOptions = new RequestOptions()
                        .override(100,100)
                        .circleCrop();
                while (iterator.hasNext()){
                    Map.Entry<String, GroupUser> next = iterator.next();
                    GroupUser value = next.getValue();
                    String avatarUrl = value.getAvatarUrl();
                    // An empty resolved URL selects the gender default instead of a network load.
                    String url=resolveAvatarUrl(avatarUrl);
                    try {
                        Bitmap bitmap;
                        if (!TextUtils.isEmpty(url)){
                            bitmap= Glide.with(mImgAvatar.getContext())
                                    .asBitmap()
                                    .load(url)
                                    .apply(requestOptions)
                                    .submit().get();
                        }else {
                            if ("Female".equals(value.getGender())){
                                bitmap= Glide.with(mImgAvatar.getContext())
                                        .asBitmap()
                                        .load(R.drawable.ic_default_female)
                                        .apply(requestOptions)
                                        .submit().get();
                            }else {
                                bitmap= Glide.with(mImgAvatar.getContext())
                                        .asBitmap()
                                        .load(R.drawable.ic_default_male)
                                        .apply(requestOptions)
                                        .submit().get();
                            }
                        }
                        if (bitmap!=null){
                            bitmaps.add(bitmap);
                        }else {
                            AppLogger.w("GlideImageManager","sorry bitmap is null:"+value.getName()+","+value.getAvatarUrl());
                        }
                        // Stops once five bitmaps are collected. A member whose load throws is
                        // skipped and iteration goes on, so in a group of eight where two loads
                        // fail, five tiles are still gathered if the rest succeed.
                        if(bitmaps.size()>4){
                            break;
                        }
                    } catch (Exception el) {
                        el.printStackTrace();
                    }
                }
            }
            e.onNext(bitmaps);
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .map(bitmaps -> {
                    // Still on the io thread because observeOn comes later, so drawing and saving
                    // stay off the main thread.
                    if (bitmaps!=null&&bitmaps.size()>0){
                        int size=bitmaps.size();
                        int memberSize = g.getMemberMap().size();
                        // For groups under five members a missing tile aborts the build: with 3
                        // members but 2 bitmaps it throws, onError clears the pending name, and a
                        // later display retries. Groups of five or more accept any count from 1
                        // up.
                        if (memberSize<5&&memberSize>size){
                            throw new RuntimeException("avatar count is wrong do not generate group avatar");
                        }
                        // Tiles are laid out on a 100x100 transparent canvas by count: one fills
                        // it, two at 47px overlap diagonally, three at 43px form a triangle, four
                        // at 38px form a 2x2 grid, and five at 34px sit one on top, two at the
                        // sides and two below.
                        Bitmap newBitmap=Bitmap.createBitmap(100,100,Bitmap.Config.ARGB_8888);
                        Canvas canvas=new Canvas(newBitmap);
                        Paint paint=new Paint();
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        paint.setAntiAlias(true);
                        paint.setColor(Color.WHITE);
                        paint.setStyle(Paint.Style.FILL);
                        if (size==1){
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(0),100,100),0,0,paint);
                        }else if (size==2){
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(0),47,47),9,9,paint);
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(1),47,47),45,45,paint);
                        }else if (size==3){
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(0),43,43),29,0,paint);
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(1),43,43),4,43,paint);
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(2),43,43),53,43,paint);
                        }else if (size==4){
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(0),38,38),10,10,paint);
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(1),38,38),52,10,paint);
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(2),38,38),10,52,paint);
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(3),38,38),52,52,paint);
                        }else {
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(0),34,34),33,0,paint);
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(1),34,34),2,22,paint);
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(2),34,34),64,22,paint);
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(3),34,34),13,59,paint);
                            canvas.drawBitmap(ImageUtils.zoomBitmap(bitmaps.get(4),34,34),53,59,paint);
                        }
                        // The composite is written to the cache path before the name is emitted,
                        // so subscribers reload a finished file.
                        ImageUtils.saveImage(newBitmap,savedName,false);
                        AppLogger.w("GlideImageManager","list size is less than 2");
                    }else {
                        AppLogger.w("GlideImageManager","list size is less than 1");
                        throw new RuntimeException("no member avatar loaded do not generate group avatar");
                    }
                    // The path is returned only after the composite is saved. An empty list aborts
                    // through onError, which clears the pending name so the next display retries.
                    return savedName;
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<String>() {


                    @Override
                    public void onComplete() {
                        AppLogger.w("GlideImageManager","calculate job complete");
                    }
                    @Override
                    public void onError(Throwable e) {
                        AppLogger.w("GlideImageManager","compose group avatar failed");
                        // Removing the name lets a later displayAvatar call start a fresh build.
                        if (pendingKeys!=null){
                            pendingKeys.remove(savedName);
                        }
                    }
                    @Override
                    public void onNext(String s) {
                        AppLogger.i("GlideImageManager","we need check local url:"+s);
                        // Runs on the main thread; the group takes the new path and the event lets
                        // views showing this group reload it.
                        g.setLocalAvatarPath(s);
                        EventBusUtils.sendEvent(new GroupAvatarChangedEvent(g));
                    }
                });
    }


    /**
     * Picks a default drawable by chat type, with unknown types using the male default. With no
     * URL only groups get more: the simple name is cut at the first @ and looked up, and a found
     * group not limited by the member-hide property gets its default plus a composite build,
     * otherwise just the group default. With a URL, a matching group limited by that property
     * shows only the default, and every other case loads the URL.
     */
    public void displayAvatar(String chatType, String url, ImageView targetView, String simpleName) {
        int resId;
        if ("group".equals(chatType)) {
            resId = R.drawable.ic_default_group;
        } else if ("single".equals(chatType)) {
            resId = R.drawable.ic_default_male;
        } else if ("channel".equals(chatType)) {
            resId = R.drawable.ic_default_channel;
        } else if ("bot".equals(chatType)) {
            resId = R.drawable.ic_default_bot;
        } else {
            resId = R.drawable.ic_default_male;
        }
        if (TextUtils.isEmpty(url)) {
            if("group".equals(chatType)){
                String sName;
                // For example abc@server becomes abc before the lookup.
                if (simpleName.contains("@")){
                    sName =simpleName.split("@")[0];
                }else {
                    sName = simpleName;
                }
                Group group=GroupManager.getInstance().getGroupBySimpleName(sName);
                if (group!=null&&!GroupManager.getInstance().isLimitedByMemberHideProperty(group.getSimpleName())){
                    displayResourceImage(targetView, resId);
                    composeGroupAvatar(group, targetView);
                }else {
                    displayResourceImage(targetView, R.drawable.ic_default_group);
                }
            }else {
                displayResourceImage(targetView, resId);
            }
        } else {
            // This lookup uses the full simpleName without cutting at @, and it runs for every
            // chat type.
            Group g = GroupManager.getInstance().getGroupBySimpleName(simpleName);
            if(g!=null){
                if (GroupManager.getInstance().isLimitedByMemberHideProperty(g.getSimpleName())){
                    displayResourceImage(targetView, resId);
                    return;
                }
            }
            displayImage(url, resId, targetView);
        }
    }


    public void displayChannel(String url, ImageView targetView) {
        displayImage(url, R.drawable.ic_default_channel, targetView);
    }

    public void displayBot(String url, ImageView targetView){
        displayImage(url,R.drawable.ic_default_bot,targetView);
    }

    public void displayImage(String url, int resId, ImageView targetView) {
        displayImage(url,resId,targetView,false);
    }
    /**
     * resId serves as placeholder and error image, and a null URL loads the resource itself. For a
     * URL, loading is skipped when the view's context exposes a base activity that is already
     * destroyed.
     */
    public void displayImage(String url, int resId, ImageView targetView,boolean gif) {
        RequestOptions requestOptions = new RequestOptions()
                .error(resId)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(resId);
        Context context=targetView.getContext();
        if (url==null){
            Glide.with(context).load(resId).apply(requestOptions).into(targetView);
        }else {
            String u = resolveAvatarUrl(url);
            if (context instanceof HasBaseActivity){
                IBaseActivity a=((HasBaseActivity) context).getIBaseActivity();
                if (a!=null&&a.isDestroyed()){
                    AppLogger.w("GlideImageManager","destroyed do not continue");
                    return;
                }
            }
            if(gif){
                Glide.with(context).asGif().load(u).apply(requestOptions).into(targetView);
            }else {
                Glide.with(context).load(u).apply(requestOptions).into(targetView);
            }
        }
    }

    /**
     * Absolute paths are local files and are passed through unchanged. Non-http keys become
     * download URLs.
     */
    private String resolveAvatarUrl(String originUrl){
        if (TextUtils.isEmpty(originUrl)){
            return originUrl;
        }
        if (originUrl.startsWith("/")){
            // do not need do anything
            return originUrl;
        }
        if (!(originUrl.startsWith("http://") || originUrl.startsWith("https://"))) {
            return FileUtils.getDownloadUrlByKey(originUrl);
        }else {
            return originUrl;
        }
    }


    /**
     * Fills the map read by getOneBitmap; the bitmap can still be collected once nothing else
     * references it, after which the entry yields null.
     */
    public void addIntoMap(String url,Bitmap bmp){
        bitmapCache.put(url,new WeakReference<>(bmp));
    }
    /**
     * Loads the avatar as an 80x80 circular bitmap, falling back to the given resource on failure.
     */
    public Observable<Bitmap> getAvatarBitmap(final Context context, final String avatarUrl,int placeHoderId) {
        // Glide's blocking get() runs on whatever thread subscribes, so subscribers are expected
        // to choose a background scheduler.
        return Observable.create(e -> {
            RequestOptions requestOptions = new RequestOptions()
                    .override(80,80)
                    .circleCrop();
            requestOptions.error(placeHoderId);
            Bitmap bmp;
            try {
                bmp= Glide.with(context)
                        .asBitmap()
                        .load(resolveAvatarUrl(avatarUrl))
                        .apply(requestOptions)
                        .submit().get();
            } catch (Exception el) {
                el.printStackTrace();
                Resources resources=context.getResources();
                // Any failure falls back to decoding the resource directly, at full size and
                // without the 80x80 circle crop.
                bmp= BitmapFactory.decodeResource(resources,placeHoderId);
            }
            e.onNext(bmp);
            e.onComplete();
        });
    }


    /**
     * index is a drawable resource id, loaded without placeholder or error options.
     */
    public void displayResourceImage(ImageView targetImageView, int index) {
        Glide.with(targetImageView.getContext()).load(index).into(targetImageView);
    }


    public void clearBitmap(){

    }

    /**
     * For a referenced message the referenced attachment is used. A thumbnail is loaded only when
     * a thumb size is set and both width and height are positive; otherwise the icon resource for
     * the file type is shown.
     */
    public void refreshFileIcon(ChatMessage cm, ImageView imgView,boolean isRef) {
        Attachment attachment = cm.getAttachment();
        if (isRef) {
            attachment= AkeyChatUtils.loadRefAttachment(attachment);
        }
        // The single & operators evaluate all three conditions, but the result equals the && form.
        boolean hasThumb = !TextUtils.isEmpty(attachment.getThumbSize()) & attachment.getWidth()>0&attachment.getHeight()>0;
        imgView.setBackgroundResource(R.color.transparent_absolute);
        if (hasThumb) {
            AkeyChatUtils.loadBitmap(cm,imgView,getPlaceHolderImg(imgView.getContext()),isRef,true,null);
        } else {
            int resId = FileUtils.getImageResId(attachment.getFileType());
            getInstance().displayResourceImage(imgView, resId);
        }
    }

    //设置图片默认背景填充色
    public Bitmap getPlaceHolderImg(Context context) {
        // Built when never made or collected: a 1x1 bitmap filled with the image_loading color.
        if (placeholderBitmap == null||placeholderBitmap.get()==null) {
            Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(context.getResources().getColor(R.color.image_loading));
            placeholderBitmap= new WeakReference<>(bmp);
        }
        return placeholderBitmap.get();
    }

    /**
     * Only views whose params are RelativeLayout params are resized. When wh is null the size is
     * computed from the message, with wh[0] as width and wh[1] as height.
     */
    public void refreshImageViewWH(ImageView iv, ChatMessage chatMessage,int[] wh) {
        if (!(iv.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            AppLogger.w("GlideImageManager","not relative layout do not refresh");
            return;
        }
        if (wh==null){
            wh= AkeyChatUtils.calculateScaledSize(chatMessage);
        }
        // New params replace the old ones, so rules or margins set on the previous RelativeLayout
        // params are dropped.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wh[0],wh[1]);
        iv.setLayoutParams(lp);
    }

    /**
     * Blocking load with all disk caching, so it is meant to run off the main thread; returns null
     * when interrupted or when the load fails.
     */
    public Bitmap getBitmapFromUrl(String thumbUrl){
        try {
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            return Glide.with(AppContext.get())
                    .asBitmap()
                    .load(thumbUrl)
                    .apply(requestOptions)
                    .submit().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Path cache keyed by the boolean's text followed by the original path, for example isRef true
     * and /a/b give the key true/a/b.
     */
    private HashMap<String,String> cachedPaths;
    public void addCachedPath(String originPath,boolean isRef,String afterCachePath){
        if (cachedPaths==null){
            cachedPaths=new HashMap<>();
        }
        String prefix = isRef +originPath;
        cachedPaths.put(prefix,afterCachePath);
    }

    /**
     * Returns null when nothing was ever added or the key is absent.
     */
    public String getCachedPath(String originPath,boolean isRef){
        if (cachedPaths==null){
            return null;
        }
        String prefix = isRef +originPath;
        return cachedPaths.get(prefix);
    }

    public void destroy(){

    }
}
