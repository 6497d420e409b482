/*
 * Shows one channel's profile page. The channel name comes from the launching intent and is handed
 * to a ChannelPresenterImpl, which calls back through the ChannelChatView methods, mainly
 * inflateChannelView, to fill the avatar, name, id, organization, description, follow button and
 * stick switch. User actions such as follow, unfollow, clear history, recommend, view avatar and
 * stick toggling go to the presenter, while screen changes go through AkeyChatUtils. The title bar
 * colors are repainted on each AUKEY_STATUS_UPDATE broadcast, and EventBus LabelPair events reach
 * the presenter until onDestroy drops both registrations.
 */
package ak.im.ui.activity;

import ak.event.LabelPair;
import app.Constants;
import app.R;
import app.im.module.ChannelInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.ChannelManager;
import ak.im.ui.view.contract.ChannelChatView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.ScreenUtils;
import ak.presenter.ChannelView;
import ak.f.presenter.ChannelPresenterImpl;
import app.view.AKSwitchBtn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ChannelInfoActivity extends SwipeBackActivity implements ChannelChatView{
    TextView nameText;
    TextView idText;
    TextView introText;
    TextView orgText;
    TextView historyText;
    Button followButton;
    ImageView moreImage;
    View stickView;
    AKSwitchBtn stickSwitch;
    ImageView avatarImage;
    TextView backText;


    /**
     * Assigned at the end of initViews, after the click listeners that use it are set; those
     * listeners run only on later user input, by which time it is set.
     */
    private ChannelView presenter;
    private String logTag = "ChannelInfoActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_info);
        initViews();
    }

    private void initViews() {
        backText = findViewById(R.id.tv_back);
        orgText = findViewById(R.id.tv_channel_org_content);
        introText = findViewById(R.id.tv_channel_introduce_content);
        idText = findViewById(R.id.tv_channel_id);
        nameText = findViewById(R.id.tv_channel_name);
        historyText = findViewById(R.id.tv_check_history);
        historyText.setOnClickListener(view -> AkeyChatUtils.startArticleListActivity(this, presenter.getChannelName()));
        moreImage = findViewById(R.id.ic_other);
        stickView = findViewById(R.id.rl_stick);
        stickSwitch = findViewById(R.id.tb_stick_channel);
        // Reads the switch's current checked state rather than the listener argument and sends it
        // to the presenter as the requested stick state.
        stickSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            presenter.stickChannelSwitch(stickSwitch.isChecked());
        });

        avatarImage = findViewById(R.id.circleImageView);
        avatarImage.setOnClickListener(view -> presenter.checkChannelAvatar());
        followButton = findViewById(R.id.btn_x);
        followButton.setOnClickListener(view -> {
            // The tag is set only by inflateChannelView, so a tap before channel data has arrived
            // finds null and does nothing.
            ChannelInfo tmpChannelInfo = (ChannelInfo) view.getTag();
            if (tmpChannelInfo == null) {
                return;
            }
            // Not followed yet: ask the presenter to follow. Already followed: the button reads
            // "enter channel", so it opens the channel chat and closes this page.
            if (!ChannelManager.getSingleton().isFollowChannel(tmpChannelInfo.name)) {
                presenter.followChannel();
            } else {
                AkeyChatUtils.startChannelChatActivity(this, tmpChannelInfo.name,null,null);
                finish();
            }
        });

        moreImage.setOnClickListener(view -> showMorePopup());
        findViewById(R.id.iv_channel_qr_code).setOnClickListener(view -> AkeyChatUtils.startQRCodeActivity(this, "channelinfo", presenter.getChannelName(),null));
        backText.setOnClickListener(v -> finish());
        findViewById(R.id.ll_channel_org).setOnClickListener(v -> { // 机构
            Intent intent = new Intent(this, ChannelOrgIntroActivity.class);
            // Passes the same intent extra on unchanged, so the organization page looks up the
            // same channel name.
            intent.putExtra("12CFF710F2357181",getIntent().getStringExtra("12CFF710F2357181"));
            startActivity(intent);
        });
        String channelName = getIntent().getStringExtra("12CFF710F2357181");
        presenter = new ChannelPresenterImpl(this, channelName, getIBaseActivity());
        // The presenter answers through inflateChannelView, which fills the views and sets the
        // follow button tag.
        presenter.inflateChannelInfo();
        moreImage.setImageResource(R.drawable.ic_other_op);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        // Paired with unregisterReceiver in onDestroy, so updates arrive for the whole life of the
        // page.
        registerReceiver(receiver, filter);
        // Paints the title once now, because the broadcast only signals later status changes.
        updateTitleBackground();
        EventBusUtils.register(this);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleBackground();
        }
    };

    /**
     * Chooses the secure or unsecure palette from AKeyManager.isSecurity() and applies it to the
     * header, the back text and the more icon together.
     */
    private void updateTitleBackground(){
        if (AKeyManager.isSecurity()){
            findViewById(R.id.main_head).setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backText.setBackgroundResource(R.drawable.sec_title_selector);
            moreImage.setBackgroundResource(R.drawable.sec_title_selector);

        }else{
            findViewById(R.id.main_head).setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backText.setBackgroundResource(R.drawable.unsec_title_selector);
            moreImage.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    public void inflateChannelView(ChannelInfo channelInfo) {
        // On null, the views and the follow button tag keep their previous state.
        if (channelInfo==null){
            AppLogger.w(logTag,"channel info is null");
            return;
        }
        AvatarImageManager.getInstance().displayChannel(channelInfo.avatarKey,avatarImage);
        nameText.setText(channelInfo.nick);
        // A missing channel id shows as an empty value after the label and colon.
        String id = channelInfo.channelId==null?"":channelInfo.channelId;
        // An empty nick leaves the back text with whatever it showed before.
        if (!TextUtils.isEmpty(channelInfo.nick)){
            backText.setText(channelInfo.nick);
        }
        idText.setText(getString(R.string.channel_id) + ":" + id);
        orgText.setText(channelInfo.org);
        introText.setText(channelInfo.description);
        historyText.setVisibility(View.VISIBLE);
        moreImage.setVisibility(View.VISIBLE);
        // For a followed channel the button becomes "enter" and the stick row appears. Any
        // stickTime above zero counts as stuck, for example 0 turns the switch off and a positive
        // time turns it on.
        if (ChannelManager.getSingleton().isFollowChannel(channelInfo.name)){
            followButton.setText(R.string.enter_channel);
            stickView.setVisibility(View.VISIBLE);
            boolean stickFlag = false;
            if (channelInfo.stickTime > 0){
                stickFlag = true;
            }
            stickSwitch.setCheckedImmediatelyNoEvent(stickFlag);
        }else{
            followButton.setText(R.string.follow_channel);
            stickView.setVisibility(View.GONE);
        }
        // Stores the channel for the follow button's click handler.
        followButton.setTag(channelInfo);
    }

    @Override
    public void checkChannelAvatar(String url) {
        AkeyChatUtils.startImageActivityOpenHttp(this, url);
    }

    private void showMorePopup(){
        // When the base activity has no popup yet, one is built here and handed to initPopup. The
        // view read back through getPopupView below is then used for the per-open visibility
        // update.
        PopupWindow popup = getIBaseActivity().getPopupWindow();
        if (popup == null){
            // The height is the screen minus the status bar. For example, a 1920 px screen with a
            // 60 px bar gives 1860.
            int screenHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View contentView = getLayoutInflater().inflate(R.layout.popup_channel_info, null);
            popup = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT, screenHeight, true);
            getIBaseActivity().initPopup(contentView,popup);
            popup.setTouchable(true);
            popup.setOutsideTouchable(true);
            // A background drawable is what lets a PopupWindow react to outside touches on older
            // Android releases.
            popup.setBackgroundDrawable(new BitmapDrawable(getResources()));
            Button recommendButton = contentView.findViewById(R.id.btn_recommend);
            Button clearButton = contentView.findViewById(R.id.btn_clear);
            Button unfollowButton = contentView.findViewById(R.id.btn_unfollow);

            unfollowButton.setOnClickListener(view -> {
                getIBaseActivity().dismissPopup();
                presenter.unfollowChannel();});
            clearButton.setOnClickListener(view -> {
                getIBaseActivity().dismissPopup();
                presenter.clearHistory();});
            // Tapping the dimmed area outside the buttons also closes the popup.
            contentView.setOnClickListener(view -> getIBaseActivity().dismissPopup());
            recommendButton.setOnClickListener(view -> {
                getIBaseActivity().dismissPopup();
                presenter.recommendToFriend();
            });
            contentView.findViewById(R.id.btn_cancel)
                    .setOnClickListener(view -> getIBaseActivity().dismissPopup());
        }

        // Visibility is recomputed on every open, because the follow state can change between
        // openings.
        View contentView = getIBaseActivity().getPopupView();
        if (!ChannelManager.getSingleton().isFollowChannel(presenter.getChannelName())){//没有订阅的频道，则不显示“取消关注”，也隐藏“清空历史记录”
            contentView.findViewById(R.id.btn_clear).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_unfollow).setVisibility(View.GONE);

        }else{
            contentView.findViewById(R.id.btn_unfollow).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
        }
        popup.setAnimationStyle(0);
        // The negative offset of one icon height lifts the drop-down so its top lines up with the
        // top of the more icon instead of its bottom.
        popup.showAsDropDown(moreImage, 0,-moreImage.getHeight());
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver and EventBus subscriber registered in initViews.
        unregisterReceiver(receiver);
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void enterChannelChat(String channelName) {
        AkeyChatUtils.startChannelChatActivity(this, channelName,null,null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 20 is handled. The selected users in the
        // result are passed along with the presenter's card message.
        if(resultCode == RESULT_OK && requestCode == 20){
            AkeyChatUtils.handleSelectUsers(getIBaseActivity(), data,presenter.getCardMessage());
        }
    }



    /**
     * No-op; the stick switch is set only from inflateChannelView.
     */
    @Override
    public void refreshReceivePushSwitch(boolean status) {
    }

    @Override
    public void refreshStickChannelSwitch(boolean status) {
    }

    /**
     * Called on the main thread by EventBus; the presenter decides what each LabelPair means.
     */
    public void onEventMainThread(LabelPair labelPair) {
        presenter.handleAKChannelEvent(labelPair);
    }

    /**
     * The dialog, toast and context methods of ChannelChatView are delegated to the helper
     * returned by getIBaseActivity.
     */
    @Override
    public void showPGDialog(String title, String message) {
        getIBaseActivity().showPGDialog(title,message);
    }

    @Override
    public void showToast(int id) {
        getIBaseActivity().showToast(id);
    }

    @Override
    public void showPGDialog(String title, String message, boolean cancelable) {
        getIBaseActivity().showPGDialog(title,message,cancelable);
    }

    @Override
    public Context getContext() {
        return getIBaseActivity().getContext();
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }
}
