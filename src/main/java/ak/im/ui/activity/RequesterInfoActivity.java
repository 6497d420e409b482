/*
 * Shows the profile of the user behind a friend-request notice and lets the current user allow,
 * reject or ignore it. initData reads the target jid and notice from the intent and looks the user
 * up locally; on a miss it posts a StringEvent, which onEventAsync answers by fetching the user
 * from the server. Background results reach the views through the handler, which runs refreshUI
 * with the avatar flag. Each button posts a NoticeText on EventBus, and the QuadStringEvent that
 * comes back decides between finishing and a toast. Broadcast receivers follow roster changes and
 * close the page when the target is deleted.
 */
package ak.im.ui.activity;

import ak.event.NoticeText;
import ak.event.StringEvent;
import ak.event.FriendRequestSentEvent;
import ak.event.QuadStringEvent;
import ak.event.NoticeMessage;
import app.AppContext;
import app.R;
import app.Constants;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.im.module.Notice;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.StretchScrollView;
import ak.im.task.SetRemarkNicknameTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import de.greenrobot.event.EventBus;

public class RequesterInfoActivity extends SwipeBackActivity implements StretchScrollView.OnScrollListener {
    private TextView titleBackBtn;
    private ImageView avatarImg;
    private ImageView avatarBgImg;
    private ViewGroup.LayoutParams avatarLayoutParams;
    private TextView nicknameTxt;
    private TextView remarkNicknameTxt;
    private TextView veriInfoTxt;
    private TextView remarkTxt;
    private TextView locationTxt;
    private TextView cellphoneTxt;
    private TextView asimidTxt;
    private LinearLayout nicknameRemarkLayout;
    private LinearLayout asimidLayout;
    private LinearLayout telephoneLayout;
    private LinearLayout veryInfoLayout;
    private ImageView sexIcon;
    private ImageView modIcon;
    private ImageView lineUndercellphone;
    private ImageView lineUnphone;
    private ImageView lineUnasimid;
    private Button allowJoinBtn;
    private Button rejectJoinBtn;
    private Button ignoreBtn;
    /**
     * 0 when the target is already in the contacts, 1 otherwise; refreshUI shows the contact-only
     * rows only for 0.
     */
    private int relation;
    private User currentUser = null;
    private String targetJid = null;
    private Notice verifyNotice = null;
    private String pendingTips = null;
    /**
     * Background image height before any stretching. 0 means it has not been measured yet, and
     * onScroll fills it on its first call.
     */
    private int avatarBaseHeight = 0;
    private StretchScrollView scrollView;
    /**
     * Message code the handler treats as a request to refresh the profile, phone and avatar views.
     */
    private final int avatarUpdateWhat = 2;
    private Notice notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.requester_info_layout);
        initData();
        EventBus.getDefault().register(this);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (avatarUpdateWhat == msg.what) {
                refreshUI("update.avatar");
            }
        }
    };

    private void initData() {

        targetJid = getIntent().getStringExtra("aim_user");
        String noticeId = getIntent().getStringExtra("notice_id");
        notice = NoticeManager.getInstance().getNoticeById(noticeId);
        AppLogger.d("RequesterInfoActivity", "modify user key,jid:" + targetJid);
        // Without a target jid there is nothing to show, so the activity closes before any view is
        // bound.
        if (targetJid == null) {
            finish();
            return;
        } else {
            AppLogger.i("RequesterInfoActivity", "other situation");
            if (UserManager.getInstance().contactersContainsKey(targetJid))
                relation = 0;
            else
                relation = 1;
            // The local lookup uses the part of the jid before '@', e.g. "u1@host" is looked up as
            // "u1".
            currentUser = UserManager.getInstance().getUserInfoByName(targetJid.split("@")[0], false, false);
            if (currentUser == null) {
                // A miss posts a StringEvent, which onEventAsync handles by asking the server for
                // the user.
                EventBus.getDefault().post(new StringEvent(targetJid));
            }
        }


        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        titleBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RequesterInfoActivity.this.finish();
            }
        });

        avatarImg = (ImageView) findViewById(R.id.user_avatar_img);
        avatarBgImg = (ImageView) findViewById(R.id.avatar_background_txt);
        // The same layout params object is kept and mutated by onScroll to change the background
        // height.
        avatarLayoutParams = avatarBgImg.getLayoutParams();

        scrollView = (StretchScrollView) findViewById(R.id.stretch_scrollView);
        scrollView.setOnScrollListener(this);

        lineUnphone = (ImageView) findViewById(R.id.line_unphone);
        lineUnasimid = (ImageView) findViewById(R.id.line_unasimid);

        asimidLayout = (LinearLayout) findViewById(R.id.asimid_layout);
        telephoneLayout = (LinearLayout) findViewById(R.id.telephone_layout);
        veryInfoLayout = (LinearLayout) findViewById(R.id.very_info_layout);

        veriInfoTxt = (TextView) findViewById(R.id.very_info_txt);
        remarkNicknameTxt = (TextView) findViewById(R.id.nickname_remark_txt);
        nicknameTxt = (TextView) findViewById(R.id.user_nickname_txt);
        remarkTxt = (TextView) findViewById(R.id.user_remark_txt);

        allowJoinBtn = (Button) findViewById(R.id.allow_join_btn);
        rejectJoinBtn = (Button) findViewById(R.id.reject_join_btn);
        ignoreBtn = (Button) findViewById(R.id.ignore_btn);

        locationTxt = (TextView) findViewById(R.id.user_location_txt);
        cellphoneTxt = (TextView) findViewById(R.id.user_cellphone_txt);
        asimidTxt = (TextView) findViewById(R.id.user_asimid_txt);
        lineUndercellphone = (ImageView) findViewById(R.id.line_undercellphone);
        sexIcon = (ImageView) findViewById(R.id.sex_icon);
        modIcon = (ImageView) findViewById(R.id.mod_icon);

        // The id row is filled now when the user is known locally; refreshUI fills it again later.
        if (targetJid != null && currentUser != null && !StringUtils2.isEmptyString(currentUser.getAkeyId())) {
            asimidTxt.setText(currentUser.getAkeyId());
        }

        allowJoinBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each of the three buttons sends the same notice with a different action word;
                // the outcome comes back in onEventMainThread.
                sendVerifyAction(new NoticeMessage(notice, "allow"));
            }
        });

        rejectJoinBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendVerifyAction(new NoticeMessage(notice, "reject"));
            }
        });


        ignoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendVerifyAction(new NoticeMessage(notice, "ignore"));
            }
        });

        avatarImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // With no user loaded, a click does nothing. With a user, the full-size image
                // opens only when a thumbnail exists; otherwise a toast says no avatar is set. The
                // group name extra is passed on only when this activity received one.
                if (currentUser != null) {
                    i.putExtra("image_uri", currentUser.getHeadImgOrignal());
                    String groupName = RequesterInfoActivity.this.getIntent().getStringExtra("group_name_key");
                    if (groupName != null) {
                        i.putExtra("group_name_key", groupName);
                    }
                    if (null != targetJid && null != currentUser && null != currentUser.getHeadImgThumb()) {
                        i.setClass(context, ImageActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.enter_avatar_anim, R.anim.enter_avatar_auxiliary_ainm);
                    } else {
                        showToast(getString(R.string.not_set_avatar));
                    }
                }
            }
        });
        nicknameRemarkLayout = (LinearLayout) findViewById(R.id.nickname_remark_layout);
        nicknameRemarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent();
                i.setClass(context, UserInfoModActivity.class);
                i.putExtra("mod_type", 8);
                // Request code 8 routes the edited remark back to the case 8 branch of
                // onActivityResult, and a null remark is sent as an empty string. This relies on
                // currentUser being loaded already.
                i.putExtra("nicknameremark", (currentUser.getRemarkNickName() == null ? "" : currentUser.getRemarkNickName()));
                startActivityForResult(i, 8);
            }
        });

        remarkTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
        // When the local lookup missed, a second lookup runs through the handler and then sends
        // the avatar message, so refreshUI runs after currentUser is set. Otherwise the UI is
        // refreshed at once.
        if (currentUser == null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    currentUser = UserManager.getInstance().getUserByName(StringUtils2.getUserNameByJid(targetJid), true);
                    handler.sendEmptyMessage(avatarUpdateWhat);
                }
            });
        } else {
            refreshUI("update.avatar");
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled screens leave everything unchanged.
        if (Activity.RESULT_OK == resultCode) {
            switch (reqCode) {
                case 8:
                    String extraRemark = data.getStringExtra("nicknameremark");
                    // A null or empty remark becomes "". The task runs only when this differs from
                    // the stored remark, so saving an unchanged remark sends nothing.
                    String nicknameremark = StringUtils2.empty(extraRemark) ? "" : extraRemark;
                    if (nicknameremark != null && !nicknameremark.equals(currentUser.getRemarkNickName())) {
                        new SetRemarkNicknameTask(context, currentUser.getJID(), nicknameremark){
                            @Override
                            protected void onRemarkDone(Boolean result) {
                                // On success, the new remark is stored on the user, written to the
                                // database and broadcast so other screens refresh. On failure,
                                // only a toast is shown and the old remark stays.
                                if (!result) {
                                    RequesterInfoActivity.this.showToast(getString(R.string.nickname_remark_update_err));
                                } else {
                                    currentUser.setRemarkNickName(nicknameremark);
                                    UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(currentUser);
                                    AppContext.sendRefreshUserInfo(currentUser,"REQCODE_MOD_NICKNAMEREMARK");
                                }
                            }
                        }.execute();
                    }
                    break;
                case 50: {
                    String tips = data.getStringExtra("ver_tips_key");
                    // An empty tip string is turned into null before it goes out with the request.
                    if (tips == null || tips.length() == 0) {
                        tips = null;
                    }
                    long noticeId = NoticeManager.getInstance().newAddFriendRequestNotice(currentUser);
                    AppLogger.d("RequesterInfoActivity", "noticeId=" + noticeId);
                    // -1 means the notice row was not written, and then no subscription request is
                    // sent. The sent event is posted and the page closes either way.
                    if (-1 != noticeId) {
                        addSubscriber(tips, true);
                    } else {
                        AppLogger.d("RequesterInfoActivity", "The database did not write data");
                    }
                    EventBus.getDefault().post(new FriendRequestSentEvent());
                    finish();
                }
                break;
                case 51: {
                    String tips = data.getStringExtra("ver_tips_key");
                    AppLogger.i("RequesterInfoActivity", "presence tips :" + tips);
                    if (tips == null || tips.length() == 0) {
                        tips = null;
                    }
                    // Refreshes the existing notice's time and brings a hidden notice back to
                    // display. It then resends the request without the success toast.
                    NoticeManager.getInstance().updateTimeById(verifyNotice.getId(), TimeUtils.getCurDateStr());
                    if (verifyNotice.getDispStatus().equals("hide")) {
                        NoticeManager.getInstance().updateDispStatusById(verifyNotice.getId(), "display");
                    }
                    addSubscriber(tips, false);
                    EventBus.getDefault().post(new FriendRequestSentEvent());
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        actionFilter.addAction(Constants.ROSTER_PRESENCE_CHANGED);
        // Both receivers are registered on every resume. userChangedReceiver is removed again in
        // onPause, and userRemovedReceiver is removed only in onDestroy.
        registerReceiver(userChangedReceiver, actionFilter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ROSTER_DELETED);
        registerReceiver(userRemovedReceiver, intentFilter);
        updateModIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(userChangedReceiver);
    }

    private void addSubscriber(final String reason, final boolean showToast) {
        try {
            AppLogger.i("RequesterInfoActivity", "adduser tips:" + reason);
            // Any exception from the subscription request shows a failure toast. When showToast is
            // true, which is the new-request path, the notice created for this jid is also deleted
            // so a failed request leaves no notice behind.
            UserManager.getInstance().createSubscriber(targetJid, currentUser.getDisplayName(), reason);
            if (showToast)
                showToast(getResources().getString(R.string.add_new_user));
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getResources().getString(R.string.add_new_user_failure));
            if (showToast)
                NoticeManager.getInstance().delNoticeByWith(targetJid);
        }
    }

    private void updateModIcon() {
        // The mod icon is shown for the current user's own profile or for any target already in
        // the contacts, and hidden otherwise.
        if ((currentUser != null && UserManager.getInstance().getUserMe().getName().equals(currentUser.getName()))
                || (UserManager.getInstance().contactersContainsKey(targetJid)))
            modIcon.setVisibility(View.VISIBLE);
        else
            modIcon.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered; it is
            // logged so teardown continues.
            unregisterReceiver(userRemovedReceiver);
        } catch (IllegalArgumentException e) {
            AppLogger.w("RequesterInfoActivity", "userRemovedReceiver was not registered");
        }
        super.onDestroy();
    }

    private BroadcastReceiver userRemovedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.ROSTER_DELETED.equals(action)) {
                String user = intent.getStringExtra("aim_user");
                // Closes the page only when the deleted roster entry is the one being shown.
                if (user.equals(targetJid))
                    RequesterInfoActivity.this.finish();
            }
        }

    };

    private BroadcastReceiver userChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only presence changes replace currentUser, and only with the contacts copy of the
            // same user. A jid missing from the contacts drops the broadcast before any refresh. A
            // status update, or a change for another user, still falls through to the full refresh
            // below.
            if (intent.getAction().equals(Constants.ROSTER_PRESENCE_CHANGED)) {
                String jid = intent.getStringExtra("aim_user");
                AppLogger.d("RequesterInfoActivity", "modify user key,jid:" + jid);
                User user = UserManager.getInstance().getUserIncontacters(jid);
                if (user == null) {
                    AppLogger.w("RequesterInfoActivity", "receive some broadcast action,user is null,so return");
                    return;
                }
                if (currentUser != null && user.getName().equals(currentUser.getName())) {
                    currentUser = user;
                    AppLogger.i("RequesterInfoActivity", "update user info: " + user.getName());
                } else {
                    AppLogger.i("RequesterInfoActivity", "update other user info: " + user.getName());
                }
            }
            refreshUI(null);
            updateModIcon();
            showAvatar(currentUser);
            updatePhoneText(currentUser);
        }
    };

    private void showAvatar(User u) {
        AvatarImageManager.getInstance().displayUserAvatar(u, avatarImg);
    }

    private void updatePhoneText(User u) {
        // Reads currentUser rather than the argument. The number comes from the user name with the
        // contact name appended, e.g. number N and contact name C give "N (C)". It is shown only
        // when the user's show-phone flag is "on" or "true"; otherwise the hidden-number text
        // appears.
        String phoneNumber = "";
        if (currentUser != null) {
            phoneNumber = StringUtils2.getCellphoneByName(currentUser.getName());
            if (currentUser.getContactName() != null) {
                phoneNumber += " (" + currentUser.getContactName() + ")";
            }
        }
        if (currentUser != null && ("on".equals(currentUser.isShowPhoneNumber()) || "true".equals(currentUser.isShowPhoneNumber()))) {
            cellphoneTxt.setText(phoneNumber);
        } else {
            cellphoneTxt.setText(getResources().getString(R.string.hidephonenumber));
        }
    }

    protected void refreshUI(String modifyType) {

        if (currentUser != null && currentUser.getNickName() != null) {
            nicknameTxt.setText(currentUser.getDisplayNickName());
            nicknameTxt.setVisibility(View.VISIBLE);
            if (!StringUtils2.isEmptyString(currentUser.getRemarkNickName())) {
                remarkNicknameTxt.setText(currentUser.getRemarkNickName());
            }
        } else {
            nicknameTxt.setVisibility(View.GONE);
        }
        if (currentUser != null && !StringUtils2.isEmptyString(currentUser.getAkeyId())) {
            asimidTxt.setText(currentUser.getAkeyId());
        }
        // Picks the background by adding the configured number to the id of the first background
        // drawable, so the numbered backgrounds need consecutive resource ids.
        avatarBgImg.setImageResource(R.drawable.img_bg_01 + AppConfigManager.getInstance().getImgNumber());
        if (currentUser != null && currentUser.getGender() != null) {
            Drawable addicon1 = getResources().getDrawable(R.drawable.ic_male_white);
            addicon1.setBounds(0, 0, addicon1.getMinimumWidth(), addicon1.getMinimumHeight());
            Drawable addicon2 = getResources().getDrawable(R.drawable.ic_female_white);
            addicon2.setBounds(0, 0, addicon2.getMinimumWidth(), addicon2.getMinimumHeight());
            // Exactly "Male" gets the male icon and any other non-null gender gets the female
            // icon; a null gender hides the icon.
            if (currentUser.getGender().equals("Male"))
                sexIcon.setImageDrawable(addicon1);
            else
                sexIcon.setImageDrawable(addicon2);
        } else {
            sexIcon.setVisibility(View.GONE);
        }
        if (currentUser != null && !StringUtils2.isEmptyString(currentUser.getRemark())) {
            remarkTxt.setText(currentUser.getRemark());
        }

        if (currentUser != null && !StringUtils2.isEmptyString(currentUser.getRegion())) {
            locationTxt.setText(currentUser.getRegion());
        }
        String phoneNumber = "";
        if (currentUser != null) {
            phoneNumber = StringUtils2.getCellphoneByName(currentUser.getName());
            if (currentUser.getContactName() != null) {
                phoneNumber += " (" + currentUser.getContactName() + ")";
            }
        }
        // Phone text and avatar are refreshed only for the "update.avatar" request. Other callers,
        // such as userChangedReceiver, update them separately.
        if (modifyType != null && modifyType.equals("update.avatar")) {
            if (currentUser != null) {
                if ("on".equals(currentUser.isShowPhoneNumber()) || "true".equals(currentUser.isShowPhoneNumber())) {
                    cellphoneTxt.setText(phoneNumber);
                } else {
                    cellphoneTxt.setText(getResources().getString(R.string.hidephonenumber));
                }
            } else {
                cellphoneTxt.setText(getResources().getString(R.string.hidephonenumber));
            }
            showAvatar(currentUser);
        }

        // the verification text follows the first ':' of the notice content
        if (notice != null) {
            String tips = notice.getContent();
            if(tips != null && tips.contains(":")) {
                // E.g. content "req:hello" yields "hello", while in "req:" the colon is the last
                // character, so the no-info text is shown.
                int index = tips.indexOf(":");
                if (index < tips.length() - 1) {
                    veriInfoTxt.setText(tips.substring(index + 1));
                } else {
                    veriInfoTxt.setText(getString(R.string.nothing_veri_info));
                }
            } else {
                veriInfoTxt.setText(getString(R.string.nothing_veri_info));
            }

        }
        // This block runs last because for non-contacts it overrides values set above. It replaces
        // the phone with the hidden-number text and clears location and remark.
        if (relation == 0) {
            nicknameRemarkLayout.setVisibility(View.VISIBLE);
            lineUndercellphone.setVisibility(View.VISIBLE);
            lineUnphone.setVisibility(View.VISIBLE);
            lineUnasimid.setVisibility(View.VISIBLE);
            asimidLayout.setVisibility(View.VISIBLE);
            telephoneLayout.setVisibility(View.VISIBLE);
            modIcon.setVisibility(View.VISIBLE);
            sexIcon.setVisibility(View.VISIBLE);
            nicknameRemarkLayout.setVisibility(View.VISIBLE);

        } else {
            lineUndercellphone.setVisibility(View.GONE);
            lineUnphone.setVisibility(View.GONE);
            lineUnasimid.setVisibility(View.GONE);
            asimidLayout.setVisibility(View.GONE);
            telephoneLayout.setVisibility(View.GONE);
            modIcon.setVisibility(View.GONE);
            sexIcon.setVisibility(View.GONE);
            cellphoneTxt.setText(getResources().getString(R.string.hidephonenumber));
            locationTxt.setText("");
            remarkTxt.setText("");
            nicknameRemarkLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one before initData reads its extras, so the page
        // rebuilds for the new target and notice. The EventBus registration from onCreate is not
        // repeated.
        setIntent(intent);
        initData();
    }

    @Override
    public void onScroll(boolean isScrollDowmInfo) {
        // stretch the background image step by step while pulling down, restore it otherwise
        if (avatarBaseHeight == 0)
            avatarBaseHeight = avatarBgImg.getHeight();
        if (isScrollDowmInfo) {
            // Growth per call slows in steps. With a base of 600 px, the height goes 600, 620, …
            // 700, 720, then by 10 until it passes 800, then by 5 per call until 1920, where it
            // stops growing.
            if (avatarBgImg.getHeight() <= avatarBaseHeight + 100) {
                avatarLayoutParams.height = avatarBgImg.getHeight() + 20;
            } else if (avatarBgImg.getHeight() <= avatarBaseHeight + 200) {
                avatarLayoutParams.height = avatarBgImg.getHeight() + 10;
            } else if (avatarBgImg.getHeight() < 1920) {
                avatarLayoutParams.height = avatarBgImg.getHeight() + 5;
            }
            avatarBgImg.setLayoutParams(avatarLayoutParams);
        } else {
            // Any scroll that is not downward snaps the image back to the measured base height.
            avatarLayoutParams.height = avatarBaseHeight;
            avatarBgImg.setLayoutParams(avatarLayoutParams);
        }
    }

    /**
     * EventBus delivers onEventAsync methods on a background thread, so the server call does not
     * block the UI. A null result reposts the same event, which repeats the fetch. A hit sets
     * currentUser and hands the view refresh to the handler.
     */
    public void onEventAsync(StringEvent se) {
        User user = UserManager.getInstance().getOneStrangerFormServer(targetJid.split("@")[0]);
        AppLogger.i("RequesterInfoActivity", "test-log after get stranger ");
        if (user == null) {
            AppLogger.w("RequesterInfoActivity", "user info doesn't change.");
            EventBus.getDefault().post(new StringEvent(targetJid));
            return;
        }
        currentUser = user;
        handler.sendEmptyMessage(avatarUpdateWhat);
    }

    private void sendVerifyAction(NoticeMessage nm) {
        // Shows the progress dialog on the UI thread, then posts the notice with the chosen action
        // word for whichever subscriber processes it.
        runOnUiThread(() -> getIBaseActivity().showPGDialog(getString(R.string.please_wait)));
        EventBus.getDefault().post(new NoticeText(nm.notice, nm.text));
    }

    public void onEventMainThread(QuadStringEvent qse) {
        // Only the fourth field is read. "success" closes the page, any other non-empty text
        // becomes the toast message, and null or empty falls back to the generic network-error
        // text.
        String result = qse.fourth;
        if ("success".equals(result)) {
            finish();
        } else if (result != null && result.length() > 0) {
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, getString(R.string.net_err_op_failed), Toast.LENGTH_LONG).show();
        }
    }
}
