/*
 * A contact picker whose behaviour is set by the "purpose" intent extra: it lists friends or group
 * members, lets the user toggle selections kept in UserManager's shared selected-user list, and on
 * confirm forwards messages, creates a group, starts or extends a VoIP conference, transfers group
 * ownership or returns the chosen JIDs as an activity result. refreshList rebuilds userList for
 * the purpose, filters it by search text and installs a fresh ContactAdapter; sortAndRefresh then
 * sorts a copy on a computation thread and pushes it to that adapter on the main thread. Selection
 * changes go through userSelectListener, which keeps the confirm button in step. Broadcasts while
 * resumed and EventBus events trigger refreshes, transfer results or finishing, and onDestroy
 * unregisters everything and empties the shared selection.
 */
package ak.im.ui.activity;

import ak.event.GroupEvent;
import ak.event.GroupEventInfo;
import ak.event.LabelValuePair;
import ak.event.NamedValuePair;
import ak.event.ToastEvent;
import app.Constants;
import app.R;
import ak.im.listener.ContactSelectionListener;
import ak.im.listener.UserClickListener;
import ak.im.listener.UserSelectionCallback;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.ThreeTeeCall;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.CreateGroupTask;
import app.im.ui.view.ContactAdapter;
import app.im.ui.view.HorizontalListView;
import app.im.ui.view.SelectedUserAdapter;
import app.im.ui.view.SideBar;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.OrgNodeComparator;
import app.chat.utils.StringUtils2;
import ak.rx.SafeObserver;
import app.view.AKAlertDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.app.CallParty;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Items in both lists may be User or GroupUser, so nearly every handler resolves a User with
 * instanceof checks before reading names or JIDs.
 */
public class UserListActivity extends SwipeBackActivity
{
    private LinearLayout ensureBtnLayout = null;
    private TextView titleBackBtn = null;
    private TextView alphabeticTxt = null;
    private TextView confirmBtn = null;
    private ListView contactsList = null;
    private ContactAdapter contactsAdapter = null;
    private HorizontalListView selectedUserList = null;
    private SelectedUserAdapter selectedAdapter = null;
    /**
     * The working list the adapter is built from; refreshList clears and refills it for the
     * current purpose, then drops entries that don't match searchText. It mixes User and GroupUser
     * objects and is set to null in onDestroy.
     */
    private List<Object> userList = new ArrayList<>();
    private SideBar sideBar = null;
    /**
     * Read from the select_a_group_from_more extra. With create_group it shows the address-book
     * entry, and in the default confirm branch it makes confirm create a group instead of
     * returning the selected JIDs.
     */
    private boolean selectGroupFromMore = false;
    /**
     * Chooses which list is loaded, which buttons show, what item taps and confirm do, and how
     * activity results are handled; null loads the full friend list.
     */
    private String purpose;
    private LinearLayout noContactsLayout;
    /**
     * Each click or text observer is kept in a field so onDestroy can dispose it.
     */
    private SafeObserver confirmObserver;
    private SafeObserver<Object> otherObserver;
    private SafeObserver addressObserver;
    private SafeObserver<CharSequence> searchObserver;
    /**
     * Replaced on every sortAndRefresh; a still-running earlier sort is disposed first so its
     * stale result can't overwrite a newer list.
     */
    private SafeObserver<ArrayList<Object>> sortObserver;
    /**
     * Created in initViews before the first refreshList, because sortAndRefresh sorts with it.
     */
    private OrgNodeComparator memberComparator;
    /**
     * Registered with UserManager in initViews. After the base callback applies the change, the
     * confirm button label and clickability are refreshed. It is also called directly with
     * isSelectionAdd false when a chip in the selected strip is tapped.
     */
    private ContactSelectionListener userSelectListener = new UserSelectionCallback(this)
    {
        @Override
        public void callback(Object contact, boolean isSelectionAdd)
        {
            super.callback(contact, isSelectionAdd);
            updateConfirmButton();
        }
    };
    private TextView goToOtherView, goToAddressView;
    private ImageView goToAddressLineView;
    /**
     * True until the first onResume. Refreshes before then show a loading dialog while sorting;
     * later resumes re-sort without it.
     */
    private boolean firstResume = true;

    /**
     * Set in refreshList for group-based purposes and reloaded on REFRESH_GROUP_INFO. While it is
     * null, sortAndRefresh skips owner and manager ordering and the group event handlers ignore
     * events.
     */
    private Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_list_layout);
        initViews();
    }

    /**
     * The filter text. Enter stores it trimmed, while the debounced text stream stores it as
     * typed; null or empty means refreshList keeps every entry.
     */
    String searchText;
    private void initViews()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            purpose = intent.getStringExtra("purpose");
            selectGroupFromMore = intent.getBooleanExtra("select_a_group_from_more", false);
        }

        // Registered here and unregistered in onDestroy, so the onEventMainThread handlers receive
        // group, transfer-result and group-info events for the whole life of the screen.
        EventBus.getDefault().register(this);

        titleBackBtn = findViewById(R.id.title_back_btn);
        // Leaves through finishAndClearSelectedData rather than finish so every registered
        // selection listener is told to end and clear the shared selection.
        titleBackBtn.setOnClickListener(v -> finishAndClearSelectedData());

        ensureBtnLayout = findViewById(R.id.ensure_btn_layout);
        // These purposes either only display members or act on the first tap, so the confirm bar
        // is hidden.
        if ("select_a_target_send_card".equals(purpose) || "display_whole_group_member".equals(purpose)
                || "display_unread_member".equals(purpose) || "display_read_member".equals(purpose)
                || "display_burn_member".equals(purpose) || "display_unburn_member".equals(purpose))
        {
            ensureBtnLayout.setVisibility(View.GONE);
        }
        else
        {
            ensureBtnLayout.setVisibility(View.VISIBLE);
        }

        EditText et_search = findViewById(R.id.et_search);
        // Enter on key-down applies the trimmed text at once. Returning false lets the EditText
        // handle the key as well.
        et_search.setOnKeyListener((v, keyCode, event) ->
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    searchText = et_search.getText().toString().trim();
                    refreshList();
                }
            }
            return false;
        });
        // throttleLast emits at most the newest text once per 300 ms, so fast typing causes one
        // refresh per window; observeOn main is needed because refreshList touches views.
        RxTextView.textChanges(et_search).throttleLast(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchObserver = new SafeObserver<CharSequence>()
                {
                    // textChanges emits the current text as soon as it is subscribed; skipping
                    // that first value avoids a second refresh on top of the one initViews runs
                    // itself.
                    boolean firstEmission = true;

                    @Override
                    public void onNext(CharSequence v)
                    {
                        if (firstEmission)
                        {
                            firstEmission = false;
                            return;
                        }

                        // A null sequence clears the filter; any other value, including an empty
                        // one, is stored as is and refreshList treats empty as no filter.
                        if (v == null)
                        {
                            searchText = null;
                        }
                        else
                        {
                            searchText = v.toString();
                        }
                        refreshList();

                    }
                });

        goToOtherView = findViewById(R.id.go_to_other);
        goToAddressView = findViewById(R.id.go_to_address);
        goToAddressLineView = findViewById(R.id.go_to_address_line);

        // The address-book entry appears only when creating a group from the more menu.
        if ("create_group".equals(purpose) && selectGroupFromMore)
        {
            goToAddressView.setVisibility(View.VISIBLE);
            goToAddressLineView.setVisibility(View.VISIBLE);
            addressObserver = new SafeObserver()
            {
                @Override
                public void onNext(Object v)
                {
                    Intent intent = new Intent(context, AddressBookActivity.class);
                    intent.putExtra("purpose", purpose);
                    startActivity(intent);
                }
            };
            // throttleFirst drops repeat taps within 500 ms so one tap starts one activity.
            RxView.clicks(goToAddressView).throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe(addressObserver);
        }

        // When adding members, the other button opens the address book for the current group with
        // request code 24, which onActivityResult handles in its default branch by passing the
        // data straight back.
        if ("add_group_member".equals(purpose))
        {
            goToOtherView.setText(getString(R.string.select_from_address));
            otherObserver = new SafeObserver<Object>()
            {
                @Override
                public void onNext(Object v)
                {
                    // group is loaded by refreshList from the aim_group extra; without it there is
                    // no simple name to pass, so nothing is launched.
                    if (group == null)
                    {
                        AppLogger.w("UserListActivity", "group is null");
                        return;
                    }
                    Intent intent = new Intent(UserListActivity.this, AddressBookActivity.class);
                    intent.putExtra("purpose", purpose);
                    intent.putExtra("group_simplename", group.getSimpleName());
                    startActivityForResult(intent, 24);
                }
            };
            RxView.clicks(goToOtherView).throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe(otherObserver);
        }
        else
        {
            // Otherwise the other button opens GroupListActivity. The extras and request code
            // depend on the forwarding flag and the purpose; onActivityResult handles codes 22 and
            // 6 itself and returns the data of any other code unchanged.
            otherObserver = new SafeObserver<Object>()
            {
                @Override
                public void onNext(Object v)
                {
                    String message_type = getIntent().getStringExtra("message_type");
                    Intent intent = new Intent();
                    intent.setClass(context, GroupListActivity.class);
                    // The message_forwarding flag is tested before any purpose, so it wins
                    // whatever the purpose is.
                    if (getIntent().getBooleanExtra("message_forwarding", false))
                    {
                        intent.putExtra("message_forwarding", true);
                        intent.putExtra("message_type", message_type);
                        startActivityForResult(intent, 22);
                    }
                    else if ("select_a_target_send_card".equals(purpose))
                    {
                        intent.putExtra("purpose", "select_a_target_send_card");
                        startActivityForResult(intent, 22);
                    }
                    else if ("dHJhbnNtaXQtYQ==".equals(purpose))
                    {
                        intent.putExtra("purpose", purpose);
                        IMMessage.ArticleMsgInfo articleMsgInfo = getIntent().getParcelableExtra(
                                "a-m-k");
                        intent.putExtra("a-m-k", articleMsgInfo);
                        startActivityForResult(intent, 29);
                    }
                    else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose))
                    {
                        intent.putExtra("purpose", purpose);
                        String imKey = getIntent().getStringExtra("message.im.key");
                        intent.putExtra("message.im.key", imKey);
                        startActivityForResult(intent, 31);
                    }
                    else if ("dHJhbnNtaXRfbXNncw==".equals(purpose))
                    {
                        intent.putExtra("purpose", purpose);
                        startActivityForResult(intent, 19);
                    }
                    else if ("send_card_select_a_target".equals(purpose))
                    {
                        intent.putExtra("purpose", "send_card_select_a_target");
                        startActivityForResult(intent, 22);
                    }
                    else if ("broadcast".equals(purpose))
                    {
                        intent.putExtra("purpose", purpose);
                        startActivityForResult(intent, 6);
                    }
                    else if ("outside_send".equals(purpose))
                    {
                        intent.putExtra("purpose", purpose);
                        startActivityForResult(intent, 27);
                    }
                    else if ("com.view.asim.gov.ak_share_action".equals(purpose))
                    {
                        intent.putExtra("purpose", purpose);
                        intent.putExtra("ak-data", getIntent().getStringExtra("ak-data"));
                        startActivityForResult(intent, 30);
                    }
                    else
                    {
                        // Fallback case: after launching, finishAndClearSelectedData is called at
                        // once unless the screen was opened from the more menu.
                        startActivityForResult(intent, 22);
                        if (!selectGroupFromMore)
                        {
                            finishAndClearSelectedData();
                        }
                    }
                }
            };
            RxView.clicks(goToOtherView).throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe(otherObserver);
        }

        // 确定按钮
        confirmBtn = findViewById(R.id.confirm_btn);
        // Confirm starts disabled and dimmed; updateConfirmButton enables it once the selection
        // allows.
        confirmBtn.setClickable(false);
        confirmBtn.setAlpha(0.7f);
        // Dispatches the current selection by purpose. Items come from selectedAdapter, which is
        // backed by UserManager's shared selected list.
        confirmObserver = new SafeObserver()
        {
            @Override
            public void onNext(Object v)
            {
                // 1. 确定选择的用户
                int selectedCount = selectedAdapter.getCount();
                // Creating a group is allowed with nobody selected, which matches
                // updateConfirmButton keeping confirm enabled for create_group.
                if (!"create_group".equals(purpose) && selectedCount == 0)
                {
                    return;
                }
                // With no connection the tap does nothing; checkIsConnected decides what the user
                // is shown.
                if (!AkeyChatUtils.checkIsConnected())
                {
                    return;
                }
                if ("dHJhbnNtaXQtYQ==".equals(purpose))
                {
                    IMMessage.ArticleMsgInfo articleMsgInfo = getIntent().getParcelableExtra(
                            "a-m-k");
                    // A single target gets the article directly by JID; this branch casts the item
                    // to User.
                    if (selectedCount == 1)
                    {
                        AkeyChatUtils.doTransmitArticle(articleMsgInfo,
                                ((User) selectedAdapter.getItem(0)).getJID(), UserListActivity.this,
                                "single");
                        finishAndClearSelectedData();
                    }
                    else
                    {
                        // With several targets the JIDs are gathered and a temporary group is
                        // created carrying the article message generated for "group" and "tmp-g".
                        ArrayList<String> userJIDList = new ArrayList<>();
                        User user;
                        for (int i = 0; i < selectedCount; i++)
                        {
                            Object obj = selectedAdapter.getItem(i);
                            if (obj instanceof User)
                            {
                                user = (User) obj;
                            }
                            else if (obj instanceof GroupUser)
                            {
                                user = ((GroupUser) obj).getUser();
                            }
                            else
                            {
                                AppLogger.w("UserListActivity", "illegal state");
                                continue;
                            }
                            if (AkeyChatUtils.isAKeyAssistant(user.getName()))
                            {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(
                                        getString(R.string.x_exclude_group_member), user.getDisplayName())));
                                // A single AKey assistant in the selection aborts the whole
                                // confirm after a toast, so nothing is sent to anyone.
                                return;
                            }
                            userJIDList.add(user.getJID());
                        }
                        ChatMessage message = MessageManager.generateOneArticleMessage(
                                articleMsgInfo, "group",
                                "tmp-g");
                        CreateGroupTask createGroupTask = new CreateGroupTask(getIBaseActivity(),
                                userJIDList, message, true);
                        createGroupTask.execute("CreateGroup");
                    }
                }
                else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose))
                {
                    // The message to forward is looked up by the key passed in message.im.key.
                    String imKey = getIntent().getStringExtra("message.im.key");
                    ChatMessage chatMessage = MessageManager.getTmpMsg(imKey);
                    if (selectedCount == 1)
                    {
                        String target = ((User) selectedAdapter.getItem(0)).getJID();
                        AkeyChatUtils.doTransmitMsg(chatMessage, target,
                                UserListActivity.this, "single", false);
                        finishAndClearSelectedData();
                    }
                    else
                    {
                        ArrayList<String> userJIDList = new ArrayList<>();
                        User user;
                        for (int i = 0; i < selectedCount; i++)
                        {
                            Object obj = selectedAdapter.getItem(i);
                            if (obj instanceof User)
                            {
                                user = (User) obj;
                            }
                            else if (obj instanceof GroupUser)
                            {
                                user = ((GroupUser) obj).getUser();
                            }
                            else
                            {
                                AppLogger.w("UserListActivity", "illegal state");
                                continue;
                            }
                            if (AkeyChatUtils.isAKeyAssistant(user.getName()))
                            {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(
                                        R.string.x_exclude_group_member,
                                        user.getDisplayName())));
                                return;
                            }
                            userJIDList.add(user.getJID());
                        }
                        CreateGroupTask createGroupTask = new CreateGroupTask(getIBaseActivity(),
                                userJIDList, chatMessage, true);
                        createGroupTask.execute("CreateGroup");
                    }
                }
                else if ("dHJhbnNtaXRfbXNncw==".equals(purpose))
                {
                    if (selectedCount == 1)
                    {
                        User user = (User) selectedAdapter.getItem(0);
                        // RESULT_OK is set and the screen finishes only when the transmit reports
                        // success; on false the screen stays open with its selection.
                        boolean result =
                                AkeyChatUtils.doTransmitMessages(MessageManager.getInstance()
                                                .getWaitingForTransmit(), user.getJID(),
                                        getIBaseActivity(), "single");
                        if (result)
                        {
                            setResult(RESULT_OK, null);
                            finishAndClearSelectedData();
                        }
                    }
                    else
                    {
                        ArrayList<String> userJIDList = new ArrayList<>();
                        User user;
                        for (int i = 0; i < selectedCount; i++)
                        {
                            Object obj = selectedAdapter.getItem(i);
                            if (obj instanceof User)
                            {
                                user = (User) obj;
                            }
                            else if (obj instanceof GroupUser)
                            {
                                user = ((GroupUser) obj).getUser();
                            }
                            else
                            {
                                AppLogger.w("UserListActivity", "illegal state");
                                continue;
                            }
                            if (AkeyChatUtils.isAKeyAssistant(user.getName()))
                            {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                                        getString(R.string.x_exclude_group_member, user.getDisplayName())));
                                return;
                            }
                            userJIDList.add(user.getJID());
                        }
                        // No message is attached here; the task is told the purpose and run with a
                        // different tag instead.
                        CreateGroupTask createGroupTask = new CreateGroupTask(getIBaseActivity(),
                                userJIDList, null, true);
                        createGroupTask.setPurpose("dHJhbnNtaXRfbXNncw==");
                        createGroupTask.execute("createGroup-for-transmit-more");
                    }
                }
                else if ("select_a_user_transfer".equals(purpose))
                {
                    // Transfer needs exactly one target: more than one shows a toast, zero does
                    // nothing, and one opens the confirmation dialog.
                    if (selectedCount > 1)
                    {
                        showToast(getString(R.string.transfer_target_too_much));
                        return;
                    }
                    else if (selectedCount == 1)
                    {
                        Object obj = selectedAdapter.getItem(0);
                        User user;
                        if (obj instanceof User)
                        {
                            user = (User) obj;
                        }
                        else if (obj instanceof GroupUser)
                        {
                            user = ((GroupUser) obj).getUser();
                        }
                        else
                        {
                            AppLogger.w("UserListActivity", "illegal state");
                            return;
                        }
                        // The member is looked up in the group by user name;
                        // showTransferOwnerDialog handles a null result with a toast and finishes.
                        showTransferOwnerDialog(group.getMemberByName(user.getName()));
                    }
                }
                else if ("voip_call".equals(purpose))
                {
                    ArrayList<String> userJIDList = new ArrayList<>();
                    boolean isVideo = getIntent().getBooleanExtra("is_video", false);
                    // The limit counts only the new selection here, while voip_invite adds the
                    // people already in the call. The hint names a video or audio conference to
                    // match is_video.
                    if (selectedCount > 31)
                    {
                        String confType;
                        if (isVideo)
                            confType = getString(R.string.video_conf);
                        else
                            confType = getString(R.string.audio_conf);
                        showToast(String.format(getString(R.string.video_conf_people_count_limit_hint), confType));
                        return;
                    }

                    for (int i = 0; i < selectedCount; i++)
                    {
                        Object obj = selectedAdapter.getItem(i);
                        if (obj instanceof User)
                        {
                            // User names, not JIDs, are collected for the conference despite the
                            // list's name.
                            userJIDList.add(((User) obj).getName());
                        }
                        else if (obj instanceof GroupUser)
                        {
                            userJIDList.add(((GroupUser) obj).getName());
                        }
                    }
                    String groupSimpleName = getIntent().getStringExtra("aim_group");
                    VoIpManager.getInstance().launchAVConference(userJIDList, groupSimpleName,
                            isVideo, false);
                    finishAndClearSelectedData();
                }
                else if ("voip_invite".equals(purpose))
                {
                    // The conference to extend is either the current SipCall or the current
                    // ThreeTeeCall; with neither, the conference is gone, so a toast is shown and
                    // the screen finishes.
                    SipCall call = VoIpManager.getInstance().getmCurrentCall();
                    ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
                    if (call == null && threeTeeCall == null)
                    {
                        showToast(getString(R.string.voip_conf_gone));
                        finishAndClearSelectedData();
                        return;
                    }
                    int jionedUserCount;
                    // The SipCall callees are counted when a SipCall exists, otherwise the
                    // three-tee joined users. Example: 28 joined plus 4 selected is 32, above 31,
                    // so it is rejected; 28 plus 3 passes.
                    if (call != null)
                        jionedUserCount = call.callees.size();
                    else
                        jionedUserCount = threeTeeCall.getJoinedUser().size();
                    ArrayList<String> userJIDList = new ArrayList<>();
                    if ((jionedUserCount + selectedCount) > 31)
                    {
                        String confType = "";
                        if (call != null && call.isVideo)
                        {
                            confType = getString(R.string.video_conf);
                        }
                        else if (threeTeeCall != null && threeTeeCall.isVideo())
                        {
                            confType = getString(R.string.video_conf);
                        }
                        else
                        {
                            confType = getString(R.string.audio_conf);
                        }
                        showToast(String.format(getString(R.string.video_conf_people_count_limit_hint), confType));
                        return;
                    }

                    for (int i = 0; i < selectedCount; i++)
                    {
                        Object obj = selectedAdapter.getItem(i);
                        User user;
                        if (obj instanceof User)
                        {
                            user = (User) obj;
                        }
                        else if (obj instanceof GroupUser)
                        {
                            user = ((GroupUser) obj).getUser();
                        }
                        else
                            continue;
                        userJIDList.add(user.getName());
                    }

                    // The invite is sent for each call object that exists, so it goes out twice if
                    // both are present.
                    if (call != null)
                        VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(userJIDList,
                                call.simpleGroupName);
                    if (threeTeeCall != null)
                        VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(userJIDList,
                                threeTeeCall.getSimpleName());
                    finishAndClearSelectedData();
                }
                else if ("broadcast".equals(purpose))
                {
                    // Broadcast returns the selected JIDs as the activity result.
                    finishWithSelectedJids();
                }
                else
                {
                    //判断人员类型
                    ArrayList<String> userJIDList = new ArrayList<>();
                    // The AKey assistant is rejected only when more than one person is selected,
                    // so picking the assistant alone still passes.
                    User user;
                    for (int i = 0; i < selectedCount; i++)
                    {
                        Object obj = selectedAdapter.getItem(i);
                        if (obj instanceof User)
                        {
                            user = (User) obj;
                        }
                        else if (obj instanceof GroupUser)
                        {
                            user = ((GroupUser) obj).getUser();
                        }
                        else
                            continue;
                        if (AkeyChatUtils.isAKeyAssistant(user.getName()) && selectedCount > 1)
                        {
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(
                                    R.string.x_exclude_group_member,
                                    user.getDisplayName())));
                            return;
                        }
                        userJIDList.add(user.getJID());
                    }

                    // From the more menu the selection becomes a new group with no starting
                    // message; otherwise the JIDs go back to the caller.
                    if (selectGroupFromMore)
                    {
                        // 建群
                        CreateGroupTask createGroupTask = new CreateGroupTask(getIBaseActivity(),
                                userJIDList, null, true);
                        createGroupTask.execute("CreateGroup");
                    }
                    else
                    {
                        // 返回选中的用户
                        if (AkeyChatUtils.isOutsideSend(purpose))
                        {
                            // For outside sends the assistant is found under the user name
                            // customerservice, and a multi-user result containing its JID is
                            // refused.
                            User akeyAssistant = UserManager.getInstance()
                                    .getContacterByUserName("customerservice");
                            if (userJIDList.size() > 1 && akeyAssistant != null && userJIDList.contains(akeyAssistant.getJID()))
                            {
                                showToast(getString(R.string.multiple_forward_exclude_xiaomi));
                                AppLogger.w("UserListActivity", "can't contain akey assistant in " +
                                        "multiple user transform");
                                return;
                            }
                        }
                        Intent intent = new Intent();
                        // The caller reads the chosen JIDs from aim_user_list.
                        intent.putExtra("aim_user_list", userJIDList);
                        setResult(RESULT_OK, intent);
                        finishAndClearSelectedData();
                    }
                }
            }

            @Override
            public void onError(Throwable e)
            {

            }

            @Override
            public void onComplete()
            {

            }
        };
        // throttleFirst ignores taps within 2 s of the last one, so a double tap can't start two
        // group creations or two calls.
        RxView.clicks(confirmBtn).throttleFirst(2000, TimeUnit.MILLISECONDS)
                .subscribe(confirmObserver);

        // 查看联系人列表
        contactsList = findViewById(R.id.contacts_list);
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Read before this tap changes anything; a value of 0 below means this tap makes
                // the first selection.
                int selectedCount = selectedAdapter.getCount();
                // For transfer, taps are ignored once one member is selected, since the dialog for
                // that member is already open.
                if ("select_a_user_transfer".equals(purpose) && selectedCount >= 1)
                {
                    AppLogger.w("UserListActivity", "is fast click");
                    return;
                }

                AppLogger.i("UserListActivity", "item click");
                Object obj = contactsAdapter.getItem(position);
                User user = null;
                // Any other item type leaves user null.
                if (obj instanceof User)
                {
                    user = (User) obj;
                }
                else if (obj instanceof GroupUser)
                {
                    user = ((GroupUser) obj).getUser();
                }

                // Set once onActivityResult's default branch has returned data; after that, list
                // taps are ignored while the screen closes.
                if (selectionDone)
                {
                    AppLogger.w("UserListActivity", "has choose");
                    return;
                }

                // The adapter tags each row's selection image; a forbidden tag blocks adding that
                // row, but an already selected row can still be deselected.
                View statusimg = view.findViewById(R.id.is_select_img);
                String status = (String) statusimg.getTag();
                if (UserManager.getInstance().isUserSelected(user))
                {
                    contactsAdapter.updateSelection(position, false);
                }
                else
                {
                    if ("forbidden".equals(status))
                    {
                        AppLogger.i("UserListActivity", "status is:" + status);
                        return;
                    }
                    contactsAdapter.updateSelection(position, true);
                    //如果是选择要发送给谁，则立即发送
                    if ("select_a_user_transfer".equals(purpose)
                        && selectedCount == 0)
                    {
                        // The raw list item is passed on; for this purpose the list was filled
                        // from the group member map, so showTransferOwnerDialog can cast it to
                        // GroupUser.
                        showTransferOwnerDialog(obj);
                    }
                    else if ("select_a_target_send_card".equals(purpose)
                            && selectedCount == 0)
                    {
                        returnSelectedUser(user);
                    }
                    else if ("send_card_select_a_target".equals(purpose)
                            && selectedCount == 0)
                    {
                        returnSelectedUser(user);
                    }
                }
                updateConfirmButton();
            }
        });
        UserManager.getInstance().registerUserSelectListener(userSelectListener);

        // 已选中的人员
        selectedUserList = findViewById(R.id.selected_user_list);
        // The strip's adapter wraps UserManager's shared selected list, so it shows what the
        // selection listener changes.
        selectedAdapter = new SelectedUserAdapter(this,
                UserManager.getInstance().getSelectedUserList());
        selectedUserList.setAdapter(selectedAdapter);
        selectedUserList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (selectionDone)
                {
                    AppLogger.w("UserListActivity", "has choose");
                    return;
                }

                View avatarImg = view.findViewById(R.id.avatar_img);
                Object user = avatarImg.getTag();
                // The chip's avatar tag holds the selected object, which is removed through the
                // same listener used for list selections.
                userSelectListener.callback(user, false);
            }
        });

        memberComparator = new OrgNodeComparator(true);
        refreshList();

        // 当软键盘弹起时隐藏侧边栏
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        View activityRootView = getWindow().getDecorView();
                        int rootViewHeight = activityRootView.getHeight();
                        Rect rect = new Rect();
                        //获取屏幕的可见区域
                        activityRootView.getWindowVisibleDisplayFrame(rect);
                        int visibleRootHeight = rect.bottom;

                        if (rootViewHeight * 2 / 3 > visibleRootHeight)
                        {
                            // 键盘弹出
                            sideBar.setVisibility(View.GONE);
                        }
                        else
                        {
                            sideBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

    }

    /**
     * Rebuilds everything on each call: reloads userList for the purpose, filters it, creates a
     * new adapter, sets visibility, reattaches the adapter, starts sorting, rebinds the side bar
     * and updates the confirm button. It is called from initViews, search, presence and group
     * broadcasts, and group events.
     */
    private void refreshList()
    {
        //根据purpose来获取联系人信息
        if (purpose != null)
        {
            // Group members minus the current user, so nobody can mention or transfer to
            // themselves.
            if ("select_a_user_at".equals(purpose)
                    || "select_a_user_transfer".equals(purpose))
            {
                group = GroupManager.getInstance()
                        .getGroupBySimpleName(getIntent().getStringExtra(
                                "aim_group"));
                setMembers(group.getMemberMap());
                removeSelfFromList();
            }
            else if ("display_whole_group_member".equals(purpose))
            {
                group = GroupManager.getInstance().getGroupBySimpleName(
                        getIntent().getStringExtra("aim_group"));
                setMembers(group.getMemberMap());
                // The title count is taken before the search filter runs, so it shows the full
                // member count.
                titleBackBtn.setText(context.getString(R.string.all_group_member, userList.size()));
            }
            else if ("display_read_member".equals(purpose))
            {
                group = GroupManager.getInstance().getGroupBySimpleName(
                        getIntent().getStringExtra("aim_group"));
                // These purposes list members supplied by GroupManager rather than the group's own
                // member map.
                userList.clear();
                userList.addAll(GroupManager.getInstance().getUnreadMembers());
                titleBackBtn.setText(String.format(context.getString(R.string.unread_preson_counts),
                        userList.size()));
            }
            else if ("display_unread_member".equals(purpose))
            {
                group = GroupManager.getInstance().getGroupBySimpleName(
                        getIntent().getStringExtra("aim_group"));
                userList.clear();
                userList.addAll(GroupManager.getInstance().getReadMembers());
                titleBackBtn.setText(String.format(context.getString(R.string.read_preson_counts),
                        userList.size()));

            }
            else if ("display_unburn_member".equals(purpose))
            {
                group = GroupManager.getInstance().getGroupBySimpleName(
                        getIntent().getStringExtra("aim_group"));
                userList.clear();
                userList.addAll(GroupManager.getInstance().getUnreadMembers());
                titleBackBtn.setText(String.format(context.getString(R.string.unburn_preson_counts),
                        userList.size()));

            }
            else if ("display_burn_member".equals(purpose))
            {
                group = GroupManager.getInstance().getGroupBySimpleName(
                        getIntent().getStringExtra("aim_group"));
                userList.clear();
                userList.addAll(GroupManager.getInstance().getReadMembers());
                titleBackBtn.setText(String.format(context.getString(R.string.burn_preson_counts),
                        userList.size()));

            }
            else if ("select_a_target_send_card".equals(purpose))
            {
                // Most friend-based purposes exclude the AKey assistant; the multi-message
                // transmit purpose and outside_send use the full friend list.
                setFriends(UserManager.getInstance().getFriendListExceptAKAssistant());
            }
            else if ("dHJhbnNtaXRfbXNncw==".equals(purpose))
            {
                setFriends(UserManager.getInstance().getFriendList());
            }
            else if ("broadcast".equals(purpose))
            {
                setFriends(UserManager.getInstance().getFriendListExceptAKAssistant());
            }
            else if ("send_card_select_a_target".equals(purpose))
            {
                setFriends(UserManager.getInstance().getFriendListExceptAKAssistant());
            }
            else if ("forward_card_select_a_target".equals(purpose))
            {
                setFriends(UserManager.getInstance().getFriendListExceptAKAssistant());
            }
            else if ("outside_send".equals(purpose))
            {
                setFriends(UserManager.getInstance().getFriendList());
            }
            else if ("voip_call".equals(purpose))
            {
                // Without aim_group the friends are listed; with it, the group's members minus the
                // current user, whose member object is found by the configured user name.
                String groupSimpleName = getIntent().getStringExtra("aim_group");
                if (TextUtils.isEmpty(groupSimpleName))
                    setFriends(UserManager.getInstance().getFriendListExceptAKAssistant());
                else
                {
                    group = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
                    setMembers(group.getMemberMap());
                    userList.remove(group.getMemberByName(AppConfigManager.getInstance().getUsername()));
                }
            }
            else if ("voip_invite".equals(purpose))
            {
                String simpleName = getIntent().getStringExtra("aim_group");
                if (TextUtils.isEmpty(simpleName))
                {
                    setFriends(UserManager.getInstance().getFriendListExceptAKAssistant());
                }
                else
                {
                    group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
                    setMembers(group.getMemberMap());
                    userList.remove(group.getMemberByName(AppConfigManager.getInstance().getUsername()));
                }
            }
            else if ("add_group_member".equals(purpose))
            {
                // The group is loaded only so its existing members can be passed to the adapter;
                // the list itself shows friends.
                group = GroupManager.getInstance().getGroupBySimpleName(
                        getIntent().getStringExtra("aim_group"));
                setFriends(UserManager.getInstance().getFriendListExceptAKAssistant());
            }
            else
            {
                setFriends(UserManager.getInstance().getFriendListExceptAKAssistant());
            }
        }
        else
        {
            // friend list
            setFriends(UserManager.getInstance().getFriendList());
        }

        // search search_edit_text
        sideBar = (SideBar) findViewById(R.id.sidebar_view);
        // Case-sensitive substring match on display name: searching "an" keeps "Jane" and drops
        // "Bob". Entries that are neither User nor GroupUser are kept.
        if (!TextUtils.isEmpty(searchText))
        {
            Iterator iterator = userList.iterator();
            while (iterator.hasNext())
            {
                Object obj = iterator.next();
                String name;
                if (obj instanceof GroupUser)
                {
                    name = ((GroupUser) obj).getDisplayName();
                }
                else if (obj instanceof User)
                {
                    name = ((User) obj).getDisplayName();
                }
                else
                {
                    continue;
                }
                if (!name.contains(searchText))
                {
                    iterator.remove();
                }
            }
        }

        // The last constructor argument gives names that the adapter treats specially: current
        // members when adding members, the forbidden_list extra when mentioning, or those already
        // in the call when inviting.
        if (group != null && "add_group_member".equals(purpose))
        {
            ArrayList<String> names = group.getMemberListName();
            contactsAdapter = new ContactAdapter(this, userList, 2, null, names);
        }
        else if ("select_a_user_at".equals(purpose))
        {
            ArrayList<String> names = getIntent().getStringArrayListExtra("forbidden_list");
            contactsAdapter = new ContactAdapter(this, userList, 2, null, names);
        }
        else if ("voip_invite".equals(purpose))
        {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            ArrayList<String> jidList = new ArrayList<>();
            // SipCall callees take precedence; three-tee joined users are used only when there is
            // no SipCall with callees.
            if (call != null && call.callees != null)
            {
                for (CallParty user : call.callees)
                {
                    jidList.add(user.name);
                }
            }
            else if (threeTeeCall != null && threeTeeCall.getJoinedUser() != null)
            {
                for (CallParty user : threeTeeCall.getJoinedUser())
                {
                    jidList.add(user.name);
                }
            }
            contactsAdapter = new ContactAdapter(this, userList, 2, null, jidList);
        }
        else if (group != null && ("display_whole_group_member".equals(purpose)
                || "display_read_member".equals(purpose)
                || "display_unread_member".equals(purpose)
                || "display_unburn_member".equals(purpose)
                || "display_burn_member".equals(purpose)))
        {
            // Display purposes with a loaded group separate the owner and managers, add a
            // long-click handler on members and open a user on click.
            contactsAdapter = new ContactAdapter(this, userList, 1, null, null);
            contactsAdapter.setSplitGroupOwnerAndManager(true);
            contactsAdapter.setmGroupMemberLongClickListener(v ->
                    AkeyChatUtils.handleGroupMemberLongClick(v.findViewById(R.id.contact_name_txt), group,
                            getIBaseActivity()));
            contactsAdapter.setOnClickListener(new UserClickListener(this, group.getName()));
        }
        else
        {
            contactsAdapter = new ContactAdapter(this, userList, 2, null, null);
        }

        // In these modes the side bar is hidden only when exactly one entry exists, the other
        // button is always shown, and the empty-state layout is not touched.
        if (getIntent().getBooleanExtra("select_a_group", false)
                || getIntent().getBooleanExtra("message_forwarding", false)
                || "outside_send".equals(purpose) || "broadcast".equals(purpose)
                || "select_a_target_send_card".equals(purpose))
        {
            //只有一个联系人时不显示右侧字母侧边栏
            if (userList.size() == 1)
            {
                sideBar.setVisibility(View.GONE);
            }
            else
            {
                sideBar.setVisibility(View.VISIBLE);
            }
            showGoToOther();
        }
        else
        {
            noContactsLayout = findViewById(R.id.no_contacts_layout);
            // An empty list swaps the list and side bar for the empty-state layout.
            if (userList.size() == 0)
            {
                noContactsLayout.setVisibility(View.VISIBLE);
                sideBar.setVisibility(View.GONE);
                contactsList.setVisibility(View.GONE);
            }
            else
            {
                noContactsLayout.setVisibility(View.GONE);
                sideBar.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.VISIBLE);
            }
            // These purposes can also pick a group, so the other button is offered.
            if (selectGroupFromMore || "send_card_select_a_target".equals(purpose)
                    || "dHJhbnNtaXQtYQ==".equals(purpose)
                    || "dHJhbnNtaXRfbXNncw==".equals(purpose)
                    || "dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose))
            {
                //选择要转发的目标
                showGoToOther();
            }
            else if ("add_group_member".equals(purpose))
            {
                showGoToOther();
            }
            else
            {
                goToOtherView.setVisibility(View.GONE);
            }
        }

        // The adapter shows the unsorted list until the background sort delivers its result.
        contactsList.setAdapter(contactsAdapter);
        // Passing firstResume means the loading dialog appears only for refreshes before the first
        // onResume.
        sortAndRefresh(firstResume);
        // letter tip
        alphabeticTxt = findViewById(R.id.alphabetic_txt);
        sideBar.setTextView(alphabeticTxt);
        sideBar.setOnTouchingLetterChangedListener(s ->
        {
            // The touched letter maps to the first position of its section; -1 means no entry
            // starts with it, so the list stays where it is.
            int position = contactsAdapter.getPositionForSection(s.charAt(0));
            if (position != -1)
            {
                contactsList.setSelection(position);
            }
        });

        updateConfirmButton();

    }

    private void showGoToOther()
    {
        goToOtherView.setVisibility(View.VISIBLE);
    }

    /**
     * Sorts a copy of userList on a computation thread so the main thread can keep changing
     * userList. After sorting, the owner is moved to the front and managers after it in sorted
     * order, each tagged with its role. Example: sorted [A, B mgr, C owner, D mgr] becomes [C, B,
     * D, A].
     */
    private void sortAndRefresh(boolean firstRefresh)
    {
        if (firstRefresh){
            getIBaseActivity().showPGDialog(getString(R.string.loading));
        }
        final ArrayList<Object> temp = new ArrayList<>(userList);
        if (sortObserver != null && !sortObserver.isDisposed())
        {
            sortObserver.dispose();
        }
        Observable.<ArrayList<Object>>create(e -> {
            Collections.sort(temp, memberComparator);
            List<Object> listOwnerOrManager = null;
            if (group != null)
            {
                for (Object obj: temp)
                {
                    if (obj instanceof GroupUser)
                    {
                        // isOwner is checked first because isOwnerOrManager would also match the
                        // owner, which must sit ahead of the managers.
                        if (group.isOwner(((GroupUser) obj).getName()))
                        {
                            if (listOwnerOrManager == null)
                                listOwnerOrManager = new ArrayList<>();
                            ((GroupUser) obj).setGroupRole("group_owner");
                            listOwnerOrManager.add(0, obj);
                        }
                        else if (group.isOwnerOrManager(((GroupUser) obj).getName()))
                        {
                            if (listOwnerOrManager == null)
                                listOwnerOrManager = new ArrayList<>();
                            ((GroupUser) obj).setGroupRole("group_manager");
                            listOwnerOrManager.add(obj);
                        }
                    }
                }
            }
            if (listOwnerOrManager != null && listOwnerOrManager.size() > 0)
            {
                temp.removeAll(listOwnerOrManager);
                temp.addAll(0, listOwnerOrManager);
            }
            e.onNext(temp);
            e.onComplete();
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                sortObserver = new SafeObserver<ArrayList<Object>>()
                {
                    @Override
                    public void onError(Throwable e)
                    {
                        // The loading dialog is dismissed on failure too, so it never stays up.
                        super.onError(e);
                        getIBaseActivity().dismissPGDialog();
                        AppLogger.w("UserListActivity", "sort error");
                    }

                    @Override
                    public void onNext(ArrayList<Object> v)
                    {
                        getIBaseActivity().dismissPGDialog();
                        // The sorted list replaces the adapter's data; the adapter may be null
                        // once the screen is torn down.
                        if (contactsAdapter != null){
                            contactsAdapter.refreshList(v);
                        }
                    }
                });
    }

    /**
     * set the group members to display list
     */
    private void setMembers(ConcurrentMap<String, GroupUser> memberMap)
    {
        // A null map leaves the current list untouched.
        if (memberMap == null) return;
        userList.clear();

        Collection<String> memberSet = memberMap.keySet();
        Iterator<String> it = memberSet.iterator();
        while (it.hasNext())
        {
            String key = it.next();
            GroupUser user = memberMap.get(key);
            // A member with an empty display name is logged but still listed.
            if (StringUtils2.isEmptyString(user.getDisplayName()))
            {
                AppLogger.w("UserListActivity","the user display name is empty:" + user.getUser().hashCode()
                        + ",u:" + user);
            }
            userList.add(user);
        }
    }

    private void setFriends(List<User> friendsList)
    {
        // A null list leaves the previous contents in place.
        if (friendsList == null) return;
        userList.clear();
        userList.addAll(friendsList);
    }

    /**
     * refresh the button & list view
     */
    private void updateConfirmButton()
    {
        // Called after every selection change and refresh. The label shows the count, for example
        // "confirm (3)" with three selected; with none it falls back to the plain confirm text.
        int selectedCount = selectedAdapter.getCount();
        if (selectedCount > 0)
        {
            confirmBtn.setText(String.format(getString(R.string.confirm_x), selectedCount));
        }
        else
        {
            confirmBtn.setText(getResources().getString(R.string.confirm));
        }

        // Creating a group is allowed with nobody else selected, so confirm stays enabled.
        if ("create_group".equals(purpose))
        {   //建群时未选中其他群成员时也可创建新群
            confirmBtn.setClickable(true);
            confirmBtn.setAlpha(1.0f);
        }
        else if (selectedCount == 0)
        {
            confirmBtn.setClickable(false);
            confirmBtn.setAlpha(0.7f);
        }
        else
        {
            confirmBtn.setClickable(true);
            confirmBtn.setAlpha(1.0f);
        }
        // Both adapters are redrawn so selection marks in the list and chips in the strip match
        // the shared selection.
        contactsAdapter.notifyDataSetChanged();
        selectedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The receiver is registered on resume and unregistered on pause, so broadcasts are
        // handled only while the screen is in front.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        myIntentFilter.addAction(Constants.ROSTER_PRESENCE_CHANGED);
        myIntentFilter.addAction(Constants.REFRESH_GROUP_INFO);
        registerReceiver(actionReceiver, myIntentFilter);

        // The security mode may change while the screen is hidden, so the title style is reapplied
        // on each resume.
        updateTitleStyle();

        // Later resumes re-sort the current userList without the loading dialog; the first resume
        // skips this because initViews has just refreshed.
        if (!firstResume)
        {
            sortAndRefresh(false);
            updateConfirmButton();
        }
        firstResume = false;

    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The exception is caught so a receiver that isn't registered doesn't crash onPause.
        try
        {
            unregisterReceiver(actionReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Key status changes restyle the title, presence changes rebuild the list, and group
            // info changes reload the group.
            if (Constants.AUKEY_STATUS_UPDATE.equals(action))
            {
                updateTitleStyle();
            }
            else if (Constants.ROSTER_PRESENCE_CHANGED.equals(action))
            {
                refreshList();
            }
            else if (Constants.REFRESH_GROUP_INFO.equals(action))
            {
                // Only screens tied to a group react. A reload that finds no group is taken to
                // mean the user has left it, so a toast is shown and the screen finishes.
                if (group != null)
                {
                    group = GroupManager.getInstance().getGroupBySimpleName(group.getSimpleName());
                    if (group == null)
                    {
                        showToast(getString(R.string.you_not_in_group));
                        finishAndClearSelectedData();
                        return;
                    }
                    refreshList();
                }
            }
        }
    };


    /**
     * 设置界面主题风格，安全通讯or普通通讯
     */
    private void updateTitleStyle()
    {
        View titlebar = findViewById(R.id.main_head);
        // Security and normal mode use different title colours and back-button selectors. From API
        // N the getColor overload taking a theme is used, with a null theme; older versions use
        // the single-argument form.
        if (AKeyManager.isSecurity())
        {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                titlebar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress,
                        null));
            else
                titlebar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);

        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                titlebar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress,
                        null));
            else
                titlebar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);

        }
    }

    // 转移群主到其他成员确定对话框
    private void showTransferOwnerDialog(final Object obj)
    {
        // Expects a GroupUser; a null member means the chosen person isn't in the group.
        final GroupUser user = (GroupUser) obj;
        if (user != null)
        {
            final String displayName = user.getDisplayName();
            final AKAlertDialog dialog = new AKAlertDialog(this);
            String tipText = getString(R.string.ensure_transfer_to_x) + displayName + "?";
            dialog.setTip(tipText);
            dialog.setCanceledOnTouchOutside(false)
                    .setPositiveButton(getString(R.string.yes), v ->
                    {
                        // If more than one person is selected when Yes is tapped, every selection
                        // is undone and the transfer is refused. This path casts each selected
                        // item to User.
                        int selectedCount = selectedAdapter.getCount();
                        if (selectedCount > 1){
                            for (int i = 0; i < selectedCount; i++){
                                User selectedUser = (User) selectedAdapter.getItem(i);
                                contactsAdapter.updateSelection(group.getMemberByName(selectedUser.getName()),
                                        false);
                            }
                            selectedAdapter.clear();
                            updateConfirmButton();
                            showToast(getString(R.string.transfer_target_too_much));
                            return;
                        }
                        // The dialog is dismissed only once the selection has been checked.
                        dialog.dismiss();
                        if (group != null)
                        {
                            getIBaseActivity().showPGDialog(getResources().getString(R.string.transfering_group_owner) + displayName);

                            // 发送转移群主事件
                            EventBus.getDefault().post(new LabelValuePair(group.getSimpleName(), user.getName()));
                        }
                        else
                        {
                            showToast(getString(R.string.group_not_exist_transfer_failed));
                        }
                    })
                    .setNegativeButton(getString(R.string.no), v ->
                    {
                        // Declining clears the whole selection so another member can be picked;
                        // item taps are blocked while one is selected.
                        dialog.dismiss();
                        int selectedCount = selectedAdapter.getCount();
                        for (int i = 0; i < selectedCount; i++)
                        {
                            Object item = selectedAdapter.getItem(i);
                            User selectedUser;
                            if (item instanceof User)
                            {
                                selectedUser = (User) item;
                            }
                            else if (item instanceof GroupUser)
                            {
                                selectedUser = ((GroupUser) item).getUser();
                            }
                            else
                            {
                                AppLogger.w("UserListActivity", "error object:" + item);
                                continue;
                            }
                            contactsAdapter.updateSelection(group.getMemberByName(selectedUser.getName()),
                                    false);
                        }
                        selectedAdapter.clear();
                        updateConfirmButton();
                    });
            dialog.show();
        }
        else
        {
            AppLogger.w("UserListActivity", "transfer error with unknow name ");
            showToast(getString(R.string.mem_not_in_group_transfer_forbiden));
            finishAndClearSelectedData();
            setResult(Activity.RESULT_CANCELED, null);
        }
    }

    // 将选中的用户作为结果返回
    private void returnSelectedUser(User user)
    {
        // The AKey assistant or a null user sets no result, but the screen finishes anyway.
        if (user != null)
        {
            if (!AkeyChatUtils.isAKeyAssistant(user.getName()))
            {
                Intent intent = new Intent();
                intent.putExtra("ucg-n", user.getName());
                intent.putExtra("select_a_chat", "single");
                setResult(RESULT_OK, intent);
            }
        }
        finishAndClearSelectedData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled child leaves this screen open with its selection.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // 将分享的名片转发的选择群/人
                case 22:
                    // Card purposes return the chosen group as the target chat with type "group";
                    // otherwise the group's chat is opened from the more menu, or the group is
                    // returned with the forwarding flag.
                    Intent selectIntent = new Intent();
                    if ("select_a_target_send_card".equals(purpose))
                    {
                        selectIntent.putExtra("ucg-n", data.getStringExtra("aim_group"));
                        selectIntent.putExtra("select_a_chat", "group");
                        selectIntent.putExtra("aim_group",
                                data.getStringExtra("aim_group"));
                        setResult(RESULT_OK, selectIntent);
                        finishAndClearSelectedData();
                    }
                    else if ("send_card_select_a_target".equals(purpose))
                    {
                        selectIntent.putExtra("ucg-n", data.getStringExtra("aim_group"));
                        selectIntent.putExtra("select_a_chat", "group");
                        selectIntent.putExtra("aim_group",
                                data.getStringExtra("aim_group"));
                        setResult(RESULT_OK, selectIntent);
                        finishAndClearSelectedData();
                    }
                    else
                    {
                        if (selectGroupFromMore)
                        {
                            // 开始聊天
                            AkeyChatUtils.startChatActivity(this,
                                    data.getStringExtra("aim_group"), null,
                                    "group", null);
                        }
                        else
                        {
                            selectIntent.putExtra("message_forwarding", true);
                            selectIntent.putExtra("aim_group",
                                    data.getStringExtra("aim_group"));
                            setResult(RESULT_OK, selectIntent);
                        }
                        finishAndClearSelectedData();
                    }
                    break;
                // Broadcast returns the currently selected JIDs after the group list returns.
                case 6:
                    finishWithSelectedJids();
                    break;
                // Every other request code (24, 19, 27, 29, 30, 31) returns the child's data
                // unchanged.
                default: // 选择人后返回
                    selectionDone = true;
                    setResult(RESULT_OK, data);
                    finishAndClearSelectedData();
                    break;
            }
        }
    }

    /**
     * Returns the selected JIDs under aim_user_list; overridePendingTransition(0, 0) removes the
     * closing animation.
     */
    private void finishWithSelectedJids()
    {
        Intent selectIntent = new Intent();
        selectIntent.putExtra("aim_user_list", selectedAdapter.getSelectedJids());
        setResult(RESULT_OK, selectIntent);
        finishAndClearSelectedData();
        overridePendingTransition(0, 0);
    }

    /**
     * Set when a child activity's result is being returned; both item click listeners check it and
     * ignore further taps.
     */
    private boolean selectionDone = false;

    /**
     * remove the current user from the list
     */
    private void removeSelfFromList()
    {
        // Removes the first entry whose user name equals the configured user name; only one entry
        // is removed.
        int deleteIndex = -1;
        User user = null;
        for (int i = 0; i < userList.size(); i++)
        {
            Object obj = userList.get(i);
            if (obj instanceof User)
            {
                user = (User) obj;
            }
            else if (obj instanceof GroupUser)
            {
                user = ((GroupUser) obj).getUser();
            }
            if (user != null && user.getName().equals(AppConfigManager.getInstance().getUsername()))
            {
                deleteIndex = i;
                break;
            }
        }

        if (-1 != deleteIndex)
        {
            userList.remove(deleteIndex);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * The list is rebuilt through refreshList for the current purpose, so the search filter and
     * self removal also apply on this path.
     */
    public void onEventMainThread(GroupEvent groupEvent)
    {
        // Only events for the group this screen shows trigger a rebuild.
        if (groupEvent != null && groupEvent.group != null && group != null)
        {
            if (groupEvent.group.getSimpleName().equals(group.getSimpleName()))
            {
                refreshList();
            }
        }
    }


    /**
     * A transfer result: name holds the outcome and value the member name. "success" shows a toast
     * and finishes, any other non-null text is shown as the error, and null gets a generic failure
     * message. The member is then dropped from the selection, the button refreshed and the
     * progress dialog dismissed.
     */
    public void onEventMainThread(NamedValuePair nvPair)
    {
        String result = nvPair.name;
        GroupUser user = group.getMemberByName(nvPair.value);
        if (user != null)
        {
            User u = user.getUser();
            if (u != null)
            {
                if ("success".equals(result))
                {
                    showToast(getString(R.string.transfer_success) + user.getDisplayName());
                    finishAndClearSelectedData();
                }
                else if (result != null)
                {
                    showToast(result);
                }
                else
                {
                    showToast(getString(R.string.unknow_err_transfer_failed));
                }

                // Removed from both the strip and the list marks so a later pick starts clean.
                if (selectedAdapter.contains(u))
                {
                    selectedAdapter.remove(u);
                    contactsAdapter.updateSelection(u, false);
                }
            }
            else
            {
                AppLogger.w("UserListActivity", " user is null,transfer exception," + nvPair.value +
                        ",result:" + nvPair.name);
            }

        }
        else
        {
            AppLogger.w("UserListActivity", "g user is null,transfer excp:" + nvPair.value +
                    ",result:" + nvPair.name);
        }
        updateConfirmButton();
        getIBaseActivity().dismissPGDialog();
    }



    @Override
    protected void onDestroy()
    {
        // userList is cleared and set to null after super.onDestroy.
        super.onDestroy();
        if (userList != null)
        {
            userList.clear();
            userList = null;
        }


        // Disposing the click and search subscriptions stops callbacks into a destroyed screen.
        if (confirmObserver != null && !confirmObserver.isDisposed())
        {
            confirmObserver.dispose();
        }

        if (otherObserver != null && !otherObserver.isDisposed())
        {
            otherObserver.dispose();
        }

        if (addressObserver != null && !addressObserver.isDisposed())
        {
            addressObserver.dispose();
        }

        if (searchObserver != null && !searchObserver.isDisposed())
        {
            searchObserver.dispose();
        }

        UserManager.getInstance().unregisterUserSelectListener(userSelectListener);
        // The selected list is shared through UserManager, so it is emptied here to keep the next
        // picker from starting with this screen's picks.
        UserManager.getInstance().clearSelectedUserList();
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void finish()
    {
        // Closes the soft keyboard before finishing so it doesn't stay open over the next screen.
        getIBaseActivity().closeInput();
        super.finish();
    }

    /**
     * 通知所有选择监听者结束界面并清除已选数据
     */
    public void finishAndClearSelectedData()
    {
        // This method doesn't call finish itself; it closes the keyboard and calls
        // finishActivityAndClearSelectedData on every listener registered with UserManager,
        // including this screen's own userSelectListener.
        getIBaseActivity().closeInput();
        final ArrayList<ContactSelectionListener> list =
                UserManager.getInstance().getUserSelectListeners();
        if (list != null) for (ContactSelectionListener listener : list)
        {
            listener.finishActivityAndClearSelectedData();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GroupEventInfo groupEvent)
    {
        /**
         * 非本群收到了事件不处理
         */
        if (group == null || groupEvent == null)
            return;
        // For this group, event types 1, 2 and 3 close the screen with a plain finish; the shared
        // selection is then cleared in onDestroy.
        int eventType = groupEvent.getmEventType();
        if(group.getSimpleName().equals(groupEvent.getmGroupSimpleName()) &&
                (1 == eventType || 3 == eventType ||
                        2 == eventType)){
            finish();
        }
    }
}
