/*
 * Shows one bot's profile and routes the user's actions on it to a presenter. initViews binds the
 * views and their click handlers, builds a BotPresenterImpl from the bot name in the launching
 * intent, and asks it to fill the screen. The presenter calls back through the view methods here,
 * such as inflateBotView, checkBotAvatar, enterBotChat and the dialog helpers. The title bar
 * colors follow the security state, refreshed at setup and on each AUKEY_STATUS_UPDATE broadcast.
 * BotEvent posts from the event bus go to the presenter until onDestroy unregisters both.
 */
package ak.im.ui.activity;

import ak.event.BotEvent;
import app.Constants;
import app.R;
import app.im.module.BotInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.BotManager;
import ak.im.ui.view.contract.BotChatView;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.ScreenUtils;
import ak.presenter.BotView;
import ak.f.presenter.BotPresenterImpl;
import app.view.AKSwitchBtn;

import android.app.Activity;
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

public class BotInfoActivity extends SwipeBackActivity implements BotChatView {
    private String TAG = "BotInfoActivity";
    private BotView presenter;
    private BroadcastReceiver botReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSecurityTheme();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bot_info);
        initViews();
    }
    TextView backView;
    TextView orgView;
    TextView introView;
    TextView idView;
    TextView nameView;
    TextView checkHistoryView;
    ImageView moreView;
    AKSwitchBtn stickSwitch;
    View stickLayout;
    ImageView avatarView;
    Button followButton;

    private void initViews() {
        backView = (TextView) findViewById(R.id.tv_back);
        orgView = (TextView) findViewById(R.id.tv_bot_org_content);
        introView = (TextView) findViewById(R.id.tv_bot_introduce_content);
        idView = (TextView) findViewById(R.id.tv_bot_id);
        nameView = (TextView) findViewById(R.id.tv_bot_name);
        checkHistoryView = (TextView) findViewById(R.id.tv_check_history);
        // The handlers read the presenter field at click time, so they work even though presenter
        // is assigned further down in initViews.
        checkHistoryView.setOnClickListener(v -> AkeyChatUtils.startArticleListActivity(this,presenter.getBotName()));
        moreView = (ImageView) findViewById(R.id.ic_other);
        stickLayout = findViewById(R.id.rl_stick);
        View orgLayout = findViewById(R.id.ll_bot_org);
        // The organization row is always hidden on this screen.
        orgLayout.setVisibility(View.GONE);
        stickSwitch = (AKSwitchBtn) findViewById(R.id.tb_stick_bot);
        stickSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Passes the switch's current checked state to the presenter on every change.
            presenter.stickBotSwitch(stickSwitch.isChecked());
        });
        avatarView = (ImageView) findViewById(R.id.circleImageView);
        avatarView.setOnClickListener(v -> presenter.checkBotAvatar());
        followButton = (Button) findViewById(R.id.btn_x);
        followButton.setOnClickListener(v -> {
            // The tag is the BotInfo stored by the last inflateBotView; until then it is null and
            // clicks are ignored.
            BotInfo botInfo = (BotInfo) v.getTag();
            if (botInfo == null)
                return;
            // A bot not yet followed is followed through the presenter; a followed one opens its
            // chat and this screen closes.
            if (!BotManager.getSingleton().isFollowBot(botInfo.name)) {
                presenter.followBot();
            } else {
                AkeyChatUtils.startBotChatActivity(this, botInfo.name, null, null);
                finish();
            }
        });
        moreView.setOnClickListener(v -> showMorePopup());
        View qrCodeView = findViewById(R.id.iv_bot_qr_code);
        qrCodeView.setOnClickListener(v -> {
            BotInfo botInfo = presenter.getBot();
            // The QR card opens only for a known bot that is enabled.
            if (botInfo == null || (!botInfo.enabled))
                return;
            AkeyChatUtils.startQRCodeActivity(this, "botinfo", presenter.getBotName(), null);
        });
        backView.setOnClickListener(v -> finish());
        String botName = getIntent().getStringExtra("40AD75F28615AD86");
        // The presenter is created only after every listener is in place, then asked to fill the
        // views.
        presenter = new BotPresenterImpl(this, botName, getIBaseActivity());
        presenter.inflateBotInfo();
        moreView.setImageResource(R.drawable.ic_other_op);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        // Unregistered in onDestroy together with the event bus.
        registerReceiver(botReceiver, filter);
        updateSecurityTheme();
        EventBusUtils.register(this);
    }
    /**
     * Chooses the secure or non-secure title colors from AKeyManager.isSecurity(); runs once at
     * setup and again on each status broadcast.
     */
    private void updateSecurityTheme() {
        if (AKeyManager.isSecurity()) {
            findViewById(R.id.main_head).setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backView.setBackgroundResource(R.drawable.sec_title_selector);
            moreView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            findViewById(R.id.main_head).setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backView.setBackgroundResource(R.drawable.unsec_title_selector);
            moreView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    public void inflateBotView(BotInfo bot) {
        // A null bot leaves every view as it was.
        if (null == bot) {
            AppLogger.w(TAG, "bot info is null");
            return;
        }
        AvatarImageManager.getInstance().displayBot(bot.avatarKey, avatarView);
        nameView.setText(bot.nick);
        // A missing botId shows as an empty value after the label and colon.
        String botId = null == bot.botId ? "" : bot.botId;
        // The back label takes the nick only when it is non-empty, otherwise it keeps its previous
        // text.
        if (!TextUtils.isEmpty(bot.nick))
            backView.setText(bot.nick);
        idView.setText(getString(R.string.bot_id) + ":" + botId);
        orgView.setVisibility(View.GONE);
        introView.setText(bot.description);
        moreView.setVisibility(View.VISIBLE);
        // Follow state picks the button text and whether the pin row shows; the pin switch is on
        // when stickTime is above zero.
        if (BotManager.getSingleton().isFollowBot(bot.name)) {
            followButton.setText(getString(R.string.enter_bot));
            stickLayout.setVisibility(View.VISIBLE);
            stickSwitch.setCheckedImmediatelyNoEvent(bot.stickTime > 0);
        } else {
            followButton.setText(getString(R.string.follow_bot));
            stickLayout.setVisibility(View.GONE);
        }
        // The follow button's click handler reads this tag.
        followButton.setTag(bot);
    }

    @Override
    public void checkBotAvatar(String avatarUrl) {
        AkeyChatUtils.startImageActivityOpenHttp(this, avatarUrl);
    }

    private void showMorePopup() {
        // The popup is built once and kept by the base activity; later calls reuse it and only
        // refresh which buttons show and which are enabled.
        PopupWindow popWindow = getIBaseActivity().getPopupWindow();
        if (popWindow == null) {
            // Height fills the screen below the status bar, for example 1920 - 72 = 1848 px.
            int screenHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View contentView = getLayoutInflater().inflate(R.layout.popup_channel_info, null);
            popWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, screenHeight, true);
            getIBaseActivity().initPopup(contentView, popWindow);
            popWindow.setTouchable(true);
            popWindow.setOutsideTouchable(true);
            popWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));

            Button btnRecommend = (Button) contentView.findViewById(R.id.btn_recommend);
            Button btnClear = (Button) contentView.findViewById(R.id.btn_clear);
            Button btnUnfollow = (Button) contentView.findViewById(R.id.btn_unfollow);

            btnUnfollow.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                BotInfo bot = presenter.getBot();
                // A disabled bot cannot be unfollowed and a toast explains why; a null bot still
                // reaches unfollowBot.
                if (bot != null && !bot.enabled) {
                    getIBaseActivity().showToast(R.string.prohibit_unfollow);
                    return;
                }
                presenter.unfollowBot();
            });
            btnClear.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                presenter.clearHistory();
            });
            contentView.setOnClickListener(v -> getIBaseActivity().dismissPopup());

            btnRecommend.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                BotInfo bot = presenter.getBot();
                // A disabled bot cannot be recommended; a null bot goes on to recommendToFriend.
                if (bot != null && !bot.enabled) {
                    getIBaseActivity().showToast(R.string.prohibit_forward);
                    return;
                }
                presenter.recommendToFriend();
            });
            Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(v -> getIBaseActivity().dismissPopup());
        }
        View contentView = getIBaseActivity().getPopupView();
        // Clear and unfollow apply only to a followed bot, so they are hidden otherwise and shown
        // again when it is followed.
        if (!BotManager.getSingleton().isFollowBot(presenter.getBotName())) {
            contentView.findViewById(R.id.btn_clear).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_unfollow).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.btn_unfollow).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);

        }
        BotInfo botInfo = presenter.getBot();
        // A disabled bot greys out recommend and unfollow; a null bot counts as enabled.
        if (botInfo != null && !botInfo.enabled) {
            contentView.findViewById(R.id.btn_recommend).setEnabled(false);
            contentView.findViewById(R.id.btn_unfollow).setEnabled(false);
        } else {
            contentView.findViewById(R.id.btn_recommend).setEnabled(true);
            contentView.findViewById(R.id.btn_unfollow).setEnabled(true);
        }

        popWindow.setAnimationStyle(0);
        // An upward offset of the anchor's height puts the popup's top at the anchor's top rather
        // than below it.
        popWindow.showAsDropDown(moreView, 0, -moreView.getHeight());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(botReceiver);
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void enterBotChat(String fromJid) {
        AkeyChatUtils.startBotChatActivity(this,fromJid,null,null);
    }

    @Override
    public void refreshReceivePushSwitch(boolean checked) {

    }

    @Override
    public void refreshStickBotSwitch(boolean checked) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results and any other request code are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // users picked to receive the bot card
                case 20:
                    AkeyChatUtils.handleSelectUsers(getIBaseActivity(), data, presenter.getCardMessage());
                    break;
            }
        }
    }

    /**
     * Called on the main thread by the event bus while registered; the presenter decides what each
     * BotEvent changes.
     */
    public void onEventMainThread(BotEvent botEvent) {
        presenter.handleAKBotEvent(botEvent);
    }

    @Override
    public void showPGDialog(String title, String msg) {
        getIBaseActivity().showPGDialog(title, msg);
    }

    @Override
    public void showToast(int resId) {
        getIBaseActivity().showToast(resId);
    }

    @Override
    public void showPGDialog(String title, String msg, boolean cancelable) {
        getIBaseActivity().showPGDialog(title,msg,cancelable);
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public Context getContext() {
        // The context comes from the base activity wrapper rather than from this activity
        // directly.
        return getIBaseActivity().getContext();
    }
}
