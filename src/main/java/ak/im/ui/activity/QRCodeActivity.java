/*
 * Shows the QR code for a user, group, channel or bot, chosen by the intent's "type" extra, with
 * that entity's avatar and display name above it. initViews reads the extras and starts
 * generation, which fetches a bitmap through QRCodeUtils on an IO thread and falls back to local
 * encoding on error. The result is kept in qrBitmap, and a QRCodeReadyEvent posted through
 * EventBus draws it with a scale animation. onResume fills in the display name and title colours,
 * and the AUKEY_STATUS_UPDATE broadcast reapplies the colours. A long press saves the image, the
 * overflow popup saves or shares it, and group events for the shown group close the screen.
 */
package ak.im.ui.activity;

import ak.event.QRCodeReadyEvent;
import ak.event.GroupEventInfo;
import ak.rx.SafeObserver;
import app.util.Md5Util;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.QRCodeUtils;
import app.chat.utils.ScreenUtils;
import app.R;
import app.Constants;
import app.im.module.BotInfo;
import app.im.module.ChannelInfo;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.io.File;

public class QRCodeActivity extends SwipeBackActivity {
    private TextView backButton;
    private ImageView avatarImage;
    private TextView nickNameText;
    private TextView qrHintText;
    private ImageView qrCodeImage;
    private ImageView moreButton;

    /**
     * Intent extras. name is what the QR content, the avatar lookup and the share file name are
     * built from; info only picks the saved file's name.
     */
    private String info;
    private String name;
    private Group group;
    private String infoType;
    /**
     * Latest QR image, null until generation delivers one; drawing, saving and sharing all read
     * it, and onDestroy recycles it.
     */
    private Bitmap qrBitmap;

    /**
     * Registered in onCreate and unregistered in onDestroy; each AUKEY_STATUS_UPDATE broadcast
     * reapplies the title colours, which follow AKeyManager.isSecurity.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constants.AUKEY_STATUS_UPDATE)){
                applyTitleColor();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_layout);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        registerReceiver(actionReceiver,filter);
        // Registration lets the onEventMainThread methods receive events, and it comes before
        // initViews, whose generation posts QRCodeReadyEvent.
        EventBus.getDefault().register(this);
        initViews();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored instance finishes at once rather than redrawing its code.
        finish();
    }

    private void initViews(){
        backButton = (TextView) findViewById(R.id.title_back_btn);
        backButton.setOnClickListener((v) -> finish());
        avatarImage = (ImageView) findViewById(R.id.avatar_img);
        nickNameText = (TextView) findViewById(R.id.nick_name_txt);
        qrHintText = (TextView) findViewById(R.id.qr_hint_txt);
        qrCodeImage =(ImageView)findViewById(R.id.qr_code_img);
        moreButton = (ImageView)findViewById(R.id.iv_more_op);
        moreButton.setOnClickListener( v->showMorePopup());
        qrCodeImage.setOnLongClickListener(v->{
            saveQRCode();
            return true;
        });

        Intent intent = getIntent();
        if (intent!=null){
            infoType = intent.getStringExtra("type");
            info = intent.getStringExtra("info");
            name = intent.getStringExtra("name");
            // The type only sets the title text and a default avatar here; "groupinfo" keeps the
            // layout's title text, and an unknown type still generates a code.
            if ("userinfo".equals(infoType)){
                backButton.setText(getString(R.string.my_qr_code));
            }else if ("channelinfo".equals(infoType)){
                backButton.setText(getString(R.string.channel_qr_code));
                avatarImage.setImageResource(R.drawable.ic_default_channel);
            }
            else if ("groupinfo".equals(infoType)){
                avatarImage.setImageResource(R.drawable.ic_default_group);
            }else if ("botinfo".equals(infoType)){
                backButton.setText(getString(R.string.bot_qr_code));
                avatarImage.setImageResource(R.drawable.ic_default_bot);
            }
            // Runs on every initViews call, including the one from onNewIntent, so each intent
            // regenerates the image.
            startGenerateQRCode();
        }
    }

    private void saveQRCode(){
        try{
            if (qrBitmap!=null){
                String qrpath = FileUtils.getSaveAttachImagePath();
                File qrSaveImgDir = new File(qrpath);
                if (!qrSaveImgDir.exists())
                    qrSaveImgDir.mkdirs();
                // The file is named by the MD5 of info, or of name when info is empty, so saving
                // the same code twice overwrites one file.
                String filename = TextUtils.isEmpty(info)?Md5Util.MD5Encode(name):Md5Util.MD5Encode(info);
                String qrSaveImgPath = qrSaveImgDir+"/"+filename+".jpg";
                ImageUtils.saveImage(qrBitmap,qrSaveImgPath,false);
                // Scanning registers the file with the media store so galleries show it. Any
                // exception on the way ends in the failure toast, and nothing happens while
                // qrBitmap is null.
                MediaScannerConnection.scanFile(context,new String[]{qrSaveImgPath},null,null);
                showToast(getString(R.string.qr_code_saved_in_x)+qrSaveImgPath);

            }
        }catch (Exception e){
            e.printStackTrace();
            showToast(getString(R.string.qr_code_save_fail));
        }
    }

    private void refreshTitleInfo(){
        String displayName = null;
        // Each type looks up its entity by name; a missing entity or an unknown type returns
        // early, leaving the name, hint and title colours unchanged.
        if ("userinfo".equals(infoType)){
            User user = UserManager.getInstance().getUserMe();
            if (user==null){
                AppLogger.w("QRCodeActivity","user me is null");
                return;
            }
            displayName = user.getNickName();
        }else if ("groupinfo".equals(infoType)){
            Group g = GroupManager.getInstance().getGroupBySimpleName(name);
            if (g==null){
                AppLogger.w("QRCodeActivity","group is null");
                return;
            }

            displayName = g.getNickName();
            qrHintText.setText(getString(R.string.qr_scan_hint_for_g));
        }else if ("channelinfo".equals(infoType)){
            ChannelInfo channelInfo = ChannelManager.getSingleton().getChannelAnyway(name);
            if (channelInfo==null){
                AppLogger.w("QRCodeActivity","channel is null");
                return;
            }
            displayName = channelInfo.nick;
            qrHintText.setText(getString(R.string.qr_scan_hint_for_c));
        }else if ("botinfo".equals(infoType)){
            BotInfo botInfo = BotManager.getSingleton().getBotAnyway(name);
            if (botInfo==null){
                AppLogger.w("QRCodeActivity","bot is null");
                return;
            }
            displayName = botInfo.nick;
            qrHintText.setText(getString(R.string.qr_scan_hint_for_b));
        }else {
            AppLogger.w("QRCodeActivity","other type:"+infoType);
            return;
        }
        // The user branch keeps the layout's hint text, while the group, channel and bot branches
        // set their own scan hint.
        if (displayName!=null){
            nickNameText.setText(displayName);
        }
        applyTitleColor();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so the name shown matches the managers' current data whenever the
        // screen returns.
        refreshTitleInfo();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(actionReceiver);
        // Recycling frees the bitmap's pixels; it cannot be drawn or saved afterwards.
        if (qrBitmap!=null)
            qrBitmap.recycle();
        super.onDestroy();
    }

    private void applyTitleColor(){
        View statusBar = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()){
            statusBar.setBackgroundColor(this.getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
            moreButton.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            statusBar.setBackgroundColor(this.getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
            moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onStop() {
       super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets initViews read the new extras and regenerate the code
        // in this same activity.
        setIntent(intent);
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void startGenerateQRCode(){
        // imgResId is Glide's error image for a failed URL load. It defaults to the male avatar;
        // the channel and bot branches always replace it, and the group branch does when name is
        // set.
        int imgResId =  R.drawable.ic_default_male;
        String avatarUrl = null;
        if ("userinfo".equals(infoType)){
            // Only the signed-in user's own avatar and gender are used; for any other name the
            // defaults stay and avatarUrl stays null.
            if (name!=null&&AppConfigManager.getInstance().getUsername().equals(name)){
                User u = UserManager.getInstance().getUserMe();
                if (u!=null) {
                    avatarUrl = u.getHeadImgThumb();
                    // A gender of "Female" selects ic_default_female; any other value, null
                    // included, gives ic_default_male.
                    imgResId = "Female".equals(u.getGender()) ? R.drawable.ic_default_female : R.drawable.ic_default_male;
                }
            }
        }else if ("groupinfo".equals(infoType)){

            if (name!=null) {
                Group g = GroupManager.getInstance().getGroupBySimpleName(name);
                imgResId = R.drawable.ic_default_group;
                if (g != null) {
                    avatarUrl = g.getAvatarUrl();
                }
            }
        }else if ("channelinfo".equals(infoType)){
            imgResId = R.drawable.ic_default_channel;
            if (name!=null) {
                ChannelInfo channelInfo = ChannelManager.getSingleton().getChannelAnyway(name);
                if (channelInfo != null) {
                    avatarUrl = channelInfo.avatarKey;
                }
                imgResId = R.drawable.ic_default_channel;
            }
        }
        else if ("botinfo".equals(infoType)){
            imgResId = R.drawable.ic_default_bot;
            if (name!=null) {
                BotInfo botInfo = BotManager.getSingleton().getBotAnyway(name);
                if (botInfo != null) {
                    avatarUrl = botInfo.avatarKey;
                }
                imgResId = R.drawable.ic_default_bot;
            }
        }
        // With no URL, the avatar is drawn by displayGroupAvatar for the group found under name,
        // for whatever type is shown.
        if (TextUtils.isEmpty(avatarUrl)) {
            group = GroupManager.getInstance().getGroupBySimpleName(name);
            AvatarImageManager.getInstance().displayGroupAvatar(group,avatarImage);
        } else {
            // The stored avatar value is turned into a download URL, which Glide loads as a bitmap
            // into the avatar view.
            String realUrl = AkeyChatUtils.getDownloadUrl(avatarUrl);
            RequestOptions opt = new RequestOptions();
            opt.error(imgResId);
            com.bumptech.glide.Glide.with(this).asBitmap().load(realUrl).apply(opt).into(avatarImage);
        }
        // name, not info, is what gets encoded.
        generateQRCode(name,infoType);
    }

    private void generateQRCode(final String info,final String type){
        // The content is built once and reused by the error fallback, so both paths encode the
        // same text.
        final String content = QRCodeUtils.getQRCodeEncrypedContent(info,type);
        QRCodeUtils.getQRCode(content)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        // The progress dialog opens when the subscription starts; onNext and
                        // onError close it.
                        getIBaseActivity().showPGDialog(null,getString(R.string.please_wait),true);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // A null bitmap closes the activity. Otherwise QRCodeReadyEvent tells
                        // onEventMainThread to draw it.
                        getIBaseActivity().dismissPGDialog();
                        qrBitmap = bitmap;
                        if (qrBitmap!=null) {
                            EventBus.getDefault().post(new QRCodeReadyEvent());
                        }else{
                            AppLogger.w("QRCodeActivity","bitmap is null ");
                            finish();
                        }
                    }

                    // Fall back to encoding the QR code locally
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        e.printStackTrace();
                        // Unlike onNext, this path posts the event even if encoding returns null,
                        // and onEventMainThread then just logs.
                        qrBitmap = QRCodeUtils.encodeAsBitmap(content,null);
                        EventBus.getDefault().post(new QRCodeReadyEvent());
                    }
                });
    }

    public void onEventMainThread(QRCodeReadyEvent e){
        if(qrBitmap!=null) {
            qrCodeImage.setImageBitmap(qrBitmap);

            // Scales from 0 to full size about the view's centre over 700 ms; the scan hint only
            // becomes visible when the animation ends.
            ScaleAnimation sa = new ScaleAnimation(0,1,0,1,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            sa.setDuration(700);
            sa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    qrHintText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            qrCodeImage.setAnimation(sa);
        }else{
            AppLogger.w("QRCodeActivity", "bitmap is null ,not set qrcode");
        }
    }

    public void onEventMainThread(GroupEventInfo groupEventInfo) {
        String groupSimpleName = groupEventInfo.getmGroupSimpleName();
        int eventType = groupEventInfo.getmEventType();
        // Events for other groups, and any event while name is null, are ignored.
        if (groupSimpleName == null||name==null) {

        }else {
            if (groupSimpleName.equals(name)) {
                // Types 1 and 2 show the group_expired toast before closing, type 3 closes without
                // a message, and any other type does nothing.
                if (2==eventType){
                    showToast(getString(R.string.group_expired));
                    finish();
                }else if (1==eventType){
                    showToast(getString(R.string.group_expired));
                    finish();
                }else if (3==eventType){
                    finish();
                }
            }
        }
    }

    private void showMorePopup() {
        PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
        // The popup comes from the base activity and is built only when it holds none, so its
        // listeners are attached once.
        if (popupWindow==null) {
            int screenHeight = ScreenUtils.screenHeight();
            int navigateBarHeight = ScreenUtils.getStatusBarHeight();
            // The popup fills the screen below the status bar, e.g. a 1920-pixel screen with a
            // 72-pixel status bar gives 1848.
            int height = screenHeight-navigateBarHeight;
            View contentView = getLayoutInflater().inflate(R.layout.qr_code_popup_layout, null, false);
            popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT, height,true);
            getIBaseActivity().initPopup(contentView,popupWindow);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(this.getResources()));
            Button btnSaveImage = (Button) contentView.findViewById(R.id.btn_save);
            Button btnCancel = contentView.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener((v) -> getIBaseActivity().dismissPopup());
            // Tapping the popup outside its buttons dismisses it.
            contentView.setOnClickListener((v) -> getIBaseActivity().dismissPopup());
            btnSaveImage.setOnClickListener((v)->{
                getIBaseActivity().dismissPopup();
                saveQRCode();
            });
            Button btnTransmit = contentView.findViewById(R.id.btn_transmit);
            btnTransmit.setOnClickListener((v)->{
                getIBaseActivity().dismissPopup();
                shareQRCode();
            });
        }
        popupWindow.setAnimationStyle(0);
        // An offset of minus the button height lines the popup's top up with the button's top
        // instead of dropping it below.
        popupWindow.showAsDropDown(moreButton, 0,-moreButton.getHeight());
    }

    private void shareQRCode() {
        Observable.create((ObservableOnSubscribe<String>) emitter -> {
            // The image is written on an IO thread under the user image path, named by the MD5 of
            // name, so repeated shares reuse one file.
            String saveQrCodeImgPath = FileUtils.getUserImagePath() + Md5Util.MD5Encode(name);
            ImageUtils.saveImage(qrBitmap, saveQrCodeImgPath, false);
            emitter.onNext(saveQrCodeImgPath);
            emitter.onComplete();
        }).map(s -> new File(s)).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(filename -> {
                                            Intent intent = new Intent();
                                            intent.putExtra(Intent.EXTRA_STREAM, Uri
                                                    .fromFile(filename));
                                            intent.setType("image/*");
                                            AkeyChatUtils.handleOutsideIntent(intent, this);
                                        }, throwable -> throwable.printStackTrace()
        );
    }
}
