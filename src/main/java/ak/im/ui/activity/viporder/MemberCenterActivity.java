/*
 * Shows the member center: the current user's avatar, name, id, member level and expiry date, plus
 * buttons that open BuyVipActivity with a purpose string. It also hosts a VIP fragment and an
 * ordinary fragment in a non-swipeable pager, switched by two header layouts. User info is
 * reloaded in every onResume, so a change made in BuyVipActivity appears when the user comes back.
 * A guide overlay appears whenever the stored day string differs from today's and is hidden by an
 * upward swipe. currentTab records the selected page so the underline only changes when the page
 * does.
 */
package ak.im.ui.activity.viporder;

import app.R;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.ActivitySupport;
import app.im.ui.view.NonSwipeableViewPager;
import app.im.ui.view.TabsAdapter;
import app.chat.utils.TimeUtils;
import app.chat.utils.AppLogger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import app.chat.utils.AkeyChatUtils;

import java.util.ArrayList;

public class MemberCenterActivity extends ActivitySupport implements View.OnTouchListener {
    private TextView titleView = null;
    private ImageView avatarView = null;
    private ImageView logoView = null;
    private TextView nameView = null;
    private TextView openStatusView = null;
    private TextView asimIdView = null;
    private TextView deadlineView = null;

    private View openVipLayout = null;
    private Button openVipButton = null;

    private View vipPayLayout = null;
    private Button buyForFriendButton = null;
    private Button buyForMyselfButton = null;

    private View compareVipLayout = null;
    private View compareOrdinaryLayout = null;

    private ImageView vipMemberLine = null;
    private ImageView ordinaryMemberLine = null;


    /**
     * Starts at -1 so the first switchTab(0) counts as a change and sets the underline.
     */
    private int currentTab = -1;

    private VipMemberFragment vipMemberFragment;
    private OrdinaryMemberFragment ordinaryMemberFragment;
    private TabsAdapter tabsAdapter;
    private NonSwipeableViewPager viewPager;
    private SharedPreferences preferences;
    private User user;

    /**
     * The value read from the intent is replaced at once by the day comparison, so only the stored
     * day decides whether the guide shows.
     */
    private boolean showGuide;
    private ImageView vipGuideImage;
    private View guideLayout;
    private boolean isTouching;
    private float touchStartY;
    /**
     * Touch tracking for the guide swipe: start and current Y in view pixels, and their
     * difference.
     */
    private float touchCurrentY;
    private float deltaY;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.member_center_activity);
            initViews();
        } catch (Exception e) {
            AppLogger.warn("MemberCenterActivity", "MemberCenterActivity onCreate");
            e.printStackTrace();
            finish();
        }
    }

    private void initViews() {
        showGuide = getIntent().getBooleanExtra("notShowGuide", true);
        preferences = getSharedPreferences("simple_data", Context.MODE_PRIVATE);
        String lastDay = preferences.getString("simple_data_enter_member_center_day_key", "");
        // The guide shows whenever this string differs from the stored one. That includes the
        // first run, when the stored default is empty.
        String currentDay = TimeUtils.getDay(System.currentTimeMillis());
        AppLogger.info("MemberCenterActivity", "last enter day:" + lastDay + ",current day:" + currentDay);
        showGuide = !currentDay.equals(lastDay);
        if (showGuide) {
            guideLayout = findViewById(R.id.guide_layout);
            vipGuideImage = findViewById(R.id.vip_guide_image);
            guideLayout.setVisibility(View.VISIBLE);
            // This activity's onTouch handles the overlay and returns true, so the overlay takes
            // every touch until it is hidden.
            guideLayout.setOnTouchListener(this);
            // commit() writes at once, so the guide does not show again for the same day string
            // even if the app stops right after.
            preferences.edit().putString("simple_data_enter_member_center_day_key", currentDay).commit();
        }

        titleView = (TextView) findViewById(R.id.title_back_tv);
        titleView.setOnClickListener(v -> {
            finish();
        });
        findViewById(R.id.my_order_txt).setOnClickListener(v -> startActivity(new Intent(this, MyOrderActivity.class)));

        avatarView = (ImageView) findViewById(R.id.vip_avatar);
        logoView = (ImageView) findViewById(R.id.vip_logo_img);
        nameView = (TextView) findViewById(R.id.vip_name_txt);
        openStatusView = (TextView) findViewById(R.id.vip_open_status_txt);
        asimIdView = (TextView) findViewById(R.id.vip_asimid_txt);
        deadlineView = (TextView) findViewById(R.id.vip_deadline_txt);

        openVipLayout = findViewById(R.id.open_vip_layout);
        openVipButton = (Button) findViewById(R.id.open_to_be_vip_btn);
        openVipButton.setOnClickListener(v -> {
            // Each button passes one of the purpose strings BuyVipActivity branches on:
            // activation, buying codes for a friend, or renewal.
            AkeyChatUtils.startBuyVipActivity(this, "activate_vip_member");
        });

        vipPayLayout = findViewById(R.id.vip_pay_layout);
        buyForFriendButton = (Button) findViewById(R.id.buy_for_friend_btn);
        buyForFriendButton.setOnClickListener(v -> {
            AkeyChatUtils.startBuyVipActivity(this, "buy_activation_code");
        });
        buyForMyselfButton = (Button) findViewById(R.id.buy_for_myself_btn);
        buyForMyselfButton.setOnClickListener(v -> {
            AkeyChatUtils.startBuyVipActivity(this, "vip_renew");
        });

        compareVipLayout = findViewById(R.id.compare_vip_member_layout);
        compareVipLayout.setOnClickListener(v -> {
            // Index 0 is the VIP fragment and index 1 the ordinary one, matching the order
            // fragments are added in initViewPager.
            switchTab(0);
        });

        compareOrdinaryLayout = findViewById(R.id.compare_ordinary_member_layout);
        compareOrdinaryLayout.setOnClickListener(v -> {
            switchTab(1);
        });

        vipMemberLine = (ImageView) findViewById(R.id.vip_member_line);
        ordinaryMemberLine = (ImageView) findViewById(R.id.ordinary_member_line);

        initViewPager();
    }

    private void initViewPager() {
        viewPager = (NonSwipeableViewPager) findViewById(R.id.fragment_viewpager);
        // The order fragments are added in sets the page indices used by switchTab and doChange.
        final ArrayList<Fragment> fragments = new ArrayList<>();
        vipMemberFragment = new VipMemberFragment();
        fragments.add(vipMemberFragment);
        ordinaryMemberFragment = new OrdinaryMemberFragment();
        fragments.add(ordinaryMemberFragment);
        tabsAdapter = new TabsAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(tabsAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A page change also goes through switchTab, so currentTab and the underline stay
                // in step with the pager.
                switchTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Selects the VIP page at start; because currentTab is -1, doChange shows the VIP
        // underline.
        switchTab(0);
    }

    private void switchTab(int currentIndex) {
        if (viewPager == null) {
            AppLogger.warn("MemberCenterActivity", "mFragmentLayout is null");
            return;
        }
        viewPager.setCurrentItem(currentIndex);
        // doChange must see the old currentTab before it is overwritten on the next line.
        doChange(currentTab, currentIndex);
        currentTab = currentIndex;
    }

    /**
     * Does nothing when the page has not changed, and also for any index other than 0 or 1.
     */
    public void doChange(int oldPosition, int newPosition) {
        if (oldPosition == newPosition)
            return;
        switch (newPosition) {
            case 0:
                vipMemberLine.setVisibility(View.VISIBLE);
                ordinaryMemberLine.setVisibility(View.GONE);
                break;
            case 1:
                vipMemberLine.setVisibility(View.GONE);
                ordinaryMemberLine.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Falls back to the locally stored user for the configured username when no current user is
     * available. If both are null, the views keep whatever they showed before.
     */
    private void refreshUserInfo() {
        user = UserManager.getInstance().getUserMe();
        if (user == null) {
            user = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
        }
        if (user == null) {
            AppLogger.warn("MemberCenterActivity", "user me is null!");
            return;
        }
        AppLogger.info("MemberCenterActivity", "user me is:" + user);
        //显示用户头像
        AvatarImageManager.getInstance().displayUserAvatar(user, avatarView);
        //显示用户名
        if (!TextUtils.isEmpty(user.getNickName())) {
            nameView.setText(user.getNickName());
        } else {
            nameView.setVisibility(View.GONE);
        }
        //显示用户AsimId
        if (!TextUtils.isEmpty(user.getAkeyId())) {
            asimIdView.setText(user.getAkeyId());
        } else {
            asimIdView.setText(getString(R.string.asimid_not_set));
        }

        // VIP users see the coloured logo, expiry date and buy-for-friend and renew buttons;
        // everyone else sees the grey status and the activate button.
        if (Akeychat.MemberLevel.VIP == user.getmMemberLevel()) {//VIP用户
            logoView.setBackgroundResource(R.drawable.vip_logo_yes);
            openStatusView.setText(getString(R.string.vip_member));
            openStatusView.setTextColor(getResources().getColor(R.color.red));
            deadlineView.setVisibility(View.VISIBLE);
            deadlineView.setText(String.format(getString(R.string.vip_deadline), TimeUtils.getDay2(user.getmExpiredTime())));
            openVipLayout.setVisibility(View.GONE);
            vipPayLayout.setVisibility(View.VISIBLE);
        } else {//普通会员
            logoView.setBackgroundResource(R.drawable.vip_logo_no);
            openStatusView.setText(getString(R.string.not_open_vip));
            openStatusView.setTextColor(getResources().getColor(R.color.gray));
            deadlineView.setVisibility(View.GONE);
            openVipLayout.setVisibility(View.VISIBLE);
            vipPayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK removes the pointer-index bits, so multi-touch actions match the plain
        // action constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                isTouching = true;
                break;
            case MotionEvent.ACTION_UP:
                isTouching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                touchCurrentY = event.getY();
                deltaY = touchCurrentY - touchStartY;
                // A negative delta means the finger moved up. For example, a start at 800 and a
                // move to 550 gives -250, which passes the -200 px threshold. Clearing isTouching
                // makes hideGuide run only once per gesture.
                if (deltaY < -200 && isTouching) {
                    isTouching = false;
                    hideGuide();
                }
                break;
        }
        // Returning true consumes every touch on the overlay, including ones that do not hide it.
        return true;
    }

    private void hideGuide() {
        // Slides the overlay up by its own height over 500 ms, then sets it to GONE in
        // onAnimationEnd so it stops taking touches.
        ObjectAnimator animator = ObjectAnimator.ofFloat(guideLayout, "translationY", 0, -guideLayout.getHeight());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                guideLayout.setVisibility(View.GONE);
            }
        });
        animator.setDuration(500).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a purchase or renewal made in BuyVipActivity shows when the
        // user returns.
        refreshUserInfo();
        updateTitleBarStyle();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Same colour choice as the other VIP screens, applied to this activity's head and title view.
     */
    private void updateTitleBarStyle() {
        View head = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

}
