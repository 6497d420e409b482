/*
 * Shows the user's recent chat sessions in a pull-to-refresh RecyclerView and opens a chat, or the
 * notice list, when a row is tapped. loadSessionData fetches the sessions on an io thread and
 * delivers them on the main thread. There the result replaces sessionBeans, hideInvalidSessions
 * filters it in place, and sortSessions moves the self-chat to the top while summing unread counts
 * into messagePaoPaoCount. refreshUi then copies the result into sessionList, the list the adapter
 * draws from. onResume registers the EventBus subscriber and the broadcast receiver and onPause
 * removes them; loads and UI refreshes are skipped while fragmentVisible is false. A long press
 * opens a per-session menu for sticking, deleting, clearing messages or marking all read.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.ArticleRemoveEvent;
import ak.event.BotEvent;
import ak.event.BurnMessageEvent;
import ak.event.FromEvent;
import ak.event.GroupAvatarChangedEvent;
import ak.event.IntentWrapper;
import ak.event.JsonArrayEvent;
import ak.event.LabelPair;
import ak.event.NamePair;
import ak.event.NameTimestamp;
import ak.event.SessionChangedEvent;
import ak.event.SessionSyncEvent;
import ak.event.SingletonText;
import ak.event.StickBotEvent;
import ak.event.StringPair;
import ak.event.TextHolder;
import ak.event.TextPayload;
import ak.event.ChatMessageFlags;
import app.Constants;
import app.R;
import app.im.module.BotInfo;
import app.im.module.ChannelInfo;
import app.im.module.ChatHisBean;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.SessionAdapter;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import ak.rx.SafeObserver;
import app.view.AKAlertDialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SessionFragment extends BaseFragment {

    private static final String TAG = "SessionFragment";

    private View rootView;
    private PullRefreshLayout refreshLayout;
    private RecyclerView recyclerView = null;
    private SessionAdapter adapter = null;
    /**
     * Backing list handed to SessionAdapter by reference; refreshes clear and refill it in place
     * rather than assigning a new list, so the adapter keeps seeing the current rows.
     */
    private List<Object> sessionList = null;
    private LinearLayout noMessagesLayout = null;
    /**
     * True from the end of onCreateView until onDestroy.
     */
    private boolean fragmentInitialized = false;
    private Context activityContext;
    private ActionReceiver receiver = null;
    /**
     * Gates both loadSessionData and refreshUi; set true in onResume and false in onPause.
     */
    private boolean fragmentVisible = true;
    View errorNetView;
    /**
     * Time of the last accepted or rejected row tap, used to ignore taps that come less than 1000
     * ms after the previous one.
     */
    long lastClickTime;
    private AKAlertDialog popupDialog;
    /**
     * Total unread count across the loaded sessions, summed by sortSessions and pushed to the
     * MainActivity badge through setMessagePaoPao.
     */
    private int messagePaoPaoCount = 0;
    /**
     * Latest session list from MessageManager; hideInvalidSessions and sortSessions modify this
     * list in place.
     */
    private List<ChatHisBean> sessionBeans;
    /**
     * Observer of the most recent load; each new load disposes the previous one through
     * disposeSubscriber before replacing it.
     */
    private SafeObserver<List<ChatHisBean>> sessionSubscriber;

    /**
     * Registers only while receiver is null, so repeated calls cannot register twice; onPause
     * unregisters it and sets it back to null so the next onResume registers a fresh one.
     */
    private void registerActionReceiver() {
        if (receiver == null) {
            receiver = new ActionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
            intentFilter.addAction(Constants.REFRESH_MSG);
            intentFilter.addAction(Constants.REFRESH_GROUP_INFO);
            activityContext.registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activityContext = getActivity();
        rootView = inflater.inflate(R.layout.fragment_session, container, false);
        recyclerView = (RecyclerView) rootView
                .findViewById(R.id.recycler_view);
        refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pullRefreshLayout);
        refreshLayout.setRefreshStyle(4);
        refreshLayout.setOnRefreshListener(() -> loadSessionData("pull-refresh"));
        noMessagesLayout = (LinearLayout) rootView.findViewById(R.id.no_messages_layout);
        errorNetView = rootView.findViewById(R.id.error_net_view);
        long now = System.currentTimeMillis();
        // Seeds the list synchronously from MessageManager's cached beans, so the first frame can
        // show sessions before the asynchronous load in onResume finishes.
        sessionBeans = MessageManager.getInstance().getmChatSessionBeans();
        AppLogger.i(TAG, "load session data got time diff:" + (System.currentTimeMillis() - now));
        // Filtering runs before sorting so that unread counts from hidden sessions are not added
        // to the badge total.
        hideInvalidSessions();
        sessionList = new ArrayList<>();
        if (null == sessionBeans || sessionBeans.size() <= 0) {
            AppLogger.i(TAG, "chat session,session is null.");
            noMessagesLayout.setVisibility(View.VISIBLE);
        } else {
            // Besides moving the self-chat to the top, this adds every session's unread count to
            // messagePaoPaoCount.
            sortSessions();
            sessionList.clear();
            sessionList.addAll(sessionBeans);
            noMessagesLayout.setVisibility(View.GONE);
        }

        // The adapter keeps this same list object, which is why later code mutates sessionList
        // instead of replacing it.
        adapter = new SessionAdapter(activityContext, sessionList);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        // Tap debounce: with lastClickTime at 5000, a tap at 5600 is ignored (600 < 1000) and
        // moves lastClickTime to 5600, so a further tap at 6300 is also ignored (700 < 1000);
        // rapid tapping keeps extending the lockout.
        adapter.setOnClickListener(v -> {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - lastClickTime < 1000) {
                lastClickTime = currentTimeMillis;
                return;
            }
            lastClickTime = currentTimeMillis;
            AppLogger.i("ChatActivity", "start create chat activity,starttime:" + currentTimeMillis);
            // The session bean is read from the tag on the row's name view; when the tag is null
            // the tap does nothing.
            ChatHisBean tag = (ChatHisBean) v.findViewById(R.id.contact_name_txt).getTag();
            if (tag != null) {
                // The "notice_service" pseudo-session opens the notice category list instead of a
                // chat screen.
                if ("notice_service".equals(tag.getWith())) {
                    startActivity(new Intent(activityContext, NoticeClassifyListActivity.class));
                } else {
                    AkeyChatUtils.startChatActivity(getActivity(), tag.getWith(), null, tag.getChatType(), null);
                }

            }
        });
        adapter.setOnLongClickListener(v -> {
            ChatHisBean tag = (ChatHisBean) v.findViewById(R.id.contact_name_txt).getTag();
            if (tag != null) {
                showSessionMenu(tag);
            }
            // Returning false reports the long click as not consumed.
            return false;

        });

        fragmentInitialized = true;
        AppLogger.i(TAG, "MessageFragment onCreateView isFragmentInit END");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration comes first so events posted during or after the load reach this fragment.
        registerEventBus();
        registerActionReceiver();
        // Must be set before loadSessionData, which returns early while the fragment is marked
        // invisible.
        fragmentVisible = true;
        loadSessionData("onResume");
        // Calls the connection-check handler directly so the network error banner matches the
        // current state on every resume.
        onEventMainThread(SingletonText.getInstance("session-on-resume"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registerEventBus in onResume, so the fragment is
        // registered only while resumed.
        unregisterEventBus();
        if (receiver != null) {
            activityContext.unregisterReceiver(receiver);
        }
        receiver = null;
        // From here on, loads are refused and any load result still delivered skips the UI refresh
        // in refreshUi.
        fragmentVisible = false;
        if (null != popupDialog && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }

    }

    @Override
    public void onDestroy() {
        fragmentInitialized = false;
        super.onDestroy();
    }

    /**
     * Holds the message looked up on each pass of the remote-destroy loop in the
     * clear-all-messages handler.
     */
    private ChatMessage currentMessage;

    /**
     * Builds the long-press menu for one session. It sets a type code (1 single, 2 channel, 3
     * group, 4 bot), the title, the current stick time, and which buttons are shown. For example,
     * a group session gets type 3 and shows the stick button; its clear-all button stays visible
     * only if GroupManager allows remote destroy for the current user.
     */
    private void showSessionMenu(ChatHisBean tag) {
        User user = null;
        boolean isNotice = false;
        String chatType = tag.getChatType();
        int type = 0;// =1 single chat;= 2 channel chat;=3 group chat,=4 bot chat,.
        boolean canTop = false;
        boolean canDelete = false;
        long stickTime = 0;
        boolean allowRemoteDestory = false;
        View v = LayoutInflater.from(activityContext).inflate(R.layout.delview, null);
        TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
        if ("single".equals(chatType)) {
            type = 1;
            // A session whose with and from both resolve to the current user is the self-chat; its
            // delete button is relabelled, and canTop stays false, so the stick button is hidden.
            if (UserManager.getInstance().isUserMebyJID(tag.getWith()) && UserManager.getInstance().isUserMebyJID(tag.getFrom())) {
                user = UserManager.getInstance().getPrivateCloud();
                canDelete = true;
            } else if (!"notice_service".equals(tag.getFrom())) {
                user = UserManager.getInstance().getUserIncontacters(tag.getWith());
                canTop = true;
            } else {
                isNotice = true;
            }
            if (user != null) {
                // The assistant and the current user are titled by nickname; other contacts use
                // their display name.
                if (AkeyChatUtils.isAKeyAssistant(tag.getWith()) || UserManager.getInstance().isUserMebyJID(tag.getWith())) {
                    tv_title.setText(user.getNickName());
                } else {
                    tv_title.setText(user.getDisplayName());
                }
                stickTime = user.getStick();
            } else if (isNotice) {
                tv_title.setText(StringUtils2.getStrByResId(R.string.user_notify));
            } else {
                tv_title.setVisibility(View.GONE);
                AppLogger.w(TAG, "user is null so nick name title may error");
            }
        } else if ("group".equals(chatType)) {
            type = 3;
            // The group is looked up by the simple name GroupManager derives from the session's
            // with value.
            Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(tag.getWith()));
            if (group != null) {
                stickTime = group.getStick();
                tv_title.setText(group.getNickName());
            } else {
                tv_title.setVisibility(View.GONE);
            }
            canTop = true;
            allowRemoteDestory = true;
        } else if ("channel".equals(chatType)) {
            // Channels and bots are looked up by the part of with before '@'; a value without '@'
            // is used whole.
            ChannelInfo channelInfo = ChannelManager.getSingleton().getChannelByName(tag.getWith().split("@")[0]);
            type = 2;
            if (channelInfo != null) {
                stickTime = channelInfo.stickTime;
                tv_title.setText(channelInfo.name);
            } else {
                tv_title.setVisibility(View.GONE);
            }
            canTop = true;
        } else if ("bot".equals(chatType)) {
            BotInfo botInfo = BotManager.getSingleton().getBotByName(tag.getWith().split("@")[0]);
            type = 4;
            if (botInfo != null) {
                stickTime = botInfo.stickTime;
                tv_title.setText(botInfo.name);
            } else {
                tv_title.setVisibility(View.GONE);
            }
            canTop = true;
        } else {
            canTop = true;
        }
        Button del_btn = (Button) v.findViewById(R.id.del_btn);
        Button del_session_all_msg_btn = (Button) v.findViewById(R.id.del_session_all_msg_btn);
        // For other sessions the delete button keeps the label from the layout.
        if (canDelete) {
            del_btn.setText(StringUtils2.getStrByResId(R.string.delete_record));
        } else if (isNotice) {
            del_btn.setText(StringUtils2.getStrByResId(R.string.clear_all_notice));
        }

        // Clear-all is hidden for notice and channel sessions, and the next statement extends this
        // to the assistant, the self-chat and bots.
        boolean hideDeleteAllButton = isNotice || type == 2;
        // The non-short-circuit | means both isAKeyAssistant and isUserMebyJID are called on every
        // pass. For example, a single chat with an ordinary contact yields false for all four
        // terms, so the button stays visible.
        hideDeleteAllButton = AkeyChatUtils.isAKeyAssistant(tag.getWith())
                | hideDeleteAllButton
                | UserManager.getInstance().isUserMebyJID(tag.getWith())
                | type == 4;

        // Only groups set allowRemoteDestory, so only groups consult the per-user remote-destroy
        // permission.
        hideDeleteAllButton |= (allowRemoteDestory && !GroupManager.getInstance().isAllowRemoteDestroy(tag.getWith(), AppConfigManager.getInstance().getUsername()));
        if (hideDeleteAllButton) {
            del_session_all_msg_btn.setVisibility(View.GONE);
        }

        Button all_msg_read_btn = (Button) v.findViewById(R.id.all_msg_read_btn);
        // Mark-all-read is offered only when the session has unread messages.
        if (tag.getUnreadCount() == 0) {
            all_msg_read_btn.setVisibility(View.GONE);
        } else {
            // Notices are marked read through NoticeManager on an io thread and the list is
            // reloaded on the main thread once that reports back; other sessions are handed to
            // SessionManager.
            all_msg_read_btn.setOnClickListener(v1 -> {
                if ("notice_service".equals(tag.getWith())) {
                    NoticeManager.getInstance().setAllReadWithRX().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean value) {
                            loadSessionData("set all read notice");
                        }
                    });
                } else {
                    SessionManager.getInstance().cleanAllUnreadMsgRemoteAndLocalByWith(tag, chatType);
                }
                // popupDialog is assigned further down, but this listener can only run after
                // show(), by which time the field holds this dialog.
                popupDialog.dismiss();

            });
        }
        // A new dialog is created on each long press; the field keeps the latest one so onPause
        // and the IntentWrapper handler can dismiss it.
        popupDialog = new AKAlertDialog(activityContext);
        popupDialog.setView(v).setViewWidth(236).setCanceledOnTouchOutside(true).show();
        del_btn.setOnClickListener(v12 -> {
            // Ordinary single chats, channels, bots and groups are deleted through SessionManager;
            // this needs the host activity to implement HasBaseActivity, since the cast otherwise
            // throws.
            if (("single".equals(chatType) && !AkeyChatUtils.isAKeyAssistant(tag.getWith()) && !"notice_service".equals(tag.getFrom())) || "channel".equals(chatType) || "bot".equals(chatType) || "group".equals(chatType)) {
                SessionManager.getInstance().deleteSession(tag.getWith(), chatType, ((HasBaseActivity) getActivity()).getIBaseActivity(), false);
                popupDialog.dismiss();
            } else if ("single".equals(chatType) && "notice_service".equals(tag.getFrom())) {
                AppLogger.i(TAG, "delete all notice");
                clearAllNotice();
                popupDialog.dismiss();
            } else {
                // Any remaining case, such as an assistant single chat, is removed locally: the
                // current chat user is cleared, notices and notifications for it are removed, and
                // its messages are deleted.
                AKApplication.setsCurrentChatUser(null);
                NoticeManager.getInstance().delNoticeByWith(tag.getWith());
                if ("single".equals(chatType)) {
                    // For single chats the notification is cleared by contact user object; other
                    // types pass the raw with value.
                    NoticeManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(tag.getWith()));
                } else {
                    NoticeManager.getInstance().clearIMMessageNotify(tag.getWith());
                }
                MessageManager.getInstance().deleteSessionMessage(tag.getWith());
                popupDialog.dismiss();
            }
        });
        del_session_all_msg_btn.setOnClickListener(v1 -> {
            // The assistant's messages are not destroyed; a toast naming the assistant is shown
            // instead.
            if (AkeyChatUtils.isAKeyAssistant(tag.getWith())) {
                showToast(String.format(getString(R.string.dest_customerservice_hint),
                        UserManager.getInstance().getUserIncontacters(tag.getWith()).getNickName()));
                if (popupDialog.isShowing()) {
                    popupDialog.dismiss();
                }
            } else if ("single".equals(chatType) || "channel".equals(chatType) || "bot".equals(chatType)) {
                {
                    // For each message id MessageManager reports for this session, a
                    // REMOTE_DESTROY broadcast is sent with the message; ids whose message cannot
                    // be loaded are logged and skipped.
                    ArrayList<String> listUnSend = (ArrayList<String>) MessageManager.getInstance().getUniqueIdForUnSendDone(tag.getWith());
                    if (listUnSend.size() > 0) {
                        for (int i = 0; i < listUnSend.size(); i++) {
                            currentMessage = MessageManager.getInstance().getOneMessageByUniqueId(listUnSend.get(i));
                            if (currentMessage == null) {
                                AppLogger.w(TAG, "unsend done:" + listUnSend.get(i) + ",error");
                                continue;
                            }
                            Intent intent = new Intent();
                            intent.setAction(Constants.REMOTE_DESTROY);
                            intent.putExtra("immessage.remotedestroy.key.message", currentMessage);
                            sendBroadcastIntent(intent);
                        }
                    }
                }
                AppLogger.i(TAG, "DELETE SESSION");
                // After the per-message broadcasts, one broadcast carrying the session's with
                // value asks for its local messages to be deleted, and the list is reloaded.
                Intent intent = new Intent(Constants.DELETE_CONTACT_MSG_ACTION);
                intent.putExtra("delete_contact_msg_key", tag.getWith());
                popupDialog.dismiss();
                loadSessionData("remote destroy");
                activityContext.sendBroadcast(intent);
            } else {
                // Groups and any other types use the home-session delete broadcast instead.
                Intent intent = new Intent(Constants.DELETE_SESSION_HOME_ACTION);
                intent.putExtra("delete_session_key", tag.getWith());
                popupDialog.dismiss();
                activityContext.sendBroadcast(intent);
                AppLogger.i(TAG, "DELETE HOME SESSION");
            }

        });

        Button stickBtn = (Button) v.findViewById(R.id.btn_stick);
        if (canTop) {
            final boolean isStick;
            // A positive stick time means the session is stuck now, so the button offers to
            // unstick it.
            if (stickTime > 0) {
                stickBtn.setText(getString(R.string.cancel_stick));
                isStick = true;
            } else {
                stickBtn.setText(getString(R.string.session_stick));
                isStick = false;
            }
            // Copied into a final local because the lambda below cannot capture the reassigned
            // type variable.
            final int typeF = type;
            stickBtn.setOnClickListener(v1 -> {
                popupDialog.dismiss();
                // Sticking stores the current time and unsticking stores 0; for example, an
                // unstuck session tapped at time T sends T as its new stick time.
                long newStickTime = !isStick ? System.currentTimeMillis() : 0;
                if (typeF == 1) {//设置人员会话置顶属性
                    UserManager.getInstance().stickFriendSessionAsync(tag.getWith().split("@")[0], newStickTime);
                } else if (typeF == 2) {//设置频道会话置顶属性
                    ChannelManager.getSingleton().stickChannel(tag.getWith().split("@")[0], newStickTime);
                } else if (typeF == 4) {//置顶机器人
                    BotManager.getSingleton().stickBot(tag.getWith().split("@")[0], newStickTime);
                } else if (typeF == 3) {//置顶群聊会话
                    // Groups pass the full with value, while the other types pass only the part
                    // before '@'.
                    GroupManager.getInstance().stickGroupSessionAsync(tag.getWith(), newStickTime);
                }
            });

        } else {
            stickBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the host activity implements HasBaseActivity. On confirmation it deletes
     * friend and group notices and clears the notice session. It then redraws that row and posts a
     * FromEvent, which this fragment answers with a full reload while registered.
     */
    private void clearAllNotice() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HasBaseActivity) {
            IBaseActivity iBaseActivity = ((HasBaseActivity) activity).getIBaseActivity();

            iBaseActivity.showAlertDialog(iBaseActivity.getString(R.string.clear_all_notice_hint), v -> {
                iBaseActivity.dismissAlertDialog();
                NoticeManager.getInstance().delNoticeByType("friend");
                NoticeManager.getInstance().delNoticeByType("group");
                SessionManager.getInstance().clearNoticeSession();
                adapter.refreshSessionViewByWith("notice_service");
                EventBusUtils.sendEvent(new FromEvent());
            });
        }
    }

    /**
     * Dismisses any open menu, re-sends the wrapped intent as a broadcast when the event is
     * non-null, and reloads the list.
     */
    public void onEventMainThread(IntentWrapper event) {
        if (null != popupDialog) {
            popupDialog.dismiss();
        }
        if (event != null) {
            sendBroadcastIntent(event.getIntent());
        }

        loadSessionData("set read");
    }

    protected void refreshOnMsgReceive() {
        loadSessionData("msReceive");
    }

    /**
     * Filters sessionBeans in place. Null entries are always removed and assistant sessions are
     * always kept. When AKeyManager reports no security mode, every group, channel, bot and single
     * session is removed. In security mode, groups are kept only if they exist, single chats only
     * for the notice service, contacts or the current user, and channels and bots only if
     * followed. Types other than these four are kept.
     */
    private synchronized void hideInvalidSessions() {
        List<Integer> needDeleteIndexs = new ArrayList<>();
        if (null == sessionBeans) {
            AppLogger.w(TAG, "mTempSessionData is null,return some error.");
            return;
        }
        boolean isSecurity = AKeyManager.isSecurity();
        for (int i = 0; i < sessionBeans.size(); ++i) {
            ChatHisBean chatHisBean = sessionBeans.get(i);
            if (chatHisBean == null) {
                needDeleteIndexs.add(i);
                continue;
            }
            String chatType = chatHisBean.getChatType();
            String with = chatHisBean.getWith();
            // The part before '@' is the name checked against the managers; a with value without
            // '@' is used whole.
            String fromName = with.split("@")[0];
            if (AkeyChatUtils.isAKeyAssistant(fromName)) {

            } else {
                if (!isSecurity && "group".equals(chatType)) {
                    needDeleteIndexs.add(i);
                } else if (!isSecurity && "channel".equals(chatType)) {
                    needDeleteIndexs.add(i);
                } else if (!isSecurity && "bot".equals(chatType)) {
                    needDeleteIndexs.add(i);
                } else if (!isSecurity && "single".equals(chatType)) {
                    needDeleteIndexs.add(i);
                } else if ("group".equals(chatType)) {
                    if (!GroupManager.getInstance().isGroupExist(fromName)) {
                        AppLogger.w(TAG, "group :" + with + " doesn't exist so we need to hide its session.");
                        needDeleteIndexs.add(i);
                    }
                } else if ("single".equals(chatType)) {
                    if (!("notice_service".equals(fromName) || UserManager.getInstance().contactersContainsKey(fromName) || UserManager.getInstance().isUserMebyJID(fromName))) {
                        AppLogger.w(TAG, "hide his session:" + with);
                        needDeleteIndexs.add(i);
                    }
                } else if ("channel".equals(chatType)) {
                    if (!ChannelManager.getSingleton().isFollowChannel(fromName)) {
                        AppLogger.w(TAG, "hide channel session:" + with);
                        needDeleteIndexs.add(i);
                    }
                } else if ("bot".equals(chatType)) {
                    if (!BotManager.getSingleton().isFollowBot(fromName)) {
                        AppLogger.w(TAG, "hide bot session:" + with);
                        needDeleteIndexs.add(i);
                    }
                }
            }


        }
        // Indexes shift left by one for every entry already removed.
        for (int i = 0; i < needDeleteIndexs.size(); i++) {
            // Removal positions are the collected indexes minus the count already removed;
            // collected indexes 1 and 3 remove position 1, then position 3 - 1 = 2.
            int removeIndex = needDeleteIndexs.get(i) - i;
            sessionBeans.remove(removeIndex);
        }
    }

    public void onEventMainThread(ChatMessageFlags event) {
        refreshOnMsgReceive();
    }

    private void registerEventBus() {
        // EventBus delivers each posted event to the onEventMainThread method whose parameter
        // matches the event class, on the main thread.
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(StickBotEvent event) {
        loadSessionData("prepare");
    }

    /**
     * Refills the adapter's list from sessionBeans, pushes the unread badge to the host, which
     * must be a MainActivity, and swaps between the list and the empty layout. Skipped while the
     * fragment is not visible.
     */
    private void refreshUi() {
        if (fragmentVisible) {

            sessionList.clear();
            if (null != sessionBeans) {
                sessionList.addAll(sessionBeans);
            }
            adapter.notifyDataSetChanged();
            ((MainActivity) (getActivity())).setMessagePaoPao(messagePaoPaoCount);
            if (0 == sessionList.size()) {
                recyclerView.setVisibility(View.GONE);
                noMessagesLayout.setVisibility(View.VISIBLE);
            } else {
                noMessagesLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            AppLogger.w(TAG, "fragment is invisible,give up fresh ui");
        }

    }

    /**
     * The come label is used for logging and to recognise a pull-to-refresh, whose spinner must be
     * stopped. Each call disposes the previous observer, then fetches recent sessions with their
     * last message on an io thread and handles the result on the main thread.
     */
    private void loadSessionData(String come) {
        AppLogger.i(TAG, "start prepare session data,come:" + come);
        if (!fragmentVisible) {
            AppLogger.w(TAG, "recv refresh event,stop prepare");
            return;
        }
        // Disposing first means the previous in-flight load is stopped before a new observer takes
        // its place in sessionSubscriber.
        disposeSubscriber(sessionSubscriber, come);
        sessionSubscriber = new SafeObserver<List<ChatHisBean>>() {
            @Override
            public void onComplete() {
                AppLogger.i(TAG, "load session complete");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                AppLogger.w(TAG, "load-session-error");
                // A failed pull-to-refresh still stops the spinner so it does not keep spinning.
                if ("pull-refresh".equals(come)) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onNext(List<ChatHisBean> data) {
                sessionBeans = data;
                hideInvalidSessions();

                // The count is reset before sortSessions adds to it; without the reset, totals
                // from earlier loads would pile up in the badge.
                messagePaoPaoCount = 0;
                sortSessions();

                if ("pull-refresh".equals(come)) {
                    refreshLayout.setRefreshing(false);
                }
                refreshUi();
            }
        };
        // subscribeOn places the fetch on an io thread even though it follows observeOn, which
        // sends onNext to the main thread.
        Observable.create(
                (ObservableOnSubscribe<List<ChatHisBean>>) e -> {
                    e.onNext(MessageManager.getInstance().getRecentContactsWithLastMsg());
                    e.onComplete();
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(sessionSubscriber);
    }

    /**
     * For a pull-to-refresh the spinner is stopped up front. A still-active earlier observer gets
     * onComplete, which only logs, and is then disposed.
     */
    private void disposeSubscriber(SafeObserver subscriber, String come) {
        if ("pull-refresh".equals(come)) {
            refreshLayout.setRefreshing(false);
        }
        if (subscriber != null && !subscriber.isDisposed()) {
            AppLogger.i(TAG, "subscriber exited,so unsubscribe:" + come);
            subscriber.onComplete();
            subscriber.dispose();
        } else {
            AppLogger.i(TAG, "go to subscribe:" + come);
        }
    }

    /**
     * Adds each session's unread count to messagePaoPaoCount without resetting it, so callers
     * reset first. It also moves the self-chat to the front: [A, B, S, C] becomes [S, A, B, C]. If
     * several entries match, the last one found is moved.
     */
    private void sortSessions() {
        /*Sort sessions that chat with self to the forefront of chat sessions list. */
        if (null != sessionBeans && sessionBeans.size() > 0) {
            int selfSessionIndex = -1;
            for (int i = 0; i < sessionBeans.size(); i++) {
                ChatHisBean chatHisBean = sessionBeans.get(i);
                int unreadCount = chatHisBean.getUnreadCount();
                messagePaoPaoCount += unreadCount;
                if (UserManager.getInstance().isUserMebyJID(chatHisBean.getWith())
                        && UserManager.getInstance().isUserMebyJID(chatHisBean.getFrom())) {
                    selfSessionIndex = i;
                }
            }
            if (selfSessionIndex != -1) {
                ChatHisBean selfChatSession = sessionBeans.get(selfSessionIndex);
                sessionBeans.remove(selfSessionIndex);
                sessionBeans.add(0, selfChatSession);
            }
        }
    }

    /**
     * Reloads the list for the three actions registered in registerActionReceiver, each with its
     * own log label.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null != action)
                AppLogger.i(TAG, "action:" + action);
            if (Constants.AUKEY_STATUS_UPDATE.equals(action)) {
                loadSessionData("AKEY_STATUS_UPDATE");
            } else if (Constants.REFRESH_MSG.equals(action)) {
                loadSessionData("reques-refresh-msg");
            } else if (Constants.REFRESH_GROUP_INFO.equals(action)) {
                loadSessionData("group-info-refresh");
            }
        }
    }

    public void onEventMainThread(StringPair event) {
        // The event fields serve only as part of the log label; every one of these handlers
        // triggers a full reload.
        loadSessionData("global-refresh-event,with:" + event.first + ",type" + event.second);
    }

    public void onEventMainThread(NamePair event) {
        loadSessionData("group-remote-destroy-" + event.name + "-" + event.value);
    }

    public void onEventMainThread(NameTimestamp event) {
        loadSessionData("jid-remote-destroy-" + event.name);
    }

    public void onEventMainThread(JsonArrayEvent event) {
        loadSessionData("single-session-remote-destroy-" + event.name);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops delivery of an in-flight load once the fragment is no longer started.
        if (null != sessionSubscriber) {
            sessionSubscriber.dispose();
        }
    }

    public void onEventMainThread(SessionSyncEvent event) {
        loadSessionData("session-sync-finish");
    }

    public void onEventMainThread(ArticleRemoveEvent event) {
        loadSessionData("bulk remote DestroyEvent finish");
    }

    public void onEventMainThread(BurnMessageEvent event) {
        loadSessionData("burn after all read");
    }

    /**
     * Removes the session whose with value equals the event text. The assistant session is kept
     * with its content replaced by the service hint, and both it and the self-chat cause a
     * synchronous reload on the main thread instead of a removal. The removed or reloaded entry's
     * unread count is subtracted from the badge.
     */
    public void onEventMainThread(TextHolder event) {
        String session2Del = event.text;
        boolean isAKeyAssistant = AkeyChatUtils.isAKeyAssistant(session2Del);
        boolean hitAKeyAssistant = false;
        if (isAKeyAssistant) {
            AppLogger.w(TAG, "do not delete ak-assistant session");
            ChatHisBean cb = SessionManager.getInstance().getAKAssistantChatBean();
            if (cb != null) {
                cb.setContent(getString(R.string.custom_service_session_hint));
            }
            hitAKeyAssistant = true;
        }
        int i = 0;
        for (Object aSessionList : sessionList) {
            ChatHisBean chatHisBean = (ChatHisBean) aSessionList;
            if (chatHisBean.getWith().equals(session2Del)) {
                // Sessions with self or the assistant are reloaded instead of just removed.
                if (UserManager.getInstance().isUserMebyJID(chatHisBean.getWith()) || hitAKeyAssistant) {
                    sessionList.clear();
                    sessionBeans = MessageManager.getInstance().getRecentContactsWithLastMsg();
                    hideInvalidSessions();
                    sessionList.addAll(sessionBeans);
                } else {
                    // Removes by position i, which the loop advances in step with the iteration.
                    sessionList.remove(i);
                }

                messagePaoPaoCount -= chatHisBean.getUnreadCount();
                adapter.notifyDataSetChanged();
                ((MainActivity) (getActivity())).setMessagePaoPao(messagePaoPaoCount);
                // Returning at once after changing the list leaves the for-each loop without
                // another iterator step, which would otherwise fail after the list was modified.
                return;
            }
            ++i;
        }
    }

    public void onEventMainThread(LabelPair event) {
        // Removes the channel session only when the event carries the marker value compared here;
        // the bot handler below works the same way.
        if ("vadfasf".equals(event.value)) {
            adapter.removeSession(AkeyChatUtils.getChannelJid(event.label));
        }
    }

    public void onEventMainThread(BotEvent event) {
        if ("vadfasf".equals(event.flag)) {
            adapter.removeSession(AkeyChatUtils.getBotJid(event.channelName));
        }
    }

    /**
     * Keeps the network error banner in step with the connection. A good connection hides it at
     * once, and nothing happens while the app is in the background. Otherwise the connection is
     * checked again after 3000 ms on the main thread: the banner is hidden if it recovered, or
     * shown if it is still down and the app is in the foreground. A drop shorter than 3 seconds
     * therefore never shows the banner.
     */
    @SuppressLint("CheckResult")
    public void onEventMainThread(SingletonText event) {
        boolean effective = ConnectionManager.Companion.getInstance().isEffective();
        if (event != null) {
            AppLogger.i(TAG, "check event src:" + event.value + ",eff:" + effective);
        }
        if (effective) {
            errorNetView.setVisibility(View.GONE);
        } else {
            if (AKApplication.inBackground) {
                AppLogger.w(TAG, "app run bg do not display error net hint");
                return;
            }
            Observable.timer(3000, TimeUnit.MILLISECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
                AppLogger.i(TAG, "check current thread:" + Thread.currentThread().getName());
                if (ConnectionManager.Companion.getInstance().isEffective()) {
                    errorNetView.setVisibility(View.GONE);
                    AppLogger.w(TAG, "we delay it and it's good");
                    return;
                }
                if (!AKApplication.inBackground) {
                    errorNetView.setVisibility(View.VISIBLE);
                    AppLogger.w(TAG, "we show net error hint bar");
                } else {
                    AppLogger.w(TAG, "run bg do not display it");
                }
            });
        }
    }

    public void onEventMainThread(FromEvent event) {
        // Posted by clearAllNotice after notices are cleared, so the notice session row is
        // reloaded.
        loadSessionData("refresh-notice");
    }

    public void onEventMainThread(SessionChangedEvent event) {
        loadSessionData("session-changed:" + event.getWith());
    }

    public void onEventMainThread(TextPayload event) {
        loadSessionData("preload-finish:" + event.text);
    }

    public void onEventMainThread(GroupAvatarChangedEvent event) {
        // The changed group is passed to the adapter, which updates it itself, without reloading
        // the list.
        adapter.notifyGroupAvatarChanged(event.getG());
    }

    public void scrollToHead() {
        // Guards against calls made before onCreateView has created the list.
        if (null != recyclerView) {
            recyclerView.smoothScrollToPosition(0);
        }
    }
}
