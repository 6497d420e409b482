/*
 * Shows the user search results from UserSearchResult's list and lets the user send a friend
 * request from a row. A row's add button checks the XMPP roster, then opens TipsInputActivity with
 * request code 50 for a new target or 51 when the roster already has a "to" subscription.
 * onActivityResult reads the entered tips, creates or refreshes a Notice through NoticeManager,
 * and runs AddFriendTask off the main thread to subscribe. selectedUser carries the target from
 * the click to the result, and the screen closes after the task, on a failed notice write, or on a
 * FriendRequestSentEvent.
 */
package ak.im.ui.activity;

import ak.event.FriendRequestSentEvent;
import app.Constants;
import app.R;
import app.im.module.Notice;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.TimeUtils;
import app.chat.utils.AppLogger;
import ak.handler.UserSearchResult;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public class DisplaySearchInfoActivity extends SwipeBackActivity {

    private ListView userListView;
    /**
     * Both the adapter and the own-account removal in initViews work on this one reference, so
     * removals here show in the list.
     */
    private List<UserSearchResult> userList;
    private TextView backButton;
    /**
     * Set by a row's add button and read in onActivityResult; if it is null there,
     * resolveSelectedUser falls back to matching the returned JID.
     */
    private User selectedUser;
    private SearchResultAdapter adapter;
    /**
     * Holds the single existing notice for the target when onActivityResult reuses one instead of
     * creating a new one.
     */
    private Notice notice = null;
    /**
     * Set only inside sendFriendRequest's roster scan and reset in the pending branch, so each
     * click starts from false.
     */
    private boolean hasPendingRequest = false;
    private static String TAG = "DisplaySearchInfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before any content is set, as the window requires for feature flags.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_search_user_layout);
        // Registered so onEventMainThread can close the screen once a request is sent;
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
        initViews();
    }

    protected void initViews() {
        backButton = (TextView) findViewById(R.id.title_back_display_btn);
        userListView = (ListView) findViewById(R.id.list_display_user_list);
        // A transparent selector removes the list's pressed highlight; rows handle their own
        // clicks.
        userListView.setSelector(new ColorDrawable(0));
        userList = UserSearchResult.getInstance().getList();

        // Drops the signed-in account from the results so the user is not offered themselves as a
        // friend.
        for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i).getUser().getJID().equals(UserManager.getInstance().getUserMe().getJID())) {
                userList.remove(i);
            }
        }

        adapter = new SearchResultAdapter(this, userList);
        userListView.setAdapter(adapter);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Back returns RESULT_CANCELED with an empty intent to the caller.
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row each time the screen comes back, so getView re-runs its contact check
        // and remark-name lookup.
        adapter.notifyDataSetChanged();
        updateTitleStyle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void updateTitleStyle() {
        View head = findViewById(R.id.main_head_display);
        // The header and back button use the sec palette only when AKeyManager reports
        // "running_switch_on"; any other value, null included, takes the unsec palette.
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled tips entry leaves all state unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        String tips;
        String jid;
        User user;
        List<Notice> noticeList;
        switch (requestCode) {
            // Code 50: the roster scan found no pending "to" subscription for the target.
            case 50:
                tips = data.getStringExtra("ver_tips_key");
                // The target comes from selectedUser, which was set when the add button was
                // clicked; after recreation it is looked up by the returned JID.
                jid = data.getStringExtra("aim_user");
                AppLogger.d(TAG, "modify user key,jid:" + jid);
                user = resolveSelectedUser(jid);
                if (user == null) {
                    break;
                }
                // An empty tips string becomes null before it reaches createSubscriber.
                if (tips == null || tips.length() == 0) {
                    tips = null;
                }
                noticeList = NoticeManager.getInstance().getNoticeByWith(user.getJID());
                // Exactly one notice for this JID is reused; zero or several lead to a new
                // add-friend notice, so two old notices still produce a third.
                if (noticeList == null || noticeList.size() != 1) {
                    // A return of -1 means the notice was not stored; the screen closes without
                    // subscribing.
                    if (NoticeManager.getInstance().newAddFriendRequestNotice(user) != -1) {
                        startAddFriend(user, tips, true, this);
                    } else {
                        AppLogger.d(TAG, "The database did not write data");
                        finish();
                    }
                } else {
                    notice = noticeList.get(0);
                    // Refreshes the reused notice's time to now and unhides it so it appears in
                    // the notice list again.
                    NoticeManager.getInstance().updateNoticeById(notice.getId(), TimeUtils.getCurDateStr());
                    if (notice.getDispStatus().equals("hide")) {
                        NoticeManager.getInstance().updateDispStatusById(notice.getId(), "display");
                    }
                    // hasNotice is false here, so AddFriendTask returns null and shows no toast
                    // before finishing.
                    startAddFriend(user, tips, false, this);
                }
                break;
            // Code 51: the roster already held a "to" entry for the target; unlike code 50, only
            // zero existing notices create a new one.
            case 51:
                tips = data.getStringExtra("ver_tips_key");
                jid = data.getStringExtra("aim_user");
                AppLogger.d(TAG, "modify user key,jid:" + jid);
                user = resolveSelectedUser(jid);
                if (user == null) {
                    break;
                }
                if (tips == null || tips.length() == 0) {
                    tips = null;
                }
                noticeList = NoticeManager.getInstance().getNoticeByWith(user.getJID());
                if (noticeList == null || noticeList.size() != 1) {
                    // With two or more notices for the JID nothing is written and no request is
                    // sent.
                    if (noticeList == null || noticeList.size() == 0) {
                        if (NoticeManager.getInstance().newAddFriendRequestNotice(user) != -1) {
                            startAddFriend(user, tips, true, this);
                        } else {
                            AppLogger.d(TAG, "The database did not write data");
                            finish();
                        }
                    }
                } else {
                    notice = noticeList.get(0);
                    NoticeManager.getInstance().updateNoticeById(notice.getId(), TimeUtils.getCurDateStr());
                    if (notice.getDispStatus().equals("hide")) {
                        NoticeManager.getInstance().updateDispStatusById(notice.getId(), "display");
                    }
                    startAddFriend(user, tips, false, this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the shared thread pool so it does not queue behind other AsyncTasks on the serial
     * executor.
     */
    private void startAddFriend(User user, String tips, boolean hasNotice, Activity activity) {
        new AddFriendTask(user, tips, hasNotice, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Prefers the user picked in this instance; otherwise returns the result row whose JID
     * matches, or null when jid or the list is null or nothing matches.
     */
    private User resolveSelectedUser(String jid) {
        if (selectedUser != null) {
            return selectedUser;
        }
        if (jid != null && userList != null) {
            for (UserSearchResult result : userList) {
                if (jid.equals(result.getUser().getJID())) {
                    return result.getUser();
                }
            }
        }
        return null;
    }


    /**
     * Binds each UserSearchResult to a row showing a name, the searched number, and either an add
     * button, a disabled "added" button or a requested label.
     */
    public class SearchResultAdapter extends BaseAdapter {

        private Context context;
        private List<UserSearchResult> users;
        /**
         * These widget fields are overwritten on each getView call and point only at the most
         * recently built row.
         */
        private LinearLayout itemLayout;
        private TextView nameText;
        private TextView thumbText;
        private Button actionButton;
        private TextView requestedText;

        public SearchResultAdapter(Context context, List<UserSearchResult> users) {
            super();
            this.context = context;
            this.users = users;
        }

        @Override
        public int getCount() {
            // A null list shows as empty instead of failing.
            return users == null ? 0 : users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call rather than reusing convertView, which is why the
         * ViewHolder lint warning is suppressed.
         */
        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final UserSearchResult result = users.get(position);

            convertView = LayoutInflater.from(context).inflate(R.layout.list_display_item, null);// 加载布局文件
            itemLayout = (LinearLayout) convertView.findViewById(R.id.item_display_user);
            nameText = (TextView) convertView.findViewById(R.id.text_item_display);
            thumbText = (TextView) convertView.findViewById(R.id.text_item_display_thumb);
            actionButton = (Button) convertView.findViewById(R.id.btn_item_display);
            requestedText = (TextView) convertView.findViewById(R.id.had_request_txt);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    // Stored on the activity so onActivityResult can find the target after
                    // TipsInputActivity returns.
                    selectedUser = result.getUser();
                    sendFriendRequest(selectedUser);
                }
            });

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemView) {
                    Intent intent = new Intent();
                    // Opens the profile by JID under the same "aim_user" key that
                    // TipsInputActivity receives and returns.
                    intent.putExtra("aim_user", result.getUser().getJID());
                    intent.setClass(DisplaySearchInfoActivity.this, UserInfoActivity.class);
                    startActivity(intent);
                }
            });

            nameText.setText(result.getUser().getDisplayName());// 向TextView中插入数据
            // Existing contacts get a disabled "added" button, and a non-empty remark nickname
            // replaces the display name.
            if (UserManager.getInstance().contactersContainsKey(result.getUser().getJID())) {
                actionButton.setText(getString(R.string.have_added));
                actionButton.setEnabled(false);
                actionButton.setTextColor(getResources().getColor(R.color.lightgray));
                actionButton.setBackgroundColor(getResources().getColor(R.color.white4));
                User u = UserManager.getInstance().getUserIncontacters(result.getUser().getJID());
                if (u.getRemarkNickName() != null && !u.getRemarkNickName().isEmpty()) {
                    AppLogger.d(TAG, "remarkNickName :" + u.getRemarkNickName() + " ,user info :" + u.toString());
                    nameText.setText(u.getRemarkNickName());
                }
            }
            // The second line labels the number by how the search matched: an ID search or a
            // mobile number.
            if (result.isAsimIdSearch()) {
                thumbText.setText(getString(R.string.asimid_t) + " " + result.getNum());
            } else {
                thumbText.setText(getString(R.string.mobile_number) + " " + result.getNum());
            }
            // For non-contacts, a getContacFriend value equal to CONTACT_USERS_TITLE hides the
            // button and shows the requested label; any other value resets the row to an enabled
            // add button.
            if (!UserManager.getInstance().contactersContainsKey(result.getUser().getJID())) {
                if (Constants.CONTACT_USERS_TITLE.equals(result.getUser().getContacFriend())) {
                    requestedText.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);
                } else {
                    actionButton.setText(getString(R.string.add));
                    actionButton.setEnabled(true);
                    actionButton.setTextColor(getResources().getColor(R.color.white));
                    actionButton.setBackgroundResource(R.drawable.btn_positive_selector);
                    actionButton.setVisibility(View.VISIBLE);
                    requestedText.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Does nothing without a roster. For a matching entry, "both" means already friends, so
         * rows are rebound and no request starts; "to" marks a pending request and opens tips
         * entry with code 51; no match or any other type uses code 50.
         */
        private void sendFriendRequest(User selectedUser) {
            Roster roster = ConnectionManager.Companion.getInstance().getRoster();
            if (roster == null) {
                return;
            }
            Collection<RosterEntry> entries = roster.getEntries();
            for (RosterEntry entry : entries) {
                AppLogger.i(TAG, "init roster entry:" + entry.getJid() + ", item status is " + entry.getType() + ", item type is " + entry.getType());
                if (!selectedUser.getJID().equals(entry.getUser())) {
                    continue;
                }

                if (RosterPacket.ItemType.both.equals(entry.getType())) {
                    AppLogger.d(TAG, "user had your friend");
                    adapter.notifyDataSetChanged();
                    return;
                }

                if (RosterPacket.ItemType.to.equals(entry.getType())) {
                    hasPendingRequest = true;
                    break;
                }
            }

            if (hasPendingRequest) {
                AppLogger.e(TAG, "you have waited for the user " + selectedUser.getJID() + " confirm, do not try to add it again.");
                // Cleared before starting the activity so the flag never carries over to the next
                // click.
                hasPendingRequest = false;
                Intent intent = new Intent();
                intent.setClass(context, TipsInputActivity.class);
                intent.putExtra("aim_user", selectedUser.getJID());
                startActivityForResult(intent, 51);
            } else {
                AppLogger.d(TAG, "add friend request for new user " + selectedUser.getJID());
                Intent intent = new Intent();
                intent.setClass(context, TipsInputActivity.class);
                intent.putExtra("aim_user", selectedUser.getJID());
                startActivityForResult(intent, 50);
            }
        }

    }

    /**
     * 未知用户请求添加好友
     */
    public class AddFriendTask extends AsyncTask<Void, Void, Boolean> {
        private User user;
        private String tips;
        private boolean hasNotice;
        private ProgressDialog progressDialog;
        /**
         * Finished in onPostExecute after every run, whatever the outcome.
         */
        private Activity activity;

        public AddFriendTask(User user, String tips, boolean hasNotice, Activity activity) {
            super();
            this.user = user;
            this.tips = tips;
            this.hasNotice = hasNotice;
            this.activity = activity;
        }

        /**
         * A non-cancelable spinner blocks the screen until the subscription call returns.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        /**
         * Returns true after subscribing when a new notice was written (hasNotice), null after
         * subscribing when an existing notice was reused, and false if createSubscriber throws.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                UserManager.getInstance().createSubscriber(user.getJID(), user.getDisplayName(), tips);
                if (hasNotice) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (hasNotice) {
                NoticeManager.getInstance().delNoticeByWith(user.getJID());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A null result shows no toast; true and false show the success and failure messages.
            if (result != null) {
                if (result) {
                    showToast(getResources().getString(R.string.add_new_user));
                } else if (!result) {
                    showToast(getResources().getString(R.string.add_new_user_failure));
                }
            }
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * EventBus delivers this on the main thread; any sent request closes this screen.
     */
    public void onEventMainThread(FriendRequestSentEvent event) {
        finish();
    }
}
