/*
 * Lists the user's groups in two sections, those the user owns or manages and those the user only
 * belongs to, each sorted by GroupNameComparator and headed by a label string. The purpose extra
 * decides what a tap does. It may return the chosen group name as the activity result, forward
 * content to that group, or, in broadcast mode, toggle the group in a shared selection kept by
 * UserManager and shown in a strip with a confirm button. refreshGroups reloads from GroupManager
 * and applies the search keyword; it runs on resume, on AUKEY_STATUS_UPDATE and REFRESH_GROUP_LIST
 * broadcasts while resumed, and on search input. A long press offers leaving the group, which
 * destroys it when the user is its owner.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.R;
import app.Constants;
import ak.im.listener.ContactSelectionListener;
import ak.im.listener.UserSelectionCallback;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.IMMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.ActivityProgressTask;
import ak.im.task.CreateGroupTask;
import app.im.ui.view.GroupListAdapter;
import app.im.ui.view.HorizontalListView;
import app.im.ui.view.SelectedUserAdapter;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.GroupNameComparator;
import ak.rx.SafeObserver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class GroupListActivity extends SwipeBackActivity
{
    private ListView groupList;
    private View searchHeader;
    private GroupListAdapter groupAdapter;
    private Context context;
    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    private ImageButton createGroupButton;
    /**
     * Set by the latest long press, together with selectedGroup, and read later by the dialog's
     * item handler.
     */
    private boolean isOwnerSelected;
    private Group selectedGroup;
    private TextView confirmButton;
    /**
     * Taken from the intent's purpose extra. When it is absent it stays null, and a tap then falls
     * through to the default branch of the click handler.
     */
    private String purpose;
    private LinearLayout noGroupsLayout = null;
    /**
     * Replaced on each refreshGroups call and filtered in place there. It is empty until the first
     * refresh, so the adapter starts with no rows.
     */
    private ArrayList<Group> groups = new ArrayList<>();
    private TextView titleBackButton = null;
    private TextView searchText = null;

    private SelectedUserAdapter selectedUserAdapter = null;
    private HorizontalListView selectedUserList = null;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts refresh the list only
     * while the activity is in the foreground.
     */
    private BroadcastReceiver groupChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGroups();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupslist);
        context = this;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (noGroupsLayout != null) {
            AppLogger.d(GroupListActivity.class.getSimpleName(), "noGroupsLayout visibility:"
                    + (noGroupsLayout.getVisibility() == View.VISIBLE) + ",noGroupsLayout.getVisibility():" + noGroupsLayout.getVisibility());
        }
        if (groupList != null) {
            AppLogger.d(GroupListActivity.class.getSimpleName(), "groupList visibility:"
                    + (groupList.getVisibility() == View.VISIBLE) + ",groupList.getVisibility():" + groupList.getVisibility());
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        filter.addAction(Constants.REFRESH_GROUP_LIST);
        registerReceiver(groupChangeReceiver, filter);
        refreshGroups();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(groupChangeReceiver);
    }


    /**
     * Set only in broadcast mode; onDestroy removes it from UserManager's listeners.
     */
    ContactSelectionListener userSelectListener;

    @Override
    protected void onDestroy() {
        if (userSelectListener != null) {
            UserManager.getInstance().unregisterUserSelectListener(userSelectListener);
        }
        super.onDestroy();
    }

    /**
     * Search filter, written when Enter is pressed and on throttled text changes; null or empty
     * shows every group.
     */
    String keyword;

    /**
     * Reloads all groups, drops those whose nickname lacks the keyword and refreshes the list.
     */
    private void refreshGroups() {
        // Records whether the keyword removed any group, so an empty result can report that
        // nothing matched rather than that no groups exist.
        boolean needOmit = false;
        groups = GroupManager.getInstance().getAllGroup();
        if (!TextUtils.isEmpty(keyword)) {
            // Iterator.remove drops groups during the loop. The test is a case-sensitive substring
            // match: keyword "ab" keeps "Labs" but drops "ABC".
            for (Iterator<Group> it = groups.iterator(); it.hasNext(); ) {
                Group g = it.next();
                String gpNick = g.getNickName();
                if (gpNick.contains(keyword))
                    continue;
                needOmit = true;
                it.remove();
            }
        }
        if (!groups.isEmpty()) {
            groupAdapter.refreshList(buildGroupSections(groups));
            noGroupsLayout.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
        } else {
            noGroupsLayout.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.GONE);
            if (needOmit)
                emptyText.setText(getString(R.string.not_find_specified_nickname_s_group, keyword));
            else
                emptyText.setText(getString(R.string.no_group_tips));
            AppLogger.i(GroupListActivity.class.getSimpleName(), "groupList is empty.");
        }
        // Title colours are reapplied on every refresh, which is how the AUKEY_STATUS_UPDATE
        // broadcast reaches the title bar.
        updateTitleBar();
    }

    /**
     * Flattens groups into adapter rows: each section is a header string followed by its sorted
     * Group objects, owned or managed groups first. A section with no groups gets no header.
     * Example: two owned groups and one joined group give five rows: header, owned, owned, header,
     * joined.
     */
    private ArrayList<Object> buildGroupSections(ArrayList<Group> groups) {
        GroupNameComparator comparator = new GroupNameComparator();
        String userId = AppConfigManager.getInstance().getUsername();
        ArrayList<Group> createdGroups = null;
        ArrayList<Group> invitedGroups = null;
        for (Group g : groups) {
            // Checked against the current username, so groups the user manages share the first
            // section with groups the user owns.
            if (g.isOwnerOrManager(userId)) {
                if (createdGroups == null)
                    createdGroups = new ArrayList<>();
                createdGroups.add(g);
            } else {
                if (invitedGroups == null)
                    invitedGroups = new ArrayList<>();
                invitedGroups.add(g);
            }
        }
        // Capacity is the group count plus the two possible headers.
        ArrayList<Object> list = new ArrayList<>(groups.size() + 2);
        if (createdGroups != null) {
            Collections.sort(createdGroups, comparator);
            list.add(getString(R.string.contacts_groups_own));
            list.addAll(createdGroups);
        }
        if (invitedGroups != null) {
            Collections.sort(invitedGroups, comparator);
            list.add(getString(R.string.contacts_groups_in));
            list.addAll(invitedGroups);
        }
        return list;
    }


    /**
     * Looks up the header and the create button on every call, and picks their backgrounds from
     * isSecurity().
     */
    private void updateTitleBar() {
        View headView = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
            findViewById(R.id.create_group_btn).setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
            findViewById(R.id.create_group_btn).setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        // A missing intent leaves purpose null.
        if (intent != null) {
            purpose = intent.getStringExtra("purpose");
        }
        noGroupsLayout = (LinearLayout) findViewById(R.id.no_groups_layout);
        emptyText = findViewById(R.id.tv_empty);
        noGroupsLayout.setBackgroundColor(getResources().getColor(R.color.white6));
        titleBackButton = findViewById(R.id.title_back_btn);
        // Back tells the caller that no group was chosen, through RESULT_CANCELED.
        titleBackButton.setOnClickListener((View v) -> {
            GroupListActivity.this.finish();
            GroupListActivity.this.setResult(RESULT_CANCELED);
        });
        // One listener serves all rows; the tapped row's Group is read from the tag on its
        // group_name view.
        itemClickListener = new View.OnClickListener() {
            Group group;

            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                // Get the group from layout
                group = (Group) v.findViewById(R.id.group_name).getTag();
                String type = getIntent().getStringExtra("message_type");
                Intent data = new Intent();
                // The card-sending purposes return the full group name, the part before the first
                // '@' under ucg-n, and the chat kind "group". For example, "g1@x" gives ucg-n
                // "g1".
                if ("select_a_target_send_card".equals(purpose) || "send_card_select_a_target".equals(purpose)) {
                    data.putExtra("aim_group", group.getName());
                    data.putExtra("ucg-n", group.getName().split("@")[0]);
                    data.putExtra("select_a_chat", "group");
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }
                // Broadcast mode keeps the activity open. The tap flips the group's selected state
                // in the adapter and passes the new state to every registered selection listener.
                if ("broadcast".equals(purpose)) {
                    boolean selected = groupAdapter.switchSelectedState(group);
                    notifyUserSelectChanged(group, selected);
                    return;
                }

                // Forwarding or outside sending applies the group's speaking rules. When
                // isOnlyOwnerVoice() is true, only an owner or manager may pick the group. An
                // audio-only group accepts only the "audio" message type. A refused pick shows a
                // toast and keeps the activity open.
                if (getIntent().getBooleanExtra("message_forwarding", false) || "outside_send".equals(purpose)) {//Select a group to send message in outside activity
                    if (group.isOnlyOwnerVoice()) {
                        AppLogger.i(GroupListActivity.class.getSimpleName(), "group owner is:" + group.getOwner()
                                + ",is owner:" + group.isOwner(AppConfigManager.getInstance().getUsername()));
                        if (group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                            if (group.isOnlyAudio()) {
                                if ("audio".equals(type)) {
                                    data.putExtra("aim_group", group.getName());
                                    setResult(RESULT_OK, data);
                                    finish();
                                } else {
                                    GroupListActivity.this.showToast(
                                            GroupListActivity.this.getString(R.string.group_audio_select_mode));
                                }
                            } else {
                                data.putExtra("aim_group", group.getName());
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        } else {
                            GroupListActivity.this.showToast(
                                    GroupListActivity.this.getString(R.string.group_banned_select_mode));
                        }
                    } else {
                        if (group.isOnlyAudio()) {
                            if ("audio".equals(type)) {
                                data.putExtra("aim_group", group.getName());
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                GroupListActivity.this.showToast(
                                        GroupListActivity.this.getString(R.string.group_audio_select_mode));
                            }
                        } else {
                            data.putExtra("aim_group", group.getName());
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                    IMMessage.ArticleMsgInfo transmitArticleInfo = getIntent().getParcelableExtra("a-m-k");
                    AkeyChatUtils.doTransmitArticle(transmitArticleInfo, group.getName(), GroupListActivity.this, "group");
                    AKApplication.finishUserSelectActivity();
                    finish();
                } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                    ChatMessage message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
                    AkeyChatUtils.doTransmitMsg(message, group.getName(),
                            GroupListActivity.this, "group", false);
                    AKApplication.finishUserSelectActivity();
                    finish();
                } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                    java.util.List<ChatMessage> messageArrayList = MessageManager.getInstance().getWaitingForTransmit();
                    AkeyChatUtils.doTransmitMessages(messageArrayList, group.getName(), getIBaseActivity(), "group");
                } else {
                    Intent d = new Intent();
                    d.putExtra("aim_group", group.getName());
                    setResult(RESULT_OK, d);
                    finish();
                }
            }
        };

        // Broadcast mode builds no long-press listener, so the adapter receives null.
        if (!"broadcast".equals(purpose)) {
            itemLongClickListener = new View.OnLongClickListener() {

                @SuppressWarnings("unchecked")
                @Override
                public boolean onLongClick(View v) {

                    // A row without a Group tag returns false, which leaves the long press
                    // unconsumed.
                    selectedGroup = ((Group) v.findViewById(R.id.group_name).getTag());
                    if (selectedGroup == null) {
                        AppLogger.w(GroupListActivity.class.getSimpleName(), "owner is null");
                        return false;
                    }
                    isOwnerSelected = selectedGroup.isOwner(AppConfigManager.getInstance().getUsername());

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The single item leaves the group. The owner hides the group's messages and
                    // destroys the group; anyone else quits and passes the result to
                    // handleExitGroupResult. Each path runs in an ActivityProgressTask with its
                    // own progress text.
                    builder.setItems(new String[]{context.getResources().getString(R.string.exit_group_btn)}, (and, i) -> {
                        AppLogger.i(GroupListActivity.class.getSimpleName(), "onlongclick");
                        if (isOwnerSelected) {
                            new ActivityProgressTask(() -> {
                                MessageManager.getInstance().hideAllMessagesByGroup(selectedGroup.getName());
                                GroupManager.getInstance().destroyOneGroup(selectedGroup.getName());
                            }, R.string.desing_group, true, getIBaseActivity()).
                                    execute("des-group");

                        } else {
                            new ActivityProgressTask(() -> {
                                String userList = null;
                                // A failed quit is only printed, and handleExitGroupResult then
                                // receives a null userList.
                                try {
                                    userList = GroupManager.getInstance().quitFromExistGroup(selectedGroup.getName());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                GroupManager.getInstance().handleExitGroupResult(selectedGroup, userList);
                            }, R.string.quiting_group, true, getIBaseActivity()).
                                    execute("quit-group");

                        }
                    });
                    AlertDialog alterDialog = builder.create();
                    alterDialog.setCancelable(true);
                    alterDialog.setCanceledOnTouchOutside(true);
                    alterDialog.show();
                    return true;
                }
            };
        }
        createGroupButton = (ImageButton) findViewById(R.id.create_group_btn);
        // The create button shows only for the normal_group_list_preview purpose when the
        // message_forwarding extra is not set.
        if (!getIntent().getBooleanExtra("message_forwarding", false)
                && "normal_group_list_preview".equals(purpose)
                && !"broadcast".equals(purpose)) {
            createGroupButton.setVisibility(View.VISIBLE);
            createGroupButton.setOnClickListener(v -> {
                Intent createGroupIntent = new Intent();
                createGroupIntent.setClass(context, UserListActivity.class);
                createGroupIntent.putExtra("purpose", "create_group");
                // Request code 20 is matched in onActivityResult, which creates a group from the
                // returned user list.
                startActivityForResult(createGroupIntent, 20);
            });
        } else {
            createGroupButton.setVisibility(View.GONE);
        }

        groupList = (ListView) findViewById(R.id.groups_list);

        searchHeader = LayoutInflater.from(context).inflate(R.layout.search_header, null);
        // Only the preview list gets the search header. Tapping it opens the separate group search
        // screen instead of filtering here.
        if ("normal_group_list_preview".equals(purpose)) {
            groupList.addHeaderView(searchHeader);
            searchText = searchHeader.findViewById(R.id.search_txt);
            searchText.setHint(getString(R.string.search_group));
            searchText.setOnClickListener(v -> {
                AkeyChatUtils.startSearchActivity(GroupListActivity.this, "group_search");
            });
            searchHeader.findViewById(R.id.search_view).setOnClickListener(v -> {
                AkeyChatUtils.startSearchActivity(GroupListActivity.this, "group_search");
            });

        }

        if ("broadcast".equals(purpose)) {
            // Broadcast mode passes (short) 1 to the adapter and wires up the selection strip and
            // the confirm button.
            groupAdapter = new GroupListAdapter(context, buildGroupSections(groups), (short) 1);
            selectedUserList = (HorizontalListView) findViewById(R.id.selected_user_list);
            confirmButton = (TextView) findViewById(R.id.confirm_btn);
            confirmButton.setOnClickListener(view -> {
                Intent data = new Intent();
                // Returns the JIDs of everything the strip's adapter holds.
                data.putExtra("aim_user_list", selectedUserAdapter.getSelectedJids());
                setResult(RESULT_OK, data);
                finish();
                // Zero animation ids turn off the closing transition.
                overridePendingTransition(0, 0);
            });

            findViewById(R.id.view_select_targets).setVisibility(View.VISIBLE);
            // The strip is backed by UserManager's shared selected list.
            selectedUserAdapter = new SelectedUserAdapter(GroupListActivity.this, UserManager.getInstance().getSelectedUserList());
            selectedUserList.setAdapter(selectedUserAdapter);
            updateConfirmButton();

            // Registered with UserManager, so a selection change reported by any listener also
            // redraws the strip. It is removed in onDestroy.
            userSelectListener = new UserSelectionCallback(GroupListActivity.this) {
                @Override
                public void callback(Object tag, boolean selected) {
                    super.callback(tag, selected);
                    selectedUserAdapter.notifyDataSetChanged();
                }
            };
            UserManager.getInstance().registerUserSelectListener(userSelectListener);

            // For a Group tag, its state is switched in the adapter and the new state is reported.
            // Any other tag is reported as not selected.
            selectedUserList.setOnItemClickListener((adapterView, view, i, l) -> {
                Object tag = view.findViewById(R.id.avatar_img).getTag();
                boolean selected = tag instanceof Group ? groupAdapter.switchSelectedState((Group) tag) : false;
                notifyUserSelectChanged(tag, selected);
            });
        } else {
            groupAdapter = new GroupListAdapter(context, buildGroupSections(groups));
        }

        groupAdapter.setOnClickListener(itemClickListener);
        groupAdapter.setOnLongClickListener(itemLongClickListener);
        groupList.setAdapter(groupAdapter);

        final EditText et = (EditText) findViewById(R.id.et_search);
        // Enter applies the trimmed text at once. Returning false lets the key still reach the
        // field.
        et.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                keyword = et.getText().toString().trim();
                refreshGroups();
            }
            return false;
        });

        // Typing refreshes at most once per 300 ms, using the last text in each window.
        // throttleLast emits on a background scheduler, so observeOn moves the work to the main
        // thread before views are touched. Unlike the Enter path, this path does not trim.
        // textChanges also emits the current text on subscribe, so a first refresh follows shortly
        // after setup.
        RxTextView.textChanges(et).throttleLast(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<CharSequence>() {
            @Override
            public void onNext(CharSequence s) {
                if (s == null)
                    keyword = null;
                else
                    keyword = s.toString();
                refreshGroups();

            }
        });
    }

    TextView emptyText;

    /**
     * Tells every listener UserManager holds, then recounts the confirm button.
     */
    private void notifyUserSelectChanged(Object obj, boolean selected) {
        for (ContactSelectionListener l : UserManager.getInstance().getUserSelectListeners()) {
            l.callback(obj, selected);
        }
        updateConfirmButton();
    }

    /**
     * Reads the strip's adapter and the confirm button, which are set only in broadcast mode.
     * Example: three selected items show confirm_x formatted with 3 and enable the button. Zero
     * shows the plain label and dims the button to 0.7 alpha, unless purpose is create_group,
     * which keeps it enabled.
     */
    private void updateConfirmButton() {
        int c = selectedUserAdapter.getCount();
        if (c > 0) {
            confirmButton.setText(String.format(getString(R.string.confirm_x), c));
        } else {
            confirmButton.setText(getResources().getString(R.string.confirm));
        }
        if ("create_group".equals(purpose)) {
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1f);
        } else if (c == 0) {
            confirmButton.setClickable(false);
            confirmButton.setAlpha(0.7f);
        } else {
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1f);
        }
        selectedUserAdapter.notifyDataSetChanged();
        groupAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 20 from the create button is handled; its returned user list starts a
        // CreateGroupTask.
        if (resultCode == RESULT_OK) {
            if (requestCode == 20) {
                ArrayList<String> userList = data.getStringArrayListExtra("aim_user_list");
                new CreateGroupTask(getIBaseActivity(), userList, null, false).execute("CreateGroup");
            }
        }
    }

}
