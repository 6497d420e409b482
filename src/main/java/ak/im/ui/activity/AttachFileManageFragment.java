/*
 * Shows the file, image, audio, video, article, card and web-page messages of one chat session or
 * one classify directory, with search, paging, multi-select delete, forwarding and moving into
 * directories. onCreateView reads the fragment arguments, and initViews wires the widgets and then
 * builds the presenter, which loads data and calls back through the AttachFileCallback methods
 * (initAdapter, notifyDataSetChanged, setLoadStatus, refreshViewAfterSelectItem and others). An
 * empty operation argument selects the queryAttachFile/loadNextPage path, and a non-empty one
 * selects the loadAllSendAttach/loadAllNextPageSendAttach path. The adapter's selected-message map
 * is the shared selection state that delete, forward and move all read. fileAdapter exists only
 * after the presenter's first initAdapter call.
 */
package ak.im.ui.activity;

import ak.event.TypedValueResult;
import app.Constants;
import app.R;
import ak.im.listener.MessageClickListener;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.CtrlMessage;
import app.im.module.Directory;
import app.im.module.IMMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.DownloadFileManager;
import ak.im.task.CreateGroupTask;
import app.im.ui.view.AttachFileAdapter;
import app.im.ui.view.ClassifyAdapter;
import ak.im.ui.view.contract.AttachFileCallback;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.DensityUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import ak.presenter.AttachmentManageView;
import ak.f.presenter.AttachFileManagePresenterImpl;
import ak.rx.SafeObserver;
import app.view.HintProgressDialog;
import app.view.AKAlertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxAdapterView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 聊天文件管理
 */
public class AttachFileManageFragment extends BaseFragmentWithAudio implements AttachFileCallback {

    private final static String TAG = AttachFileManageFragment.class.getSimpleName();
    private Activity activity;

    private View rootView;
    private ListView fileListView = null;
    private AttachFileAdapter fileAdapter;
    /**
     * Bottom-bar actions used in select mode; setActionButtonsEnabled dims them and blocks taps
     * while nothing is selected.
     */
    private TextView transmitButton, classifyButton, deleteButton;
    private View bottomView;
    /**
     * Created as the last step of initViews; all loading, searching, selection and deletion is
     * delegated to it.
     */
    private AttachmentManageView presenter;
    /**
     * Footer row whose text setLoadStatus changes; it is inflated lazily and added once in
     * notifyDataSetChanged.
     */
    private TextView loadingFooter;
    private Context activityContext;
    private SafeObserver<Object> transmitObserver;
    private SafeObserver<Object> deleteObserver;
    /**
     * Set on the first onClickRightMenu call and later clicked in code (performClick) to toggle
     * select mode; while null, those programmatic toggles do nothing.
     */
    private TextView rightMenuButton;
    private AnimationDrawable playAnimation;
    /**
     * Assigned only in the directory view, when sessionType is empty and the directory lookup
     * succeeds.
     */
    private TextView classifyCountView;

    /**
     * ownerOrManagerRole is compared with "members" and "group_owner" to choose button visibility,
     * the delete label and the delete path.
     */
    private String sessionId,sessionType,withUser,ownerOrManagerRole;

    /**
     * One dialog instance shared by the classify picker and the audio-playback dialog; each show
     * replaces its content through setView.
     */
    private AKAlertDialog alertDialog;
    private EditText searchEditText;
    private SafeObserver<CharSequence> searchObserver;
    /**
     * Read from the "MsgType" argument and passed to every queryAttachFile call.
     */
    private int msgType;

    private HintProgressDialog groupLoadingDialog;

    /**
     * When empty, the normal attachment queries are used. When non-empty, the send-attach queries
     * are used, the classify button is hidden and the adapter shows its send-to field.
     */
    private String operation;
    private long directoryId = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        activity = getActivity();
        activityContext = getActivity();
        // getArguments must be set. Absent string keys read as null, and absent MsgType and
        // directory_id read as 0. The fields activity and activityContext both hold the host activity.
        Bundle data = getArguments();
        sessionType = data.getString("session_type");
        withUser = data.getString("with");
        sessionId = data.getString("session_id");
        msgType = data.getInt("MsgType");
        directoryId = data.getLong("directory_id");
        operation = data.getString("operation");
        ownerOrManagerRole = data.getString("isOwnerOrManager");
        // Inflated with attachToRoot false because the fragment returns the view and the fragment
        // manager attaches it.
        rootView = inflater.inflate(R.layout.fragment_attach_file_manage, container, false);
        // Must run after the argument fields are read, because initViews uses operation,
        // ownerOrManagerRole and sessionType and passes them into the presenter.
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView){
        searchEditText = rootView.findViewById(R.id.search_file_et);
        // Enter searches at once, without the debounce. Returning false lets the key event
        // continue to default handling.
        searchEditText.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                String text = searchEditText.getText().toString().trim();
                // Only trimmed queries of two or more characters are searched: "a" is ignored,
                // while "ab" is sent to the presenter.
                if (!TextUtils.isEmpty(text) && text.length() >= 2) {
                    if (StringUtils2.isEmptyString(operation)){
                        presenter.queryAttachFile(text, msgType);
                    } else {
                        presenter.loadAllSendAttach(text);
                    }
                }
            }
            return false;
        });
        searchObserver = new SafeObserver<CharSequence>() {
            @Override
            public void onNext(CharSequence charSequence) {
                // A single trimmed character neither searches nor reloads, so the list keeps its
                // previous result until the text grows or is cleared.
                String text = charSequence.toString().trim();
                if (!TextUtils.isEmpty(text) && text.length() >= 2) {
                    if (StringUtils2.isEmptyString(operation)){
                        presenter.queryAttachFile(text, msgType);
                    } else {
                        presenter.loadAllSendAttach(text);
                    }
                }else if (TextUtils.isEmpty(text)){
                    //当搜索条件被清空了，需要重新载入所有数据
                    if (StringUtils2.isEmptyString(operation)){
                        presenter.queryAttachFile(null, msgType);
                    } else {
                        presenter.loadAllSendAttach(null);
                    }
                }
            }
        };
        // textChanges emits the current (empty) text on subscription, so about 500 ms later this
        // observer reloads everything; that is how the first full load is triggered. The presenter
        // is assigned synchronously later in initViews, before that emission arrives.
        RxTextView.textChanges(searchEditText)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchObserver);

        fileListView = rootView.findViewById(R.id.file_listview);
        fileListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // ListView.getCount includes the footer. With 20 items plus the footer, the count
                // is 21, and the next page is requested once the scroll settles with position 20,
                // the footer row, visible.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() -1){//表示滑动了列表底部
                    //load next page
                    if (StringUtils2.isEmptyString(operation)){
                        presenter.loadNextPage();
                    } else {
                        presenter.loadAllNextPageSendAttach();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        bottomView = rootView.findViewById(R.id.file_bottom_view);
        // Hidden until select mode is turned on in onClickRightMenu.
        bottomView.setVisibility(View.GONE);
        deleteButton = rootView.findViewById(R.id.delete_file_btn);
        deleteObserver = new SafeObserver<Object>() {
            @Override
            public void onNext(Object o) {
                showDeleteConfirmDialog();
            }
        };
        // throttleFirst drops further taps within 500 ms of the first, so a quick double tap opens
        // only one confirm dialog.
        RxView.clicks(deleteButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribe(deleteObserver);

        transmitButton = rootView.findViewById(R.id.transmit_file_btn);
        transmitObserver = new SafeObserver<Object>() {
            @Override
            public void onNext(Object o) {
                // Forwarding goes ahead only if every selected attachment passes
                // beforeTransmitDoCheck. Request code 20 is the one onActivityResult handles.
                if (canTransmitSelected()) {
                    Intent intent = new Intent();
                    intent.setClass(activityContext, RecentChatListActivity.class);
                    intent.putExtra("message_type", "file");     //表示从多选框跳转到最近聊天列表界面
                    startActivityForResult(intent, 20);
                } else {
                    showDownloadFirstDialog();
                }
            }
        };
        RxView.clicks(transmitButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribe(transmitObserver);

        classifyButton = rootView.findViewById(R.id.move_to_classify);
        classifyButton.setOnClickListener((View v) -> {
            showMoveToClassifyDialog();
        });
        // In the send-attach view the classify button and its divider are always hidden.
        // Forwarding is hidden for any non-empty role other than "members".
        if (!StringUtils2.isEmptyString(operation)) {
            if (!StringUtils2.isEmptyString(ownerOrManagerRole) && !"members".equals(ownerOrManagerRole)) {
                transmitButton.setVisibility(View.GONE);
            }
            classifyButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.line_right).setVisibility(View.GONE);
        }
        if ("members".equals(ownerOrManagerRole)){
            deleteButton.setText(R.string.delete);
        }
        // An empty sessionType means the list shows one classify directory: search is hidden and a
        // header shows the directory name and count, and tapping the header finishes the activity.
        if (StringUtils2.isEmptyString(sessionType)) {
            classifyButton.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.line_right).setVisibility(View.VISIBLE);
            searchEditText.setVisibility(View.GONE);
            View classifyItemHeaderView = rootView.findViewById(R.id.miyun_classify_item_view);
            classifyItemHeaderView.setVisibility(View.VISIBLE);
            classifyItemHeaderView.setOnClickListener((View v)->{
                getActivity().finish();
            });
            Directory directory = MessageManager.getInstance().getClassifyItem(directoryId);
            if (directory != null) {
                TextView classifyItemNameView = rootView.findViewById(R.id.miyun_classify_item_title);
                Drawable drawable;
                // Icon choice: the collection directory name gives the favourite icon, the default
                // directory name gives the default icon, and any other name gives the generic
                // icon.
                if (activityContext.getString(R.string.miyun_classify_default).equals(directory.getName()) || activityContext.getString(R.string.miyun_classify_collection).equals(directory.getName())) {
                    if (activityContext.getString(R.string.miyun_classify_collection).equals(directory.getName())) {
                        drawable = activityContext.getResources().getDrawable(R.drawable.miyun_favourite);
                    } else {
                        drawable = activityContext.getResources().getDrawable(R.drawable.miyun_default);
                    }
                } else {
                    drawable = activityContext.getResources().getDrawable(R.drawable.miyun_other);
                }
                // Bounds must be set because setCompoundDrawables, unlike its WithIntrinsicBounds
                // variant, draws with the drawable's current bounds.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getMinimumHeight());
                classifyItemNameView.setCompoundDrawablePadding(DensityUtils.dip2px(9));
                classifyItemNameView.setCompoundDrawables(drawable, null, null, null);
                classifyItemNameView.setText(directory.getName());
                classifyCountView = rootView.findViewById(R.id.miyun_classify_item_count);
                classifyCountView.setText(getString(R.string.left_bracket_number_right_bracket, directory.getCount()));
                View directionIcon = rootView.findViewById(R.id.miyun_classify_item_arrow);
                directionIcon.setBackgroundResource(R.drawable.arrow_down);
            }
        }
        //---初始化presenter---
        presenter = new AttachFileManagePresenterImpl(this, sessionType, withUser, sessionId, directoryId, ownerOrManagerRole);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Handles the return from the recent-chat picker opened by the forward button. The
            // selected messages are collected, skipping null map values, and routed to an existing
            // group, a single user or a new group.
            if (requestCode == 20) {
                //跳转到最近聊天列表界面，选择联系人，或者群组
                ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();
                HashMap<String, ChatMessage> chatMsgHashMap = fileAdapter.getmSelectedChatMsgs();
                Iterator<String> iterator = chatMsgHashMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String msgId = iterator.next();
                    ChatMessage chatMsg = chatMsgHashMap.get(msgId);
                    if (chatMsg != null) {
                        AppLogger.i(TAG, "selectMsg to forward:" + chatMsg.toString());
                        msgList.add(chatMsg);
                    }
                }
                if (data.getBooleanExtra("message_forwarding", false)) {
                    //说明是发送到已有的群聊
                    AppLogger.i(TAG, "Existing group Chat With Forward msg");
                    Intent groupIntent = new Intent(activityContext, GroupChatActivity.class);
                    groupIntent.putExtra("message.prop.chattype", "group");
                    groupIntent.putExtra("aim_group", data.getStringExtra("aim_group"));
                    groupIntent.putParcelableArrayListExtra("message.im.key.array", msgList);
                    groupIntent.putExtra("start_mode_key", AKeyManager.isSecurity());
                    startActivity(groupIntent);
                } else {
                    ArrayList<String> destNames = data.getStringArrayListExtra("aim_user_list");
                    // An empty target list returns without leaving select mode. Exactly one name
                    // opens a single chat, and any other list goes to the group-creation branch.
                    if (destNames != null && destNames.size() == 0) {
                        //destNames不可能为0，否则入口处是禁止点击的，此处用于防护的
                        return;
                    } else if (destNames != null && destNames.size() == 1) {
                        //进入单聊界面
                        AppLogger.i(TAG, "Create single Chat With Forward msg");
                        for (ChatMessage curMsg : msgList) {
                            if (curMsg != null) {
                                // If any attachment message targets the assistant account, a toast
                                // is shown and nothing is opened. Messages earlier in the loop
                                // have already been retargeted by setWith by then.
                                if (CtrlMessage.isAttachmentMsg(curMsg.getType())) {
                                    if (AkeyChatUtils.isAKeyAssistant(destNames.get(0))) {
                                        //AKEY客服不能发送文件进行聊天
                                        showToast(getString(R.string.file_can_not_sendto_customeservice));
                                        return;
                                    }
                                }
                                curMsg.setWith(destNames.get(0));
                            }
                        }
                        Intent sIntent = new Intent(activityContext, ChatActivity.class);
                        sIntent.putExtra("message.prop.chattype", "single");
                        sIntent.putExtra("aim_user", destNames.get(0));
                        sIntent.putParcelableArrayListExtra("message.im.key.array", msgList);
                        sIntent.putExtra("start_mode_key", AKeyManager.isSecurity());
                        startActivity(sIntent);
                    } else {
                        AppLogger.i(TAG, "Create group Chat With Forward msg");
                        String cGroupName = data.getStringExtra("ucg-n");
                        // A new group is created only when no group name extra is present. With a
                        // name, no chat is opened here, but select mode is still exited below.
                        if (TextUtils.isEmpty(cGroupName)) {
                            //创建群聊，跳转到群聊设置界面
                            if (getActivity() instanceof HasBaseActivity) {
                                HasBaseActivity activity = (HasBaseActivity) getActivity();
                                CreateGroupTask createGroupTask = new CreateGroupTask(activity.getIBaseActivity(), destNames, true, msgList);
                                createGroupTask.execute("CreateGroup");
                            } else {
                                AppLogger.w(TAG, "illegal activity");
                                return;
                            }
                        }
                    }
                }
                //转发完成之后需要退出多选状态
                exitSelectMode();
            }
        }
        //end if (resultCode == Activity.RESULT_OK) {
    }

    @Override
    public void showToast(String msg){
        // Empty or null messages are ignored, so callers may pass a missing string without a
        // check.
        if (!TextUtils.isEmpty(msg)){
            Toast.makeText(activityContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false at the first selected attachment message that fails beforeTransmitDoCheck.
     * Messages without an attachment are not checked, and an empty selection returns true.
     */
    private boolean canTransmitSelected() {
        HashMap<String, ChatMessage> chatMsgHashMap = fileAdapter.getmSelectedChatMsgs();
        Iterator<String> iterator = chatMsgHashMap.keySet().iterator();
        while (iterator.hasNext()) {
            String msgId = iterator.next();
            ChatMessage chatMsg = chatMsgHashMap.get(msgId);
            if (chatMsg != null && chatMsg.getAttachment() != null) { //只判断附件消息
                if (!AkeyChatUtils.beforeTransmitDoCheck(chatMsg, false)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 提示需先下载文件再转发
     */
    private void showDownloadFirstDialog() {
        AKAlertDialog confirmDialog = new AKAlertDialog(activityContext);
        confirmDialog.setTitle(getString(R.string.warning));
        confirmDialog.setMessage(getString(R.string.download_file_before_forward));
        confirmDialog.setPositiveButton(getString(R.string.confirm), (View v)->{
            confirmDialog.dismiss();
        });
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.show();
    }

    /**
     * 显示删除文件确认窗口
     */
    private void showDeleteConfirmDialog() {
        // The dialog is reachable only from the bottom bar, so it runs in select mode. "No" clicks
        // the stored toggle, which leaves select mode.
        AKAlertDialog confirmDialog = new AKAlertDialog(activityContext);
        confirmDialog.setTitle(getString(R.string.reset_operation_hint));
        confirmDialog.setMessage(getString(R.string.whether_or_not_delete_selected_file));
        confirmDialog.setPositiveButton(getString(R.string.yes), (View v)->{
            confirmDialog.dismiss();
            // In the normal view, running downloads of the selected messages are stopped before
            // the presenter deletes them.
            if (StringUtils2.isEmptyString(operation)){
                HashMap<String, ChatMessage> selectedMsgs = fileAdapter.getmSelectedChatMsgs();
                Set<String> ids = selectedMsgs.keySet();
                //停止被选中要删除的文件的下载操作
                Iterator<String> msgIdIter = ids.iterator();
                while (msgIdIter.hasNext()) {
                    String msgId = msgIdIter.next();
                    if (DownloadFileManager.getInstance().isDownloading(msgId)) {
                        DownloadFileManager.getInstance().stopDownloadingFile(msgId);
                    }
                }
                presenter.deleteAttachFile();
            } else {
                // In the send-attach view, a non-empty role other than "group_owner" (for example
                // "members") deletes only local copies. An empty role or the group owner uses
                // capacity-management deletion.
                if (!StringUtils2.isEmptyString(ownerOrManagerRole) && !"group_owner".equals(ownerOrManagerRole)) {
                    presenter.deleteLocal();
                } else {
                    presenter.deleteAttach4CapacityManagement();
                }
            }
        });
        confirmDialog.setNegativeButton(getString(R.string.no), (View v)->{
            confirmDialog.dismiss();
            if (rightMenuButton != null) {
                rightMenuButton.performClick();
            }
        });
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.show();

    }

    /**
     * 退出多选模式
     */
    private void exitSelectMode() {
        // Only the bar and adapter flag are reset here. The toolbar title goes back to the select
        // text through the posted TypedValueResult event, which carries this class name as its
        // source.
        bottomView.setVisibility(View.GONE);
        fileAdapter.setNeedShowSelect(false);
        fileAdapter.notifyDataSetChanged();

        //需要传递标题到toolbar
        EventBus.getDefault().post(
                new TypedValueResult(AttachFileManageFragment.class.toString(), "articleTitle", getString(R.string.file_select))
        );
    }

    /**
     * 点击了多选按钮
     */
    public void onClickRightMenu(View view) {
        // Toggles select mode on every call. The view is kept so later code can call performClick.
        // Before the presenter has supplied an adapter, only the view is stored.
        TextView tv = (TextView) view;
        rightMenuButton = tv;
        if (fileAdapter == null) {
            return;
        }
        if (fileAdapter.isNeedShowSelect()) {
            tv.setText(getString(R.string.file_select));
            bottomView.setVisibility(View.GONE);
            fileAdapter.setNeedShowSelect(false);
        } else {
            tv.setText(getString(R.string.file_cancel));
            bottomView.setVisibility(View.VISIBLE);
            fileAdapter.setNeedShowSelect(true);

            //更新底部按钮状态
            setActionButtonsEnabled(0);
        }
        fileAdapter.notifyDataSetChanged();
    }

    private void setActionButtonsEnabled(int totalCount) {
        // A count of zero dims all three buttons to 30% alpha and makes them unclickable; any
        // other count restores them.
        if (totalCount == 0) {
            deleteButton.setClickable(false);
            deleteButton.setAlpha(0.3F);
            transmitButton.setClickable(false);
            transmitButton.setAlpha(0.3F);
            classifyButton.setClickable(false);
            classifyButton.setAlpha(0.3F);
        } else {
            deleteButton.setClickable(true);
            deleteButton.setAlpha(1.0F);
            transmitButton.setClickable(true);
            transmitButton.setAlpha(1.0F);
            classifyButton.setClickable(true);
            classifyButton.setAlpha(1.0F);
        }
    }

    //显示分类列表界面，用于选择移动到哪个分类
    private void showMoveToClassifyDialog() {
        // Opens the picker only with at least one message selected. Directories are sorted with
        // their own Comparable order, and each row's title view carries its Directory as the tag.
        if (fileAdapter.getmSelectedChatMsgs().size() > 0) {
            View dialogRootView = LayoutInflater.from(activityContext).inflate(R.layout.alert_dialog_with_title, null);
            ListView classifyListView = dialogRootView.findViewById(R.id.alert_dialog_with_title_listview);
            ClassifyAdapter adapter = new ClassifyAdapter(activityContext);
            adapter.setClickListener((View clickedView)->{
                Directory directory = (Directory)clickedView.findViewById(R.id.miyun_classify_item_title).getTag();
                moveSelectedToClassify(directory);
            });
            ArrayList<Directory> classifyItemList = MessageManager.getInstance().getClassifyItemList();
            Collections.sort(classifyItemList);
            adapter.setData(classifyItemList);
            classifyListView.setAdapter(adapter);
            toggleSelectDialog(true, dialogRootView);
        } else {
            showToast(getString(R.string.pls_choose_moving_file));
        }
    }

    //把选中的消息移动到某个分类
    private void moveSelectedToClassify(Directory directory) {
        // The live selection map is handed to the presenter. Before that, the picker dialog is
        // closed and the host's select/cancel view is rebound so it toggles select mode here.
        HashMap<String, ChatMessage> chatMsgs = fileAdapter.getmSelectedChatMsgs();
        //---隐藏选择分类的弹框---
        toggleSelectDialog(false, null);
        Activity activity = getActivity();
        View cancelBtn = activity.findViewById(R.id.select_or_cancel_tv);
        cancelBtn.setOnClickListener((View v)->{
            onClickRightMenu(v);
        });
        presenter.moveItemsToClassify(directory.getDirectoryId(), chatMsgs);
    }

    private void onItemClick(int position) {
        // position indexes the adapter's list, taken from the row's file_view tag, not the
        // ListView with its header and footer.
        ChatMessage chatMsg = fileAdapter.getList().get(position);
        if (chatMsg == null) {
            //如果消息为空，则直接返回
            AppLogger.w(TAG, "message is null,do not need to download.");
            return;
        }
        String type = chatMsg.getType();
        if ("file".equals(type) || "image".equals(type) || "audio".equals(type)) {
            //处理普通文件类型
            AppLogger.i(TAG, "click msg.id:" + chatMsg.getUniqueId() + ",attach:" + chatMsg.getAttachment().dumps(false));
            // An invalid local path means the file is not on disk yet. A download is started
            // unless one is already running, in which case only the visible row's state text is
            // changed.
            if (!FileUtils.checkPathValid(chatMsg.getAttachment().getSrcUri())) {
                //需要先检测下载状态
                if (!DownloadFileManager.getInstance().isDownloading(chatMsg.getUniqueId())) {
                    //说明下载还没有开始，因为况且文件实体不存在
                    AppLogger.i(TAG, "not isDownloading");
                    // The row position is passed along, presumably so download progress can be
                    // matched to its list row.
                    DownloadFileManager.getInstance().addDownloadFileRunnable(chatMsg,chatMsg.getUniqueId(),activity,chatMsg.getChatType(),position);
                    //处理已读化问题
                    if ("recv_message".equals(chatMsg.getDir()) && "unread".equals(chatMsg.getReadStatus())) {
                        chatMsg.setReadStatus("read");//设置为已读
                        MessageManager.getInstance().updateReadStatus(chatMsg.getId(), "read");
                    }
                } else {
                    AppLogger.i(TAG, "isDownloading");
                    //如果当前是下载状态，则只显示下载进度
                    AttachFileAdapter.ViewHolder chtv = getViewHolderByPos(position);
                    if (chtv != null) {
                        chtv.getFileDownloadState().setText(getString(R.string.downloading));
                        chtv.getFileDownloadState().setTextColor(getResources().getColor(R.color.main_green));
                    }
                }
            } else {
                // Files already on disk: audio is played in a progress dialog, while file and
                // image messages are opened.
                if ("audio".equals(type)) {
                    //播放
                    Attachment attachment = chatMsg.getAttachment();
                    if (attachment == null) {
                        return;
                    }
                    playAudioWithProgress(attachment.getSrcUri());
                } else {
                    AppLogger.i(TAG, "downloaded and open file");
                    //打开
                    openDownloadedFile(chatMsg);
                }
            }
        } else if ("articles".equals(type)) {
            ArrayList<IMMessage.ArticleMsgInfo> articlesInfo = chatMsg.getArticlesInfo();
            if (articlesInfo == null || articlesInfo.size() == 0) {
                //文章为空的情况
                AppLogger.w(TAG, "msg is destroyed");
                return;
            }
            AkeyChatUtils.startArticleViewActivity(articlesInfo.get(0), getActivity());
        } else if ("card".equals(type)) {
            IMMessage.CardInfo aCardInfo = chatMsg.getCardInfo();
            if (aCardInfo != null) {
                // A card for the signed-in user only shows a toast. Other cards are resolved on
                // the io scheduler and handled on the main thread.
                if (aCardInfo.userId.equals(AppConfigManager.getInstance().getUsername())) {
                    showToast(getString(R.string.your_card_do_not_need_watch));
                    return;
                }
                // Assumes the host activity implements HasBaseActivity.
                IBaseActivity iBaseActivity = ((HasBaseActivity)getActivity()).getIBaseActivity();
                AkeyChatUtils.recogniseCardInfo(aCardInfo,iBaseActivity)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(AkeyChatUtils.generateUGCHandleSubscriber(iBaseActivity,getActivity(),false));
            } else {
                AppLogger.w(TAG, "card info is null");
            }
        } else if ("video".equals(type)) {
            AkeyChatUtils.startVideoPreviewActivity(getActivity(), chatMsg);
        } else if ("webpage".equals(type)) {
            AkeyChatUtils.startShareWebViewActivity(chatMsg.getShareInfo(), getActivity());
        } else {
            AppLogger.w(TAG, "other chat msg type:" + type);
        }
    }

    /**
     * 打开已下载好的文件
     *
     * @param chatMsg
     */
    protected void openDownloadedFile(ChatMessage chatMsg) {
        if (chatMsg == null) {
            //消息为空，不用打开
            return;
        }
        String filePath = chatMsg.getAttachment().getSrcUri();
        if (FileUtils.isFileExist(filePath)) {
            String mimeType = null;
            if ("image".equals(chatMsg.getType())) {
                mimeType = "image/*";
            }
            AkeyChatUtils.openFile(getActivity(), filePath, chatMsg,mimeType);
        } else {
            //说明文件目录可能已变更，文件不存在了
            showToast(getString(R.string.file_unex));
        }
    }

    /**
     * Maps an adapter position to a visible child. Example: with one header, adapter position 5
     * becomes list position 6; if the first visible position is 3, child 3 is read. Returns null
     * for -1, for rows outside the visible range, or when the child's tag is not a ViewHolder.
     */
    public AttachFileAdapter.ViewHolder getViewHolderByPos(int position) {
        if (position == -1) {
            return null;
        }
        if (fileListView.getHeaderViewsCount() > 0) {
            position = position + fileListView.getHeaderViewsCount();
        }

        int firstPosition = fileListView.getFirstVisiblePosition();
        int lastPosition = fileListView.getLastVisiblePosition();

        if (position > lastPosition || position < firstPosition) {
            return null;
        } else {
            int childIndex = position - firstPosition;
            if (childIndex >= 0) {
                View childView = fileListView.getChildAt(childIndex);
                Object tag = childView.getTag();

                if (tag instanceof AttachFileAdapter.ViewHolder){
                    return (AttachFileAdapter.ViewHolder)tag;
                }else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }


    @Override
    public void initAdapter(List<ChatMessage> data, HashMap<String, ChatMessage> mSelectedChatMsgs) {
        // The adapter is built only on the first call, from the given list and selection map.
        // Later calls keep it and set a fresh click listener.
        if (fileAdapter == null) {
            fileAdapter = new AttachFileAdapter(activity,data,mSelectedChatMsgs);
            if (!StringUtils2.isEmptyString(operation)){
                fileAdapter.setShowSendTo(true);
            }
        }
        if (fileListView.getAdapter() == null) {
            fileListView.setAdapter(fileAdapter);
        }
        fileAdapter.setClickListener(new MessageClickListener(getActivity()) {
            @Override
            public void onClick(View consumed) {
                // The adapter stores the message position as the tag of each row's file_view.
                int msgPos = (Integer) consumed.findViewById(R.id.file_view).getTag();
                // In select mode a tap toggles the item through the presenter, which answers with
                // refreshViewAfterSelectItem; otherwise the item is opened.
                if (fileAdapter.isNeedShowSelect()) {
                    //多选模式下
                    presenter.handleSelectAttachFile(msgPos);
                } else {
                    //可以直接进入聊天详情界面
                    onItemClick(msgPos);
                }
            }
            //end public void onClick(View v) {
        });
        RxAdapterView.itemLongClicks(fileListView)
                .throttleFirst(200L, TimeUnit.MILLISECONDS)
                .subscribe(new SafeObserver<Integer>() {
                    @Override
                    public void onNext(Integer view) {

                    }
                });
    }

    @Override
    public void notifyDataSetChanged() {
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
        // Shows the list and adds the lazily inflated footer once. It is added with isSelectable
        // false, so tapping the footer does nothing.
        if (fileListView.getCount() >= 0) {
            // 需要显示没有更多的文件
            fileListView.setVisibility(View.VISIBLE);
            if (fileListView.getFooterViewsCount() == 0) {
                if (loadingFooter == null) {
                    loadingFooter = (TextView) LayoutInflater.from(activity).inflate(R.layout.bottom_loading_txt, fileListView, false);
                }
                fileListView.addFooterView(loadingFooter, null, false);
            }
        } else {
            //需要隐藏列表，在显示空的情况
            fileListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setLoadStatus(int status, String aimName) {
        // Status 1 shows loading, status 2 shows load complete, and status 3 shows the
        // no-more-files text, formatted with aimName when one is given. Other values and a missing
        // footer leave the footer unchanged.
        if (status == 1) {
            if (loadingFooter != null) {
                loadingFooter.setText(getString(R.string.loading));
            }
        } else if (status == 2) {
            if (loadingFooter != null) {
                loadingFooter.setText(getString(R.string.load_complete));
            }
        } else if (status == 3) {
            //显示没有更多的文件
            if (loadingFooter != null) {
                if (TextUtils.isEmpty(aimName)){
                    loadingFooter.setText(getString(R.string.nothing_files1));
                } else {
                    loadingFooter.setText(String.format(getString(R.string.nothing_files2),aimName));
                }
            }
        }
    }

    @Override
    public void refreshViewAfterSelectItem(int pos, int totalCount) {
        fileAdapter.notifyDataSetChanged();
        setActionButtonsEnabled(totalCount);
    }

    @Override
    public void refreshViewAfterDeleteFiles() {
        //关闭多选模式
        if (rightMenuButton != null) {
            rightMenuButton.performClick();
        }
        //重新刷新界面
        if (StringUtils2.isEmptyString(operation)){
            presenter.queryAttachFile(null, msgType);
        } else {
            presenter.loadAllSendAttach(null);
        }
    }

    /**
     * Reloads the whole list without leaving select mode.
     */
    public void refreshView4NewData() {
        if (StringUtils2.isEmptyString(operation)){
            presenter.queryAttachFile(null, msgType);
        } else {
            presenter.loadAllSendAttach(null);
        }
    }

    @Override
    public void refreshMiyunClassifyTitle(long item_count) {
        // Expects to be called only in the directory view, where classifyCountView is assigned.
        classifyCountView.setText(getString(R.string.left_bracket_number_right_bracket, item_count));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the presenter release its resources. Of the three Rx subscriptions, only the search
        // observer is disposed here.
        presenter.destroy();
        if (searchObserver != null && !searchObserver.isDisposed()) {
            searchObserver.dispose();
        }
    }

    @Override
    public void showLoading(boolean flag) {
        // One progress dialog is reused across calls; while shown it cannot be cancelled by the
        // user.
        if (groupLoadingDialog == null) {
            groupLoadingDialog = new HintProgressDialog(activityContext);
        }
        if (flag) {
            groupLoadingDialog.setHintText(getString(R.string.load_group_ing));
            groupLoadingDialog.setCancelable(false);
            groupLoadingDialog.show();
        } else {
            groupLoadingDialog.dismiss();
        }
    }

    private void toggleSelectDialog(boolean show, View rootView) {
        if (alertDialog == null) {
            alertDialog = new AKAlertDialog(activityContext);
        }
        if (show) {
            // Because the dialog is shared with audio playback, any dismiss listener set by
            // toggleProgressDialog is still attached when the picker is shown.
            alertDialog.setView(rootView)
                    .setCanceledOnTouchOutside(true)
                    .show();
        } else {
            alertDialog.dismiss();
        }
    }

    /**
     * Shows a dialog with a looping voice animation, then plays the file through
     * BaseFragmentWithAudio. Playback ends either on completion or when the dialog is dismissed,
     * since the dismiss listener stops the audio.
     */
    private void playAudioWithProgress(final String uri) {
        View rootView = LayoutInflater.from(activityContext).inflate(R.layout.akey_progress_dialog_layout, null);
        playAnimation = (AnimationDrawable) activityContext.getResources().getDrawable(R.drawable.burn_voice_play_anim);
        playAnimation.setOneShot(false);
        View hintView = rootView.findViewById(R.id.progress_diloag_hint_txt);
        hintView.setVisibility(View.GONE);
        toggleProgressDialog(true, rootView);
        //开始播放
        playAudioFile(uri);
        setCompletionListener((MediaPlayer mediaPlayer)->{
            stopAudioPlayback();
        });

    }

    //结束播放
    private void stopAudioPlayback() {
        // Stops playback before closing the dialog; the dialog's dismiss listener then calls
        // stopAudio a second time.
        stopAudio();
        toggleProgressDialog(false, null);
    }

    private void toggleProgressDialog(boolean show, View rootView) {
        if (alertDialog == null) {
            alertDialog = new AKAlertDialog(activityContext);
        }
        if (show) {
            // Touching outside dismisses the dialog, and the dismiss listener ensures playback
            // stops with it.
            alertDialog.setView(rootView).setCanceledOnTouchOutside(true)
                    .setOnDismissListener((DialogInterface dialogInterface)->{
                        stopAudio();
                    })
                    .show();
            if (playAnimation != null) {
                playAnimation.start();
            }
        } else {
            if (playAnimation != null) {
                playAnimation.stop();
            }
            alertDialog.dismiss();
        }

    }

    @Override
    public void sendBroadcast(String chatType, String belongName, ArrayList<String> msgIdList) {
        // Broadcasts a remote-destroy request for the given message ids, tagged with the owning
        // name and chat type, to receivers of Constants.BUCK_REMOTE_DESTROY.
        Intent intent = new Intent(Constants.BUCK_REMOTE_DESTROY);
        intent.putExtra("name", belongName);
        intent.putExtra("message.prop.type.chat", chatType);
        intent.putStringArrayListExtra("destroy_msgs_id_list_key", msgIdList);
        activityContext.sendBroadcast(intent);
    }

    @Override
    public void onlyRefreshSelectView() {
        // Toggles select mode through the stored button; before the user has ever tapped it, this
        // does nothing.
        if (rightMenuButton != null) {
            rightMenuButton.performClick();
        }
    }
}
