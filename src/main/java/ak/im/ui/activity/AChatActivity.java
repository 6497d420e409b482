/*
 * Base screen for an unstable chat with one contact: it keeps an in-memory pool of that chat's
 * messages plus the list entries the adapter shows, sends text, image, video, audio, file and card
 * messages, and records voice notes while the record button is held. Each send builds a
 * ChatMessage, saves it through UnStableManager, posts an event and appends it to the list.
 * onCreate reads the intent, binds AKCoreService, registers with EventBus and registers
 * statusReceiver; onResume registers actionReceiver and re-reads the peer and key; onPause and
 * onDestroy undo these registrations. Incoming changes arrive through broadcasts and EventBus
 * main-thread handlers, which patch `items` in place or fall back to a full onMessageListChanged
 * refresh. Subclasses supply the views, the adapter and the abstract callbacks.
 */
package ak.im.ui.activity;

import ak.aidl.ICoreService;
import ak.application.AKApplication;
import ak.event.AKeyEvent;
import ak.event.BurnMessageEvent;
import ak.event.ChatMessageRef;
import ak.event.ChatMessageFlags;
import ak.event.CodedResult;
import ak.event.MessageListChangedEvent;
import ak.event.NewMessageEvent;
import ak.event.RestartChatEvent;
import ak.event.TextBox;
import ak.handler.ResultCallback;
import app.AppContext;
import app.R;
import app.Constants;
import ak.im.listener.MessageClickListener;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.ChatMessageTimeComparator;
import app.im.module.Group;
import app.im.module.IMMessage;
import app.im.module.LabeledValue;
import app.im.module.ProgressValue;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.task.DeactivateAkeyPasscodeTask;
import ak.im.ui.activity.settings.PasscodeActivity;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import app.im.ui.view.AkcloudHintDialog;
import app.im.ui.view.FaceRelativeLayout;
import app.im.ui.view.FloatActionButton;
import app.im.ui.view.MessageListAdapter;
import app.im.ui.view.PullDownList;
import app.im.ui.view.VipLimitDialog;
import ak.im.ui.view.contract.MessageListView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.SoundMeter;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.util.StringUtils;
import app.view.AKAlertDialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.app.VoIpManager;

/**
 * <b>Class</b>: AChatActivity<br/>
 * <b>Description</b>: this class encapsulates the common capabilities of the chat interface<br/>
 * <b>Note</b>: this class is abstract class<br/>
 */
public abstract class AChatActivity extends ActivitySupport implements MessageListView, SensorEventListener {
    protected static int defaultLimit = 50;
    protected static Uri cachedUri;
    protected LinearLayout cancelLayout;
    protected AudioManager audioManager;
    protected String tempText;
    protected SensorManager mSensorManager;
    protected Sensor mSensor;
    protected ImageView voiceIcon;
    protected ImageView cancelIcon;
    protected FaceRelativeLayout faceLayout;
    protected PullDownList messageList;
    protected long lastActionTime;
    protected VipLimitDialog vipDlg;
    protected AkcloudHintDialog akcloudHintDlg;
    /**
     * Key of the current unstable chat session, read from the "unstable.key" extra. It is replaced
     * when an incoming message carries a different owner, and actionReceiver compares against it
     * before closing the chat.
     */
    protected String unstableKey;
    /**
     * Set by scrollToLatest and left true afterwards; scrollToPosition only scrolls to positions
     * below the visible range while this is true.
     */
    protected boolean autoScroll;
    /**
     * True only for the duration of the scrollToPosition call made by scrollToLatest, so the last
     * item is repositioned even when it is already on screen.
     */
    protected boolean forceScroll;
    // time of the last touch down; on touch up it holds the press duration
    private long touchTime;
    /**
     * Set by LongTouchTask when recording begins; a release subtracts it from endTime and
     * integer-divides by 1000, so 2999 ms counts as 2 seconds.
     */
    private long startTime;
    private long endTime;
    /**
     * Last position scrolled to below the visible range; it is only written and logged.
     */
    private int pos;
    protected LinearLayout voiceLayout;
    protected View tipView;
    protected SoundMeter mSoundMeter;
    protected ImageView amplitudeIcon;
    protected View recordingView;
    protected String audioFileName;
    protected FloatActionButton akeyBtn;
    protected ImageView moreBtn;
    protected RelativeLayout inputLayout;
    protected TextView hintText;
    protected TextView timeText;
    /**
     * Messages of this chat keyed by their database id in string form; LinkedHashMap keeps
     * insertion order. It is created in onCreate, so methods that use it must run after that, and
     * getAllUnstableMessages throws if it is still null.
     */
    private Map<String, ChatMessage> messagePool = null;
    protected Group gp = null;
    protected User user = null;
    protected String chatType = null;
    protected ImageView recordButton = null;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * (polling, long-touch detection, tip hiding) runs on the UI thread.
     */
    protected Handler handler = new Handler();
    protected boolean resumed = true;
    protected boolean playingAudio = false;
    protected boolean recordByTime = false;
    protected boolean volChanging = false;
    protected boolean longTouchFlag = false;
    protected long touchTimeStamp = 0L;
    /**
     * Reads the recorder amplitude every 300 ms and updates the meter icon; it stops rescheduling
     * itself once the SoundMeter is gone or no longer recording. StartRecordTask posts it and
     * StopRecordTask removes it.
     */
    protected Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            if (mSoundMeter == null || !mSoundMeter.isRecordStarting()) {
                AppLogger.d("AChatActivity", "Recoding is stopped, stop mPollTask");
                return;
            }
            double amp = mSoundMeter.getAmplitude();
            updateVoiceAmplitude(amp);
            handler.postDelayed(mPollTask, 300L);
        }
    };
    /**
     * 1 means no press-and-hold recording is under way and 2 means LongTouchTask has started one;
     * ACTION_DOWN only arms a long press in mode 1, and only an ACTION_UP in mode 2 sends or
     * cancels.
     */
    protected int recordMode = 1;
    /**
     * Shared player for voice playback; touches on the record area stop it, and onSensorChanged
     * pauses and restarts it around an audio-route switch.
     */
    protected MediaPlayer mMediaPlayer = new MediaPlayer();
    protected boolean volCalling = false;
    protected MessageListAdapter chatAdapter = null;
    /**
     * Entries shown by the adapter: entries of type "time" wrap a LabeledValue, all others wrap a
     * ChatMessage. It stays null until clearMessageList or appendMessage creates it.
     */
    protected List<ProgressValue> items = null;
    protected EditText editmsg = null;
    protected Button sendBtn = null;
    protected File tempFile = null;
    protected int retryCount = 0;
    protected boolean recordingTouch = false;
    /**
     * Attention value attached to outgoing video, audio and card messages; it is the only field
     * written to the saved instance state.
     */
    protected String mAttention = "";
    /**
     * When set to a string longer than four characters, only messages whose sender equals it are
     * shown; the back key clears it and reloads the pool.
     */
    protected String curWatchedObj = null;
    /**
     * Remote interface of the core service, set once the bind completes and cleared on disconnect;
     * isSvrBound is not reset on disconnect.
     */
    protected ICoreService asimService = null;
    protected boolean isSvrBound = false;
    protected ServiceConnection svrConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            AppLogger.i("AChatActivity", "connect asimcoreservice  OK");
            asimService = ICoreService.CoreServiceStub.asInterface(service);
            isSvrBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            asimService = null;
        }
    };
    /**
     * Cleared when starting the recorder returns a non-zero code; while false StopRecordTask does
     * not send the recorded audio, and nothing in this class sets it back to true.
     */
    protected boolean recordPermited = true;
    protected boolean enabled = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps listening while the
     * activity is in the background, unlike actionReceiver.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Closes the chat when the deleted roster entry is this chat's peer.
            if (Constants.ROSTER_DELETED.equals(action)) {
                String userJid = intent.getStringExtra("aim_user");
                AppLogger.d("AChatActivity", "modify user key,jid:" + userJid);
                if (userJid.equals(user.getJID())) {
                    finish();
                }
            } else if (Constants.UNSTABLE_CHAT_CALL_STATE.equals(action)) {
                AppLogger.i("AChatActivity", "CALLSTATE_RECVDESTROY");
                UnStableCallInfo callInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.callStateKey);
                // Ignores call-state changes that belong to a different peer.
                if (callInfo != null && user != null && user.getJID().equals(callInfo.getJID())) {
                    // Any of the three destroy states closes the chat, but only a received destroy
                    // ("callstate_destroy") tells the user that the peer disconnected.
                    if ("callstate_destroy".equals(callInfo.getState()) ||
                            "callstate_senddestroy_ok".equals(callInfo.getState()) ||
                            "callstate_senddestroy_err".equals(callInfo.getState())) {
                        AppLogger.i("AChatActivity", "CALLSTATE_RECVDESTROY this activity jid:" + user.getJID()
                                + " which jid:" + callInfo.getJID());
                        if ("callstate_destroy".equals(callInfo.getState())) {
                            // The toast is requested by broadcast, so it can still be shown after
                            // this activity has finished.
                            Intent intentStable = new Intent(Constants.SHOW_TOAST_ACTION);
                            intentStable.putExtra("toast_content_string_key",
                                    user.getDisplayName() + AppContext.get().getString(R.string.already)
                                            + AppContext.get().getString(R.string.unstablechatcall_state_disconnected));
                            AppContext.get().sendBroadcast(intentStable);
                        }
                        finish();
                    }
                }
            } else if (Constants.AUKEY_STATUS_UPDATE.equals(action)) {
                AppLogger.e("AChatActivity", "refreshViewOnAUKeyStatusChange");
                onAKeyStatusChanged();
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) ||
                    Intent.ACTION_SCREEN_OFF.equals(action)) {
                // mIsSecurityWindow comes from the superclass; when it is set and auto-close is
                // enabled, both leaving for system dialogs and the screen turning off close the
                // chat.
                if (mIsSecurityWindow && AppConfigManager.getInstance().isSecurityAutoClose()) {
                    finish();
                }
            }
        }

    };
    /**
     * Registered in onResume and unregistered in onPause, so these actions are handled only while
     * the chat is in the foreground.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLogger.i("AChatActivity", "recv one action:" + action);
            if (Constants.IMMESSAGE_SEND_MESSAGE_RESULT.equals(action)) {
                // The send result carries the updated message, and updateMessageView replaces its
                // row to show the new status.
                ChatMessage msg = intent.getParcelableExtra("immessage.sendmessage.key.message");
                AppLogger.i("AChatActivity", "send result,status:" + msg.getStatus());
                updateMessageView(msg);
            } else if (Constants.RECV_DESTROY_MSG_DEL_MSG_ACTION.equals(action)) {
                ChatMessage msg = intent.getParcelableExtra("message.prop.type.chat");
                // Playback is stopped only when the destroyed message is audio from this chat's
                // peer; other destroy notices are only logged.
                if (msg != null && msg.getType() != null && msg.getType().equals("audio") && msg.getWith().equals(getChatJid())) {
                    AppLogger.d("AChatActivity", "receive destroy audio message, we invoke stop play audio.");
                    stopAudioPlayback();
                } else {
                    AppLogger.d("AChatActivity", "receive destroy audio message, but msg is null or msg type is not audio.");
                }
            } else if (Constants.RECV_DESTROY_UNSTABLE_DEL_MSG_ACTION.equals(action)) {
                String currentUnstableKey = intent.getStringExtra("unstable.key");
                String userJid = intent.getStringExtra("aim_user");
                // The chat closes only when both the session key and the peer match this screen.
                if (currentUnstableKey != null &&
                        userJid != null && currentUnstableKey.equals(unstableKey) && userJid.equals(user.getJID())) {
                    finish();
                } else {
                    AppLogger.i("AChatActivity", "not this unstale chat!!");
                }
            } else if (Constants.POSITIONING_MSG_LISTVIEW.equals(action)) {
                scrollToLatest(300L);
            }
        }
    };
    protected int sendStatus = 1;
    /**
     * Number of messages UnStableManager returned at the last refresh, counting those skipped as
     * invalid; for example, 10 returned with 2 invalid leaves 8 in the pool but stores 10 here.
     */
    protected int lastPoolSize = -1;
    /**
     * Destroy mode passed to sendAudio after a recording; sendAudio and sendVideo turn "antiShot"
     * into "burn_after_read".
     */
    protected String burnMode = "never_burn";

    private void setUnstableKey(String uKey) {
        unstableKey = uKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added to the window, so this
        // runs before subclasses set their layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reads chat type, peer and key first; finish() inside it does not stop the rest of
        // onCreate from running.
        initChatFromIntent();
        Intent service = new Intent();
        service.setClass(context, AKCoreService.class);
        service.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the service if it isn't running; svrConn stores the interface
        // once the connection arrives and onDestroy unbinds it.
        bindService(service, svrConn, Context.BIND_AUTO_CREATE);
        // The pool is created before registering with EventBus, so event handlers that write to it
        // find it allocated.
        messagePool = new LinkedHashMap<String, ChatMessage>();
        registerEventBus();
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction(Constants.ROSTER_DELETED);
        statusIntentFilter.addAction(Constants.UNSTABLE_CHAT_CALL_STATE);
        statusIntentFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        statusIntentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        statusIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(statusReceiver, statusIntentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterUI in onStop, so download callbacks reach this screen only while
        // it is visible.
        DownloadFileManager.getInstance().registerUI(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered; the exception is caught
        // here.
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notification lists are cleared only when the chat was opened from a notification.
        if (getIntent() != null && getIntent().getBooleanExtra("notice_content_intent_flag", false)) {
            NoticeManager.getInstance().clearMessageNotify();
            NoticeManager.getInstance().clearUnstableMessageNotify();
            NoticeManager.getInstance().clearFriendMessageNotify();
            NoticeManager.getInstance().clearRosterMessageNotify();
        }
        NoticeManager.getInstance().clearSecuritySessionNotify();
        AKeyManager.getInstance().noWorkAKeySendScanMessage();
        IntentFilter actionIntentFilter = new IntentFilter();
        actionIntentFilter.addAction(Constants.IMMESSAGE_SEND_MESSAGE_RESULT);
        actionIntentFilter.addAction(Constants.ROSTER_NEW_CTRL_MESSAGE);
        actionIntentFilter.addAction(Constants.POSITIONING_MSG_LISTVIEW);
        actionIntentFilter.addAction(Constants.RECV_DESTROY_MSG_DEL_MSG_ACTION);
        actionIntentFilter.addAction(Constants.RECV_DESTROY_UNSTABLE_DEL_MSG_ACTION);
        registerReceiver(actionReceiver, actionIntentFilter);
        recordingTouch = false;
        AKeyManager.getInstance().checkDefaultASKey(true);

        // chatType is re-read from the intent whenever the field is null.
        if (chatType == null) {
            AppLogger.i("AChatActivity", "mChatType is GCed");
            chatType = getIntent().getStringExtra("message.prop.chattype");
        }
        // The peer and session key are resolved again on every resume, so a contact that vanished
        // while paused closes the chat; finish() does not return here, so resumed is still set.
        String jid = getIntent().getStringExtra("aim_user");
        user = UserManager.getInstance().getUserIncontacters(jid);
        unstableKey = getIntent().getStringExtra("unstable.key");
        if (user == null || this.unstableKey == null) {
            AppLogger.e("AChatActivity", "user is null at chat activity");
            finish();
        }
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        DownloadFileManager.getInstance().unregisterUI(this);
    }

    @Override
    public void onDestroy() {
        // super.onDestroy sits in finally, so it runs even when unbinding or unregistering throws;
        // a throw skips the remaining steps in the try block.
        try {
            unbindService(svrConn);
            unregisterReceiver(statusReceiver);
            unregisterEventBus();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public void finish() {
        // Every path that closes this screen goes through here, so the soft input is closed before
        // the activity goes away.
        getIBaseActivity().forceCloseInput();
        super.finish();
    }

    /**
     * Targets the last adapter position. forceScroll is true only during this call, which lets
     * scrollToPosition move to the last item even when it is already visible; autoScroll is left
     * true.
     */
    protected void scrollToLatest(long delayMs) {
        if (chatAdapter != null) {
            autoScroll = true;
            forceScroll = true;
            scrollToPosition(chatAdapter.getItemCount() - 1);
            forceScroll = false;
        }
    }

    /**
     * Chooses a scroll based on where p lies relative to the laid-out children. For example, with
     * positions 20..30 on screen: p=15 is 15 away from 30, so the list jumps; p=25 gives child
     * index 5, whose top is smooth-scrolled to the list top 13 ms later; p=31 below the range
     * smooth-scrolls; p=40 jumps.
     */
    private void scrollToPosition(int p) {
        int firstPosition = messageList.getChildLayoutPosition(messageList.getChildAt(0));
        int childCount = messageList.getChildCount();
        int lastPosition = messageList.getChildLayoutPosition(messageList.getChildAt(childCount - 1));
        LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        AppLogger.i("AChatActivity", "check first:" + firstPosition + ",last:" + lastPosition + ",to:" + pos + ",scroll:"
                + autoScroll + ",lmlp:" + lastVisibleItemPosition + ",lmclp:" + lastCompletelyVisibleItemPosition
                + ",child count:" + childCount + ",item count:" + chatAdapter.getItemCount() + ",c-to:" + p);
        // Without a target or a measurable range of visible children, nothing is scrolled.
        if (p == -1 || firstPosition == -1 || lastPosition == -1) {
            AppLogger.w("AChatActivity", "illegal state do not need refresh position");
            return;
        } else if (p < firstPosition) {
            // Distance is measured from the last visible position: fewer than 10 items away
            // animates, anything farther jumps directly.
            if (Math.abs(p - lastPosition) < 10) {
                messageList.smoothScrollToPosition(p);
            } else {
                messageList.scrollToPosition(p);
            }
        } else if (p <= lastPosition) {
            // Converts the adapter position into an index among the currently attached children,
            // which getChildAt expects.
            int toP = p - firstPosition;
            if (toP < 0 || toP >= childCount) {
                return;
            } else {
                // Keeps the last item from being repositioned when it is already visible, except
                // when scrollToLatest forces it.
                if (p == chatAdapter.getItemCount() - 1 && !forceScroll) {
                    AppLogger.w("AChatActivity", "do not position in this p");
                    return;
                }
                // After 13 ms on the main thread, reads the child's top and scrolls by that many
                // pixels, bringing the child's top edge to the list top; the child is looked up
                // again at that moment and may be gone.
                Observable.timer(13L, TimeUnit.MILLISECONDS, Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aLong -> {
                            View chatView = messageList.getChildAt(toP);
                            if (chatView == null) {
                                AppLogger.w("AChatActivity", "child view is null maybe should check");
                                return;
                            }
                            int top = chatView.getTop();
                            int bottom = chatView.getBottom();
                            int height = chatView.getHeight();
                            AppLogger.i("AChatActivity", "check child view bottom:" + bottom + "," +
                                    messageList.getBottom() + ",child top:" + top + ",c-h:" + height);
                            messageList.smoothScrollBy(0, top);
                        });
            }
        } else {
            // Positions below the visible range are reached only in auto-scroll mode.
            if (!autoScroll) {
                return;
            }
            // Only the next item (a distance of 1) is animated; anything farther jumps.
            if (Math.abs(p - lastPosition) < 2) {
                messageList.smoothScrollToPosition(p);
            } else {
                messageList.scrollToPosition(p);
            }
            autoScroll = true;
            this.pos = p;
        }
    }

    /**
     * Rebuilds the pool from UnStableManager's list, skipping entries that isInvalidMessage
     * rejects; that check can delete them from history as a side effect. A null list is treated as
     * empty, and the unread state is refreshed afterwards.
     */
    protected void refreshMessagePool(boolean refreshListAtOnce) {
        AppLogger.d("AChatActivity", "refresh msg pool start on: " + TimeUtils.getCurDateStr());
        // Returning here leaves the pool as it was.
        if (MessageManager.getInstance() == null) {
            AppLogger.w("AChatActivity", "MessageManager instance null");
            return;
        }
        List<ChatMessage> messages = UnStableManager.getIntance().getUnStableMessageList();
        // The pool is cleared before the list is checked, so a null list leaves it empty.
        messagePool.clear();
        if (messages == null) {
            AppLogger.i("AChatActivity", "messages is null," +
                    "some error happened,pls check it,with:" + getChatJid() + ",unstle:" + unstableKey);
            messages = new ArrayList<>();
        }
        int i = 0;
        int len = messages.size();
        ChatMessage message;
        while (i < len) {
            message = messages.get(i);
            if (isInvalidMessage(message)) {
                i++;
                continue;
            }
            messagePool.put(message.getId(), message);
            i++;
        }
        lastPoolSize = messages.size();
        updateUnreadState();
        AppLogger.d("AChatActivity", "refresh msg pool end on: " + TimeUtils.getCurDateStr() + ",msg-pool-size:" + messagePool.size());
    }


    /**
     * The entry's type copies the message type, which the search, index and image-collection
     * methods use to tell message entries from time, screenshot and tips entries.
     */
    protected ProgressValue wrapMessage(ChatMessage cm) {
        ProgressValue pv = new ProgressValue();
        pv.setType(cm.getType());
        pv.setValue(cm);
        return pv;
    }

    /**
     * Encryption applies only when the peer has a non-empty binding ID and security mode is on.
     */
    protected boolean isEncryptedChat() {
        return !TextUtils.isEmpty(user.getBindingID()) && AKeyManager.isSecurity();
    }

    protected boolean isSecurityMode() {
        return AKeyManager.isSecurity();
    }

    /**
     * Builds the list to display from the pool. Encrypted messages are dropped when security mode
     * is off; unread messages are marked read when this chat is the current one and the message is
     * not burn-after-read, audio, video or file; then the list is sorted by time and read receipts
     * are broadcast.
     */
    protected List<ChatMessage> getAllUnstableMessages() {
        AppLogger.i("AChatActivity", "get all unstable messages(update status and sort) start on " + TimeUtils.getCurDateStr());
        boolean securityMode = isSecurityMode();
        if (messagePool == null) {
            throw new RuntimeException("message pool is null");
        }
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        ChatMessage message;
        ArrayList<String> uniqueIds = new ArrayList<String>();
        for (String id : messagePool.keySet()) {
            message = messagePool.get(id);
            if ((!securityMode && message.getSecurity().contains("encryption")) ||
                    (!securityMode && message.getSecurity().equals("raw_encryption"))) {
                continue;
            } else if (message.getReadStatus().equals("unread") &&
                    !"burn_after_read".equals(message.getDestroy()) &&
                    getChatJid().equals(AKApplication.getsCurrentChatUser()) &&
                    !message.getType().equals("audio") &&
                    !message.getType().equals("video") &&
                    !"file".equals(message.getType())) {
                message.setReadStatus("read");
                UnStableManager.getIntance().updateReadStatusByUniqueID(message.getUniqueId(), "read");
                uniqueIds.add(message.getUniqueId());
            }
            // The read marking above happens before this validity check, so a message skipped here
            // may already have been marked read.
            if (isInvalidMessage(message)) {
                continue;
            }
            messages.add(message);
        }
        // The pool holds messages in insertion order, so the list is sorted by time explicitly.
        Collections.sort(messages, new ChatMessageTimeComparator());
        EventBus.getDefault().post(new TextBox(getChatJid()));
        // A receipt is broadcast only when at least one message was newly marked read and the
        // privacy receipt switch is on.
        if (uniqueIds.size() > 0 && AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
            Intent intent = new Intent();
            intent.setAction(Constants.RECEIPTS_READ);
            intent.putExtra("immessage.receipts.key.peer", user.getJID());
            intent.putExtra("message.prop.type.chat", "unstable");
            intent.putStringArrayListExtra("immessage.receipts.key.messages", uniqueIds);
            sendBroadcast(intent);
        }
        AppLogger.i("AChatActivity", "sort all msg end " + TimeUtils.getCurDateStr());
        return messages;
    }

    /**
     * Builds an outgoing text message stamped with the corrected clock time and this chat's
     * session key, saves it, posts a ChatMessageRef and appends it. The unstableKey parameter is
     * shadowed: the field is what gets stored.
     */
    protected void sendUnstableText(String content, String destroy, boolean autoSend,
                                    String unstableKey) throws Exception {
        ChatMessage lm = new ChatMessage();
        boolean encrypted = isEncryptedChat();
        long now = getRightTime();
        AppLogger.i("AChatActivity", "send a unstable msg");
        lm.setReadStatus("read");
        lm.setDir("send_message");
        lm.setFrom(UserManager.getInstance().getUserMe().getJID());
        lm.setType("text");
        lm.setDestroy(destroy);
        lm.setContent(content);
        lm.setTime(TimeUtils.getDate(now));
        lm.setTimestamp(now + "");
        lm.setSecurity(encrypted ? "encryption" : "plain");
        MessageManager.setSecurity(lm, encrypted);
        lm.setChatType(chatType);
        lm.setWith(getChatJid());
        lm.setUniqueId(StringUtils2.genMessageUniqueId());
        lm.setUnStableChatOwner(this.unstableKey);
        long insertId = UnStableManager.getIntance().saveUnstableMessage(lm);
        // A failed save is reported only by a toast: no card mounted, or less than 1 MiB usable
        // (for example 300 KiB gives the "full" toast); with at least 1 MiB free the cause is
        // unknown and only logged. The message still continues with id "-1".
        if (insertId == -1L) {
            String rootPath = FileUtils.getSDCardRootDirectory();
            File f = null;
            try {
                // new File(null) throws a NullPointerException, which is caught here, leaving f
                // null; the following null check on rootPath handles that case.
                f = new File(rootPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (rootPath == null) {
                Toast.makeText(this.context, this.context.getString(R.string.sdcard_not_mount), Toast.LENGTH_SHORT).show();
            } else if (f != null && f.getUsableSpace() >= 1024 * 1024L) {
                AppLogger.i("AChatActivity", "encounter unkown exception when saving message");
            } else {
                Context ctx = AppContext.get();
                Toast.makeText(ctx, ctx.getString(R.string.sdcard_full_your_msg_can_not_display), Toast.LENGTH_SHORT).show();
            }
        }
        lm.setId((insertId) + "");
        EventBusUtils.sendEvent(new ChatMessageRef(lm));
        appendMessage(lm);
    }

    /**
     * Re-stamps security and time on an existing message, stores the change, broadcasts
     * IMMESSAGE_SEND_MESSAGE with the message, and refreshes its row. actionReceiver handles
     * IMMESSAGE_SEND_MESSAGE_RESULT broadcasts by refreshing the row again.
     */
    protected void updateAndSendMessage(ChatMessage message) throws Exception {
        boolean encrypted = isEncryptedChat();
        message.setSecurity(encrypted ? "encryption" : "plain");
        MessageManager.setSecurity(message, encrypted);
        long now = getRightTime();
        message.setTime(TimeUtils.getDate(now));
        message.setTimestamp(now + "");
        UnStableManager.getIntance().updateUnStableIMMessage(message);
        Intent intent = new Intent(Constants.IMMESSAGE_SEND_MESSAGE);
        intent.putExtra("immessage.sendmessage.key.message", message);
        sendBroadcast(intent);
        messagePool.put(message.getId(), message);
        updateMessageView(message);
    }

    protected String getPathFromUri(Uri imageUri) {
        return FileUtils.getPath(AppContext.get(), imageUri);
    }

    /**
     * Asks before resending. Text, card and "muc_vote" messages go through updateAndSendMessage,
     * everything else through resendFile; the message is set to "inprogress" first, and any
     * exception marks it "error" and redraws it.
     */
    protected void confirmResend(final ChatMessage msg) {
        final AKAlertDialog builder = new AKAlertDialog(this);
        builder.setTip(getResources().getString(R.string.resend_msg_confim))
                .setPositiveButton(getResources().getString(R.string.yes), view -> {
                    try {
                        builder.dismiss();
                        msg.setStatus("inprogress");
                        if ("text".equals(msg.getType()) || "card".equals(msg.getType()) ||
                                "muc_vote".equals(msg.getType())) {
                            updateAndSendMessage(msg);
                        } else {
                            resendFile(msg);
                        }
                    } catch (Exception e) {
                        AppLogger.d("AChatActivity", "Repeat abnormal capture");
                        msg.setStatus("error");
                        refreshMessage(msg);
                        e.printStackTrace();
                    }
                }).setNegativeButton(getResources().getString(R.string.no), view -> builder.dismiss());
        builder.setCanceledOnTouchOutside(true);
        builder.show();
    }

    /**
     * A judge result of 0 means the file is accepted; any other result is passed to the shared
     * handler, which gives the user feedback, and the method returns false.
     */
    protected boolean checkFileSize(Uri uri) {
        int result = AkeyChatUtils.judgeFileSize(uri);
        AkeyChatUtils.handleJudgeFileSizeResult(getIBaseActivity(), result);
        return result == 0;
    }

    protected boolean checkFileSize(String path) {
        int result = AkeyChatUtils.judgeFileSize(path);
        AkeyChatUtils.handleJudgeFileSizeResult(getIBaseActivity(), result);
        return result == 0;
    }

    protected void sendImageUri(Uri uri) throws Exception {
        AppLogger.i("AChatActivity", "send image uri: " + uri + " to: " + getChatJid());
        sendImage(getPathFromUri(uri));
    }

    /**
     * Builds an image message that is always "never_burn". If a file named picPath + ".thumb"
     * exists (for example photo.jpg.thumb next to photo.jpg), its bitmap size and path are stored
     * on the attachment; then saveAndSend persists and shows it.
     */
    protected void sendImage(final String picPath) throws Exception {
        AppLogger.i("AChatActivity", "send image uri: " + picPath + " to: " + getChatJid());
        final ChatMessage lm = new ChatMessage();
        long now = getRightTime();
        boolean encrypted = isEncryptedChat();
        lm.setReadStatus("read");
        lm.setDir("send_message");
        UserManager.getInstance().checkUserMe();
        lm.setFrom(UserManager.getInstance().getUserMe().getJID());
        lm.setType("image");
        lm.setEncryptVer(1L);
        lm.setmAttention(StringUtils.getEmptyString());
        lm.setContent(getResources().getString(R.string.you_send_a_picture));
        lm.setTime(TimeUtils.getDate(now));
        lm.setTimestamp(now + StringUtils.getEmptyString());
        lm.setSecurity(encrypted ? "encryption" : "plain");
        MessageManager.setSecurity(lm, encrypted);
        lm.setChatType(chatType);
        lm.setWith(getChatJid());

        Attachment pic = new Attachment();
        pic.setSrcUri(picPath);
        lm.setDestroy("never_burn");
        lm.setAttachment(pic);

        lm.setUniqueId(StringUtils2.genMessageUniqueId());
        // Only unstable chats get the session key as owner.
        if ("unstable".equals(chatType)) {
            lm.setUnStableChatOwner(unstableKey);
        }

        String thumbUri = picPath + ".thumb";
        if (FileUtils.checkPathValid(thumbUri)) {
            int[] size = ImageUtils.readBitmapSize(thumbUri);
            pic.setWidth(size[0] + StringUtils.getEmptyString());
            pic.setHeight(size[1] + StringUtils.getEmptyString());
            pic.setThumbUri(thumbUri);
        }
        saveAndSend(lm);
    }

    /**
     * Saves, takes the row id as the message id, announces the message and shows it; the insert
     * result is not checked.
     */
    private void saveAndSend(final ChatMessage lm) {
        long insertId = UnStableManager.getIntance().saveUnstableMessage(lm);
        lm.setId(insertId + "");
        EventBusUtils.sendEvent(new ChatMessageRef(lm));
        appendMessage(lm);
    }

    /**
     * Builds a video message whose thumbnail path is always stored and whose width and height are
     * filled only if that thumbnail file exists; autoSend is not read.
     */
    protected void sendVideo(String videoPath, String thumbPath, String burnMode,
                             boolean autoSend, String attention) throws Exception {
        AppLogger.i("AChatActivity", "send video uri: " + videoPath + ", thumb uri: " + thumbPath + ", destroy: " + burnMode + " to: " + getChatJid());
        final ChatMessage lm = new ChatMessage();
        long now = getRightTime();
        boolean encrypted = isEncryptedChat();
        lm.setReadStatus("read");
        lm.setDir("send_message");
        lm.setFrom(UserManager.getInstance().getUserMe().getJID());
        lm.setType("video");
        // "antiShot" is stored as "burn_after_read"; any other mode is stored as given.
        if ("antiShot".equals(burnMode)) {
            lm.setDestroy("burn_after_read");
        } else {
            lm.setDestroy(burnMode);
        }
        lm.setmAttention(attention);
        lm.setContent(getResources().getString(R.string.you_send_a_video));
        lm.setTime(TimeUtils.getDate(now));
        lm.setTimestamp(now + "");
        lm.setSecurity(encrypted ? "encryption" : "plain");
        MessageManager.setSecurity(lm, encrypted);
        lm.setEncryptVer(1L);
        lm.setChatType(chatType);
        lm.setWith(getChatJid());
        Attachment video = new Attachment();
        video.setSrcUri(videoPath);
        video.setThumbUri(thumbPath);
        if (FileUtils.checkPathValid(thumbPath)) {
            int[] size = ImageUtils.readBitmapSize(thumbPath);
            video.setWidth(size[0] + StringUtils.getEmptyString());
            video.setHeight(size[1] + StringUtils.getEmptyString());
        }
        lm.setAttachment(video);
        lm.setUniqueId(StringUtils2.genMessageUniqueId());
        if ("unstable".equals(chatType)) {
            lm.setUnStableChatOwner(unstableKey);
        }
        long insertId = UnStableManager.getIntance().saveUnstableMessage(lm);
        lm.setId("" + insertId);
        EventBusUtils.sendEvent(new ChatMessageRef(lm));
        appendMessage(lm);
    }

    /**
     * Builds an audio message whose attachment carries the file path resolved from the URI and the
     * length in seconds; the session key is always set as owner here, whatever the chat type.
     */
    protected void sendAudio(Uri u, int audioLength, String burnMode,
                             boolean autoSend, String attention) throws Exception {
        AppLogger.i("AChatActivity", "send audio uri: " + u + ", duration: "
                + audioLength + ", destroy: " + burnMode + " to: " + getChatJid());
        final ChatMessage lm = new ChatMessage();
        long now = getRightTime();
        String picPath = getPathFromUri(u);
        boolean encrypted = isEncryptedChat();
        lm.setReadStatus("read");
        lm.setDir("send_message");
        lm.setFrom(UserManager.getInstance().getUserMe().getJID());
        lm.setType("audio");
        if ("antiShot".equals(burnMode)) {
            lm.setDestroy("burn_after_read");
        } else {
            lm.setDestroy(burnMode);
        }
        lm.setmAttention(attention);
        lm.setContent(getResources().getString(R.string.you_send_a_voice));
        lm.setTime(TimeUtils.getDate(now));
        lm.setTimestamp(now + "");
        lm.setSecurity(encrypted ? "encryption" : "plain");
        MessageManager.setSecurity(lm, encrypted);
        lm.setChatType(chatType);
        lm.setWith(getChatJid());
        Attachment audio = new Attachment();
        audio.setSrcUri(picPath);
        audio.setAudioLength(audioLength);
        lm.setAttachment(audio);
        lm.setUniqueId(StringUtils2.genMessageUniqueId());
        lm.setUnStableChatOwner(unstableKey);

        long id = UnStableManager.getIntance().saveUnstableMessage(lm);
        lm.setId("" + id);
        AppLogger.d("AChatActivity", "start send send-file-action,message unique id:" + lm.getUniqueId());
        EventBusUtils.sendEvent(new ChatMessageRef(lm));
        appendMessage(lm);
    }

    /**
     * Builds a file message with file status "download". For an image file the thumbnail path is
     * the global cache directory, the file's name and ".thumb"; this is the only sender that also
     * puts the message into the pool itself before appending.
     */
    protected void sendFile(Uri u, boolean imageFile) throws Exception {
        final ChatMessage lm = new ChatMessage();
        long now = getRightTime();
        String picPath = getPathFromUri(u);
        AppLogger.i("AChatActivity", "send file uri: " + u + " to: " + getChatJid() + ",abp:" + picPath);
        boolean encrypted = isEncryptedChat();
        lm.setReadStatus("read");
        lm.setDir("send_message");
        lm.setFrom(UserManager.getInstance().getUserMe().getJID());
        lm.setType("file");
        lm.setDestroy("never_burn");
        lm.setmAttention("");
        lm.setContent(getResources().getString(R.string.you_send_a_file));
        lm.setTime(TimeUtils.getDate(now));
        lm.setTimestamp(now + "");
        lm.setSecurity(encrypted ? "encryption" : "plain");
        MessageManager.setSecurity(lm, encrypted);
        lm.setEncryptVer(1L);
        lm.setChatType(chatType);
        lm.setWith(getChatJid());
        Attachment pic = new Attachment();
        pic.setSrcUri(picPath);
        pic.setFileStatus("download");
        if (imageFile) {
            lm.setImageFile(true);
            pic.setThumbUri(FileUtils.getGlobalCachePath() + FileUtils.getFileNameByPath(picPath) + ".thumb");
        } else {
            lm.setImageFile(false);
        }
        lm.setAttachment(pic);
        lm.setUniqueId(StringUtils2.genMessageUniqueId());
        lm.setUnStableChatOwner(unstableKey);

        long insertId = UnStableManager.getIntance().saveUnstableMessage(lm);
        lm.setId("" + insertId);
        EventBusUtils.sendEvent(new ChatMessageRef(lm));
        messagePool.put(lm.getId(), lm);
        appendMessage(lm);
    }

    /**
     * Resends a media message. If its source file is gone, the message is deleted through
     * MessageManager by unique id and removed from the list; otherwise it is re-stamped, updated
     * in UnStableManager, announced again and redrawn.
     */
    protected void resendFile(ChatMessage msg) throws Exception {
        AppLogger.i("AChatActivity", "resend file: " + msg + " to: " + getChatJid());
        long now = getRightTime();
        String picPath = msg.getAttachment().getSrcUri();
        File f = new File(picPath);
        if (!f.exists()) {
            showToast(getString(R.string.media_file_does_not_exist));
            MessageManager.getInstance().delMessageByUniqueId(msg.getUniqueId());
            removeMessage(msg);
            return;
        }
        msg.setTime(TimeUtils.getDate(now));
        msg.setTimestamp(now + "");
        UnStableManager.getIntance().updateUnStableIMMessage(msg);
        EventBusUtils.sendEvent(new ChatMessageRef(msg));
        messagePool.put(msg.getId(), msg);
        updateMessageView(msg);
    }

    /**
     * Returns null without a peer, so comparisons of the form
     * message.getWith().equals(getChatJid()) come out false instead of throwing.
     */
    protected String getChatJid() {
        if (user == null) {
            return null;
        }
        return user.getJID();
    }

    protected void refreshMessage(ChatMessage message) {
        updateMessageView(message);
    }

    /**
     * Only the "unstable" chat type is accepted; any other type, or a missing peer or key,
     * finishes the activity, although execution continues to the log line.
     */
    private void initChatFromIntent() {
        chatType = getIntent().getStringExtra("message.prop.chattype");
        AppLogger.d("AChatActivity", "chat type is " + chatType);
        if ("unstable".equals(chatType)) {
            String jid = getIntent().getStringExtra("aim_user");
            user = UserManager.getInstance().getUserIncontacters(jid);
            unstableKey = getIntent().getStringExtra("unstable.key");
            if (user == null || unstableKey == null) {
                AppLogger.w("AChatActivity", "user is null at chat activity");
                finish();
            }
            AppLogger.i("AChatActivity", "create chat view for user:" + user);
        } else {
            AppLogger.w("AChatActivity", "illegal chat type");
            finish();
        }
    }

    protected boolean hasWatchedObject() {
        // For example "abcd" (four characters) does not count as a watched object, while "abcde"
        // does.
        return curWatchedObj != null && curWatchedObj.length() > 4;
    }

    /**
     * Back is handled in order: swallowed while recording is being touched; otherwise closes the
     * first open panel and stops recording without sending; otherwise clears the watched-sender
     * filter and reloads. Because the panel checks short-circuit, one press closes at most one
     * panel.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && recordingTouch) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                && (faceLayout.hideFaceView() || faceLayout.hideVoiceView()
                || faceLayout.hideAddMoreView())) {
            finishRecording(false, false);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && hasWatchedObject()) {
            curWatchedObj = null;
            refreshMessagePool(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drives press-and-hold voice recording while the record button is visible. Every event takes
     * transient audio focus and stops playback. A down inside the button in mode 1 arms a 500 ms
     * long-press check; an up in mode 2 either sends the recording or, when released over the
     * cancel area, discards it. Any event above the button shows the cancel area.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recordButton.getVisibility() == View.VISIBLE) {
            if (volCalling) {
                volCalling = false;
            }
            muteAudioFocus(this, true);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            int[] voiceButtonPos = new int[2];
            recordButton.getLocationInWindow(voiceButtonPos);
            int voiceButtonTop = voiceButtonPos[1];
            int left = voiceButtonPos[0];
            int[] cancelButtonPos = new int[2];
            cancelLayout.getLocationInWindow(cancelButtonPos);
            int cancelButtonTop = cancelButtonPos[1];
            int cancelButtonLeft = cancelButtonPos[0];
            // The press must fall inside the button's window bounds; the timestamp ties the
            // delayed task to this press.
            if ((event.getAction() == MotionEvent.ACTION_DOWN) && recordMode == 1) {
                if ((event.getY() > voiceButtonTop)
                        && (event.getY() <= (voiceButtonTop + recordButton.getHeight())) &&
                        (event.getX() > left) &&
                        (event.getX() <= (left + recordButton.getWidth()))) {
                    longTouchFlag = true;
                    recordingTouch = true;
                    touchTimeStamp = Calendar.getInstance().getTimeInMillis();
                    LongTouchTask longTouchTask = new LongTouchTask(touchTimeStamp);
                    handler.postDelayed(longTouchTask, 500L);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                longTouchFlag = false;
                recordingTouch = false;
                if (recordMode == 2) {
                    muteAudioFocus(context, false);
                    recordButton.setImageResource(R.drawable.new_start_audio_record_normal);
                    // A release anywhere outside the cancel area counts as "send".
                    if ((event.getY() < cancelButtonTop)
                            || (event.getY() > (cancelButtonTop + cancelLayout
                            .getHeight())) ||
                            (event.getX() < cancelButtonLeft)
                            || (event.getX() > (cancelButtonLeft + cancelLayout
                            .getWidth()))) {
                        // The meter reports that it was stopped before recording began, so nothing
                        // is sent.
                        if (mSoundMeter != null && mSoundMeter.stopBeforeStating()) {
                            AppLogger.d("AChatActivity", "stop before recordStarting");
                            recordingTouch = false;
                            recordMode = 1;
                        } else {
                            endTime = Calendar.getInstance().getTimeInMillis();
                            recordMode = 1;
                            recordingTouch = false;
                            // Whole seconds, truncated: 999 ms becomes 0 and is rejected as too
                            // short, and the file is discarded without sending.
                            int audioLength = (int) ((endTime - startTime) / 1000L);
                            if (audioLength < 1) {
                                showRecordTooShort();
                                stopRecording(false, 0, false);
                                return false;
                            }
                            recordingView.setVisibility(View.GONE);
                            voiceLayout.setVisibility(View.GONE);
                            voiceIcon.setVisibility(View.VISIBLE);
                            cancelLayout.setVisibility(View.GONE);
                            AppLogger.d("AChatActivity", "after record audio,start time:" + startTime + ",end time:" + endTime + ",time diff:" + (endTime - startTime));
                            // sends the recorded audio message
                            stopRecording(true, audioLength, false);
                            faceLayout.hideFaceView();
                            faceLayout.hideAddMoreView();
                            // The voice panel stays open only for a group chat whose group is
                            // marked audio-only ("true").
                            if ((chatType == null
                                    || !chatType.equals("group")) ||
                                    (gp == null || (!"true".equals(gp.isOnlyAudio())))) {
                                faceLayout.hideVoiceView();
                            }
                        }
                    } else {
                        recordingView.setVisibility(View.GONE);
                        voiceLayout.setVisibility(View.GONE);
                        voiceIcon.setVisibility(View.VISIBLE);
                        cancelLayout.setVisibility(View.GONE);
                        recordingTouch = false;
                        stopRecording(false, 0, false);
                        recordMode = 1;
                        // Cancelled recording: the file in this peer's audio directory is deleted
                        // if it exists.
                        File f = new File(FileUtils.getAudioPathByWith(getChatJid())
                                + audioFileName);
                        if (f.exists()) {
                            AppLogger.d("AChatActivity", "cancel send voice message manually.");
                            f.delete();
                        }
                    }
                } else {
                    AppLogger.d("AChatActivity", "ACTION_UP BUT FLAG != 2. do nothing.");
                }
            }
            // A finger above the record button shows the cancel area; it switches to the focused
            // background and animates while the finger is inside its bounds.
            if (event.getY() < voiceButtonTop) {
                Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.cancel_rc);
                Animation animationAlpha = AnimationUtils.loadAnimation(this, R.anim.cancel_rc2);
                voiceIcon.setVisibility(View.GONE);
                cancelLayout.setVisibility(View.VISIBLE);
                cancelLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
                if (((event.getY() >= cancelButtonTop)
                        && (event.getY() <= cancelButtonTop
                        + (cancelLayout.getHeight())))
                        && ((event.getX() >= cancelButtonLeft) &&
                        (event.getX() <= cancelButtonLeft
                                + (cancelLayout.getWidth())))) {
                    cancelLayout
                            .setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
                    cancelIcon.startAnimation(scaleAnim);
                    cancelIcon.startAnimation(animationAlpha);
                }
            } else {
                voiceIcon.setVisibility(View.VISIBLE);
                cancelLayout.setVisibility(View.GONE);
                cancelLayout.setBackgroundResource(0);
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Asks for the microphone permission first; when it is granted the recorder is started on the
     * thread pool rather than the UI thread, and a denial goes to the shared denial handler.
     */
    private void startRecordAudio(String audioFileName) {
        AppLogger.d("AChatActivity", "start record audio");
        getIBaseActivity().getRxPermissions().request(android.Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
            if (granted) {
                new StartRecordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{audioFileName});
            } else {
                AkeyChatUtils.handleMediaRecordDenied(getIBaseActivity());
            }
        });
    }

    /**
     * Resets the button and mode, then stops asynchronously. With manually=true the length 1
     * passes the too-short check and StopRecordTask recomputes the real length from startTime;
     * with false the length is 0, so a send request ends in the too-short tip.
     */
    protected void finishRecording(boolean sendEnable, boolean manually) {
        recordButton
                .setImageResource(R.drawable.new_start_audio_record_normal);
        voiceLayout.setVisibility(View.GONE);
        recordMode = 1;
        if (manually) {
            stopRecording(sendEnable, 1, manually);
        } else {
            stopRecording(sendEnable, 0, manually);
        }
    }

    /**
     * flag decides whether the recording is sent and len is its length in seconds; the task
     * constructor also copies manually into recordByTime.
     */
    protected void stopRecording(boolean flag, int len, boolean manually) {
        new StopRecordTask(flag, len, manually)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Reads mSensor, so the subclass must set it before this listener receives events. Route
        // changes happen only while volCalling is set.
        if (AkeyChatUtils.needSpeakerMode(event, mSensor.getMaximumRange())) {
            if (volCalling) {
                // Playback is paused during the switch and resumed after 500 ms for the speaker
                // (100 ms for the earpiece), with volChanging true in between.
                mMediaPlayer.pause();
                volChanging = true;
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                showToast(getResources().getString(R.string.loudspeaker_mode));
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mMediaPlayer.start();
                        volChanging = false;
                    }
                }, 500L);
            }
        } else {
            if (volCalling) {
                AppLogger.i("AChatActivity", "onSensorChanged set mode_incall");
                mMediaPlayer.pause();
                volChanging = true;
                audioManager.setSpeakerphoneOn(false);
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                showToast(getResources().getString(R.string.telephone_receiver_mode));
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mMediaPlayer.start();
                        volChanging = false;
                    }
                }, 100L);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Starts the SoundMeter on a worker thread; the string parameter is the file name and the
     * result is the meter's integer start code.
     */
    private class StartRecordTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return startRecordInBackground((String) objects[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            onStartRecordFinished((Integer) o);
        }

        /**
         * Creates this peer's audio directory if needed and records into it under the given name.
         */
        protected Integer startRecordInBackground(String audioFileName) {
            String voicePath = FileUtils
                    .getAudioPathByWith(getChatJid());
            File f = new File(voicePath);
            FileUtils.createDir(f);
            String audioPath = voicePath + audioFileName;
            return mSoundMeter.start(audioPath);
        }

        protected void onStartRecordFinished(Integer integer) {
            super.onPostExecute(integer);
            // Acts only if the meter is recording and the finger is still held (mode 2); otherwise
            // the button was released before recording began, so the meter is stopped.
            if (mSoundMeter.isRecordStarting() && recordMode == 2) {
                // A code of 0 shows the recording view and starts amplitude polling. Codes 1 and 4
                // show the permission-denied and recorder-busy toasts; any other code shows a
                // generic error. Each non-zero code clears recordPermited.
                if (integer == 0) {
                    AppLogger.d("AChatActivity", "START RECORDING");
                    recordButton
                            .setImageResource(R.drawable.new_start_audio_record_pressed);
                    recordingView.setVisibility(View.VISIBLE);
                    voiceLayout.setVisibility(View.GONE);
                    tipView.setVisibility(View.GONE);
                    recordingView.setVisibility(View.VISIBLE);
                    voiceLayout.setVisibility(View.VISIBLE);
                    voiceIcon.setVisibility(View.VISIBLE);
                    cancelLayout.setVisibility(View.GONE);
                    handler.postDelayed(mPollTask, 300L);
                } else if (integer == 1) {
                    recordPermited = false;
                    showToast(getString(R.string.permission_denied_in_media_record));
                } else if (integer == 4) {
                    recordPermited = false;
                    showToast(getString(R.string.media_record_busy));
                } else {
                    recordPermited = false;
                    showToast(getString(R.string.media_record_err_unknow));
                    AppLogger.d("AChatActivity", "media recorder encounter other excp,result:" + integer);
                }
            } else {
                AppLogger.d("AChatActivity", "TOUCH UP BEFORE START RECORDING, DO NOTHING.");
                mSoundMeter.stop();
            }
        }
    }



    /**
     * Waits 300 ms and stops the meter on a worker thread, then on the UI thread stops polling,
     * resets the amplitude icon and, if requested, sends the file.
     */
    private class StopRecordTask extends AsyncTask {
        private boolean sendAudio = false;
        private int len = 0;

        @Override
        protected Object doInBackground(Object[] objects) {
            return stopRecordInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onStopRecordFinished((Void) o);
        }

        StopRecordTask(boolean flag, int len, boolean manually) {
            sendAudio = flag;
            this.len = len;
            // Writes the activity's recordByTime field rather than a task field, so the flag is
            // shared with later tasks.
            recordByTime = manually;
        }

        protected Void stopRecordInBackground(String... voids) {
            try {
                AppLogger.d("AChatActivity", "StopRecordTask start");
                Thread.sleep(300L);
                mSoundMeter.stop();
                AppLogger.d("AChatActivity", "StopRecordTask mSensor stop");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onStopRecordFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            handler.removeCallbacks(mPollTask);
            amplitudeIcon.setImageResource(R.drawable.voice_amp1);

            if (sendAudio) {
                try {
                    String patch = FileUtils
                            .getAudioPathByWith(getChatJid())
                            + audioFileName;
                    File f = new File(patch);
                    // A missing or zero-length file is treated as a failed recording and reported
                    // with a toast.
                    if (f.exists() && f.length() > 0) {
                        AppLogger.d("AChatActivity", "we start send voice message after record audio end,filename:" + patch + ",exists");
                        voiceLayout.setVisibility(View.GONE);
                        recordingView.setVisibility(View.GONE);

                        if (this.len < 1) {
                            showRecordTooShort();
                        } else {

                            if (recordPermited) {
                                if (recordByTime) {
                                    // The cast applies to the millisecond difference before the
                                    // division, so 4500 ms gives 4 seconds.
                                    len = (int) (Calendar.getInstance().getTimeInMillis() - startTime) / 1000;
                                }
                                sendAudio(Uri.fromFile(f), len, burnMode, true,
                                        mAttention);
                            } else {
                                AppLogger.e("AChatActivity", "for other excp we can't send audio message");
                            }
                        }
                    } else {
                        voiceLayout.setVisibility(View.GONE);
                        AppLogger.d("AChatActivity", "we start send voice message after record audio end,filename:" + patch + ",doesn't exist.");
                        showToast(getString(R.string.media_record_no_right));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hides the voice layout, shows the too-short tip, and hides both the tip and the recording
     * view 500 ms later.
     */
    private void showRecordTooShort() {
        voiceLayout.setVisibility(View.GONE);
        tipView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                tipView.setVisibility(View.GONE);
                recordingView.setVisibility(View.GONE);
            }
        }, 500L);
    }

    protected void updateVoiceAmplitude(double amp) {
        // The amplitude is truncated before bucketing: 0 maps to level 1, 1–3 to level 2, 4–5 to
        // 3, 6–7 to 4, 8–9 to 5, and 10 or more (and any negative value) to level 6. For example,
        // 4.9 becomes 4 and shows level 3.
        final int amplitude = (int) amp;
        switch (amplitude) {
            case 0:
                amplitudeIcon.setImageResource(R.drawable.voice_amp1);
                break;
            case 1:
            case 2:
            case 3:
                amplitudeIcon.setImageResource(R.drawable.voice_amp2);
                break;
            case 4:
            case 5:
                amplitudeIcon.setImageResource(R.drawable.voice_amp3);
                break;
            case 6:
            case 7:
                amplitudeIcon.setImageResource(R.drawable.voice_amp4);
                break;
            case 8:
            case 9:
                amplitudeIcon.setImageResource(R.drawable.voice_amp5);
                break;
            case 10:
            case 11:
                amplitudeIcon.setImageResource(R.drawable.voice_amp6);
                break;
            default:
                amplitudeIcon.setImageResource(R.drawable.voice_amp6);
                break;
        }
    }

    protected void openFileMessage(ChatMessage msg) {
        if (msg == null) {
            AppLogger.w("AChatActivity", "msg is null");
            return;
        }
        // Opens the attachment's source path; a message without an attachment is not checked here.
        AkeyChatUtils.openFile(this, msg.getAttachment().getSrcUri(), msg, null);
    }

    /**
     * Requests transient music-stream focus when bMute is true and abandons focus otherwise, both
     * without a listener. It returns whether the request was granted, and false for a null
     * context.
     */
    @TargetApi(8)
    public static boolean muteAudioFocus(Context context, boolean bMute) {
        boolean result = false;
        if (context == null) {
            AppLogger.d("ANDROID_LAB", "context is null.");
            return false;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (bMute) {
            result = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            result = am.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        AppLogger.d("ANDROID_LAB", "pauseMusic bMute=" + bMute + " result=" + result);
        return result;
    }

    protected void showAKeyBindingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getResources().getString(R.string.akey_status));
        builder.setMessage(getResources().getString(R.string.akey_binding_notify_2));
        // Confirming opens the security settings with the "recraete_flag" extra set.
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent();
                intent.putExtra("recraete_flag", true);
                intent.setClass(AChatActivity.this.context, SecuritySettingActivity.class);
                AChatActivity.this.startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * Switches security mode. When it is on, a deactivation task turns it off and on success
     * restarts the chat and stops playback. When it is off and the user's binding ID is non-empty
     * without "@", a working key is required before opening security mode. Otherwise the binding
     * dialog is shown.
     */
    protected void toggleSecurityMode() {
        if (AKeyManager.isSecurity()) {
            new DeactivateAkeyPasscodeTask(context, new ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        AChatActivity.this.showToast(AChatActivity.this.getResources().getString(R.string.sec_mode_stop));
                        AChatActivity.this.startChat(AChatActivity.this.getChatJid());
                        if (AChatActivity.this.playingAudio) {
                            AChatActivity.this.stopAudioPlayback();
                        }
                    }
                }
            }, true).exec(new Void[0]);
        } else if (UserManager.getInstance().getUserMe().getBindingID() != null
                && UserManager.getInstance().getUserMe().getBindingID().length() != 0
                && (UserManager.getInstance().getUserMe().getBindingID() == null
                || !UserManager.getInstance().getUserMe().getBindingID().contains("@"))) {
            if (AKeyManager.getInstance().getWorkingAKey() == null) {
                showToast(getResources().getString(R.string.switch_security_mode_after_no_office));
            } else {
                openSecurityMode();
            }
        } else {
            showAKeyBindingDialog();
        }
    }

    private void openSecurityMode() {
        // With the passcode switch on, the passcode screen is opened with request code 40 and
        // onActivityResult finishes the switch; otherwise security mode is turned on at once and
        // the chat restarted.
        if (AKeyManager.getInstance().isPasscodeSwitchOn()) {
            startPasscodeActivity(40);
        } else {
            AKeyManager.getInstance().setSecMode(this, "running_switch_on");
            getIBaseActivity().showToast(getString(R.string.sec_mode_running));
            startChat(getChatJid());
        }
    }

    protected void refreshAKeyButton(FloatActionButton button) {
        // Visibility is applied to akeyBtn while the drawable goes to the given button. Each of
        // the four known key types gets the security drawable when security mode is on and the
        // plain one otherwise; an unknown type leaves the drawable unchanged.
        AKeyManager.showSecModeSwitch(akeyBtn);
        if (AKeyManager.getInstance().getWorkingAKey() == null) {
            button.setDrawable(R.drawable.main_akey);
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.usb")) {
            if (AKeyManager.isSecurity()) {
                button.setDrawable(R.drawable.main_akey_security);
            } else {
                button.setDrawable(R.drawable.main_akey);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.tf")) {
            if (AKeyManager.isSecurity()) {
                button.setDrawable(R.drawable.main_akey_security);
            } else {
                button.setDrawable(R.drawable.main_akey);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.bt")) {
            if (AKeyManager.isSecurity()) {
                button.setDrawable(R.drawable.main_akey_security);
            } else {
                button.setDrawable(R.drawable.main_akey);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.sw")) {
            if (AKeyManager.isSecurity()) {
                button.setDrawable(R.drawable.main_akey_security);
            } else {
                button.setDrawable(R.drawable.main_akey);
            }
        }
    }

    protected void refreshAKeyIcon(ImageView view) {
        // Without a working key the background resource is set, not the image; each known type
        // picks its normal image in security mode and its gray image otherwise, and an unknown
        // type changes nothing.
        if (AKeyManager.getInstance().getWorkingAKey() == null) {
            view.setBackgroundResource(R.drawable.ukey_normal);
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.usb")) {
            if (AKeyManager.isSecurity()) {
                view.setImageResource(R.drawable.ukey_normal);
            } else {
                view.setImageResource(R.drawable.ukey_gray);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.tf")) {
            if (AKeyManager.isSecurity()) {
                view.setImageResource(R.drawable.tkey_normal);
            } else {
                view.setImageResource(R.drawable.tkey_gray);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.bt")) {
            if (AKeyManager.isSecurity()) {
                view.setImageResource(R.drawable.bkey_normal);
            } else {
                view.setImageResource(R.drawable.bkey_gray);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.sw")) {
            if (AKeyManager.isSecurity()) {
                view.setImageResource(R.drawable.skey_normal);
            } else {
                view.setImageResource(R.drawable.skey_gray_unstable);
            }
        }
    }

    private void startPasscodeActivity(int requestCode) {
        Intent intent = new Intent(this, PasscodeActivity.class);
        // The request code is also sent as "mod_type", so the passcode screen knows which flow it
        // serves.
        intent.putExtra("mod_type", requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, and each one closes every panel first. Request 26
        // sends a card built from the "ucg-n" extra; request 40 verifies the entered passcode.
        if (resultCode == RESULT_OK) {
            faceLayout.hideFaceView();
            faceLayout.hideVoiceView();
            faceLayout.hideAddMoreView();
            if (requestCode != 26) {
                if (requestCode == 40) {
                    String passcode = data.getStringExtra("passcode");
                    AKeyManager.getInstance()
                            .verifySecurityCode(getIBaseActivity(), "akey.passcode.secmode", passcode, result -> {
                                // Result 3 means the switch succeeded and the chat is restarted so
                                // it reopens in security mode; results 1 and 2 only show failure
                                // toasts, and other results are ignored.
                                switch (result) {
                                    case 1:
                                        showToast(getString(R.string.setup_passcode_failed));
                                        break;
                                    case 2:
                                        showToast(getString(R.string.security_switch_fail_for_net_err));
                                        break;
                                    case 3:
                                        AppLogger.i("AChatActivity", "is open security:" + AKeyManager.isSecurity());
                                        showToast(getString(R.string.sec_mode_running));
                                        startChat(getChatJid());
                                        break;
                                    default:
                                        break;
                                }
                            });
                }
            } else {
                sendCardMessage(data.getStringExtra("ucg-n"), mAttention, null);
            }
        }
    }

    /**
     * Sends a card. Without prepared content it builds JSON for the named entity: a name
     * containing "_" is looked up as a group by the part before "@" (for example "team_1@host"
     * looks up "team_1"); otherwise it is the logged-in user or a contact. Missing entities abort
     * with a toast. It then saves, checks storage and appends.
     */
    private void sendCardMessage(String name, String attention, String cardContent) {
        if (name == null) {
            AppLogger.w("AChatActivity", "name is null send card failed");
            showToast(getString(R.string.snd_card_msg_failed));
            return;
        }
        ChatMessage message = new ChatMessage();
        if (TextUtils.isEmpty(cardContent)) {
            JSONObject object = new JSONObject();
            // The session key is set as owner only when the JSON is built here; prepared card
            // content skips this.
            if ("unstable".equals(chatType)) {
                message.setUnStableChatOwner(unstableKey);
            }
            object.put("name", name);
            if (name.contains("_")) {
                String simpleName = name.contains("@") ? name.split("@")[0] : name;
                Group group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
                if (group == null) {
                    showToast(getString(R.string.exclude_in_group_cannt_snd_card_msg));
                    return;
                }
                object.put("nickname", group.getNickName());
                object.put("akeyid", group.getAkeyId());
                object.put("photo_thumb_url", group.getAvatarUrl());
                object.put("card_type", "group");
            } else {
                User cardUser;
                if (AppConfigManager.getInstance().getUsername().equals(name)) {
                    cardUser = UserManager.getInstance().getUserMe();
                    if (cardUser == null) {
                        AppLogger.w("AChatActivity", "unknow error,send card failed");
                        return;
                    }
                } else {
                    cardUser = UserManager.getInstance().getUserIncontacters(name);
                    if (cardUser == null) {
                        showToast(getString(R.string.not_friend_ship_snd_card_msg_failed));
                        return;
                    }
                }
                object.put("nickname", cardUser.getDisplayNickName());
                object.put("akeyid", cardUser.getAkeyId());
                object.put("photo_thumb_url", cardUser.getHeadImgThumb());
                object.put("card_type", "single");
            }
            cardContent = object.toString();
        }
        boolean encrypted = isEncryptedChat();
        message.setReadStatus("read");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe().getJID());
        message.setType("card");
        message.setDestroy("never_burn");
        message.setmAttention(attention);
        message.setContent(cardContent);
        message.loadsCardInfo(cardContent);
        // The clock is read twice, so time and timestamp can differ by the gap between the calls.
        message.setTime(TimeUtils.getDate(TimeUtils.getRightTime()));
        message.setTimestamp("" + TimeUtils.getRightTime());
        MessageManager.setSecurity(message, encrypted);
        message.setChatType(chatType);
        message.setWith(getChatJid());
        message.setUniqueId(StringUtils2.genMessageUniqueId());
        long insertId = UnStableManager.getIntance().saveUnstableMessage(message);
        if (!checkSaveResult(insertId, message)) {
            AppLogger.w("AChatActivity", "there is  not stroage space enought");
            return;
        }
        message.setId("" + insertId);
        // Unlike the other senders, this one announces the message with NewMessageEvent instead of
        // ChatMessageRef.
        EventBus.getDefault().post(new NewMessageEvent(message, false));
        appendMessage(message);
    }

    // returns false when a failed save was caused by a missing or full sd card
    private boolean checkSaveResult(long insertId, ChatMessage message) {
        // Any other failure cause is only logged and counts as success.
        if (insertId == -1L) {
            String rootPath = FileUtils.getSDCardRootDirectory();
            File f = null;
            try {
                f = new File(rootPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (rootPath == null) {
                showToast(getString(R.string.sdcard_not_mount));
                return false;
            }
            // The threshold is 1 MiB: for example, 512 KiB usable gives the "full" toast and
            // false, while 2 MiB falls through to the log and returns true.
            if (f == null || f.getUsableSpace() < 1024 * 1024L) {
                showToast(getString(R.string.sdcard_full_your_msg_can_not_display));
                return false;
            }
            AppLogger.i("AChatActivity", "encounter unkown exception when saving message");
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("attention", mAttention);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mAttention = savedInstanceState.getString("attention");
        }
    }

    // binary search of the message position in the chat items ordered by timestamp
    protected int findMessagePosition(ChatMessage message) {
        // Binary search over `items` by timestamp string. A time entry uses its label's size field
        // as the timestamp. A message entry is returned on a unique-id match, and screenshot or
        // tips entries only steer the search. Equal timestamps move right. It returns -1 when
        // nothing matches or the target has no timestamp.
        if (message != null && items != null) {
            int end = items.size() - 1;
            int start = 0;
            int mid = 0;
            while (start <= end) {
                mid = (start + end) / 2;
                ProgressValue item = items.get(mid);
                if ("time".equals(item.getType())) {
                    LabeledValue label = (LabeledValue) item.getValue();
                    String timestamp = message.getTimestamp();
                    String labelTime = "" + label.size;
                    if (timestamp == null) {
                        AppLogger.w("AChatActivity", "t1 or t2 is null,t1:" + timestamp + ",t2:" + labelTime);
                        break;
                    }
                    if (timestamp.compareTo(labelTime) >= 0) {
                        start = mid + 1;
                        continue;
                    }
                    if (timestamp.compareTo(labelTime) < 0) {
                        end = mid - 1;
                    }
                    continue;
                }
                // Screenshot and tips entries also wrap a ChatMessage, but they are never matched
                // by id.
                if (!"screenshot".equals(item.getType()) && !"tips".equals(item.getType())) {
                    ChatMessage value = (ChatMessage) item.getValue();
                    if (value.getUniqueId().equals(message.getUniqueId())) {
                        return mid;
                    }
                    if (message.getTimestamp().compareTo(value.getTimestamp()) >= 0) {
                        start = mid + 1;
                        continue;
                    }
                    if (message.getTimestamp().compareTo(value.getTimestamp()) < 0) {
                        end = mid - 1;
                    }
                    continue;
                }
                String timestamp = ((ChatMessage) item.getValue()).getTimestamp();
                if (message.getTimestamp().compareTo(timestamp) >= 0) {
                    start = mid + 1;
                    continue;
                }
                end = mid - 1;
            }
            AppLogger.w("AChatActivity", "cant find right position,start:" + start + ",mid:" + mid + ",end:" + end);
            return -1;
        }
        AppLogger.w("AChatActivity", "target is null or mChatItems is null");
        return -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On release touchTime becomes the press duration: down at t and up at t+300 gives 300,
        // under 550 counts as a tap. A tap on the message list closes the panels, hides the record
        // button and the keyboard.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchTime = System.currentTimeMillis() - touchTime;
            View currentFocus = getCurrentFocus();
            if (isTouchInView(messageList, event) && touchTime < 550L) {
                faceLayout.hideFaceView();
                faceLayout.hideAddMoreView();
                if (recordButton.getVisibility() == View.VISIBLE) {
                    recordButton.setVisibility(View.GONE);
                }
                if (currentFocus != null) {
                    hideSoftInput(currentFocus.getWindowToken());
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchTime = System.currentTimeMillis();
            View currentFocus = getCurrentFocus();
            // A press on the key button hides the keyboard.
            if (isTouchInView(akeyBtn, event) && currentFocus != null) {
                hideSoftInput(currentFocus.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // checks only the vertical range of the view
    private boolean isTouchInView(View view, MotionEvent event) {
        if (view != null) {
            // The initial left/top values are overwritten by getLocationInWindow; the window top
            // is then compared with the event's raw Y.
            int[] location = {view.getLeft(), view.getTop()};
            view.getLocationInWindow(location);
            int top = location[1];
            int bottom = view.getHeight() + top;
            return event.getRawY() > top && event.getRawY() < bottom;
        }
        return false;
    }

    private void hideSoftInput(IBinder token) {
        if (token != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void registerEventBus() {
        // EventBus delivers the onEventMainThread methods of this class on the main thread.
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Looks the message up by unique id, scanning from the newest entry backwards and skipping
     * time, screenshot and tips entries; it returns -1 for a null message, a null list or no
     * match.
     */
    protected int indexOfMessage(ChatMessage message) {
        if (message != null && items != null) {
            return indexOfUniqueId(message.getUniqueId());
        }
        AppLogger.w("AChatActivity", "msg is null or items is null");
        return -1;
    }

    protected int indexOfUniqueId(String uniqueId) {
        if (items == null) {
            AppLogger.w("AChatActivity", "items is null");
            return -1;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            ProgressValue item = items.get(i);
            String type = item.getType();
            if (!"time".equals(type) && !"screenshot".equals(type) && !"tips".equals(type)
                    && ((ChatMessage) item.getValue()).getUniqueId().equals(uniqueId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies a single message change. A null message prints a "global refresh" trace and reloads
     * the pool. Otherwise it drops messages of other peers, hidden or unwatched messages, and
     * encrypted ones outside security mode. It adopts the message's session owner, then replaces,
     * removes or appends its entry.
     */
    public void onEventMainThread(ChatMessageFlags event) {
        ChatMessage msg = event.message;
        if (items == null) {
            clearMessageList();
        }
        if (msg == null) {
            new Exception("global refresh").printStackTrace();
            refreshMessagePool(event.isSent);
            return;
        }
        AppLogger.i("AChatActivity", "recv one message in achat," + msg);
        if (!msg.getWith().equals(getChatJid())) {
            AppLogger.w("AChatActivity", "not cur user ignore");
            return;
        }
        boolean needReturn = shouldHideMessage(msg);
        if (!matchesWatchedObject(msg)) {
            return;
        }
        if ("unread".equals(msg.getReadStatus())) {
            updateUnreadState();
        }
        // && binds tighter than ||, so this returns for a non-plain message outside security mode
        // or for any message that should be hidden.
        if (!AKeyManager.isSecurity() && !msg.getSecurity().equals("plain") || needReturn) {
            AppLogger.w("AChatActivity", "return ,needreturn:" + needReturn);
            return;
        }
        if ("unstable".equals(msg.getChatType())) {
            // An incoming owner that differs from the current key, or fills a missing one, becomes
            // the new session key.
            if (unstableKey != null && msg.getUnStableChatOwner() != null && !unstableKey.equals(msg.getUnStableChatOwner())) {
                setUnstableKey(msg.getUnStableChatOwner());
            } else if (unstableKey == null && msg.getUnStableChatOwner() != null) {
                setUnstableKey(msg.getUnStableChatOwner());
            } else {
                AppLogger.w("AChatActivity", "receive message unstable chat owner is null!::" + msg);
            }
            boolean added = false;
            int index = indexOfMessage(msg);
            // A message already in the list is removed when pinned and replaced in place
            // otherwise; a new one is appended only when the event is marked read, and any other
            // new message is ignored.
            if (index != -1) {
                if (event.isPinned) {
                    removeMessage(msg);
                    return;
                }
                messagePool.put(msg.getId(), msg);
                items.remove(index);
                items.add(index, wrapMessage(msg));
            } else if (event.isRead) {
                added = true;
                messagePool.put(msg.getId(), msg);
                items.add(wrapMessage(msg));
            } else {
                AppLogger.w("AChatActivity", "did not need add into msg pool.");
            }
            int childCount = messageList.getChildCount();
            int lastVisiblePosition = messageList.getLastVisiblePosition();
            // Auto-scrolls only for an appended message near the bottom, for example 12 children
            // with the last visible position 10.
            if (childCount - lastVisiblePosition <= 2 && added) {
                AppLogger.i("AChatActivity", "push list total count:" + childCount + ",last p:" + lastVisiblePosition);
                scrollToLatest(300L);
            }
            chatAdapter.notifyDataSetChanged();
            return;
        }
        AppLogger.w("AChatActivity", "not untable msg return");
    }

    public void onEventMainThread(BurnMessageEvent event) {
        // A burned message is removed from both the pool and the list.
        ChatMessage msg = event.message;
        if (msg != null) {
            AppLogger.i("AChatActivity", "will remove msg from pool,:" + msg.toString());
            removeMessage(msg);
        } else {
            AppLogger.w("AChatActivity", "burn one msg ,but msg is  null");
        }
    }

    /**
     * Redraws one message. A null message triggers a full list change; messages of other peers,
     * hidden ones and unwatched ones are ignored. The pool is updated, then the list entry is
     * replaced and only its row redrawn, or the whole list is refreshed when the message is not in
     * it.
     */
    protected void updateMessageView(ChatMessage message) {
        if (message == null) {
            onMessageListChanged(false);
            return;
        }
        if (!message.getWith().equals(getChatJid())) {
            AppLogger.w("AChatActivity", "not cur user ignore");
            return;
        }
        if (shouldHideMessage(message)) {
            AppLogger.w("AChatActivity", "donot display this msg-rplc," + message);
            return;
        }
        if (!matchesWatchedObject(message)) {
            return;
        }
        int index = indexOfMessage(message);
        messagePool.put(message.getId(), message);
        if (index != -1) {
            items.remove(index);
            items.add(index, wrapMessage(message));
            chatAdapter.notifyItemChanged(index);
        } else {
            onMessageListChanged(false);
        }
    }

    /**
     * A null message, or no active watched-sender filter, always matches; otherwise the sender
     * must equal the watched object.
     */
    protected boolean matchesWatchedObject(ChatMessage message) {
        if (message == null) {
            return true;
        }
        if (hasWatchedObject()) {
            if (!message.getFrom().equals(curWatchedObj)) {
                AppLogger.w("AChatActivity", "not cur only watched object");
                return false;
            }
            return true;
        }
        return true;
    }

    protected void removeMessage(ChatMessage message) {
        // Finds the entry by timestamp search; an unread message triggers an unread-state update,
        // and the message leaves the pool whether or not it is found.
        int position = findMessagePosition(message);
        if ("unread".equals(message.getReadStatus())) {
            updateUnreadState();
        }
        messagePool.remove(message.getId());
        if (position != -1) {
            ProgressValue previous = null;
            if (position > 0) {
                previous = items.get(position - 1);
            }
            ProgressValue current = items.get(position);
            // the time label before the message goes with it
            if (previous != null && "time".equals(previous.getType())) {
                items.remove(previous);
            }
            items.remove(current);
            chatAdapter.notifyDataSetChanged();
        } else {
            AppLogger.w("AChatActivity", "Can't find message in message pool,refresh all message," + message.toString());
            AppLogger.w("AChatActivity", "Can't find message in message pool,keys" + messagePool.keySet().toString());
            // Not found in the list: the whole list is rebuilt instead.
            onMessageListChanged(false);
        }
    }

    protected void startChat(String jid) {
        // Relaunches the chat screen for this peer as an unstable chat; used after security-mode
        // changes and on RestartChatEvent.
        AkeyChatUtils.startChatActivity(this, jid, null, "unstable", null);
    }

    /**
     * Null messages and messages with status "hide" are hidden, as are encrypted ones when
     * security mode is off.
     */
    protected boolean shouldHideMessage(ChatMessage message) {
        if (message == null) {
            return true;
        }
        boolean securityMode = isSecurityMode();
        boolean hide = (!securityMode && message.getSecurity().contains("encryption"))
                || (!securityMode && "raw_encryption".equals(message.getSecurity()));
        return "hide".equals(message.getStatus()) || hide;
    }

    public void onEventMainThread(RestartChatEvent event) {
        startChat(getChatJid());
    }

    public void onEventMainThread(MessageListChangedEvent event) {
        onMessageListChanged(event.fetchOfflineMessages);
    }

    public void onEventMainThread(AKeyEvent event) {
        if (akeyBtn != null) {
            refreshAKeyButton(akeyBtn);
        }
    }

    /**
     * Delayed check run 500 ms after a press on the record button. Recording starts only if the
     * finger is still down and no newer press has replaced this one: a press at 1000 ms, a release
     * and a new press at 1300 ms make the older task find touchTimeStamp 1300 and do nothing.
     */
    class LongTouchTask implements Runnable {
        private long startTime;

        LongTouchTask(long startTime) {
            this.startTime = startTime;
        }

        @Override
        public void run() {
            if (longTouchFlag && (touchTimeStamp == startTime)) {
                AppLogger.d("AChatActivity", "long touch. start recording");
                try {
                    // Recording is refused while a VoIP call is active; an exception from that
                    // check is printed and recording continues.
                    if (VoIpManager.getInstance().getmCurrentCall() != null) {
                        Toast.makeText(getContext(), getResources().getString(R.string.isusing_mediarecode), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The qualified name is needed because this task's own startTime field shadows the
                // activity's.
                AChatActivity.this.startTime = Calendar.getInstance().getTimeInMillis();
                audioFileName = FileUtils.genCaptureAudioName();
                // Mode 2 must be set before starting, because onStartRecordFinished checks it to
                // detect an early release.
                recordMode = 2;
                startRecordAudio(audioFileName);
            } else {
                AppLogger.d("AChatActivity", "short touch. do nothing.");
            }
        }
    }

    @Override
    public MessageListAdapter getAdapter() {
        return chatAdapter;
    }

    /**
     * Called by statusReceiver when the key status broadcast arrives, so subclasses can refresh
     * their key views.
     */
    protected abstract void onAKeyStatusChanged();
    protected abstract void onCallTip(String number);
    /**
     * The fallback full refresh used when a single-entry update isn't possible, and on
     * MessageListChangedEvent.
     */
    protected abstract void onMessageListChanged(boolean fetchOfflineMessages);
    /**
     * Called whenever unread messages are loaded, changed or removed.
     */
    protected abstract void updateUnreadState();
    protected abstract void onChatClosed();

    /**
     * Called when a playing audio message is destroyed and when security mode is turned off during
     * playback.
     */
    protected abstract void stopAudioPlayback();


    /**
     * Collects images that are not set to burn, in list order; `items` must not be null.
     */
    public List<ChatMessage> getAllImageMessage() {
        List<ChatMessage> pictureMessages = new ArrayList<>();
        ChatMessage cm;
        for (ProgressValue item : items) {
            if ("image".equals(item.getType())) {
                cm = (ChatMessage) item.getValue();
                if ("never_burn".equals(cm.getDestroy())) {
                    pictureMessages.add(cm);
                }
            }
        }
        return pictureMessages;
    }

    /**
     * Empties the existing list instead of replacing it, so anything holding that list instance
     * sees the change; it creates the list only the first time.
     */
    protected void clearMessageList() {
        if (items != null) {
            items.clear();
        } else {
            items = new ArrayList<>();
        }
    }

    /**
     * Appends a visible message as the last entry, notifies only that insertion and scrolls to the
     * newest entry; null and hidden messages are skipped.
     */
    protected void appendMessage(ChatMessage cm) {
        if (cm == null) {
            return;
        } else if (!shouldHideMessage(cm)) {
            if (items == null) {
                clearMessageList();
            }
            AppLogger.i("AChatActivity", "add msg into msg pool");
            items.add(wrapMessage(cm));
            chatAdapter.notifyItemInserted(items.size() - 1);
            scrollToLatest(300L);
        } else {
            AppLogger.w("AChatActivity", "for some reason do not display this msg:" + cm);
        }
    }

    /**
     * A received, non-raw-encrypted message that failed or is unsupported is deleted from history
     * and reported invalid. Otherwise a message is invalid only when it is "encryption" while
     * security mode is off.
     */
    private boolean isInvalidMessage(ChatMessage m) {
        if ("recv_message".equals(m.getDir()) &&
                !m.getSecurity().equals("raw_encryption") &&
                (m.getStatus().equals("error") || !m.isSupportedMessage())) {
            AppLogger.w("AChatActivity", "message invalid in DB:" + m);
            MessageManager.getInstance().delChatHisById(m.getId());
            return true;
        }
        return "encryption".equals(m.getSecurity()) && !AKeyManager.isSecurity();
    }

    /**
     * Card taps on your own card only show a toast; other cards are resolved on an io thread and
     * the result handled on the main thread.
     */
    protected void setupCardListener() {
        if (chatAdapter != null) {
            chatAdapter.setmCardListener(new MessageClickListener(this) {
                @Override
                public void onClick(View v) {
                    ChatMessage msg = (ChatMessage) v.getTag();
                    if (msg != null) {
                        final IMMessage.CardInfo cardInfo = msg.getCardInfo();
                        if (cardInfo != null) {
                            if (cardInfo.username.equals(AppConfigManager.getInstance().getUsername())) {
                                AChatActivity.this.showToast(AChatActivity.this.getString(R.string.your_card_do_not_need_watch));
                                return;
                            }
                            AkeyChatUtils.recogniseCardInfo(cardInfo, AChatActivity.this.getIBaseActivity())
                                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(AkeyChatUtils.generateUGCHandleSubscriber(AChatActivity.this.getIBaseActivity(),
                                            AChatActivity.this, false));
                        }
                    } else {
                        AppLogger.w("AChatActivity", "msg is null");
                    }
                }
            });
        }
    }

    /**
     * Shows a limit dialog for a coded result. Code 1 applies only to this chat's message payload;
     * code 7 carries an operation result. Any other code with bit 0x10 set closes both dialogs and
     * shows the hint dialog; for example 23 (0x17) is neither 1 nor 7 and has the bit, so the hint
     * dialog is shown.
     */
    public void onEventMainThread(CodedResult event) {
        int code = event.code;
        // A default dialog exists from the first event on, so dismissDialogs has something to
        // dismiss; the matching branches replace it with a laid-out one.
        if (vipDlg == null) {
            vipDlg = new VipLimitDialog(this);
        }
        if (1 == code) {
            if (!((ChatMessage) event.payload).getWith().equals(getChatJid())) {
                AppLogger.w("AChatActivity", "not current chat ignore it");
                return;
            }
            vipDlg = new VipLimitDialog(this, R.layout.vip_limit_dialog_layout);
            vipDlg.setmLimitCode(code);
            vipDlg.show();
        } else if (7 == code) {
            vipDlg = new VipLimitDialog(this, R.layout.vip_limit_dialog_layout);
            vipDlg.setmLimitCode(code);
            vipDlg.setmGetTokenResult((Akeychat.OpBaseResult) event.payload);
            vipDlg.show();
        } else if ((code & 0x10) == 16) {
            dismissDialogs();
            akcloudHintDlg = new AkcloudHintDialog(this, R.layout.akcloud_hint_dialog_layout);
            akcloudHintDlg.setmLimitCode(code);
            akcloudHintDlg.setmGetTokenResult((Akeychat.OpBaseResult) event.payload);
            akcloudHintDlg.show();
        }
    }

    /**
     * Dismisses whichever of the two dialogs has been created.
     */
    void dismissDialogs() {
        if (vipDlg != null) {
            vipDlg.dismiss();
        }
        if (akcloudHintDlg != null) {
            akcloudHintDlg.dismiss();
        }
    }
}
