/*
 * Base screen for one conversation; subclasses supply the chat id, peer name, title, layout and
 * permission checks through abstract hooks. Long presses on the record button become voice
 * messages through SoundMeter and two background tasks, and playback is routed between speaker,
 * earpiece and headset. Text, image, video, audio, file and card messages are built here, saved by
 * MessageManager and placed in the list by chatPresenter; message menus, the burn popup,
 * multi-select and forwarding are handled here too. Fields such as chatType, burnMode,
 * attentionMode, recordState and the reply bar's tag carry state between these paths. onCreate
 * registers mainReceiver and EventBus, onResume registers chatReceiver and an unread timer that
 * onPause removes, and onDestroy releases the rest.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.ABKeyDisconnectEvent;
import ak.event.AKeyEvent;
import ak.event.ArticleRemoveEvent;
import ak.event.AttachProgressEvent;
import ak.event.BulkDeleteEvent;
import ak.event.BurnMessageEvent;
import ak.event.ChatMessageDraft;
import ak.event.ChatMessageFlags;
import ak.event.ChatMessageRef;
import ak.event.ChatMessageState;
import ak.event.ClearAllMessagesIncludeAKCloud;
import ak.event.CloseChatEvent;
import ak.event.CodedResult;
import ak.event.IdListEvent;
import ak.event.KeyText;
import ak.event.NameTimestamp;
import ak.event.SessionSyncEvent;
import ak.event.SingletonText;
import ak.event.TextItem;
import ak.event.TextPayload;
import ak.event.ToastEvent;
import ak.event.UpdateSendStatusEvent;
import app.AppContext;
import app.R;
import app.Constants;
import ak.im.listener.MessageClickListener;
import ak.im.listener.SoftKeyboardListener;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.IMMessage;
import app.im.module.OperationContent;
import app.im.module.SessionInfo;
import app.im.module.Topic;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.BaseTask;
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
import ak.im.ui.view.contract.ChatView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.BlurUtils;
import app.chat.utils.DensityUtils;
import app.chat.utils.EmojiUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.QRCodeUtils;
import app.chat.utils.ScreenUtils;
import app.chat.utils.SoundMeter;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.f.presenter.ClassifyPresenter;
import ak.f.presenter.GroupChatRecordPresenter;
import ak.rx.SafeObserver;
import app.util.StringUtils;
import app.view.AKAlertDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.baoyz.widget.PullRefreshLayout;
import com.jakewharton.rxbinding2.widget.RxTextView;

import de.greenrobot.event.EventBus;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Implements the list-view and chat-view contracts that the presenter calls back into, and
 * SensorEventListener so the proximity sensor can move voice playback between speaker and
 * earpiece.
 */
public abstract class BaseChatActivity extends SwipeBackActivity implements
                                                                 MessageListView,
                                                                 ChatView,
                                                                 SensorEventListener
{
    protected static Uri sharedUri;

    /**
     * Static, so it is shared by every chat screen: isNetworkAvailable fills it on its first run
     * and reuses it afterwards.
     */
    protected static ConnectivityManager connectivityManager;

    /**
     * Static and overwritten on every isNetworkAvailable call, so it holds whatever the most
     * recent check saw, whichever instance made it.
     */
    protected static NetworkInfo networkInfo;

    /**
     * Only touched by initTopic, which hides it in topic mode; a null value is tolerated there.
     */
    protected ImageView moreBtn;

    /**
     * Holds two meanings in turn: on ACTION_DOWN dispatchTouchEvent stores the current time, and
     * on ACTION_UP it replaces that with the press length, e.g. down at 1000 ms and up at 1400 ms
     * leaves 400.
     */
    protected long lastTouchTime;

    /**
     * Non-null only when the intent names a topic; initTopic then switches the screen to topic
     * mode, and refreshMultiSelectBar keeps the input panel hidden while it is set.
     */
    protected Topic topic;

    /**
     * Cancel zone for voice recording: it appears when the finger moves above the record button,
     * and releasing inside its window bounds discards the recording and deletes the file.
     */
    protected LinearLayout cancelRecordLayout;

    /**
     * Set by LongPressRunnable just before recording starts; onTouchEvent, onPause and
     * RecordStopTask subtract it from a later time to get whole seconds of audio.
     */
    protected long recordStartTime;

    /**
     * Release time used for a recording's length; onPause also sets it so a recording interrupted
     * by leaving the screen can be offered for sending on resume.
     */
    protected long recordEndTime;

    /**
     * Obtained in bindViews; onSensorChanged, the speaker and earpiece switches and
     * resetAudioState change its mode and speakerphone state.
     */
    protected AudioManager audioManager;

    protected String videoUri;

    protected SensorManager sensorManager;

    /**
     * Its maximum range is handed to AkeyChatUtils.needSpeakerMode; it stays null when the device
     * gives no sensor manager.
     */
    protected Sensor proximitySensor;

    protected ImageView recordIcon;

    protected ImageView cancelIcon;

    /**
     * Presenter that owns the message pool; its type is ak.presenter.ChatView, not the ChatView
     * contract this class implements. onDestroy destroys and nulls it, which is why several late
     * callbacks check it for null.
     */
    protected ak.presenter.ChatView chatPresenter;

    /**
     * Members picked with @ for the next group message; attachAtList copies their names into the
     * message and clears the list unless keepAtUsers is set.
     */
    protected ArrayList<User> atUsers;

    /**
     * Only one limit dialog is kept: dismissPopups closes this and the cloud hint dialog before
     * onEventMainThread(CodedResult) creates a new one.
     */
    protected VipLimitDialog vipDialog;

    protected AkcloudHintDialog akcloudDialog;

    /**
     * Disposed in onPause through disposePageSubscription; null or already disposed values are
     * skipped there.
     */
    protected SafeObserver<Long> pageSubscriber;

    /**
     * Disposed in onPause through disposeDataSubscription, with the same null and disposed checks.
     */
    protected SafeObserver dataSubscriber;

    /**
     * Built lazily by showBurnPopup and reused for later taps; onPause dismisses it if it is
     * showing.
     */
    PopupWindow burnPopup;

    /**
     * Root of the burn popup; its first two children get the fly-in animation, and a touch on its
     * background dismisses the popup.
     */
    ViewGroup burnPopupView;

    /**
     * Network warning banner; onEventMainThread(SingletonText) shows or hides it after checking
     * the connection.
     */
    protected View errorNetView;

    // 多选操作
    protected View multiSelectBar;

    /**
     * Bottom bar of multi-select actions; refreshMultiSelectBar shows it by giving it a height and
     * hides it by setting the height to 0 rather than changing visibility.
     */
    protected View multiOpLayout;

    protected TextView selectCountView;

    protected TextView cancelSelectView;

    protected TextView multiDeleteView;

    protected TextView multiCollectView;

    protected TextView multiTransmitView;

    /**
     * Fourth multi-select action: it means classify-move in a chat with oneself and remote destroy
     * in any other chat, and its label and click handler are chosen on that basis.
     */
    protected TextView multiOtherView;

    // 米云归类
    ClassifyPresenter miyunClassifier;

    // 刷新
    private PullRefreshLayout refreshLayout;

    /**
     * Repeating unread-clearing timer created in onResume and cancelled, purged and nulled in
     * onPause, so at most one runs while the screen is resumed.
     */
    private Timer sessionTimer;

    /**
     * Input panel holding the emoji, voice and more-actions areas; its hide methods return true
     * when they actually hid something, which onKeyDown relies on to consume Back.
     */
    protected FaceRelativeLayout faceLayout;

    protected EmojiconTextView emojiTitleView;

    protected TextView titleTextView;

    protected ScrollView scrollView;

    protected View headerView;

    protected TextView titleBackBtn;

    protected ImageView userInfoIcon;

    /**
     * The message RecyclerView; most list helpers below return a default such as 0 or null when it
     * is missing.
     */
    protected PullDownList messageList;

    protected long pageLoadTime;

    protected InputMethodManager inputMethodManager;

    /**
     * Chat title bar; in multi-select its height is set to 0 so the select bar takes its place,
     * and leaving select mode restores the title height.
     */
    protected View mainHead;

    protected View chatBgView;

    /**
     * Burn-after-read option inside the burn popup; found once when the popup is first built.
     */
    private View burnImageView;

    /**
     * Anti-screenshot option inside the burn popup; found once when the popup is first built.
     */
    private View noShotImageView;

    protected LinearLayout voiceRecordHint;

    protected View voiceTooShortHint;

    /**
     * Recorder wrapper created in bindViews; its isRecordStarting state drives amplitudePoller,
     * onPause's interrupted-recording check and RecordStartTask's result handling.
     */
    protected SoundMeter soundMeter;

    protected ImageView volumeIcon;

    protected View recordPopup;

    /**
     * Name of the file being recorded under the chat's audio directory; set per press by
     * LongPressRunnable and used later to send the file or delete it on cancel.
     */
    protected String audioFileName;

    /**
     * Security-mode button, hidden in bindViews when plain mode is not supported; updateAKeyIcon
     * picks its drawable from the working key's type and the security mode.
     */
    protected FloatActionButton akeyButton;

    // UI线程
    protected Thread uiThread;

    protected TextView userNameView;

    protected TextView memberOrStateView;

    /** 引用消息相关view */
    protected View replyView;

    protected ImageView replyPicView;

    protected TextView replyNameView;

    protected TextView replyContentView;

    protected ImageView replyDelBtn;

    /**
     * Attach-management icon; in topic mode initTopic shows it with the other-operations image and
     * makes it open the topic popup.
     */
    protected ImageView attachManageImg;

    /**
     * Attention switch icon; setAttentionMode changes its image, and when it is null
     * setAttentionMode does nothing at all.
     */
    protected ImageView attentionBtn;

    /**
     * Set by parseIntent for group chats only; other chat types leave it null, which the menu and
     * recording checks treat as "not the group owner" and "not an audio-only group".
     */
    protected Group chatGroup = null;

    /**
     * One of "single", "group", "channel" or "bot" from the intent; onResume reloads it from the
     * intent when it is null.
     */
    protected String chatType = null;

    /**
     * Record button; its visibility gates every recording gesture in onTouchEvent, and the hit
     * test for starting a recording uses its window position.
     */
    protected ImageView voiceRecordBtn = null;

    protected ImageView imageSendBtn = null;

    protected ImageView videoSendBtn = null;

    protected ImageView fileSendBtn = null;

    protected ImageView photoSendBtn = null;

    /**
     * Created while the activity is constructed on the main thread, so everything posted here,
     * including amplitudePoller and LongPressRunnable, runs on the main thread.
     */
    protected Handler uiHandler = new Handler();

    protected ClipboardManager clipboardManager = null;

    protected boolean resumed = true;

    // 记住@的人
    protected boolean keepAtUsers = false;

    /**
     * Checked by onAkeyClick to stop playback after security mode is switched off; resetAudioState
     * clears it.
     */
    protected boolean speakerPending = false;

    /**
     * Written by the RecordStopTask constructor from its third argument; when true, the send path
     * recomputes the length from recordStartTime instead of using the length passed in.
     */
    protected boolean useRealDuration = false;

    // 检测听筒(扬声器--听筒)切换中
    protected boolean speakerSwitching = false;

    /**
     * True from a press on the record button until its release; LongPressRunnable starts recording
     * only if it is still true when it fires.
     */
    protected boolean touchPressed = false;

    /**
     * Press time that identifies the current press; a LongPressRunnable created for an older press
     * carries a different value and does nothing.
     */
    protected long pressStartTime = 0L;

    // 录音时定时刷新音量图标
    protected Runnable amplitudePoller = new Runnable()
    {
        @Override
        public void run()
        {
            // Re-posts itself every 300 ms while the meter reports recording, so the volume icon
            // follows the level; once recording stops it just does not re-post, and RecordStopTask
            // also removes any pending run.
            if (soundMeter != null && soundMeter.isRecordStarting())
            {
                double amplitude = soundMeter.getAmplitude();
                updateVolumeIcon(amplitude);
                uiHandler.postDelayed(amplitudePoller, 300L);
            }
            else
            {
                AppLogger.debug("BaseChatActivity", "Recoding is stopped, stop mPollTask");
            }
        }
    };

    // 1: 未录音, 2: 录音中
    protected int recordState = 1;

    /**
     * One player reused for every voice message; playAudio stops and resets it before loading the
     * next file, and onTouchEvent stops it when a recording gesture begins.
     */
    protected MediaPlayer audioPlayer = new MediaPlayer();

    /**
     * True while a voice message plays; the speaker, earpiece and headset switches do nothing
     * while it is false.
     */
    protected boolean audioPlaying = false;

    /**
     * Many methods here dereference it without a null check, so it has to be set before list,
     * touch and key events arrive.
     */
    protected MessageListAdapter messageAdapter = null;

    protected EditText chatInput = null;

    /**
     * Used for its window token to hide the keyboard before the no-shot preview opens.
     */
    protected Button sendBtn = null;

    protected ImageView destroyBtn = null;

    /**
     * Jump-to-bottom button; displayFastDown and hideFastDown slide it in and out, and
     * bindFastDown makes it jump the list to the last message.
     */
    protected ImageView fastDownBtn = null;

    protected ChatMessage currentMessage = null;

    /**
     * Target file for a camera capture; takePicture sets it and onActivityResult reads it for
     * request code 12.
     */
    protected File captureFile = null;

    protected int scrollPosition = 0;

    /**
     * True while the record button is held; onKeyDown swallows Back while it is set so the gesture
     * is not cut off by leaving the screen.
     */
    protected boolean recordingFlag = false;

    /**
     * Either "attention" or empty; passed as the attention mark of voice and card messages, and
     * saved and restored with the instance state.
     */
    protected String attentionMode = "";

    protected String specialAttentionState = "spec_attn_off";

    /**
     * In group chats each image send decrements this first; the attention switch turns off only
     * when the decrement lands exactly on 0, e.g. 2 → 1 keeps it on and 1 → 0 turns it off.
     */
    protected int groupPendingCount = 0;

    /**
     * Read by hasQuotedText, which treats it as present only when it is longer than four
     * characters.
     */
    protected String quotedText = null;

    /**
     * Forwards list drags to the presenter with the first visible position and count; once the
     * presenter has been destroyed the drags are ignored.
     */
    protected PullDownList.DragListener pullDragListener = new PullDownList.DragListener()
    {
        @Override
        public void upDrag(int first, int visibleCount)
        {
            if (null != chatPresenter)
            {
                chatPresenter.handleUpDragEvent(first, visibleCount);
            }
        }

        @Override
        public void downDrag(int first, int visibleCount)
        {
            if (null != chatPresenter)
            {
                chatPresenter.handleDownDragEvent(first, visibleCount);
            }
        }
    };

    // 录音启动失败后不再发送语音消息
    protected boolean canSendAudio = true;

    /**
     * Set at the end of onCreate so the first onStart does not redraw rows that are not yet bound;
     * onStart clears it, so later starts redraw the visible rows.
     */
    private boolean skipNextStart = false;

    /**
     * -1 means no recording was cut off; onPause stores the seconds recorded so far, e.g. start
     * 10,000 ms and pause 13,700 ms gives 3, and onResume offers to send them.
     */
    private int pendingVoiceSeconds = -1;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also receives broadcasts while
     * the screen is in the background.
     */
    private BroadcastReceiver mainReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context receiverContext, Intent intent)
        {
            String action = intent.getAction();
            AppLogger.info("BaseChatActivity", "receive a action:" + action);
            if (Constants.ROSTER_DELETED.equals(action))
            {
                String jid = intent.getStringExtra("aim_user");
                AppLogger.debug("BaseChatActivity", "modify user key,jid:" + jid);
                // Closes the screen only for a single chat whose peer is the deleted contact;
                // group and other chats stay open.
                if ("single".equals(chatType)
                    && jid.equals(getChatId()))
                {
                    finish();
                }
            }
            else if (Constants.ABKEY_STATUS_UPDATE.equals(action))
            {
                // A key status change closes the screen only when it is already stopped; a visible
                // chat stays open.
                finishIfStopped();
            }
            else if (Constants.AUKEY_STATUS_UPDATE.equals(action))
            {
                finishIfStopped();
            }
            else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)
                     || Intent.ACTION_SCREEN_OFF.equals(action))
            {
                // Closing system dialogs or turning the screen off closes a security window when
                // auto-close is configured.
                if (mIsSecurityWindow && AppConfigManager.getInstance()
                                                         .isSecurityAutoClose())
                {
                    finish();
                }
            }
            else if (Intent.ACTION_HEADSET_PLUG.equals(action) && intent.hasExtra("state"))
            {
                // Headset plug state 1 moves playback off the speaker and 0 turns the speaker back
                // on; other values are ignored.
                int state = intent.getIntExtra("state", 0);
                if (state == 1)
                {
                    audioPlayChangeToHeadset();
                }
                else if (state == 0)
                {
                    enableSpeaker();
                }
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so send results, destroy notices and
     * positioning requests reach only a visible screen.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context receiverContext, Intent intent)
        {
            String action = intent.getAction();
            AppLogger.info("BaseChatActivity", "recv one action:" + action);
            if (Constants.IMMESSAGE_SEND_MESSAGE_RESULT.equals(action))
            {
                ChatMessage message = intent.getParcelableExtra("immessage.sendmessage.key.message");
                AppLogger.info("BaseChatActivity", "send result,status:" + message.getStatus());
                // The returned copy carries the new send status and replaces the matching entry in
                // the list.
                chatPresenter.justReplaceThisMsg(message);
            }
            else if (Constants.RECV_DESTROY_MSG_DEL_MSG_ACTION.equals(action))
            {
                ChatMessage message = intent.getParcelableExtra("message.prop.type.chat");

                // Stops playback only for a destroyed audio message of this conversation; any
                // other destroy notice is just logged.
                if (message != null && message.getType() != null
                    && message.getType().equals("audio")
                    && message.getWith().equals(getChatId()))
                {
                    AppLogger.debug("BaseChatActivity", "receive destroy audio message, we invoke stop play audio.");
                    stopPlayAudio();
                }
                else
                {
                    AppLogger.debug("BaseChatActivity", "receive destroy audio message, but msg is null or msg type is not audio.");
                }
            }
            else if (Constants.POSITIONING_MSG_LISTVIEW.equals(action))
            {
                AppLogger.info("BaseChatActivity", "recv position msg listview action");
                if (messageAdapter != null)
                {
                    // Jumps to the last row; scrollToMessage returns without moving when the list
                    // has no laid-out children.
                    scrollToMessage(messageAdapter.getItemCount() - 1);
                }
            }
        }
    };

    /**
     * Records the target when scrollToMessage had to jump past the visible rows; afterwards it is
     * only written to the log.
     */
    private int positionTarget = -1;

    /**
     * Message id taken from the intent by parseIntent.
     */
    protected String willPositionMsgId = null;

    // 消息的menu
    protected SparseArray<OperationContent> menuItems = null;

    /**
     * Current composing mode: "never_burn", "burn_after_read" or "antiShot"; setupBurnSwitch and
     * the burn popup change it, and buildMenuItems reads it when deciding on reply.
     */
    protected String burnMode = "never_burn";

    PopupWindow unusedPopupPlaceholder;

    // 动画时间
    long animDuration = 300L;

    // 切换到阅后即焚、抗截屏的动画时间
    long shotAnimDuration = 100L;

    /**
     * True between onPause and onResume; onEventMainThread(CloseChatEvent) finishes only a paused
     * screen, so the screen that posted the event survives.
     */
    private boolean isPaused = false;

    /**
     * Prepares the screen before views are bound: window feature, intent parsing, event and
     * broadcast registration, the keyboard listener and a storage permission request.
     */
    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A window feature has to be requested before any content is added to the window, so this
        // comes ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // For a group that cannot be found this calls finish, but onCreate still runs to the end
        // and registers everything below.
        parseIntent();
        // Remembered so notifyDataChanged can tell whether it is being called off the main thread.
        uiThread = Thread.currentThread();
        // EventBus refuses a second registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        // These actions reach mainReceiver for the whole life of the activity; onDestroy
        // unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ROSTER_DELETED);
        intentFilter.addAction(Constants.UNSTABLE_CHAT_CALL_STATE);
        intentFilter.addAction(Constants.ABKEY_STATUS_UPDATE);
        intentFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mainReceiver, intentFilter);
        // Opening the soft keyboard makes the presenter jump the list to its last message.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener()
        {
            @Override
            public void softKeyboardOpen()
            {
                chatPresenter.jumpToMessageListBottom();
            }

            @Override
            public void softKeyboardClose()
            {
            }
        });
        skipNextStart = true;

        // Storage read access is requested for attachments; a denial only shows a hint and the
        // screen stays usable.
        getIBaseActivity().getRxPermissions()
                          .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                          .subscribe(granted ->
                                     {
                                         if (!granted)
                                         {
                                             getIBaseActivity().showToast(R.string.permission_deny_rw_storage_attach_hint);
                                         }
                                     });
        // Clears this chat's session hint in the background; onPause does the same when leaving.
        SessionManager.getInstance()
                      .clearSessionHintAsync(getChatId());
    }

    /**
     * Looks up every view this class works with and wires the input and header listeners; it has
     * to run before any method that touches these fields.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void bindViews()
    {
        mainHead = findViewById(R.id.main_head);
        chatBgView = findViewById(R.id.rl_chat_bg);
        chatInput = (EditText) findViewById(R.id.chat_content);
        // Tapping the text box closes the emoji, more and voice panels; returning false leaves the
        // touch to the EditText so it still gains focus and opens the keyboard.
        chatInput.setOnTouchListener((v, event) ->
                                     {
                                         if (event.getAction() == MotionEvent.ACTION_UP)
                                         {
                                             AppLogger.debug("BaseChatActivity", "touch message input edit text");
                                             faceLayout.hideFaceView();
                                             faceLayout.hideAddMoreView();
                                             faceLayout.hideVoiceView();
                                         }
                                         return false;
                                     });

        replyView = findViewById(R.id.reply_view);
        replyPicView = (ImageView) findViewById(R.id.reply_pic_show);
        replyNameView = (TextView) findViewById(R.id.reply_name);
        replyContentView = (TextView) findViewById(R.id.reply_content);
        replyDelBtn = (ImageView) findViewById(R.id.reply_delbtn);

        // With plain mode supported, a long press on the title bar toggles security mode through
        // onAkeyClick.
        if (AppConfigManager.getInstance()
                            .isSupportPlainMode())
        {
            mainHead.setOnLongClickListener(src ->
                                            {
                                                onAkeyClick();
                                                return true;
                                            });
        }

        errorNetView = findViewById(R.id.error_net_view);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // proximitySensor stays null when no sensor manager is available.
        if (sensorManager != null)
        {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        attachManageImg = (ImageView) findViewById(R.id.attach_manage_img);
        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        soundMeter = new SoundMeter();
        imageSendBtn = (ImageView) findViewById(R.id.image_sml_btn);
        photoSendBtn = (ImageView) findViewById(R.id.photo_sml_btn);
        fileSendBtn = (ImageView) findViewById(R.id.iv_tool_file);
        videoSendBtn = (ImageView) findViewById(R.id.video_sml_btn);
        akeyButton = (FloatActionButton) findViewById(R.id.aukey_online_img);
        // Without plain mode support the security button is hidden here and not shown again by
        // this method.
        if (!AppConfigManager.getInstance()
                             .isSupportPlainMode())
        {
            akeyButton.setVisibility(View.GONE);
        }
        cancelRecordLayout = (LinearLayout) findViewById(R.id.del_re);
        recordPopup = findViewById(R.id.rcChat_popup);
        voiceRecordHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
        voiceTooShortHint = findViewById(R.id.voice_rcd_hint_tooshort);
        faceLayout = (FaceRelativeLayout) findViewById(R.id.chat_input_layout);
        faceLayout.setActivityContext(this);
        userInfoIcon = (ImageView) findViewById(R.id.user_info);
        userNameView = (TextView) findViewById(R.id.user_info_name);
        userNameView.setSelected(true);
        memberOrStateView = (TextView) findViewById(R.id.tv_member_or_state);
        messageList = (PullDownList) findViewById(R.id.chat_list);
        recordIcon = (ImageView) findViewById(R.id.img1);
        cancelIcon = (ImageView) findViewById(R.id.sc_img1);
        volumeIcon = (ImageView) findViewById(R.id.volume);
        voiceRecordBtn = (ImageView) findViewById(R.id.voice_record_img);
        inputMethodManager = (InputMethodManager) chatInput.getContext()
                                                           .getSystemService(Context.INPUT_METHOD_SERVICE);
        sendBtn = (Button) findViewById(R.id.chat_normal_sendbtn);
        destroyBtn = (ImageView) findViewById(R.id.destroy_btn);
        fastDownBtn = (ImageView) findViewById(R.id.fast_down);
    }

    /**
     * Fetches the clipboard service once and caches it; the text-only android.text
     * ClipboardManager is used, so only plain text is copied.
     */
    protected void copyToClipboard(String pending)
    {
        if (clipboardManager == null)
        {
            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }
        if (null != clipboardManager)
        {
            clipboardManager.setText(pending);
        }
    }

    /**
     * Registers with DownloadFileManager until onStop and, when coming back from a stop, redraws
     * the visible rows so their state is current.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        DownloadFileManager.getInstance()
                     .registerUI(this);
        // After the first start, the visible rows are rebound, e.g. first visible 10 and last
        // visible 17 redraws 17 − 10 + 1 = 8 rows starting at position 10.
        if (!skipNextStart && messageAdapter != null && messageAdapter.getItemCount() > 0)
        {
            LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            messageAdapter.notifyItemRangeChanged(first, layoutManager.findLastVisibleItemPosition() - first + 1);
        }
        skipNextStart = false;
    }

    /**
     * Re-arms what onPause released: offers an interrupted recording, clears notifications,
     * registers chatReceiver, resets unread counts and starts the 30-second unread timer.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // A recording cut off by onPause is offered here: Cancel stops it without sending, Send
        // stops it and sends pendingVoiceSeconds, and dismissing either way resets the counter to
        // -1.
        if (pendingVoiceSeconds != -1)
        {
            AKAlertDialog dialog = new AKAlertDialog(context);
            dialog.setTip(R.string.whether_to_send_record)
                  .setNegativeButton(getString(R.string.cancel), view ->
                  {
                      stopVoiceRecord(false, false);
                      dialog.dismiss();
                  })
                  .setPositiveButton(getString(R.string.send), view ->
                  {
                      stopRecord(true, pendingVoiceSeconds, false);
                      dialog.dismiss();
                  })
                  .setOnDismissListener(dialog1 -> pendingVoiceSeconds = -1)
                  .show();
        }
        isPaused = false;
        NoticeManager.getInstance()
                     .clearMessageNotify();
        NoticeManager.getInstance()
                     .clearFriendMessageNotify();
        NoticeManager.getInstance()
                     .clearRosterMessageNotify();
        AKeyManager.getInstance()
                   .noWorkAKeySendScanMessage();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.IMMESSAGE_SEND_MESSAGE_RESULT);
        intentFilter.addAction(Constants.ROSTER_NEW_CTRL_MESSAGE);
        intentFilter.addAction(Constants.POSITIONING_MSG_LISTVIEW);
        intentFilter.addAction(Constants.RECV_DESTROY_MSG_DEL_MSG_ACTION);
        // Paired with unregisterReceiver in onPause, so the receiver is live only while resumed.
        registerReceiver(chatReceiver, intentFilter);
        recordingFlag = false;
        AKeyManager.getInstance()
                   .checkDefaultASKey(true);

        // Restores the chat type from the intent if the field was lost while the screen was away.
        if (chatType == null)
        {
            AppLogger.info("BaseChatActivity", "mChatType is GCed");
            chatType = getIntent().getStringExtra("message.prop.chattype");
        }

        resumed = true;
        // 有网络时同时清除服务器和本地的未读数，否则只更新本地
        if (isNetworkAvailable())
        {
            // Online, ordinary chats clear the unread count on the server and locally; the key
            // assistant chat and offline cases only update the local count to 0.
            if (!AkeyChatUtils.isAKeyAssistant(getChatId()))
            {
                SessionManager.getInstance()
                              .cleanUnreadMsgOnRemoteAndLocalByWith(getChatId(), 0, "" + TimeUtils.getRightTime());
            }
            else
            {
                SessionManager.getInstance()
                              .updateSessionUnreadCountByWith(getChatId(), 0, "" + TimeUtils.getRightTime());
            }
        }
        else
        {
            SessionManager.getInstance()
                          .updateSessionUnreadCountByWith(getChatId(), 0, "" + TimeUtils.getRightTime());
        }
        // Runs on the timer's own thread, first after 5 s and then every 30 s: if the adapter has
        // collected unread messages, it posts their session id as a TextItem and empties that
        // list.
        sessionTimer = new Timer();
        sessionTimer.schedule(new TimerTask()
                              {
                                  @Override
                                  public void run()
                                  {
                                      if (messageAdapter != null && messageAdapter.getUnreadMsgs()
                                                                                  .size() > 0)
                                      {
                                          SessionInfo aks = SessionManager.getInstance()
                                                                          .getAKSession(messageAdapter.getUnreadMsgs()
                                                                                                    .get(0).getWith());
                                          if (aks != null)
                                          {
                                              AppLogger.info("BaseChatActivity", "clean-unread-num on chatting view every 30s when it has." + "sessionid:" + aks.getSessionId());
                                              EventBus.getDefault()
                                                      .post(new TextItem(aks.getSessionId()));
                                              messageAdapter.getUnreadMsgs()
                                                            .clear();
                                          }
                                      }
                                  }
                              },
                              5000L,
                              30000L);
        // Subclass hook run at the end of every resume.
        onSessionSynced();

        // Feeds a synthetic event into the network banner handler so the banner is rechecked on
        // every resume.
        onEventMainThread(SingletonText.getInstance("base-on-resume"));
    }

    /**
     * Disposes the data stream if it is live; does nothing when it is null or already disposed.
     */
    protected void disposeDataSubscription()
    {
        if (null != dataSubscriber && !dataSubscriber.isDisposed())
        {
            dataSubscriber.dispose();
        }
    }

    protected void disposePageSubscription()
    {
        if (null != pageSubscriber && !pageSubscriber.isDisposed())
        {
            pageSubscriber.dispose();
        }
    }

    /**
     * Undoes onResume: records the length of a recording in progress, stops streams, clears unread
     * state in security mode, unregisters chatReceiver and cancels the unread timer.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Only an active recording is remembered; otherwise -1 tells onResume there is nothing to
        // offer.
        if (soundMeter.isRecordStarting())
        {
            recordEndTime = Calendar.getInstance()
                                    .getTimeInMillis();
            pendingVoiceSeconds = (int) ((recordEndTime - recordStartTime) / 1000L);
        }
        else
        {
            pendingVoiceSeconds = -1;
        }

        isPaused = true;
        disposeDataSubscription();
        disposePageSubscription();
        // The receiver and timer teardown sits inside this try, so an exception earlier in the
        // block skips them and is only printed.
        try
        {
            if (messageAdapter != null && messageAdapter.getUnreadMsgs()
                                                        .size() > 0)
            {
                SessionInfo aks = SessionManager.getInstance()
                                                .getAKSession(messageAdapter.getUnreadMsgs()
                                                                          .get(0).getWith());
                // In security mode the collected unread messages are reported once more as a
                // TextItem before leaving, and the local unread record is cleared below.
                if (aks != null && AKeyManager.isSecurity())
                {
                    EventBus.getDefault()
                            .post(new TextItem(aks.getSessionId()));
                    messageAdapter.getUnreadMsgs()
                                  .clear();
                }
            }
            // 启用了安全模式的话，将未读数表中对应的记录清空
            if (AKeyManager.isSecurity())
            {
                SessionManager.getInstance()
                              .updateSessionUnreadCountAndMsgByWith(getChatId(), 0, null);
            }
            unregisterReceiver(chatReceiver);
            if (burnPopup != null && burnPopup.isShowing())
            {
                burnPopup.dismiss();
            }
            if (sessionTimer != null)
            {
                sessionTimer.cancel();
                sessionTimer.purge();
                sessionTimer = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Clears the session hint on leaving, matching the call in onCreate.
        SessionManager.getInstance()
                      .clearSessionHintAsync(getChatId());
    }

    /**
     * Unregisters mainReceiver and EventBus, destroys the presenter and input panel, and reaches
     * super.onDestroy through finally; an exception skips the remaining steps of the try and is
     * printed.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            unregisterReceiver(mainReceiver);
            EventBus.getDefault()
                    .unregister(this);
            if (null != chatPresenter)
            {
                chatPresenter.destroy();
                chatPresenter = null;
            }
            if (null != faceLayout)
            {
                faceLayout.destroy();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            super.onDestroy();
        }
        // Cached avatar bitmaps are dropped once the activity is torn down.
        AvatarImageManager.getInstance()
                          .clearBitmap();
    }

    /**
     * Used for key status broadcasts: a visible screen stays open, a stopped one finishes.
     */
    private void finishIfStopped()
    {
        if (getIBaseActivity().isStoped())
        {
            finish();
        }
    }

    /**
     * Asks for the camera permission, then starts the system camera writing into a new file under
     * this chat's image directory; the result comes back with request code 12.
     */
    @SuppressLint("CheckResult")
    public void takePicture()
    {
        getIBaseActivity().getRxPermissions()
                          .request(Manifest.permission.CAMERA)
                          .subscribe(granted ->
                                     {
                                         if (granted)
                                         {
                                             Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                             String imgFileName = FileUtils.genCaptureImageName();
                                             captureFile = new File(FileUtils.getImagePathByWith(getChatId()) + imgFileName);
                                             File parentFile = captureFile.getParentFile();
                                             // Creates the image directory on first use so the
                                             // camera has somewhere to write.
                                             if (!parentFile.exists())
                                             {
                                                 AppLogger.debug("BaseChatActivity", "=====create dir=====");
                                                 parentFile.mkdirs();
                                             }
                                             AppLogger.debug("BaseChatActivity", "start capture image from camera: " + captureFile);
                                             // The file is passed to the camera as a FileProvider
                                             // URI rather than a raw file path.
                                             intent.putExtra(MediaStore.EXTRA_OUTPUT, AkeyChatUtils.getUriByFileProvider(this, captureFile));
                                             startActivityForResult(intent, 12);
                                         }
                                         else
                                         {
                                             // A denied camera permission is handed to the shared
                                             // denial handler.
                                             AkeyChatUtils.handleCameraDenied(getIBaseActivity());
                                         }
                                     });
    }

    /**
     * Drops the keep-screen-on flag, stops the player if it is playing and resets audio routing
     * and the adapter's playing marker.
     */
    @Override
    public void stopPlayAudio()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (audioPlayer != null && audioPlayer.isPlaying())
        {
            audioPlayer.stop();
        }
        resetAudioState();
    }

    /**
     * Contract entry that scrolls to position p; the scroll flag and y offset are not used here.
     */
    @Override
    public void positioningMessageListView(int p, boolean needScrollFlag, int yPosition)
    {
        if (messageList != null)
        {
            scrollToMessage(p);
        }
    }

    /**
     * Restores the row that was first before a page of older messages was inserted, at its earlier
     * pixel offset, so the visible content stays in place.
     */
    @Override
    public void positioningForAfterLoadOnePage(int firstVisibleItem, int top)
    {
        if (messageList != null)
        {
            LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
            AppLogger.info("BaseChatActivity", "check from top:" + top + ",g-t:" + messageList.getTop());
            layoutManager.scrollToPositionWithOffset(firstVisibleItem, top);
        }
    }

    /**
     * Chooses between a small in-view adjustment, a smooth scroll and a jump depending on where p
     * lies relative to the rows currently laid out.
     */
    protected void scrollToMessage(int p)
    {
        int first = messageList.getChildLayoutPosition(messageList.getChildAt(0));
        int childrenCount = messageList.getChildCount();
        int last = messageList.getChildLayoutPosition(messageList.getChildAt(childrenCount - 1));
        LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
        int lmlp = layoutManager.findLastVisibleItemPosition();
        int lmclp = layoutManager.findLastCompletelyVisibleItemPosition();
        AppLogger.info("BaseChatActivity", "check first:" + first + ",last:" + last + ",to:" + positionTarget + "," + "scroll:" + ",lmlp:" + lmlp + ",lmclp:" + lmclp + ",child count:" + childrenCount + ",item count:" + messageAdapter.getItemCount() + ",c-to:" + p);
        // With no children both ends come back as -1, and a -1 target means nothing to scroll to.
        if (p == -1 || first == -1 || last == -1)
        {
            AppLogger.warn("BaseChatActivity", "illegal state do not need refresh position");
            return;
        }
        // Above the visible rows: p < first implies last − p ≥ 1, so the smooth branch is taken
        // only when p is first − 1 with a single row visible; otherwise the list jumps straight
        // there.
        if (p < first)
        {
            if (Math.abs(p - last) < 2)
            {
                messageList.smoothScrollToPosition(p);
            }
            else
            {
                messageList.scrollToPosition(p);
            }
        }
        else if (p <= last)
        {
            // Target is visible: its child index is p − first, e.g. first 20 and p 22 gives child
            // 2; an index outside the children returns.
            int i = p - first;
            if (i < 0 || i >= childrenCount)
            {
                return;
            }
            View itemView = messageList.getChildAt(i);
            if (itemView == null)
            {
                AppLogger.warn("BaseChatActivity", "child view is null maybe should check");
                return;
            }
            int top = itemView.getTop();
            int bottom = itemView.getBottom();
            int cHeight = itemView.getHeight();
            AppLogger.info("BaseChatActivity", "check child view bottom:" + bottom + "," + messageList.getBottom() + ",child top:" + top + ",c-h:" + cHeight);
            // Scrolls by the item's bottom minus the list's bottom, e.g. 1200 − 1100 scrolls up
            // 100 px so the two bottoms line up; a negative gap scrolls the other way.
            messageList.smoothScrollBy(0, -messageList.getBottom() + bottom);
        }
        else
        {
            // Below the visible rows: within one row of the last visible one the list scrolls
            // smoothly, e.g. last 27 and p 28, while p 30 jumps; the target is recorded in
            // positionTarget.
            if (Math.abs(p - last) < 2)
            {
                messageList.smoothScrollToPosition(p);
            }
            else
            {
                messageList.scrollToPosition(p);
            }
            positionTarget = p;
        }
    }

    /**
     * Top edge of the first laid-out child, or 0 when the list has no children.
     */
    @Override
    public int firstMessageItemFromTop()
    {
        if (messageList.getChildCount() > 0)
        {
            return messageList.getChildAt(0)
                              .getTop();
        }
        return 0;
    }

    /**
     * Valid indexes run from 0 to childCount − 1; anything else, or a missing list, gives null.
     */
    @Override
    public View getChildView(int childIdx)
    {
        if (null == messageList)
        {
            return null;
        }
        if (childIdx < 0 || childIdx > messageList.getChildCount() - 1)
        {
            return null;
        }
        return messageList.getChildAt(childIdx);
    }

    @Override
    public RecyclerView getRecyclerView()
    {
        return messageList;
    }

    @Override
    public int getChildCount()
    {
        if (null == messageList)
        {
            return 0;
        }
        return messageList.getChildCount();
    }

    /**
     * The decision is delegated to AkeyChatUtils, which takes the chat type first and the id
     * second.
     */
    protected boolean needEncryption(String jid,
                                     String currentChatType)
    {
        return AkeyChatUtils.needEncryption(currentChatType, jid);
    }

    protected abstract void updateTitle(String src);

    /**
     ** 发送一条文本消息
     ** @param msg 要发送的文本
     ** @param oldMsg 被回复的消息
     ** @param mode 阅后即焚模式
     ** @param antiMode 未使用
     ** @param mAttention 关注标记
     */
    protected void sendTextMessage(String msg,
                                   ChatMessage oldMsg,
                                   String mode,
                                   boolean antiMode,
                                   String mAttention) throws Exception
    {
        // Turns the attention switch off first, so it resets after every text send.
        setAttentionMode(false);
        if ("antiShot".equals(mode))
        {
            // 抗截屏模式下文本转为图片发送
            Uri uri = Uri.parse(new BlurUtils().makeText2ImageV2(msg, getChatId(), context)
                                                .replaceAll("%3A", "/"));
            // Anti-screenshot texts are not sent as text: the text is rendered into an image,
            // "%3A" in the returned path becomes "/", and the image goes through sendImage with
            // the trimmed text length; nothing below runs.
            sendImage(uri, burnMode, mAttention, msg.trim()
                                                     .length(), null, msg, false);
            return;
        }

        // Built from the text, chat type, chat id, burn mode, quoted message and attention mark.
        ChatMessage dummyMessage = MessageManager.generateOneTextMessage(msg, chatType, getChatId(), mode, oldMsg, mAttention);
        // A save result of -1 means the database write failed; the storage check below only
        // chooses a toast, and sending continues after it.
        if (MessageManager.getInstance()
                          .saveIMMessage(dummyMessage) == -1L)
        {
            String path = FileUtils.getSDCardRootDirectory();
            File file = null;
            try
            {
                file = new File(path);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Picks the message: no SD root means not mounted, at least 1 MiB (1,048,576 bytes)
            // usable means an unknown cause that is only logged, and anything less reports full
            // storage.
            if (path == null)
            {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.sdcard_not_mount));
            }
            else if (file != null && file.getUsableSpace() >= 1024 * 1024)
            {
                AppLogger.info("BaseChatActivity", "encounter unkown exception when saving message");
            }
            else
            {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.sdcard_full_your_msg_can_not_display));
            }
        }
        // Only group messages carry the @ list.
        if ("group".equals(chatType))
        {
            attachAtList(msg, dummyMessage);
        }
        // Lets MessageManager record any topic found in the text for this chat.
        MessageManager.getInstance()
                      .handleTopicInText(dummyMessage.getContent(), getChatId(), dummyMessage.getChatType());
        chatPresenter.sendOneMessage(dummyMessage);
        // Attention messages reload the list from the database and push the record up; other
        // messages enter the pool and the list scrolls to the end.
        if ("attention".equals(dummyMessage.getmAttention()))
        {
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
        }
        else
        {
            handleMsgPoolAfterSend(dummyMessage, true);
        }
    }

    /**
     * Writes the names of the picked @ members into the message as a JSON array; nothing happens
     * for a null message or text, or when no member was picked.
     */
    protected void attachAtList(String msg,
                                ChatMessage chatMessage)
    {
        if (chatMessage == null || msg == null)
        {
            AppLogger.warn("BaseChatActivity", "msg is null or content is null:" + msg);
            return;
        }
        if (atUsers != null && atUsers.size() != 0)
        {
            JSONArray beAtList = new JSONArray();
            for (int i = 0; i < atUsers.size(); i++)
            {
                beAtList.add(atUsers.get(i)
                                    .getName());
            }
            chatMessage.setmBeAtJidsList(beAtList);
            // Unless keepAtUsers is set, the picks are cleared so they do not carry over into the
            // next message.
            if (!keepAtUsers)
            {
                atUsers.clear();
            }
        }
    }

    /**
     * Plain entry for outgoing text with no quoted message; the length is only logged.
     */
    protected void sendText(String content,
                            String mode,
                            boolean antiMode,
                            String mAttention) throws Exception
    {
        AppLogger.info("BaseChatActivity", "check message length:" + content.length());
        sendTextMessage(content, null, mode, antiMode, mAttention);
    }

    /**
     ** 重新发送文本类消息
     */
    protected void resendMessage(ChatMessage message) throws Exception
    {
        // Security is recomputed because the chat's encryption requirement may have changed since
        // the first attempt.
        boolean needEncrypt = needEncryption(getChatId(), chatType);
        message.setSecurity(needEncrypt ? "encryption" : "plain");
        MessageManager.setSecurity(message, needEncrypt);
        setAttentionMode(false);
        // Giving the message the current time makes it the newest entry again.
        long time = TimeUtils.getRightTime();
        message.setTime(TimeUtils.getDate(time));
        message.setTimestamp("" + time);
        // Updates the stored row and the session, announces the message through ChatMessageRef and
        // swaps it into the list in place.
        MessageManager.getInstance()
                      .updateIMMessage(message);
        SessionManager.getInstance()
                      .updateSessionUnreadCountByDefault(message);
        EventBusUtils.sendEvent(new ChatMessageRef(message));
        chatPresenter.justReplaceThisMsg(message);
    }

    /**
     ** 确认后重新发送消息
     */
    protected void showResendConfirm(final ChatMessage message)
    {
        // Asks before resending a failed message; marks it "inprogress" before the resend so the
        // row shows it as sending.
        final AKAlertDialog dialog = new AKAlertDialog(this);
        dialog.setTip(getResources().getString(R.string.resend_msg_confim))
              .setPositiveButton(getResources().getString(R.string.yes), v1 ->
              {
                  dialog.dismiss();
                  try
                  {
                      String type = message.getType();
                      message.setStatus("inprogress");
                      // Text-like types (text, card, vote, articles, web page) are resent by
                      // re-stamping and re-announcing the same message; everything else goes
                      // through resendFile, which checks the local file first.
                      if ("text".equals(type) || "card".equals(type) || "muc_vote".equals(type)
                          || "articles".equals(type) || "webpage".equals(type))
                      {
                          resendMessage(message);
                      }
                      else
                      {
                          // 重新发送附件类消息
                          resendFile(message);
                      }
                  }
                  catch (Exception ex)
                  {
                      // Any failure during the resend marks the message as an error and refreshes
                      // its row.
                      AppLogger.debug("BaseChatActivity", "Repeat abnormal capture");
                      message.setStatus("error");
                      refreshMessage(message);
                      ex.printStackTrace();
                  }
              })
              .setNegativeButton(getResources().getString(R.string.no), v1 -> dialog.dismiss());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Hands the size verdict to the shared handler for feedback and returns true only for result
     * 0.
     */
    protected boolean checkUriSize(Uri uri)
    {
        int result = AkeyChatUtils.judgeFileSize(uri);
        AkeyChatUtils.handleJudgeFileSizeResult(getIBaseActivity(), result);
        return result == 0;
    }

    /**
     * Same check for a file path instead of a URI.
     */
    protected boolean checkFilePathSize(String filePath)
    {
        int result = AkeyChatUtils.judgeFileSize(filePath);
        AkeyChatUtils.handleJudgeFileSizeResult(getIBaseActivity(), result);
        return result == 0;
    }

    /**
     ** 发送一条图片消息
     ** @param uri 图片的uri
     ** @param mode 阅后即焚模式
     ** @param mAttention 关注标记
     */
    protected void sendImageMessage(Uri uri,
                                    ChatMessage oldMsg,
                                    String mode,
                                    String mAttention,
                                    int textLength,
                                    String noshotReferType,
                                    String refBody,
                                    boolean forTransmit) throws Exception
    {
        // Pre-decrement: in a group chat the attention switch turns off only when the counter goes
        // from 1 to 0.
        if ("group".equals(chatType) && --groupPendingCount == 0)
        {
            setAttentionMode(false);
        }
        // Image creation and saving run on an io thread; results are handled on the main thread.
        MessageManager.getInstance()
                      .generateOneImageMessageByRx(uri,
                                                   getChatId(),
                                                   chatType,
                                                   mAttention,
                                                   mode,
                                                   textLength,
                                                   noshotReferType,
                                                   oldMsg)
                      .subscribeOn(Schedulers.io())
                      .map(message ->
                      {
                          // A new burn-after-read anti-screenshot image is not stored yet; it is
                          // stored only after the preview returns with request code 45. Forwarded
                          // ones are stored here at once.
                          if ("burn_after_read".equals(message.getDestroy())
                              && message.getAttachment()
                                             .getAntiShot() == 1 && !forTransmit)
                          {
                              return message;
                          }
                          // The database id is kept on the message as a string.
                          message.setId(MessageManager.getInstance()
                                                           .saveIMMessage(message) + StringUtils.getEmptyString());
                          return message;
                      })
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(new SafeObserver<ChatMessage>()
                      {
                          @Override
                          public void onError(Throwable t)
                          {
                              t.printStackTrace();
                          }

                          @Override
                          public void onNext(ChatMessage msg)
                          {
                              // Burn anti-screenshot images without a preset effect open
                              // NoShotPreviewActivity; the message is parked in MessageManager's
                              // temporary store and found there by its unique id.
                              if ("burn_after_read".equals(msg.getDestroy()) && msg.getAttachment()
                                                                                  .getAntiShot() == 1 && noshotReferType == null)
                              {
                                  if (sendBtn != null)
                                  {
                                      hideKeyboard(sendBtn.getWindowToken());
                                  }
                                  // The @ list is attached before the preview so it survives to
                                  // the final send.
                                  attachAtList(refBody, msg);
                                  Intent intent = new Intent(context, NoShotPreviewActivity.class);
                                  MessageManager.addOneMsgIntoTmp(msg);
                                  intent.putExtra("message.im.key", msg.getUniqueId());
                                  startActivityForResult(intent, 45);
                                  return;
                              }
                              // Other images are listed and announced right away.
                              afterSendMessage(msg, false);
                          }

                          @Override
                          public void onComplete()
                          {
                          }
                      });
    }

    /**
     ** 清除回复信息
     */
    protected void clearRefInfo(ChatMessage dummyMessage)
    {
        // Delegates to AkeyChatUtils, which strips the quoted-message data from the given message.
        AkeyChatUtils.clearRefInfo(dummyMessage);
    }

    /**
     * Sends an image with no quoted message; sendImageMessage holds the burn and preview rules.
     */
    protected void sendImage(Uri uri,
                             String mode,
                             String mAttention,
                             int textLength,
                             String noShotType,
                             String refBody,
                             boolean forTransmit) throws Exception
    {
        AppLogger.info("BaseChatActivity", "send image uri: " + uri + ", destroy: " + mode + " to: " + getChatId());
        sendImageMessage(uri, null, mode, mAttention, textLength, noShotType, refBody, forTransmit);
    }

    /**
     * Common finish for image sends: attention messages reload from the database, others join the
     * pool and scroll into view, then the message is announced with ChatMessageRef.
     */
    private void afterSendMessage(ChatMessage msg,
                                  boolean transmit)
    {
        AppLogger.debug("BaseChatActivity", "start send-image,and send-file-action,message unique id:" + msg.getUniqueId());
        if ("attention".equals(msg.getmAttention()))
        {
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
        }
        else
        {
            handleMsgPoolAfterSend(msg, true);
        }
        EventBusUtils.sendEvent(new ChatMessageRef(msg));
    }

    /**
     * Resolves both content URIs to file paths before building the message.
     */
    protected void sendVideo(Uri uri,
                             Uri thumbUri,
                             String mode,
                             boolean antiMode,
                             String mAttention) throws Exception
    {
        sendVideoByPath(FileUtils.getPath(AppContext.get(), uri), FileUtils.getPath(AppContext.get(), thumbUri), mode, antiMode, mAttention);
    }

    protected void sendVideoMessage(final String uri,
                                    final String thumbUri,
                                    final ChatMessage oldMsg,
                                    final String mode,
                                    final boolean antiMode,
                                    final String mAttention) throws Exception
    {
        AppLogger.info("BaseChatActivity", "send video uri: " + uri + ", thumb uri: " + thumbUri + ", destroy: " + mode + " to: " + getChatId());
        // Attention resets before the message is built.
        setAttentionMode(false);
        // Builds, thumbnails and stores the video message on an io thread, then hands it to the
        // main thread.
        Observable.<ChatMessage>create(e ->
                                       {
                                           String thumbPath = thumbUri;
                                           ChatMessage message = new ChatMessage();
                                           long time = TimeUtils.getRightTime();
                                           boolean needEncrypt = needEncryption(getChatId(), chatType);
                                           message.setReadStatus("read");
                                           message.setDir("send_message");
                                           message.setFrom(UserManager.getInstance()
                                                                      .getUserMe()
                                                                      .getJID());
                                           message.setType("video");
                                           // Video has no separate anti-screenshot mode: antiShot
                                           // is stored as burn_after_read.
                                           if ("antiShot".equals(mode))
                                           {
                                               message.setDestroy("burn_after_read");
                                           }
                                           else
                                           {
                                               message.setDestroy(mode);
                                           }
                                           message.setmAttention(mAttention);
                                           message.setContent(getResources().getString(R.string.you_send_a_video));
                                           message.setTime(TimeUtils.getDate(time));
                                           message.setTimestamp("" + time);
                                           message.setSecurity(needEncrypt ? "encryption" : "plain");
                                           MessageManager.setSecurity(message, needEncrypt);
                                           message.setChatType(chatType);
                                           message.setWith(getChatId());
                                           Attachment draft = new Attachment();
                                           draft.setSrcUri(uri);
                                           MessageManager.inflateReplyContent(draft, oldMsg);
                                           draft.setFileStatus("download");
                                           message.setAttachment(draft);
                                           message.setEncryptVer(1L);
                                           message.setUniqueId(StringUtils2.genMessageUniqueId());
                                           // Without a usable thumbnail file, a frame is taken
                                           // from the video, saved at the given path plus
                                           // ".thumb", and its size becomes the attachment size;
                                           // otherwise the size is read from the thumbnail file.
                                           if (!FileUtils.checkPathValid(thumbPath))
                                           {
                                               thumbPath = thumbPath + ".thumb";
                                               Bitmap bitmap = ImageUtils.getVideoThumbnail(uri);
                                               draft.setWidth(bitmap.getWidth() + StringUtils.getEmptyString());
                                               draft.setHeight(bitmap.getHeight() + StringUtils.getEmptyString());
                                               ImageUtils.saveImage(bitmap, thumbPath);
                                           }
                                           else
                                           {
                                               int[] widthAndHeight = ImageUtils.readBitmapSize(thumbPath);
                                               draft.setWidth(Integer.toString(widthAndHeight[0]));
                                               draft.setHeight(Integer.toString(widthAndHeight[1]));
                                           }
                                           draft.setThumbUri(thumbPath);
                                           // Stored before emitting, so the list receives a
                                           // message that already has its database id.
                                           message.setId(Long.toString(MessageManager.getInstance()
                                                                                     .saveIMMessage(message)));
                                           e.onNext(message);
                                           e.onComplete();
                                       })
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new SafeObserver<ChatMessage>()
                  {
                      @Override
                      @SuppressLint("CheckResult")
                      public void onNext(ChatMessage msg)
                      {
                          // Announced before the presenter check, so the announcement happens even
                          // if the screen was destroyed meanwhile; only the list update is skipped
                          // then.
                          EventBusUtils.sendEvent(new ChatMessageRef(msg));
                          if (null == chatPresenter)
                          {
                              AppLogger.warn("BaseChatActivity", "illegal status do not continue");
                              return;
                          }
                          if ("attention".equals(msg.getmAttention()))
                          {
                              chatPresenter.loadMessageFromDatabase(true);
                              chatPresenter.pushUpChatRecord();
                          }
                          else
                          {
                              handleMsgPoolAfterSend(msg, true);
                          }
                      }
                  });
    }

    /**
     * Path-based entry that sends a video with no quoted message.
     */
    protected void sendVideoByPath(String uri,
                                   String thumbUri,
                                   String mode,
                                   boolean antiMode,
                                   String mAttention) throws Exception
    {
        AppLogger.info("BaseChatActivity", "send video uri: " + uri + ", thumb uri: " + thumbUri + ", destroy: " + mode + " to: " + getChatId());
        sendVideoMessage(uri, thumbUri, null, mode, antiMode, mAttention);
    }

    protected void sendAudio(Uri uri,
                             int length,
                             String mode,
                             boolean antiMode,
                             String mAttention) throws Exception
    {
        AppLogger.info("BaseChatActivity", "send audio uri: " + uri + ", duration: " + length + ", destroy: " + mode + " to: " + getChatId());
        // A quoted message, if the reply bar holds one, is attached to the voice message.
        setAttentionMode(false);
        ChatMessage oldMsg = null;
        if (replyView != null && replyView.getTag() != null)
        {
            oldMsg = (ChatMessage) replyView.getTag();
        }
        final ChatMessage dummyMessage = MessageManager.getInstance()
                                                       .generateOneAudioMessage(uri,
                                                                                getChatId(),
                                                                                chatType,
                                                                                mode,
                                                                                mAttention,
                                                                                length,
                                                                                oldMsg);
        // Saved synchronously on the calling thread, then announced and placed in the list like
        // the other sends.
        dummyMessage.setId("" + MessageManager.getInstance()
                                              .saveIMMessage(dummyMessage));
        AppLogger.debug("BaseChatActivity", "start send send-file-action,message unique id:" + dummyMessage.getUniqueId());
        EventBusUtils.sendEvent(new ChatMessageRef(dummyMessage));
        if ("attention".equals(dummyMessage.getmAttention()))
        {
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
        }
        else
        {
            handleMsgPoolAfterSend(dummyMessage, true);
        }
    }

    protected void sendFile(Object filePath,
                            ChatMessage msg,
                            String mode,
                            String mAttention)
    {
        // Accepts either a String path or a Uri; any other type is logged and dropped.
        setAttentionMode(false);
        ChatMessage dummy;
        if (filePath instanceof String)
        {
            dummy = MessageManager.getInstance()
                                  .generateOneFileMessage((String) filePath,
                                                          getChatId(),
                                                          chatType,
                                                          mode,
                                                          mAttention,
                                                          msg);
        }
        else if (filePath instanceof Uri)
        {
            dummy = MessageManager.getInstance()
                                  .generateOneFileMessage((Uri) filePath, getChatId(), chatType, mode, mAttention, msg);
        }
        else
        {
            AppLogger.warn("BaseChatActivity", "illegal params");
            return;
        }
        // Saved, announced and added to the pool; non-attention files also go through
        // handleMsgPoolAfterSend, which scrolls to the end.
        dummy.setId("" + MessageManager.getInstance()
                                       .saveIMMessage(dummy));
        AppLogger.info("BaseChatActivity", "will send file msg:" + dummy);
        EventBusUtils.sendEvent(new ChatMessageRef(dummy));
        chatPresenter.addMessageIntoMessagePool(dummy);
        if ("attention".equals(dummy.getmAttention()))
        {
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
        }
        else
        {
            handleMsgPoolAfterSend(dummy, true);
        }
    }

    protected void sendFileByPath(Object filePath,
                                  String mode,
                                  String mAttention)
    {
        // File send without a quoted message.
        sendFile(filePath, null, mode, mAttention);
    }

    protected void resendFile(ChatMessage oldMsg)
    {
        // Anti-screenshot attachments are resent from their origin file, all others from their
        // source file.
        AppLogger.info("BaseChatActivity", "resend file: " + oldMsg + " to: " + getChatId());
        setAttentionMode(false);
        long time = TimeUtils.getRightTime();
        String path;
        if (oldMsg.getAttachment()
                  .getAntiShot() == 1)
        {
            path = oldMsg.getAttachment()
                         .getOriginUri();
        }
        else
        {
            path = oldMsg.getAttachment()
                         .getSrcUri();
        }
        File file = new File(path);
        // A missing local file cannot be resent, so the message is deleted from storage and from
        // the list.
        if (!file.exists())
        {
            showToast(getString(R.string.media_file_does_not_exist));
            MessageManager.getInstance()
                          .delMessageByUniqueId(oldMsg.getUniqueId());
            chatPresenter.removeMessage(oldMsg);
            return;
        }
        // Re-stamps the message with the current time, stores it, announces it and replaces its
        // row.
        oldMsg.setTime(TimeUtils.getDate(time));
        oldMsg.setTimestamp(Long.toString(time));
        MessageManager.getInstance()
                      .updateIMMessage(oldMsg);
        EventBusUtils.sendEvent(new ChatMessageRef(oldMsg));
        chatPresenter.justReplaceThisMsg(oldMsg);
    }

    protected void refreshMessage(ChatMessage oldMsg)
    {
        // Replaces the row of this message with its current state.
        chatPresenter.justReplaceThisMsg(oldMsg);
    }

    private boolean parseIntent()
    {
        // Reads the chat type and positioning id; for groups it resolves the group by the part
        // before "@", e.g. "g1@srv" gives "g1", and finishes when no such group exists.
        Intent intent = getIntent();
        chatType = intent.getStringExtra("message.prop.chattype");
        willPositionMsgId = intent.getStringExtra("will_position_msg_id");
        AppLogger.debug("BaseChatActivity", "chat type is " + chatType);
        if ("group".equals(chatType))
        {
            String strGroupName = getIntent().getStringExtra("aim_group");
            chatGroup = GroupManager.getInstance()
                                    .getGroupBySimpleName(strGroupName.split("@")[0]);
            if (chatGroup == null)
            {
                AppLogger.warn("BaseChatActivity", "group user is null at chat activity");
                finish();
                return false;
            }
        }
        else if (!"channel".equals(chatType) && !"bot".equals(chatType) && !"single".equals(chatType))
        {
            // Unknown chat types are logged but the screen carries on.
            AppLogger.warn("BaseChatActivity", "other chat type finish," + chatType);
        }

        return true;
    }

    /**
     ** 根据条件码移除对应的menu项
     */
    private void removeMenuItemsByCode(int flag)
    {
        // Condition codes are not menu keys; each code removes its own set of keys. Key meanings
        // come from buildMenuItems: 0 reply, 1 attention toggle, 2 copy, 3 transmit, 4 local
        // delete, 5 remote destroy, 6 "only this sender", 7 attention list, 8 save as, 9 kick
        // member, 10 report, 11 classify move, 12 collect, 14 multi-select. For example, code 14 removes key
        // 8, and code 17 keeps only keys 4 and 14.
        switch (flag)
        {
        case 2:
            removeMenuItems(new int[] {1, 5, 6});
            break;
        case 3:
            removeMenuItems(new int[] {1, 6});
            break;
        case 4:
            removeMenuItems(new int[] {2});
            break;
        case 5:
            removeMenuItems(new int[] {1, 2, 5, 6});
            break;
        case 6:
            removeMenuItems(new int[] {9});
            break;
        case 7:
            removeMenuItems(new int[] {6});
            break;
        case 8:
            removeMenuItems(new int[] {3});
            break;
        case 9:
            removeMenuItems(new int[] {5});
            break;
        case 10:
            removeMenuItems(new int[] {1, 6});
            break;
        case 11:
            removeMenuItems(new int[] {5});
            break;
        case 12:
            removeMenuItems(new int[] {2});
            break;
        case 13:
            removeMenuItems(new int[] {1});
            break;
        case 14:
            removeMenuItems(new int[] {8});
            break;
        case 15:
            removeMenuItems(new int[] {10});
            break;
        case 16:
            removeMenuItems(new int[] {0});
            break;
        case 17:
            removeMenuItems(new int[] {0, 12, 11, 10, 9, 8, 7, 6, 5, 3, 2, 1});
            break;
        default:
            break;
        }
    }

    /**
     * Removes the given keys from the current menu; absent keys are skipped by SparseArray, and a
     * null array or menu does nothing.
     */
    private void removeMenuItems(int[] indices)
    {
        if (null == indices || null == menuItems)
        {
            return;
        }
        for (int idx : indices)
        {
            menuItems.remove(idx);
        }
    }

    /**
     ** 创建当前消息的menu选择列表
     */
    protected Observable<ArrayList<OperationContent>> buildMenuItems(final ChatMessage message)
    {
        // The shared map is cleared at once but filled only when the returned Observable is
        // subscribed, on whatever thread that happens.
        if (null == menuItems)
        {
            menuItems = new SparseArray<>();
        }
        menuItems.clear();

        return Observable.create(emitter ->
                                 {
                                     String copyString = getString(R.string.copy);
                                     String relayString = getString(R.string.transmit);
                                     String delString = getString(R.string.delete_local);
                                     String destroyString = getString(R.string.remote_destory);
                                     String blackBoardString = "attention".equals(message.getmAttention()) ? getString(R.string.cancel_atten_msg) : getString(R.string.switch_to_atten_msg);
                                     String myOnlyStr = getString(R.string.only_watch_his_msg);
                                     String addAttentionList = getString(R.string.add_attention_list);
                                     String saveString = getString(R.string.save_as);
                                     String kickout = getString(R.string.kick_member);
                                     String reply = getString(R.string.reply);
                                     String move = getString(R.string.miyun_classify_move);
                                     String collectToMiyun = getString(R.string.collect_to_miyun);
                                     String select = getString(R.string.multi_select);
                                     // canRecall decides whether the attention toggle (key 1) is
                                     // offered.
                                     boolean notOverTime = canRecall(message);
                                     if (notOverTime)
                                     {
                                         menuItems.put(1, new OperationContent(1, blackBoardString));
                                     }
                                     menuItems.put(2, new OperationContent(2, copyString));
                                     menuItems.put(3, new OperationContent(3, relayString));
                                     menuItems.put(4, new OperationContent(4, delString));
                                     menuItems.put(5, new OperationContent(5, destroyString));
                                     menuItems.put(6, new OperationContent(6, myOnlyStr));
                                     menuItems.put(8, new OperationContent(8, saveString));
                                     menuItems.put(9, new OperationContent(9, kickout));
                                     menuItems.put(10, new OperationContent(10, getString(R.string.report)));
                                     // Reply needs a chat that is not a bot, not a channel and not
                                     // the key assistant; the non-short-circuit & evaluates all
                                     // three checks.
                                     boolean canReply = !"bot".equals(chatType) & !"channel".equals(chatType) & !AkeyChatUtils.isAKeyAssistant(getChatId());
                                     if (canReply)
                                     {
                                         menuItems.put(0, new OperationContent(0, reply));
                                     }

                                     menuItems.put(14, new OperationContent(14, select));

                                     // Group messages from someone else can be added to the
                                     // attention list (key 7).
                                     if ("group".equals(chatType) && !AppConfigManager.getInstance()
                                                                                      .getUsername()
                                                                                      .equals(message.getFrom()
                                                                                                     .split("@")[0]))
                                     {
                                         menuItems.put(7, new OperationContent(7, addAttentionList));
                                     }

                                     // While composing in a burn mode, or when chatting with
                                     // oneself, reply (key 0) is removed through code 16.
                                     if ("burn_after_read".equals(burnMode) || "antiShot".equals(burnMode)
                                         || AppConfigManager.getInstance()
                                                            .getUsername()
                                                            .equals(getPeerName()))
                                     {
                                         removeMenuItemsByCode(16);
                                     }

                                     // Received messages lose remote destroy (code 9 removes key
                                     // 5); received burn messages also lose transmit, save as and
                                     // reply.
                                     if ("recv_message".equals(message.getDir()))
                                     {
                                         removeMenuItemsByCode(9);
                                         if ("burn_after_read".equals(message.getDestroy()))
                                         {
                                             removeMenuItemsByCode(8);
                                             removeMenuItemsByCode(14);
                                             removeMenuItemsByCode(16);
                                         }
                                     }
                                     else
                                     {
                                         // Sent messages lose reply; sent burn messages also lose
                                         // save as.
                                         removeMenuItemsByCode(16);
                                         if ("burn_after_read".equals(message.getDestroy()))
                                         {
                                             removeMenuItemsByCode(14);
                                         }
                                     }

                                     // Outside groups the attention toggle and "only this sender"
                                     // go (code 10); remote destroy (code 11) also goes for
                                     // assistant, channel, bot, already destroyed and self chats.
                                     if (!"group".equals(message.getChatType()))
                                     {
                                         removeMenuItemsByCode(10);
                                         if (AkeyChatUtils.isAKeyAssistant(message.getWith()) | "channel".equals(message.getChatType())
                                             | "bot".equals(message.getChatType()) | "remote_destory_status".equals(message.getReadStatus())
                                             | UserManager.getInstance()
                                                          .isUserMebyJID(message.getWith()))
                                         {
                                             removeMenuItemsByCode(11);
                                         }
                                     }
                                     else if (!canDeleteInGroup())
                                     {
                                         // In groups remote destroy is kept only when
                                         // canDeleteInGroup allows it.
                                         removeMenuItemsByCode(11);
                                     }
                                     // Copy (key 2, removed by code 12) stays only for text that
                                     // is not burn-after-read.
                                     if (!"text".equals(message.getType()))
                                     {
                                         removeMenuItemsByCode(12);
                                     }
                                     else if ("burn_after_read".equals(message.getDestroy()))
                                     {
                                         removeMenuItemsByCode(12);
                                     }
                                     // Save as (key 8, removed by code 14) stays only for image,
                                     // video, audio or file messages whose source path is valid.
                                     if (!"image".equals(message.getType()) && !"video".equals(message.getType())
                                         && !"audio".equals(message.getType()) && !"file".equals(message.getType()))
                                     {
                                         removeMenuItemsByCode(14);
                                     }
                                     else if (!FileUtils.checkPathValid(message.getAttachment()
                                                                               .getSrcUri()))
                                     {
                                         removeMenuItemsByCode(14);
                                     }
                                     // Already destroyed messages cannot be destroyed again; fully
                                     // destroyed ones also lose the attention toggle.
                                     if ("peer_destroyed".equals(message.getReadStatus()))
                                     {
                                         removeMenuItems(new int[] {5});
                                     }
                                     else if ("all_destroyed".equals(message.getReadStatus()))
                                     {
                                         removeMenuItems(new int[] {5, 1});
                                     }
                                     // A quoted text over four characters removes "only this
                                     // sender" (code 7 removes key 6).
                                     if (hasQuotedText())
                                     {
                                         removeMenuItemsByCode(7);
                                     }
                                     // Kick (key 9) is kept only for the group owner; code 6
                                     // removes it otherwise.
                                     if (chatGroup == null || !chatGroup.isOwner(AppConfigManager.getInstance()
                                                                                                 .getUsername()))
                                     {
                                         removeMenuItemsByCode(6);
                                     }
                                     // Votes and reviews keep only local delete and multi-select
                                     // (code 17), and the additions at the end skip these types.
                                     if ("muc_vote".equals(message.getType()) || "muc_review".equals(message.getType()))
                                     {
                                         removeMenuItemsByCode(17);
                                     }

                                     // Personalises "only this sender": her or his from the
                                     // sender's gender, his when the sender is unknown, mine for
                                     // one's own messages.
                                     OperationContent onlyMyContent = menuItems.get(6);
                                     if (onlyMyContent != null)
                                     {
                                         String name;
                                         if (!message.getFrom()
                                                     .startsWith(AppConfigManager.getInstance()
                                                                                 .getUsername()))
                                         {
                                             User userInfo = UserManager.getInstance()
                                                                        .getUserInfoByName(message.getFrom()
                                                                                                  .split("@")[0], false, false);

                                             if (userInfo != null)
                                             {
                                                 if ("Female".equals(userInfo.getGender()))
                                                 {
                                                     name = getString(R.string.only_check_x_her);
                                                 }
                                                 else
                                                 {
                                                     name = getString(R.string.only_check_x_his);
                                                 }
                                             }
                                             else
                                             {
                                                 name = getString(R.string.only_check_x_his);
                                             }
                                         }
                                         else
                                         {
                                             name = getString(R.string.only_check_x_mine);
                                         }
                                         onlyMyContent.setContent(getString(R.string.only_check_x_msg, name));
                                     }

                                     // The attention-list label flips to cancel when the sender is
                                     // already on the group's attention list.
                                     OperationContent addAttentionOper = menuItems.get(7);
                                     if (addAttentionOper != null && chatGroup != null && !message.getFrom()
                                                                                                  .startsWith(AppConfigManager.getInstance()
                                                                                                                              .getUsername()))
                                     {
                                         User user = UserManager.getInstance()
                                                                .getUserInfoByName(message.getFrom()
                                                                                          .split("@")[0], false, true);
                                         if (chatGroup.isMemberInAttentionList(user))
                                         {
                                             addAttentionOper.setContent(getString(R.string.cancel_attention_list));
                                         }
                                         else
                                         {
                                             addAttentionOper.setContent(getString(R.string.add_attention_list));
                                         }
                                     }
                                     String msgType = message.getType();
                                     // Call records are reduced to local delete and multi-select,
                                     // whatever was added before.
                                     boolean callMsg = chatPresenter.isCallMsg(message.getType());
                                     if (callMsg)
                                     {
                                         menuItems.clear();
                                         menuItems.put(4, new OperationContent(4, delString));
                                         menuItems.put(14, new OperationContent(14, select));
                                     }
                                     else
                                     {
                                         // Articles cannot be replied to, and in channels and bots
                                         // they cannot be deleted locally either.
                                         if ("articles".equals(msgType))
                                         {
                                             if ("channel".equals(chatType) || "bot".equals(chatType))
                                             {
                                                 menuItems.remove(4);
                                             }
                                             menuItems.remove(0);
                                         }
                                     }

                                     // Outside votes, reviews and calls: in a chat with oneself,
                                     // classify move (key 11) is added unless the unique id equals
                                     // the constant compared here; elsewhere non-burn messages
                                     // gain collect (key 12).
                                     if (!("muc_vote".equals(message.getType()) | "muc_review".equals(message.getType())
                                           | "sip_call".equals(message.getType()) | "call".equals(message.getType())))
                                     {
                                         if (UserManager.getInstance()
                                                        .isUserMebyJID(message.getWith()) && UserManager.getInstance()
                                                                                                        .isUserMebyJID(message.getFrom()))
                                         {
                                             if (!"00000000000000000000000".equals(message.getUniqueId()) && !callMsg)
                                             {
                                                 menuItems.put(11, new OperationContent(11, move));
                                             }
                                         }
                                         else if (!"burn_after_read".equals(message.getDestroy()) && !callMsg)
                                         {
                                             menuItems.put(12, new OperationContent(12, collectToMiyun));
                                         }
                                     }

                                     // SparseArray iterates keys in ascending order, so items are
                                     // listed by key; e.g. a received plain text in a single chat
                                     // ends with keys 0, 2, 3, 4, 10, 12 and 14.
                                     ArrayList<OperationContent> list = new ArrayList<>(menuItems.size());
                                     for (int i = 0; i < menuItems.size(); ++i)
                                     {
                                         list.add(menuItems.get(menuItems.keyAt(i)));
                                     }

                                     AppLogger.info("BaseChatActivity", "check thread-normal:" + Thread.currentThread()
                                                                                                       .getName());
                                     emitter.onNext(list);
                                     emitter.onComplete();
                                 });
    }

    protected Observable<ArrayList<OperationContent>> buildQrMenu(ChatMessage message)
    {
        // Only unburned images are scanned; the scan runs synchronously on the calling thread
        // before the Observable is made, trying the source file before the thumbnail.
        if (message != null && "image".equals(message.getType()) && "never_burn".equals(message.getDestroy()))
        {
            long start = System.currentTimeMillis();
            String qrCodeUri = message.getAttachment()
                                      .getSrcUri();
            String thumbUri = message.getAttachment()
                                     .getThumbUri();
            String result = QRCodeUtils.handleQRCodeFormPhoto(qrCodeUri);

            if (result == null)
            {
                result = QRCodeUtils.handleQRCodeFormPhoto(thumbUri);
            }

            if ((result == null ? QRCodeUtils.handleQRCodeFormPhoto(qrCodeUri) : result) != null)
            {
                String recognize = getString(R.string.recognize_qr_code);
                // A found code yields a single item with key 13; otherwise the returned Observable
                // emits an empty list.
                return Observable.create(emitter ->
                                         {
                                             ArrayList<OperationContent> list = new ArrayList<>();
                                             list.add(new OperationContent(13, recognize));
                                             emitter.onNext(list);
                                             emitter.onComplete();
                                             AppLogger.info("BaseChatActivity", "check thread-qr:" + Thread.currentThread()
                                                                                                           .getName());
                                             AppLogger.info("BaseChatActivity", "check recognise qr-code:" + (System.currentTimeMillis() - start));
                                         });
            }
        }
        return Observable.create(emitter ->
                                 {
                                     emitter.onNext(new ArrayList<OperationContent>());
                                     emitter.onComplete();
                                 });
    }

    protected String getQrCodeUri(ChatMessage message)
    {
        // Returns the file whose QR code decodes, thumbnail first and source second, or null with
        // a toast when the message, its attachment or both decodes fail.
        if (message == null)
        {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.msg_status_error)));
            return null;
        }
        if (message.getAttachment() == null)
        {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.msg_status_error)));
            return null;
        }

        String thumbUri = message.getAttachment()
                                 .getThumbUri();
        if (QRCodeUtils.handleQRCodeFormPhoto(thumbUri) == null)
        {
            if (QRCodeUtils.handleQRCodeFormPhoto(thumbUri) == null)
            {
                String srcUri = message.getAttachment()
                                       .getSrcUri();
                if (TextUtils.isEmpty(QRCodeUtils.handleQRCodeFormPhoto(srcUri)))
                {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.can_read_info_from_qr_code)));
                    return null;
                }
                return srcUri;
            }
            return thumbUri;
        }
        return thumbUri;
    }

    protected void setupBurnSwitch(final ImageView burnBtn)
    {
        // One button cycles modes: in either burn mode a tap returns to never_burn, and in
        // never_burn it opens the popup to choose; the key assistant chat refuses with a toast.
        burnBtn.setOnClickListener(src ->
                                   {
                                       if (AkeyChatUtils.isAKeyAssistant(getChatId()))
                                       {
                                           showToast(String.format(getString(R.string.send_message_customerservice), getDisplayName()));
                                           return;
                                       }
                                       if ("burn_after_read".equals(burnMode) || "antiShot".equals(burnMode))
                                       {
                                           burnMode = "never_burn";
                                           showToast(getString(R.string.mode_of_chat_normal));
                                           burnBtn.setImageResource(R.drawable.never_burn_mode);
                                       }
                                       else if ("never_burn".equals(burnMode))
                                       {
                                           showBurnPopup(src, burnBtn);
                                       }
                                   });
    }

    /**
     ** 显示阅后即焚popup view
     */
    private void showBurnPopup(View view,
                               final ImageView burnSwitch)
    {
        // Built once: full screen width and a quarter of the screen height, without the input
        // method.
        int burnWidth = ScreenUtils.screenWidth();
        int burnHeight = ScreenUtils.screenHeight();
        if (burnPopup == null)
        {
            burnPopupView = (ViewGroup) getLayoutInflater().inflate(R.layout.burn_popup_layout,
                                                                    null);
            burnPopup = new PopupWindow(burnPopupView, burnWidth, burnHeight / 4);
            burnPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            // Any touch on the popup background closes it.
            burnPopupView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v,
                                       MotionEvent event)
                {
                    burnPopup.dismiss();
                    return true;
                }
            });
            burnImageView = burnPopupView.findViewById(R.id.burn_image);
            noShotImageView = burnPopupView.findViewById(R.id.no_shot_image);
            burnImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Choosing burn mode hides the reply bar and drops the quoted message.
                    if (replyView.isShown())
                    {
                        replyView.setVisibility(View.GONE);
                        if (replyView.getTag() != null)
                        {
                            replyView.setTag(null);
                        }
                    }
                    burnMode = "burn_after_read";
                    burnSwitch.setImageResource(R.drawable.need_burn_mode);
                    // The chosen icon fades out and grows to twice its size over shotAnimDuration;
                    // the popup closes only after the animation ends.
                    AnimationSet animSet = new AnimationSet(true);
                    AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
                    alpha.setDuration(shotAnimDuration);
                    animSet.addAnimation(alpha);
                    ScaleAnimation scale = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scale.setDuration(shotAnimDuration);
                    animSet.addAnimation(scale);
                    burnImageView.startAnimation(animSet);
                    animSet.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // 动画完后再隐藏
                            uiHandler.post(() -> burnPopup.dismiss());
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }
                    });
                }
            });
            // Same flow as burn-after-read, but sets anti-screenshot mode and its icon.
            noShotImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (replyView.isShown())
                    {
                        replyView.setVisibility(View.GONE);
                        if (replyView.getTag() != null)
                        {
                            replyView.setTag(null);
                        }
                    }
                    burnMode = "antiShot";
                    burnSwitch.setImageResource(R.drawable.need_burn_noshot);
                    AnimationSet animSet = new AnimationSet(true);
                    AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
                    alpha.setDuration(shotAnimDuration);
                    animSet.addAnimation(alpha);
                    ScaleAnimation scale = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scale.setDuration(shotAnimDuration);
                    animSet.addAnimation(scale);
                    noShotImageView.startAnimation(animSet);
                    animSet.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // 动画完后再隐藏
                            uiHandler.post(() -> burnPopup.dismiss());
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }
                    });
                }
            });
        }
        // Placed so its bottom edge meets the anchor's middle: y = anchor top − popup height +
        // anchor height / 2, e.g. 1800 − 500 + 50 = 1350.
        if (!burnPopup.isShowing())
        {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            burnPopup.setFocusable(true);
            burnPopup.setOutsideTouchable(false);
            burnPopup.setBackgroundDrawable(new BitmapDrawable());
            burnPopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, location[1] - burnPopup.getHeight() + view.getHeight() / 2);
            int count = burnPopupView.getChildCount();
            // 2520 degrees is seven full turns within animDuration.
            RotateAnimation rotate = new RotateAnimation(0.0f, 2520.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(animDuration);
            ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(animDuration);
            // 根据view的位置来计算起始位置
            int mLeft = burnWidth - location[0] - view.getWidth() / 2;
            // mLeft is the distance from the anchor's centre to the right screen edge, e.g. width
            // 1080, x 900, anchor width 80 gives 140; the first two items start offset from there
            // and spin, grow and slide into place, further children are not animated.
            for (int i = 0; i < count; i++)
            {
                View child = burnPopupView.getChildAt(i);
                TranslateAnimation move;
                if (i == 0)
                {
                    int startX = DensityUtils.dip2px(82.0f) - mLeft - DensityUtils.dip2px(32.0f) / 2;
                    move = new TranslateAnimation(startX, 0.0f, DensityUtils.dip2px(97.0f) + view.getHeight(), 0.0f);
                }
                else if (i == 1)
                {
                    int startX = DensityUtils.dip2px(112.0f) - mLeft - DensityUtils.dip2px(32.0f) / 2;
                    move = new TranslateAnimation(startX, 0.0f, DensityUtils.dip2px(50.0f) + view.getHeight(), 0.0f);
                }
                else
                {
                    continue;
                }
                move.setDuration(animDuration);
                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(rotate);
                animSet.addAnimation(scale);
                animSet.addAnimation(move);
                child.startAnimation(animSet);
            }
        }
    }

    /**
     * Resets to never_burn and its icon without a toast.
     */
    public void setSwitchImg(ImageView burnBtn)
    {
        burnMode = "never_burn";
        burnBtn.setImageResource(R.drawable.never_burn_mode);
    }

    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event)
    {
        // Back is swallowed while the record button is held.
        if (keyCode == KeyEvent.KEYCODE_BACK && recordingFlag)
        {
            return true;
        }
        // || stops at the first panel that reports hiding, so one Back press closes one panel and
        // also discards any recording.
        if (keyCode == KeyEvent.KEYCODE_BACK && (faceLayout.hideFaceView() || faceLayout.hideVoiceView() || faceLayout.hideAddMoreView()))
        {
            stopVoiceRecord(false, false);
            return true;
        }
        // In multi-select, Back leaves select mode instead of the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && messageAdapter.isSelectMode())
        {
            exitSelectMode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * More than four characters counts: "abcd" gives false and "abcde" gives true.
     */
    protected boolean hasQuotedText()
    {
        return quotedText != null && quotedText.length() > 4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Recording gestures are handled only while the record button is visible; hits are tested
        // against the window positions of the button and the cancel zone.
        if (voiceRecordBtn.getVisibility() == View.VISIBLE)
        {
            // Any playing voice message is stopped and audio focus muted before a possible
            // recording starts.
            if (audioPlaying)
            {
                AppLogger.info("BaseChatActivity", "stop the sent playing audio");
                stopPlayAudio();
                audioPlaying = false;
            }
            AkeyChatUtils.muteAudioFocus(this, true);
            if (audioPlayer.isPlaying())
            {
                audioPlayer.stop();
            }
            // 获取位置信息，判断手指的触摸范围位置
            int[] location = new int[2];
            voiceRecordBtn.getLocationInWindow(location);
            int btnY = location[1];
            int btnX = location[0];
            int[] delLocation = new int[2];
            cancelRecordLayout.getLocationInWindow(delLocation);
            int delY = delLocation[1];
            int delX = delLocation[0];
            // A press inside the button while idle arms a long-press check 500 ms later, tagged
            // with this press time.
            if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1)
            {
                if (event.getY() > btnY
                    && event.getY() <= voiceRecordBtn.getHeight() + btnY
                    && event.getX() > btnX
                    && event.getX() <= btnX + voiceRecordBtn.getWidth())
                {
                    touchPressed = true;
                    recordingFlag = true;
                    pressStartTime = Calendar.getInstance()
                                             .getTimeInMillis();
                    LongPressRunnable longPressRunnable = new LongPressRunnable(pressStartTime);
                    uiHandler.postDelayed(longPressRunnable, 500L);
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // Release ends the press; a release before the 500 ms check leaves recordState at
                // 1 and only logs.
                touchPressed = false;
                recordingFlag = false;
                if (recordState == 2)
                {
                    AkeyChatUtils.muteAudioFocus(context, false);
                    voiceRecordBtn.setImageResource(R.drawable.new_start_audio_record_normal);
                    // Released inside the cancel zone: recording stops without sending and the
                    // recorded file is deleted.
                    if (event.getY() >= delY
                        && event.getY() <= cancelRecordLayout.getHeight() + delY
                        && event.getX() >= delX
                        && event.getX() <= cancelRecordLayout.getWidth() + delX)
                    {
                        // 在取消区域松开，取消录音
                        recordPopup.setVisibility(View.GONE);
                        voiceRecordHint.setVisibility(View.GONE);
                        recordIcon.setVisibility(View.VISIBLE);
                        cancelRecordLayout.setVisibility(View.GONE);
                        recordingFlag = false;
                        stopRecord(false, 0, false);
                        recordState = 1;
                        File file = new File(FileUtils.getAudioPathByWith(getChatId()) + audioFileName);
                        if (file.exists())
                        {
                            AppLogger.debug("BaseChatActivity", "cancel send voice message manually.");
                            file.delete();
                        }
                    }
                    else if (soundMeter != null && soundMeter.stopBeforeStating())
                    {
                        // The meter was stopped before it had started, so there is nothing to send
                        // and the state returns to idle.
                        AppLogger.debug("BaseChatActivity", "stop before recordStarting");
                        recordingFlag = false;
                        recordState = 1;
                    }
                    else
                    {
                        recordEndTime = Calendar.getInstance()
                                                .getTimeInMillis();
                        recordState = 1;
                        recordingFlag = false;
                        // Whole seconds, truncated: 1000 → 1900 ms gives 0 and is too short, 1000
                        // → 2500 ms gives 1 and is sent.
                        int length = (int) ((recordEndTime - recordStartTime) / 1000L);
                        if (length < 1)
                        {
                            setSwipeBackEnable(true);
                            showVoiceTooShort();
                            stopRecord(false, 0, false);
                            return false;
                        }
                        recordPopup.setVisibility(View.GONE);
                        voiceRecordHint.setVisibility(View.GONE);
                        recordIcon.setVisibility(View.VISIBLE);
                        cancelRecordLayout.setVisibility(View.GONE);
                        AppLogger.debug("BaseChatActivity", "after record audio,start time:" + recordStartTime + ",end time:" + recordEndTime + ",time diff:" + (recordEndTime - recordStartTime));
                        stopRecord(true, length, false);
                        setSwipeBackEnable(true);
                        faceLayout.hideFaceView();
                        faceLayout.hideAddMoreView();
                        // 仅语音的群保持语音面板
                        if (chatType == null || !chatType.equals("group") || chatGroup == null || !"true".equals(chatGroup.isOnlyAudio()))
                        {
                            // Audio-only groups keep the voice panel open after a send.
                            faceLayout.hideVoiceView();
                        }
                    }
                }
                else
                {
                    AppLogger.debug("BaseChatActivity", "ACTION_UP BUT FLAG != 2. do nothing.");
                }
            }
            // A finger above the button's top shows the cancel zone, highlighted while the finger
            // is over it; otherwise the zone is hidden again.
            if (event.getY() < btnY)
            {
                // 手势向上滑动
                Animation littleAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc);
                Animation cancelAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc2);
                recordIcon.setVisibility(View.GONE);
                cancelRecordLayout.setVisibility(View.VISIBLE);
                cancelRecordLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
                if (event.getY() >= delY
                    && event.getY() <= delY + cancelRecordLayout.getHeight()
                    && event.getX() >= delX
                    && event.getX() <= delX + cancelRecordLayout.getWidth())
                {
                    cancelRecordLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
                    cancelIcon.startAnimation(littleAnimation);
                    cancelIcon.startAnimation(cancelAnimation);
                }
            }
            else
            {
                recordIcon.setVisibility(View.VISIBLE);
                cancelRecordLayout.setVisibility(View.GONE);
                cancelRecordLayout.setBackgroundResource(0);
            }
        }
        return super.onTouchEvent(event);
    }

    @SuppressLint("CheckResult")
    private void startRecord(final String name)
    {
        AppLogger.debug("BaseChatActivity", "start record audio");
        getIBaseActivity().getRxPermissions()
                          .request(Manifest.permission.RECORD_AUDIO)
                          .subscribe(granted ->
                                     {
                                         if (granted)
                                         {
                                             new RecordStartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {name});
                                         }
                                         else
                                         {
                                             AkeyChatUtils.handleMediaRecordDenied(getIBaseActivity());
                                         }
                                     });
    }

    protected void stopVoiceRecord(boolean realstop,
                                   boolean isIgnore)
    {
        voiceRecordBtn.setImageResource(R.drawable.new_start_audio_record_normal);
        voiceRecordHint.setVisibility(View.GONE);
        recordState = 1;
        stopRecord(realstop, isIgnore ? 1 : 0, isIgnore);
    }

    protected void stopRecord(boolean send,
                              int length,
                              boolean isIgnore)
    {
        new RecordStopTask(send, length, isIgnore).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // A wired headset overrides the sensor; otherwise AkeyChatUtils decides from the reading
        // and the sensor's maximum range whether the speaker or the earpiece plays.
        float distance = event.values[0];
        AppLogger.warn("BaseChatActivity", "wired headset on:" + audioManager.isWiredHeadsetOn());
        if (audioManager.isWiredHeadsetOn())
        {
            return;
        }
        if (AkeyChatUtils.needSpeakerMode(event, proximitySensor.getMaximumRange()))
        {
            enableSpeaker();
        }
        else
        {
            enableEarpiece();
        }
    }

    private void enableSpeaker()
    {
        // Switches only during playback: normal mode with the speakerphone on.
        if (audioPlaying)
        {
            speakerSwitching = true;
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            showToast(getResources().getString(R.string.loudspeaker_mode));
        }
    }

    private void enableEarpiece()
    {
        // During playback, communication mode with the speakerphone off routes sound to the
        // earpiece.
        if (audioPlaying)
        {
            speakerSwitching = true;
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            AppLogger.info("BaseChatActivity", "onSensorChanged set mode_incall," + audioManager.isSpeakerphoneOn());
            speakerSwitching = false;
            showToast(getResources().getString(R.string.telephone_receiver_mode));
        }
    }

    public void audioPlayChangeToHeadset()
    {
        // Pauses playback, turns the speakerphone off and resumes 500 ms later, clearing
        // speakerSwitching when it resumes.
        if (audioPlaying)
        {
            audioPlayer.pause();
            speakerSwitching = true;
            audioManager.setSpeakerphoneOn(false);
            showToast(getResources().getString(R.string.headset_mode));
            uiHandler.postDelayed(() ->
                                  {
                                      audioPlayer.start();
                                      speakerSwitching = false;
                                  },
                                  500L);
        }
    }

    protected void showVoiceTooShort()
    {
        // Shows the too-short hint and hides it together with the record popup 500 ms later.
        voiceRecordHint.setVisibility(View.GONE);
        voiceTooShortHint.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(() ->
                              {
                                  voiceTooShortHint.setVisibility(View.GONE);
                                  recordPopup.setVisibility(View.GONE);
                              },
                              500L);
    }

    protected void updateVolumeIcon(double amp)
    {
        // The amplitude is truncated to an int: 0 → level 1, 1–3 → 2, 4–5 → 3, 6–7 → 4, 8–9 → 5,
        // 10 and above or −1 and below → 6; e.g. 5.8 becomes 5 and shows level 3, −0.5 becomes 0.
        switch ((int) amp)
        {
        case 0:
            volumeIcon.setImageResource(R.drawable.voice_amp1);
            break;
        case 1:
        case 2:
        case 3:
            volumeIcon.setImageResource(R.drawable.voice_amp2);
            break;
        case 4:
        case 5:
            volumeIcon.setImageResource(R.drawable.voice_amp3);
            break;
        case 6:
        case 7:
            volumeIcon.setImageResource(R.drawable.voice_amp4);
            break;
        case 8:
        case 9:
            volumeIcon.setImageResource(R.drawable.voice_amp5);
            break;
        case 10:
        case 11:
            volumeIcon.setImageResource(R.drawable.voice_amp6);
            break;
        default:
            volumeIcon.setImageResource(R.drawable.voice_amp6);
            break;
        }
    }

    /**
     ** 打开文件
     */
    protected void openFileMessage(ChatMessage message)
    {
        // A null message is ignored; otherwise the attachment's source file is opened.
        if (message == null)
        {
            return;
        }
        AkeyChatUtils.openFile(this, message.getAttachment()
                                            .getSrcUri(), message, null);
    }

    /**
     * Current composing burn mode.
     */
    public String getDestroy()
    {
        return burnMode;
    }

    protected void showAkeyBindingDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getResources().getString(R.string.akey_status));
        // Shows the binding notice; confirming opens security settings with the "recraete_flag"
        // extra.
        getIBaseActivity().showAlertDialog(getString(R.string.akey_binding_notify_2), view ->
        {
            getIBaseActivity().dismissAlertDialog();
            Intent intent = new Intent();
            intent.putExtra("recraete_flag", true);
            intent.setClass(context, SecuritySettingActivity.class);
            startActivity(intent);
        });
    }

    protected void onAkeyClick()
    {
        // In security mode a passcode task turns it off and, on success, reopens the chat and
        // stops playback if speakerPending is set.
        if (AKeyManager.isSecurity())
        {
            new DeactivateAkeyPasscodeTask(context, result ->
            {
                if (result)
                {
                    showToast(getString(R.string.sec_mode_stop));
                    startChatActivity(getChatId());
                    if (speakerPending)
                    {
                        stopPlayAudio();
                    }
                }
            }, true).exec(new Void[0]);
        }
        else
        {
            String id = UserManager.getInstance()
                                   .getUserMe()
                                   .getBindingID();
            // Outside security mode, a bound id that is non-empty and has no "@" allows switching,
            // but only while a working key exists; any other id shows the binding dialog.
            if (id != null && id.length() != 0 && !id.contains("@"))
            {
                if (AKeyManager.getInstance()
                               .getWorkingAKey() == null)
                {
                    showToast(getString(R.string.switch_security_mode_after_no_office));
                }
                else
                {
                    switchToSecurityMode();
                }
            }
            else
            {
                showAkeyBindingDialog();
            }
        }
        // Posted on every path; paused chat screens finish on it, while this resumed one ignores
        // it.
        EventBusUtils.sendEvent(new CloseChatEvent(chatType));
    }

    private void switchToSecurityMode()
    {
        // With the passcode switch on, the passcode screen returns through request 40; otherwise
        // the mode is set directly and the chat reopens.
        if (AKeyManager.getInstance()
                       .isPasscodeSwitchOn())
        {
            startPasscodeActivity(40);
        }
        else
        {
            AKeyManager.getInstance()
                       .setSecMode(this, "running_switch_on");
            getIBaseActivity().showToast(getString(R.string.sec_mode_running));
            startChatActivity(getChatId());
        }
    }

    @Override
    public void updateAKeyIcon()
    {
        AKeyManager.showSecModeSwitch(akeyButton);
        if (akeyButton == null)
        {
            AppLogger.warn("BaseChatActivity", "akey view is null");
            return;
        }
        // Without a working key the button is hidden.
        if (AKeyManager.getInstance()
                       .getWorkingAKey() == null)
        {
            akeyButton.setVisibility(View.GONE);
        }
        else if (AKeyManager.getInstance()
                            .getWorkingAKey()
                            .getType()
                            .equals("akey.usb"))
        {
            // "akey.usb" shows the secure icon only for "running_switch_on"; "akey.tf", "akey.bt"
            // and "akey.sw" show it for any mode other than "stop"; other key types leave the icon
            // unchanged.
            if ("running_switch_on".equals(AKeyManager.getInstance()
                                                      .getSecMode()))
            {
                akeyButton.setDrawable(R.drawable.main_akey_security);
            }
            else
            {
                akeyButton.setDrawable(R.drawable.main_akey);
            }
        }
        else if (AKeyManager.getInstance()
                            .getWorkingAKey()
                            .getType()
                            .equals("akey.tf"))
        {
            if (!AKeyManager.getInstance()
                            .getSecMode()
                            .equals("stop"))
            {
                akeyButton.setDrawable(R.drawable.main_akey_security);
            }
            else
            {
                akeyButton.setDrawable(R.drawable.main_akey);
            }
        }
        else if (AKeyManager.getInstance()
                            .getWorkingAKey()
                            .getType()
                            .equals("akey.bt"))
        {
            if (!AKeyManager.getInstance()
                            .getSecMode()
                            .equals("stop"))
            {
                akeyButton.setDrawable(R.drawable.main_akey_security);
            }
            else
            {
                akeyButton.setDrawable(R.drawable.main_akey);
            }
        }
        else if (AKeyManager.getInstance()
                            .getWorkingAKey()
                            .getType()
                            .equals("akey.sw"))
        {
            if (!AKeyManager.getInstance()
                            .getSecMode()
                            .equals("stop"))
            {
                akeyButton.setDrawable(R.drawable.main_akey_security);
            }
            else
            {
                akeyButton.setDrawable(R.drawable.main_akey);
            }
        }
    }

    private void startPasscodeActivity(int type)
    {
        // The mode type doubles as the request code, so onActivityResult sees 40 for security
        // mode.
        Intent intent = new Intent(this, PasscodeActivity.class);
        intent.putExtra("mod_type", type);
        startActivityForResult(intent, type);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, and all input panels close first.
        if (resultCode == RESULT_OK)
        {
            faceLayout.hideFaceView();
            faceLayout.hideVoiceView();
            faceLayout.hideAddMoreView();
            switch (requestCode)
            {
            case 12:
                // A captured photo goes on to the image chooser unless checkMediaFile reports a
                // problem.
                if (!getIBaseActivity().checkMediaFile(captureFile))
                {
                    AkeyChatUtils.startImageChooseActivity(captureFile, this);
                }
                break;
            case 26:
                // A card picked by name from the "ucg-n" extra is sent, then the reply bar is
                // cleared.
                sendCard(data.getStringExtra("ucg-n"),
                         attentionMode,
                         null);
                // 清除回复标记
                if (replyView.getTag() != null)
                {
                    replyView.setTag(null);
                    replyView.setVisibility(View.GONE);
                }
                break;
            case 40:
                String passCode = data.getStringExtra("passcode");
                // Result 1 shows the passcode failure toast, 2 the network failure toast, 3
                // reopens the chat; other results do nothing.
                AKeyManager.getInstance()
                           .verifySecurityCode(getIBaseActivity(), "akey.passcode.secmode", passCode, result ->
                           {
                               switch (result)
                               {
                               case 1:
                                   showToast(getString(R.string.setup_passcode_failed));
                                   break;
                               case 2:
                                   showToast(getString(R.string.security_switch_fail_for_net_err));
                                   break;
                               case 3:
                                   AppLogger.info("BaseChatActivity", "is open security:" + AKeyManager.isSecurity());
                                   showToast(getString(R.string.sec_mode_running));
                                   startChatActivity(getChatId());
                                   break;
                               default:
                                   break;
                               }
                           });
                break;
            case 45:
                // The previewed anti-screenshot image returns with its effect; it is stored on an
                // io thread and then finished like any image send.
                final ChatMessage message = data.getParcelableExtra("no_shot_type_key");
                Observable.<ChatMessage>create(e ->
                                               {
                                                   long id = MessageManager.getInstance()
                                                                           .saveIMMessage(message);
                                                   message.setId(StringUtils.getEmptyString() + id);
                                                   e.onNext(message);
                                                   e.onComplete();
                                               })
                          .subscribeOn(Schedulers.io())
                          .observeOn(AndroidSchedulers.mainThread())
                          .subscribe(new SafeObserver<ChatMessage>()
                          {
                              @Override
                              public void onNext(ChatMessage newMsg)
                              {
                                  afterSendMessage(newMsg, true);
                              }
                          });
                break;
            default:
                break;
            }
        }
    }

    /**
     ** 发送一条名片消息 如果content不为空，使用该信息，否则通过name查找通讯录
     ** @param name 查找用户的用户名
     ** @param mAttention 关注标记
     ** @param content 合法的名片内容
     */
    protected void sendCard(String name,
                            String mAttention,
                            String content)
    {
        // A card needs a name and cannot describe the key assistant.
        if (name == null)
        {
            AppLogger.warn("BaseChatActivity", "name is null send card failed");
            showToast(getString(R.string.snd_card_msg_failed));
            return;
        }
        if (AkeyChatUtils.isAKeyAssistant(name))
        {
            AppLogger.warn("BaseChatActivity", "name is customerservice send card failed");
            showToast(getString(R.string.snd_card_msg_to_customer_failed));
            return;
        }
        setAttentionMode(false);
        JSONObject object = new JSONObject();
        ChatMessage oldMsg = null;
        // A quoted message from the reply bar is attached through an Attachment.
        if (replyView != null && replyView.getTag() != null)
        {
            oldMsg = (ChatMessage) replyView.getTag();
        }
        ChatMessage chatMessage = new ChatMessage();
        // Without given content the card is built from local data: names containing "_" are groups
        // looked up by the part before "@", e.g. "g_1@srv" gives "g_1"; others are the user or a
        // known contact.
        if (TextUtils.isEmpty(content))
        {
            String sname;
            if (name.contains("@"))
            {
                sname = name.split("@")[0];
            }
            else
            {
                sname = name;
            }
            if (name.contains("_"))
            {
                Group group = GroupManager.getInstance()
                                          .getGroupBySimpleName(sname);
                if (group == null || sname == null)
                {
                    showToast(getString(R.string.exclude_in_group_cannt_snd_card_msg));
                    return;
                }
                object.put("name", sname);
                object.put("nickname", group.getNickName());
                object.put("akeyid", group.getAkeyId());
                object.put("photo_thumb_url", group.getAvatarUrl());
                object.put("card_type", "group");
            }
            else
            {
                User user;
                if (AppConfigManager.getInstance()
                                    .getUsername()
                                    .equals(sname))
                {
                    user = UserManager.getInstance()
                                      .getUserMe();
                    if (user == null)
                    {
                        AppLogger.warn("BaseChatActivity", "unknow error,send card failed");
                        return;
                    }
                }
                else
                {
                    user = UserManager.getInstance()
                                      .getUserInfoByName(sname, false, false);
                    if (user == null)
                    {
                        AppLogger.warn("BaseChatActivity", "unknow error:" + sname);
                        showToast(getString(R.string.not_friend_ship_snd_card_msg_failed));
                        return;
                    }
                }
                // User cards keep the full name, while group cards keep only the short one.
                object.put("name", name);
                object.put("nickname", user.getDisplayNickName());
                object.put("akeyid", user.getAkeyId());
                object.put("photo_thumb_url", user.getHeadImgThumb());
                object.put("card_type", "single");
            }
            content = object.toString();
        }
        boolean needEncrypt = needEncryption(getChatId(), chatType);
        chatMessage.setReadStatus("read");
        chatMessage.setDir("send_message");
        chatMessage.setFrom(UserManager.getInstance()
                                       .getUserMe()
                                       .getJID());
        chatMessage.setType("card");
        chatMessage.setDestroy("never_burn");
        chatMessage.setmAttention(mAttention);
        chatMessage.setContent(content);
        chatMessage.loadsCardInfo(content);
        chatMessage.setTime(TimeUtils.getDate(TimeUtils.getRightTime()));
        chatMessage.setTimestamp("" + TimeUtils.getRightTime());
        chatMessage.setSecurity(needEncrypt ? "encryption" : "plain");
        MessageManager.setSecurity(chatMessage, needEncrypt);
        chatMessage.setChatType(chatType);
        chatMessage.setWith(getChatId());
        chatMessage.setUniqueId(StringUtils2.genMessageUniqueId());
        if (oldMsg != null)
        {
            Attachment draft = new Attachment();
            MessageManager.inflateReplyContent(draft, oldMsg);
            chatMessage.setAttachment(draft);
        }
        // The storage check matters only on a failed save (-1); a missing SD root or under 1 MiB
        // free stops the send.
        long id = MessageManager.getInstance()
                                .saveIMMessage(chatMessage);
        if (!checkStorageSpace(id, chatMessage))
        {
            AppLogger.warn("BaseChatActivity", "there is  not storage space enough");
            return;
        }
        chatMessage.setId("" + id);

        // Posted with false; attention cards reload from the database, others join the pool and
        // scroll into view.
        EventBus.getDefault()
                .post(new ChatMessageState(chatMessage, false));
        if ("attention".equals(chatMessage.getmAttention()))
        {
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
        }
        else
        {
            handleMsgPoolAfterSend(chatMessage, true);
        }
    }

    private boolean checkStorageSpace(long id,
                                      ChatMessage chatMessage)
    {
        // Any id other than -1 passes. For -1: no SD root gives the not-mounted toast and false,
        // under 1,048,576 usable bytes (e.g. 512 KiB) gives the full toast and false, and enough
        // space is logged and still returns true.
        if (id == -1L)
        {
            // 判断是否是sdcard原因造成失败
            String path = FileUtils.getSDCardRootDirectory();
            File file = null;
            try
            {
                file = new File(path);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            if (path == null)
            {
                showToast(String.format(getString(R.string.sdcard_not_mount), AKApplication.getAppName()));
                return false;
            }
            if (file == null || file.getUsableSpace() < 1024 * 1024)
            {
                showToast(getString(R.string.sdcard_full_your_msg_can_not_display));
                return false;
            }
            AppLogger.warn("BaseChatActivity", "error br");
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the attention mode survives recreation; onRestoreInstanceState reads it back.
        super.onSaveInstanceState(outState);
        outState.putString("attention", attentionMode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            attentionMode = savedInstanceState.getString("attention");
        }
    }

    protected abstract void onAttentionChanged(boolean isOpen);

    protected void setAttentionMode(boolean open)
    {
        // Does nothing without an attention button. Otherwise the presenter is cast to
        // GroupChatRecordPresenter, so it has to be one, or a ClassCastException follows.
        if (attentionBtn == null)
        {
            return;
        }
        if (open)
        {
            attentionMode = "attention";
            attentionBtn.setImageResource(R.drawable.attention_msg_img_chose);
        }
        else
        {
            attentionBtn.setImageResource(R.drawable.attention_msg_img_unchose);
            attentionMode = "";
        }
        ((GroupChatRecordPresenter) chatPresenter).setmBlackboardSwitch(attentionMode);
    }

    protected boolean isNetworkAvailable()
    {
        // Needs an active network that reports itself available; the manager is created once and
        // shared statically.
        if (connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * Runs before any view sees the touch and always passes it on: a tap on the list shorter than
     * 550 ms closes the panels and keyboard, and a press on the security button hides the
     * keyboard.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // 点击消息列表时收起表情、更多面板和键盘
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // Turns the stored press time into the press length, e.g. 1400 − 1000 = 400 ms, which
            // counts as a tap.
            lastTouchTime = System.currentTimeMillis() - lastTouchTime;
            View view = getCurrentFocus();
            if (isTouchInside(messageList, event) && lastTouchTime < 550L)
            {
                faceLayout.hideFaceView();
                faceLayout.hideAddMoreView();
                // Audio-only groups keep the record button showing.
                if ((chatType == null || !chatType.equals("group") || chatGroup == null || !"true".equals(chatGroup.isOnlyAudio()))
                    && voiceRecordBtn.getVisibility() == View.VISIBLE)
                {
                    voiceRecordBtn.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    hideKeyboard(view.getWindowToken());
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            lastTouchTime = System.currentTimeMillis();
            View v = getCurrentFocus();
            if (isTouchInside(akeyButton, event) && v != null)
            {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     ** 判断触摸点的纵坐标是否落在目标view内
     */
    private boolean isTouchInside(View view,
                                  MotionEvent motionEvent)
    {
        // getLocationInWindow overwrites the array, so only the window top is used; both bounds
        // are exclusive.
        if (view != null)
        {
            int[] leftTop = {view.getLeft(), view.getTop()};
            view.getLocationInWindow(leftTop);
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            return motionEvent.getRawY() > top && motionEvent.getRawY() < bottom;
        }
        return false;
    }

    /**
     ** 隐藏键盘
     */
    protected void hideKeyboard(IBinder iBinder)
    {
        // A null token is ignored.
        if (iBinder != null)
        {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //===================eventbus相关开始========================
    public void onEventMainThread(ChatMessageFlags pair)
    {
        // Refresh flags go straight to the presenter.
        chatPresenter.handleRefreshEvent(pair);
    }

    public void onEventMainThread(BurnMessageEvent event)
    {
        // A burned message leaves the list through the presenter; a null payload is only logged.
        ChatMessage msg = event.message;
        if (msg != null)
        {
            AppLogger.info("BaseChatActivity", "will remove msg from pool,:" + msg.toString());
            chatPresenter.removeMessage(msg);
        }
        else
        {
            AppLogger.warn("BaseChatActivity", "burn one msg ,but msg is  null");
        }
    }

    public void onEventMainThread(CloseChatEvent event)
    {
        // Only a paused chat finishes, so the screen that posted the event stays open.
        if (isPaused)
        {
            finish();
        }
    }

    protected void startChatActivity(String withForAkey)
    {
        // Channels reopen by peer name; other chats by the given id.
        if ("channel".equals(chatType))
        {
            AkeyChatUtils.startChatActivity(this, getPeerName(), null, chatType, null);
        }
        else
        {
            AkeyChatUtils.startChatActivity(this, withForAkey, null, chatType, null);
        }
    }

    public void onEventMainThread(AKeyEvent event)
    {
        // Reopens this chat when the key state changes.
        startChatActivity(getChatId());
    }

    public void onEventMainThread(KeyText event)
    {
        // Title text from the event is handed to the subclass.
        updateTitle(event.text);
    }

    @Override
    protected void onStop()
    {
        // Ends the DownloadFileManager registration made in onStart.
        super.onStop();
        DownloadFileManager.getInstance()
                     .unregisterUI(this);
    }

    public List<ChatMessage> getAllImageMessage()
    {
        return chatPresenter.getAllImageMessage();
    }

    @Override
    public MessageListAdapter getAdapter()
    {
        return messageAdapter;
    }

    public void onEventMainThread(ABKeyDisconnectEvent event)
    {
        // A key disconnect refreshes the security button.
        updateAKeyIcon();
    }

    public void handleMsgPoolAfterSend(ChatMessage message,
                                       boolean canPosition)
    {
        // The presenter adds the message; canPosition then scrolls to the adapter's last row.
        chatPresenter.handleMsgPoolAfterSend(message);
        if (canPosition)
        {
            positioningMessageListView(messageAdapter.getItemCount() - 1, true, 0);
        }
    }

    public void onEventMainThread(NameTimestamp pair)
    {
        // Remote destroy by a peer applies to non-group chats only.
        if (pair != null)
        {
            AppLogger.info("BaseChatActivity", "from is :" + pair.name + ",type:" + chatType + ",timestamp:" + pair.timestamp);
            if (!"group".equals(chatType))
            {
                chatPresenter.handleJidRemoteDestroy(pair.name, pair.timestamp);
            }
            else
            {
                AppLogger.warn("BaseChatActivity", "jid remote Destroy is not for group");
            }
        }
        else
        {
            AppLogger.warn("BaseChatActivity", "some var is null,or not current chat type");
        }
    }

    protected void removeMessageBySrc(String src)
    {
        chatPresenter.removeMessageBySrc(src);
    }

    protected void bindCardListener()
    {
        // Clicks that isIgnoreClick rejects are dropped; the view's tag holds the card message.
        if (null == messageAdapter)
        {
            return;
        }
        messageAdapter.setmCardListener(new MessageClickListener(this)
        {
            @Override
            public void onClick(View v)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                ChatMessage message = (ChatMessage) v.getTag();
                onCardClick(message);
            }
        });
    }

    protected void bindArticleListener()
    {
        // The tag is either a whole message, whose first article opens, or a single article.
        if (null == messageAdapter)
        {
            return;
        }
        messageAdapter.setmArticleListener(new MessageClickListener(this)
        {
            @Override
            public void onClick(View v)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                Object src = v.getTag();
                IMMessage.ArticleMsgInfo ai = null;
                if (src instanceof ChatMessage)
                {
                    ai = ((ChatMessage) v.getTag()).getArticlesInfo()
                                                 .get(0);
                }
                else if (src instanceof IMMessage.ArticleMsgInfo)
                {
                    ai = (IMMessage.ArticleMsgInfo) src;
                }

                if (null != ai)
                {
                    openArticle(ai);
                }
                else
                {
                    AppLogger.warn("BaseChatActivity", "empty infos:" + ai);
                }
            }
        });
    }

    protected void bindShareWebListener()
    {
        // The tag is either a message carrying share info or the share object itself.
        if (null == messageAdapter)
        {
            return;
        }
        messageAdapter.setShareWebListener(new MessageClickListener(this)
        {
            @Override
            public void onClick(View v)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                Object src = v.getTag();
                Akeychat.AKWebShare sh = null;
                if (src instanceof ChatMessage)
                {
                    sh = ((ChatMessage) v.getTag()).getShareInfo();
                }
                else if (src instanceof Akeychat.AKWebShare)
                {
                    sh = (Akeychat.AKWebShare) src;
                }

                if (null != sh)
                {
                    openShareWeb(sh);
                }
                else
                {
                    AppLogger.warn("BaseChatActivity", "empty infos:" + sh);
                }
            }
        });
    }

    protected void bindVoteListener()
    {
        // Vote clicks read the message from the tag and open its vote.
        if (null == messageAdapter)
        {
            return;
        }
        messageAdapter.setmVoteListener(new MessageClickListener(this)
        {
            @Override
            public void onClick(View v)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                ChatMessage message = (ChatMessage) v.getTag();
                openVote(message);
            }
        });
    }

    protected void onCardClick(ChatMessage message)
    {
        // Own cards are not opened; others are recognised on an io thread and handled on the main
        // thread.
        if (message == null)
        {
            AppLogger.warn("BaseChatActivity", "msg is null do not handle card click");
            return;
        }
        IMMessage.CardInfo cardInfo = message.getCardInfo();
        if (cardInfo != null)
        {
            if (cardInfo.name.equals(AppConfigManager.getInstance()
                                                     .getUsername()))
            {
                showToast(getString(R.string.your_card_do_not_need_watch));
                return;
            }
            AkeyChatUtils.recogniseCardInfo(cardInfo, getIBaseActivity())
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread())
                         .subscribe(AkeyChatUtils.generateUGCHandleSubscriber(getIBaseActivity(), this, false));
        }
        else
        {
            AppLogger.warn("BaseChatActivity", "card info is null");
        }
    }

    protected void openArticle(IMMessage.ArticleMsgInfo info)
    {
        if (info == null)
        {
            AppLogger.warn("BaseChatActivity", "article is null do not handle card click");
            return;
        }
        AkeyChatUtils.startArticleViewActivity(info, this);
    }

    protected void openShareWeb(Akeychat.AKWebShare shareInfo)
    {
        if (shareInfo == null)
        {
            AppLogger.warn("BaseChatActivity", "share bean is null do not handle card click");
            return;
        }
        AkeyChatUtils.startShareWebViewActivity(shareInfo, this);
    }

    protected void openVote(ChatMessage message)
    {
        // Needs chatGroup for the group name; a message without vote info shows the invalid-vote
        // toast.
        Akeychat.MucVoteMessageInfo vi = message.getmVoteInfo();
        if (vi != null)
        {
            Intent intent = new Intent(this, VoteInfoActivity.class);
            intent.putExtra("vote_id", vi.getMucVoteId());
            intent.putExtra("aim_group", chatGroup.getSimpleName());
            startActivity(intent);
        }
        else
        {
            showToast(getString(R.string.invalid_vote));
        }
    }

    protected void openReview(ChatMessage message)
    {
        // Needs chatGroup for the group name; a message without review info shows the
        // invalid-review toast.
        Akeychat.MucReviewMessageInfo vi = message.getmReviewInfo();
        if (vi != null)
        {
            Intent intent = new Intent(this, ReviewInfoActivity.class);
            intent.putExtra("review_id", vi.getMucReviewId());
            intent.putExtra("aim_group", chatGroup.getSimpleName());
            startActivity(intent);
        }
        else
        {
            showToast(getString(R.string.invalid_review));
        }
    }

    protected void playAudio(String filePath,
                             ChatMessage message)
    {
        AppLogger.debug("BaseChatActivity", "play audio file: " + filePath);
        // Stop, reset, set the source and prepare have to come before start; the screen stays on
        // until completion or stopPlayAudio clears the flag.
        try
        {
            audioPlaying = true;
            AkeyChatUtils.muteAudioFocus(this, audioPlaying);
            if (audioPlayer.isPlaying())
            {
                audioPlayer.stop();
            }
            audioPlayer.reset();
            audioPlayer.setDataSource(filePath);
            audioPlayer.prepare();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            audioPlayer.start();
            audioPlayer.setOnCompletionListener(mediaPlayer ->
                                                {
                                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                    resetAudioState();
                                                });
            // The adapter marks the row of the playing message; any failure resets the audio
            // state.
            messageAdapter.setmClickAudioMessageId(message.getUniqueId());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            resetAudioState();
        }
    }

    protected void resetAudioState()
    {
        // Normal mode, no playback flags, audio focus released and no row marked; exceptions are
        // only printed.
        try
        {
            if (audioManager != null)
            {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            audioPlaying = false;
            speakerPending = false;
            AkeyChatUtils.muteAudioFocus(context, false);
            messageAdapter.setmClickAudioMessageId(StringUtils.getEmptyString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View getFirstVisibleItemView(int first)
    {
        // The index counts laid-out children, not adapter positions.
        if (messageList != null)
        {
            return messageList.getChildAt(first);
        }
        return null;
    }

    @Override
    public int getFirstVisibleItemPosition()
    {
        if (messageList != null)
        {
            return messageList.getFirstVisiblePosition();
        }
        return 0;
    }

    /**
     * Attaches the adapter, pull-to-refresh and selection handling, then scrolls to the last
     * message and binds card and vote clicks.
     */
    @Override
    public void bindListViewAdapter(final MessageListAdapter adapter)
    {
        if (messageList != null)
        {
            if (null == refreshLayout)
            {
                refreshLayout = (PullRefreshLayout) findViewById(R.id.pullRefreshLayout);
            }
            refreshLayout.setRefreshStyle(4);
            // Pulling down asks the presenter for older messages and stops the spinner right away.
            refreshLayout.setOnRefreshListener(() ->
                                               {
                                                   if (null != chatPresenter)
                                                   {
                                                       chatPresenter.handleDownDragEvent(getFirstVisibleItemPosition(), getLastVisibleItemPosition());
                                                       refreshLayout.setRefreshing(false);
                                                   }
                                               });
            adapter.setTopic(topic);
            messageList.setAdapter(adapter);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            adapter.setSelectListener(new MessageClickListener(this)
            {
                @Override
                public void onClick(View v)
                {
                    if (isIgnoreClick())
                    {
                        return;
                    }
                    Object object = v.getTag();
                    RecyclerView.ViewHolder holder = messageList.getChildViewHolder(v);
                    if (object instanceof ChatMessage)
                    {
                        ChatMessage message = (ChatMessage) v.getTag();
                        int count = messageAdapter.getSelectedCount();
                        // At most nine messages can be selected: with 9 chosen, tapping a tenth
                        // shows a toast, while tapping a selected one still deselects it.
                        if (count >= 9 && !messageAdapter.isSelected(message))
                        {
                            getIBaseActivity().showToast(getString(R.string.batch_processing_msg_overflow_hint, count));
                            return;
                        }
                        // The adapter toggles the row; the prohibition sets and the action bar are
                        // then updated to match.
                        boolean isSelected = messageAdapter.handleItemClickInSelectMode(message, holder);
                        setMessageSelectFlags(message, isSelected);
                        refreshMultiSelectBar();
                    }
                }
            });
            messageList.setLayoutManager(linearLayoutManager);
            // A changed row re-binds in its own view: a cross-fade to a new one would cancel a finger's press on the row
            ((SimpleItemAnimator) messageList.getItemAnimator()).setSupportsChangeAnimations(false);
            // Starts at the newest message.
            scrollToMessage(adapter.getItemCount() - 1);

            bindCardListener();
            bindVoteListener();
        }
        else
        {
            AppLogger.warn("BaseChatActivity", "listview is null bind failed");
        }
    }

    @Override
    public void initChatView()
    {
        // Order: title, subclass layout, the select bar in its current state, then the drag
        // listener.
        inflateTitle();
        initChatLayout();
        refreshMultiSelectBar();
        messageList.setOnPDListen(pullDragListener);
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void bindInputButtons()
    {
        // Each attachment button starts its picker; the record button disables swipe-back on touch
        // and lets the touch continue; the reply close button hides the bar and drops the quote.
        photoSendBtn.setOnClickListener(src -> takePicture());
        videoSendBtn.setOnClickListener(src -> AkeyChatUtils.startVideoRecord(getIBaseActivity()));
        fileSendBtn.setOnClickListener(src -> AkeyChatUtils.handleFileSendAction(getIBaseActivity(), getPeerName()));
        imageSendBtn.setOnClickListener(src -> AkeyChatUtils.startSelectImageActivity(getIBaseActivity(), null));

        voiceRecordBtn.setOnTouchListener((arg0, arg1) ->
                                          {
                                              // 录音时禁止滑动返回
                                              setSwipeBackEnable(false);
                                              return false;
                                          });
        replyDelBtn.setOnClickListener(src ->
                                       {
                                           replyView.setVisibility(View.GONE);
                                           replyView.setTag(null);
                                       });
    }

    @Override
    public int getAllChildViewsCount()
    {
        // Counts adapter items, not laid-out children, and needs messageAdapter once the list
        // exists.
        if (messageList != null)
        {
            return messageAdapter.getItemCount();
        }
        return 0;
    }

    @Override
    public int getLastVisibleItemPosition()
    {
        if (messageList != null)
        {
            return messageList.getLastVisiblePosition();
        }
        return 0;
    }

    @Override
    public void updateItemView(int position,
                               int start)
    {
        // Rebinds one row.
        messageAdapter.notifyItemChanged(position);
    }

    @Override
    public void notifyDataChanged()
    {
        // Off the main thread the refresh is posted to uiHandler, and the adapter is checked when
        // it runs.
        if (Thread.currentThread() != uiThread)
        {
            uiHandler.post(() ->
                           {
                               if (messageAdapter != null)
                               {
                                   messageAdapter.notifyDataSetChanged();
                               }
                           });
        }
        else if (messageAdapter != null)
        {
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyItemChanged(int position)
    {
        // Negative positions and a missing adapter are ignored.
        if (null == messageAdapter || position < 0)
        {
            AppLogger.warn("BaseChatActivity", "adapter is null or p less than 0 update view failed");
            return;
        }
        messageAdapter.notifyItemChanged(position);
        AppLogger.info("BaseChatActivity", "notify item changed:" + position);
    }

    @Override
    public void notifyMessageReadStatusChanged(int index,
                                               ChatMessage message)
    {
        messageAdapter.updateMessageReadStatus(index, message);
    }

    @Override
    public void notifyItemDeleted(int index)
    {
        // Negative indexes and a missing adapter are ignored.
        if (null == messageAdapter || index < 0)
        {
            return;
        }
        messageAdapter.notifyItemRemoved(index);
    }

    @Override
    public void notifyItemAdded(int index)
    {
        // Single-item form of the range insert.
        notifyItemAdded(index, 1);
    }

    @Override
    public void notifyItemAdded(int index,
                                int itemCount)
    {
        // Negative indexes and a missing adapter are ignored.
        if (null == messageAdapter || index < 0)
        {
            return;
        }
        messageAdapter.notifyItemRangeInserted(index, itemCount);
    }

    /**
     * onEventAsync is delivered on an EventBus background thread, so this presenter update runs
     * off the main thread.
     */
    public void onEventAsync(ChatMessageDraft pair)
    {
        if (pair != null)
        {
            if ("update-UI".equals(pair.draft))
            {
                AppLogger.warn("BaseChatActivity", "chat view receive update event for check refresh");
            }
            chatPresenter.updateOneMessage(pair.message);
        }
        else
        {
            AppLogger.warn("BaseChatActivity", "update-msg-event is null");
        }
    }

    public void onEventMainThread(UpdateSendStatusEvent ignore)
    {
        updateSendStatus();
    }

    @Override
    public void displayFastDown()
    {
        if (fastDownBtn == null)
        {
            return;
        }
        // Slides in from the right edge with a fade over 200 ms; the start offset is screen width
        // minus the button's x, e.g. 1080 − 960 = 120 px.
        if (fastDownBtn.getVisibility() != View.VISIBLE)
        {
            AnimationSet set = new AnimationSet(true);
            TranslateAnimation translateAnimation = new TranslateAnimation(ScreenUtils.screenWidth() - fastDownBtn.getX(), 0.0f, 0.0f, 0.0f);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            translateAnimation.setDuration(200L);
            alphaAnimation.setDuration(200L);
            set.addAnimation(translateAnimation);
            set.addAnimation(alphaAnimation);
            fastDownBtn.startAnimation(set);
            fastDownBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideFastDown()
    {
        if (fastDownBtn == null)
        {
            return;
        }
        // Mirror of displayFastDown: slides out to the right while fading.
        if (fastDownBtn.getVisibility() != View.GONE)
        {
            AnimationSet set = new AnimationSet(true);
            TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, ScreenUtils.screenWidth() - fastDownBtn.getX(), 0.0f, 0.0f);
            translateAnimation.setDuration(200L);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(200L);
            set.addAnimation(translateAnimation);
            set.addAnimation(alphaAnimation);
            fastDownBtn.startAnimation(set);
            fastDownBtn.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(SessionSyncEvent ignore)
    {
        // The presenter handles the end of a session sync.
        chatPresenter.handleSessionSyncFinishEvent();
    }

    protected void bindFastDown()
    {
        if (fastDownBtn == null)
        {
            AppLogger.warn("BaseChatActivity", "fast down is null");
            return;
        }
        // The button jumps the list to the last message.
        fastDownBtn.setOnClickListener(src -> chatPresenter.jumpToMessageListBottom());
    }

    public void maybeTransformMessage()
    {
        // Messages to forward come from the intent's array extra, or from MessageManager's waiting
        // list when the purpose extra equals the constant compared here.
        List<ChatMessage> messages = getIntent().getParcelableArrayListExtra("message.im.key.array");
        if ("dHJhbnNtaXRfbXNncw==".equals(getIntent().getStringExtra("purpose")))
        {
            messages = MessageManager.getInstance()
                                     .getWaitingForTransmit();
        }

        if (messages != null)
        {
            for (ChatMessage message : messages)
            {
                if (message != null)
                {
                    transmitMessage(message);
                }
            }
        }

        // A single message extra is forwarded as well, after any list.
        ChatMessage message = getIntent().getParcelableExtra("message.im.key");
        AppLogger.info("BaseChatActivity", "maybe transmit msg:" + message);
        if (message != null)
        {
            transmitMessage(message);
        }
    }

    private void transmitMessage(ChatMessage message)
    {
        // Attention marks carry over only within groups.
        if (!"group".equals(chatType))
        {
            message.setmAttention("");
        }
        try
        {
            // Burn messages cannot be forwarded to the key assistant chat.
            if ("burn_after_read".equals(message.getDestroy()) && AkeyChatUtils.isAKeyAssistant(getChatId()))
            {
                showToast(String.format(getString(R.string.unsupport_burn_msg), UserManager.getInstance()
                                                                                                           .getUserIncontacters(getChatId())
                                                                                                           .getDisplayName()));
                return;
            }

            String type = message.getType();
            if ("text".equals(type))
            {
                sendText(message.getContent(),
                         message.getDestroy(),
                         false,
                         "");
            }
            else if ("card".equals(type))
            {
                sendCard(message.getCardInfo().name, "", message.getContent());
            }
            else if ("image".equals(type))
            {
                // Anti-screenshot images are forwarded from their origin file with their text
                // length and effect.
                if (message.getAttachment()
                           .getAntiShot() == 1)
                {
                    sendImage(Uri.parse(message.getAttachment()
                                               .getOriginUri()),
                              "antiShot",
                              "",
                              message.getAttachment()
                                     .getOriginTextLen(),
                              message.getAttachment()
                                     .getNoshotEffect(),
                              null,
                              true);
                }
                else
                {
                    sendImage(Uri.parse(message.getAttachment()
                                               .getSrcUri()),
                              message.getDestroy(),
                              "",
                              message.getAttachment()
                                     .getOriginTextLen(),
                              null,
                              null,
                              true);
                }
            }
            else if ("video".equals(type))
            {
                sendVideo(Uri.parse(message.getAttachment()
                                           .getSrcUri()),
                          Uri.parse(message.getAttachment()
                                           .getThumbUri()),
                          message.getDestroy(),
                          true,
                          "");
            }
            else if ("audio".equals(type))
            {
                sendAudio(Uri.parse(message.getAttachment()
                                           .getSrcUri()),
                          message.getAttachment()
                                 .getAudioLength(),
                          message.getDestroy(),
                          true,
                          "");
            }
            else if ("file".equals(type))
            {
                sendFileByPath(message.getAttachment()
                                      .getSrcUri(),
                               message.getDestroy(),
                               "");
            }
            else
            {
                // Articles are rebuilt for this chat, web pages get a new unique id, and any other
                // type becomes null, which saveAndSendTransmit rejects.
                if ("articles".equals(type))
                {
                    message = MessageManager.generateOneArticleMessage(message.getArticlesInfo()
                                                                                        .get(0), chatType, getChatId());
                }
                else if ("webpage".equals(message.getType()))
                {
                    message.setmAttention(StringUtils.getEmptyString());
                    message.setUniqueId(StringUtils2.genMessageUniqueId());
                }
                else
                {
                    message = null;
                }
                saveAndSendTransmit(message);
            }
        }
        catch (Exception ex)
        {
            // Failures are printed here, so one bad message does not stop the rest of a forwarded
            // list.
            ex.printStackTrace();
        }
    }

    /**
     ** 存储并发送转发的msg
     */
    protected void saveAndSendTransmit(ChatMessage msg)
    {
        // Clears the source id, sequence number and device, then re-addresses the message as a new
        // outgoing one from the user with the current time.
        if (msg == null)
        {
            AppLogger.info("BaseChatActivity", "illegal msg");
            return;
        }
        msg.setId(null);
        msg.setDir("send_message");
        msg.setWith(getChatId());
        msg.setFromHD(null);
        msg.setChatType(chatType);
        msg.setmSeqNO(0L);
        long time = TimeUtils.getRightTime();
        msg.setTime(TimeUtils.getDate(time));
        msg.setTimestamp(time + StringUtils.getEmptyString());
        msg.setFrom(UserManager.getInstance()
                               .getUserMe()
                               .getJID());
        // Saved and sent on io; on success it is announced, pooled and scrolled into view.
        MessageManager.saveAndSendMessages(msg)
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(new SafeObserver<Boolean>()
                      {
                          @Override
                          public void onComplete()
                          {
                              AppLogger.info("BaseChatActivity", "transmit article complete");
                          }

                          @Override
                          public void onError(Throwable e)
                          {
                              e.printStackTrace();
                          }

                          @Override
                          public void onNext(Boolean result)
                          {
                              AppLogger.info("BaseChatActivity", "transmit article over");
                              EventBusUtils.sendEvent(new ChatMessageRef(msg));
                              chatPresenter.handleMsgPoolAfterSend(msg);
                              positioningMessageListView(messageAdapter.getItemCount() - 1, true, 0);
                          }
                      });
    }

    public void onEventMainThread(ArticleRemoveEvent pair)
    {
        // Unreadable entries are skipped, and ids not in the pool are ignored.
        org.json.JSONArray uidsJson = pair.uniqueIds;
        if (uidsJson == null)
        {
            AppLogger.warn("BaseChatActivity", "uid array is null");
            return;
        }
        for (int i = 0; i < uidsJson.length(); ++i)
        {
            String uniqueId;
            try
            {
                uniqueId = uidsJson.getString(i);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                continue;
            }
            ChatMessage message = chatPresenter.getOneMessageByUid(uniqueId);
            if (message != null)
            {
                chatPresenter.removeMessage(message);
            }
        }
    }

    public void onEventMainThread(TextPayload pair)
    {
        AppLogger.info("BaseChatActivity", "recv one pre load finish event:" + pair.text);
        // Only a preload for this session triggers loading, using the visible range.
        SessionInfo aks = chatPresenter.getSessionInfo();
        if (aks == null)
        {
            AppLogger.warn("BaseChatActivity", "session info is null");
            return;
        }
        if (!aks.getSessionId()
                .equals(pair.text))
        {
            AppLogger.warn("BaseChatActivity", "not current session," + "cur:" + aks.getSessionId() + ",event-s-id:" + pair.text);
            return;
        }
        chatPresenter.handleUpDragEvent(getFirstVisibleItemPosition(), getLastVisibleItemPosition());
    }

    protected void dismissPopups()
    {
        // Closes whichever limit dialog is open.
        if (vipDialog != null && vipDialog.isShowing())
        {
            vipDialog.dismiss();
        }
        if (akcloudDialog != null)
        {
            akcloudDialog.dismiss();
        }
    }

    public void onEventMainThread(CodedResult pair)
    {
        // Codes 1–3 concern a message and show the VIP dialog only for this chat; 7 carries a
        // token result; any other code with bit 0x10 set shows the cloud dialog, e.g. 18 & 16 =
        // 16.
        int limit = pair.code;
        if (3 == limit || 1 == limit || 2 == limit)
        {
            ChatMessage message = (ChatMessage) pair.payload;
            if (!message.getWith()
                        .equals(getChatId()))
            {
                AppLogger.warn("BaseChatActivity", "not current chat ignore it");
                return;
            }
            dismissPopups();
            vipDialog = new VipLimitDialog(this, R.layout.vip_limit_dialog_layout);
            vipDialog.setmLimitCode(limit);
            vipDialog.show();
        }
        else if (7 == limit)
        {
            dismissPopups();
            vipDialog = new VipLimitDialog(this, R.layout.vip_limit_dialog_layout);
            vipDialog.setmLimitCode(limit);
            vipDialog.setmGetTokenResult((Akeychat.OpBaseResult) pair.payload);
            vipDialog.show();
        }
        else if ((limit & 0x10) == 16)
        {
            dismissPopups();
            akcloudDialog = new AkcloudHintDialog(this, R.layout.akcloud_hint_dialog_layout);
            akcloudDialog.setmLimitCode(limit);
            akcloudDialog.setmGetTokenResult((Akeychat.OpBaseResult) pair.payload);
            akcloudDialog.show();
        }
    }

    protected void markRead(ChatMessage msg)
    {
        // The in-memory status changes at once; the database update and the RECEIPTS_READ
        // broadcast for this unique id run on an io thread.
        if (null == msg)
        {
            return;
        }
        msg.setReadStatus("read");
        Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io())
                  .subscribe(new SafeObserver<Long>()
                  {
                      @Override
                      public void onNext(Long t)
                      {
                          MessageManager.getInstance()
                                        .updateReadStatus(msg.getId(), "read");
                          ArrayList<String> receiptsList = new ArrayList<>();
                          receiptsList.add(msg.getUniqueId());
                          Intent intent = new Intent();
                          intent.setAction(Constants.RECEIPTS_READ);
                          intent.putExtra("immessage.receipts.key.peer", getChatId());
                          intent.putExtra("message.prop.type.chat", chatType);
                          intent.putStringArrayListExtra("immessage.receipts.key.messages", receiptsList);
                          sendBroadcast(intent);
                      }

                      @Override
                      public void onError(Throwable e)
                      {
                          e.printStackTrace();
                      }

                      @Override
                      public void onComplete()
                      {
                      }
                  });
    }

    @SuppressLint("CheckResult")
    public void onEventMainThread(SingletonText eventText)
    {
        // Hides the banner while connected; offline in the background nothing is shown.
        boolean connected = ConnectionManager.Companion.getInstance()
                                                            .isEffective();
        if (null != eventText)
        {
            AppLogger.info("BaseChatActivity", "check event-base-chat src:" + eventText.value + ",eff:" + connected);
        }

        if (connected)
        {
            errorNetView.setVisibility(View.GONE);
        }
        else
        {
            if (AKApplication.inBackground)
            {
                AppLogger.warn("BaseChatActivity", "app run bg do not display error net hint-in-base");
                return;
            }

            // 延迟再确认一次网络状态，避免短暂断网时闪现提示
            Observable.timer(3000L, TimeUnit.MILLISECONDS, Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(aLong ->
                                 {
                                     // After 3 s the connection is checked again; the banner
                                     // appears only if still offline and in the foreground.
                                     AppLogger.info("BaseChatActivity", "check current thread:" + Thread.currentThread()
                                                                                                         .getName());
                                     if (ConnectionManager.Companion.getInstance()
                                                                         .isEffective())
                                     {
                                         AppLogger.warn("BaseChatActivity", "we delay it and it's good");
                                         errorNetView.setVisibility(View.GONE);
                                     }
                                     else if (!AKApplication.inBackground)
                                     {
                                         errorNetView.setVisibility(View.VISIBLE);
                                     }
                                     else
                                     {
                                         AppLogger.warn("BaseChatActivity", "run bg do not display it");
                                     }
                                 });
        }
    }

    public void initTopic()
    {
        // A topic id in the intent puts the screen in topic mode.
        String topicId = getIntent().getStringExtra("topic");
        if (!TextUtils.isEmpty(topicId))
        {
            topic = MessageManager.getInstance()
                                  .getTopic(topicId, getChatId());
            chatPresenter.setTopic(topic);
        }
        observeTopicInput();
        // Tapping a suggested topic fills the input and moves the cursor to its end.
        faceLayout.setTopicClickListener(v ->
                                         {
                                             Object o = v.getTag();
                                             if (o instanceof Topic)
                                             {
                                                 Topic clickedTopic = (Topic) o;
                                                 chatInput.setText(clickedTopic.text);
                                                 chatInput.setSelection(clickedTopic.text.length());
                                             }
                                         });
        // Topic mode shows the topic as title, hides the header controls and input panel, and
        // turns the attach button into the export menu.
        if (topic != null)
        {
            ((TextView) findViewById(R.id.title_back_btn)).setText(topic.text);
            attachManageImg.setVisibility(View.VISIBLE);
            if (null != moreBtn)
            {
                moreBtn.setVisibility(View.GONE);
            }
            if (null != attentionBtn)
            {
                attentionBtn.setVisibility(View.GONE);
            }

            userInfoIcon.setVisibility(View.GONE);
            userNameView.setVisibility(View.GONE);
            attachManageImg.setImageResource(R.drawable.ic_other_op);
            attachManageImg.setOnClickListener(v -> showTopicPopup());
            faceLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    protected void observeTopicInput()
    {
        // throttleLast keeps the latest text per 300 ms window, so the lookup runs at most once
        // per window on RxJava's computation scheduler; results arrive on the main thread.
        Observable topicOb = RxTextView.textChanges(chatInput)
                                       .throttleLast(300L, TimeUnit.MILLISECONDS)
                                       .map(charSequence -> MessageManager.getInstance()
                                                                          .getTopicList(charSequence.toString()))
                                       .observeOn(AndroidSchedulers.mainThread());
        faceLayout.addTopicObserver(topicOb);
    }

    private void showTopicPopup()
    {
        // Reuses the base activity's popup if there is one; otherwise builds a focusable
        // full-width popup as tall as the screen minus the status bar.
        PopupWindow window = getIBaseActivity().getPopupWindow();
        if (window == null)
        {
            int height = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View view = getLayoutInflater().inflate(R.layout.popup_topic, null);
            window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            getIBaseActivity().initPopup(view, window);
            window.setTouchable(true);
            window.setOutsideTouchable(true);
            window.setBackgroundDrawable(new BitmapDrawable(getResources()));
            Button export = (Button) view.findViewById(R.id.btn_export_topic);
            ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(v -> getIBaseActivity().dismissPopup());
            view.setOnClickListener(v -> getIBaseActivity().dismissPopup());
            // Export closes the popup, then asks the presenter to export.
            export.setOnClickListener(v ->
                                      {
                                          getIBaseActivity().dismissPopup();
                                          chatPresenter.exportTopic();
                                      });
        }
        window.setAnimationStyle(0);
        window.showAsDropDown(attachManageImg, 0, -attachManageImg.getHeight());
    }

    public void onEventMainThread(IdListEvent pair)
    {
        // groupName carries a session id here; only events for this chat's session are applied.
        if (null == pair.memberIds)
        {
            return;
        }
        String sesId = pair.groupName;
        if (TextUtils.isEmpty(sesId))
        {
            return;
        }
        SessionInfo aks = SessionManager.getInstance()
                                        .getAKSessionBySessionId(sesId);
        if (null == aks)
        {
            AppLogger.warn("BaseChatActivity", "aks is null do not continue");
            return;
        }
        if (!aks.getWith()
                .equals(getChatId()))
        {
            AppLogger.warn("BaseChatActivity", "different with");
            return;
        }

        // Each sequence number leaves the list; a quoted message with the same number also clears
        // the reply bar.
        for (Long seqNo : pair.memberIds)
        {
            long s = seqNo;
            chatPresenter.removeMessage(s);
            if (replyView.getTag() != null && s == ((ChatMessage) replyView.getTag()).getmSeqNO())
            {
                replyView.setTag(null);
                replyView.setVisibility(View.GONE);
            }
        }
    }

    //===================eventbus相关结束========================

    private void refreshMultiSelectBar()
    {
        // The views are found once, on the first call; in a chat with oneself the fourth action
        // becomes classify move.
        User meUser = UserManager.getInstance()
                                 .getUserMe();
        if (multiSelectBar == null)
        {
            multiSelectBar = findViewById(R.id.rl_select);
            multiOpLayout = findViewById(R.id.ll_multi_op_layout);
            selectCountView = (TextView) findViewById(R.id.tv_select);
            cancelSelectView = (TextView) findViewById(R.id.tv_cancel);
            multiDeleteView = (TextView) findViewById(R.id.tv_multi_delete);
            multiCollectView = (TextView) findViewById(R.id.tv_multi_collect);
            multiTransmitView = (TextView) findViewById(R.id.tv_multi_transmit);
            multiOtherView = (TextView) findViewById(R.id.tv_multi_other_op);
            if (null != meUser && meUser.getJID()
                                        .equals(getChatId()))
            {
                multiOtherView.setText(R.string.miyun_classify_move);
            }
            cancelSelectView.setOnClickListener(v -> exitSelectMode());
            multiDeleteView.setOnClickListener(v -> confirmMultiDelete(messageAdapter.getSelectedCount()));
            multiCollectView.setOnClickListener(v -> confirmMultiCollect(messageAdapter.getSelectedCount()));
            multiTransmitView.setOnClickListener(v -> confirmMultiTransmit(messageAdapter.getSelectedCount()));
            multiOtherView.setOnClickListener(view ->
                                              {
                                                  if (null != meUser && meUser.getJID()
                                                                              .equals(getChatId()))
                                                  {
                                                      queryMiyunClassify();
                                                  }
                                                  else
                                                  {
                                                      confirmMultiRemoteDestroy(messageAdapter.getSelectedCount());
                                                  }
                                              });
        }
        // Select mode: the select bar takes the title height, the title collapses to 0 and the
        // action bar appears; colours follow security mode.
        if (messageAdapter != null && messageAdapter.isSelectMode())
        {
            if (AKeyManager.isSecurity())
            {
                multiSelectBar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
                cancelSelectView.setBackgroundResource(R.drawable.sec_title_selector);
            }
            else
            {
                multiSelectBar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
                cancelSelectView.setBackgroundResource(R.drawable.unsec_title_selector);
            }
            ViewGroup.LayoutParams params = multiSelectBar.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.title_body_height);
            multiSelectBar.setLayoutParams(params);
            mainHead.getLayoutParams().height = 0;

            params = multiOpLayout.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.multi_select_view_height);
            multiOpLayout.setLayoutParams(params);
            multiOpLayout.setVisibility(View.VISIBLE);
            int count = messageAdapter.getSelectedCount();
            // With nothing selected every action is disabled.
            if (count == 0)
            {
                selectCountView.setText(R.string.select_nothing);
                setMultiButtonsEnabled(false, false, false, false);
            }
            else
            {
                selectCountView.setText(getString(R.string.x_selected, count));
                // The fourth action is enabled in a self chat or when the adapter allows remote
                // destroy.
                boolean otherOps = null != meUser && meUser.getJID()
                                                            .equals(getChatId());
                if (otherOps || messageAdapter.isAllowRemoteDestroy())
                {
                    otherOps = true;
                }
                setMultiButtonsEnabled(messageAdapter.isAllowDelete(), messageAdapter.isAllowCollect(), messageAdapter.isAllowTransmit(), otherOps);
            }

            faceLayout.setVisibility(View.GONE);
        }
        else
        {
            // Leaving select mode restores the title and collapses both bars; the input panel
            // returns unless a topic is open.
            if (topic == null)
            {
                faceLayout.setVisibility(View.VISIBLE);
            }
            if (multiSelectBar != null)
            {
                ViewGroup.LayoutParams params = multiSelectBar.getLayoutParams();
                params.height = 0;
                multiSelectBar.setLayoutParams(params);
            }
            if (mainHead != null)
            {
                ViewGroup.LayoutParams params = mainHead.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.title_body_height);
                mainHead.setLayoutParams(params);
            }
            if (multiOpLayout != null)
            {
                ViewGroup.LayoutParams params = multiOpLayout.getLayoutParams();
                params.height = 0;
                multiOpLayout.setLayoutParams(params);
            }
        }
    }

    protected void setMultiButtonsEnabled(boolean del,
                                          boolean col,
                                          boolean trans,
                                          boolean other)
    {
        multiDeleteView.setEnabled(del);
        multiOtherView.setEnabled(other);
        multiCollectView.setEnabled(col);
        multiTransmitView.setEnabled(trans);
    }

    protected void startMultiSelect(ChatMessage message)
    {
        // Long-press entry into select mode with one message already selected.
        messageAdapter.addASelectedMsgIntoRAM(message);
        messageAdapter.enterSelectMode();
        setMessageSelectFlags(message, true);

        refreshMultiSelectBar();
    }

    private void setMessageSelectFlags(ChatMessage message,
                                       boolean selected)
    {
        // Each selected message that a presenter check forbids for an action puts its id in that
        // action's set in the adapter; deselecting removes the id from all four.
        String id = message.getUniqueId();
        boolean canDelete = chatPresenter.beforeOpCheckDelete(message, false);
        boolean canTransmit = chatPresenter.beforeOpCheckTransmit(message, false);
        boolean canCollect = chatPresenter.beforeOpCheckCollect(message, false);
        User meUser = UserManager.getInstance()
                                 .getUserMe();
        boolean canRemoteDestroy;
        // In a self chat the fourth action is classify move, so remote destroy is not checked.
        if (null != meUser && meUser.getJID()
                                    .equals(getChatId()))
        {
            canRemoteDestroy = true;
        }
        else
        {
            canRemoteDestroy = chatPresenter.beforeOpCheckRemoteDestroy(message, false);
        }

        if (selected)
        {
            if (!canDelete)
            {
                messageAdapter.addDeleteProhibitedId(id);
            }
            if (!canTransmit)
            {
                messageAdapter.addTransmitProhibitedId(id);
            }
            if (!canCollect)
            {
                messageAdapter.addCollectProhibitedId(id);
            }
            if (!canRemoteDestroy)
            {
                messageAdapter.addRemoteDestroyProhibitedId(id);
            }
        }
        else
        {
            messageAdapter.removeDeleteProhibitedId(id);
            messageAdapter.removeCollectProhibitedId(id);
            messageAdapter.removeTransmitProhibitedId(id);
            messageAdapter.removeRemoteDestroyProhibitedId(id);
        }
    }

    protected void exitSelectMode()
    {
        // Clears selection mode in the adapter, then redraws the bars.
        messageAdapter.exitSelectMode();
        refreshMultiSelectBar();
    }

    protected void confirmMultiDelete(int count)
    {
        // Confirms with the count, then deletes the selection.
        getIBaseActivity().showAlertDialog(getString(R.string.ensure_do_multi_delete, count), v ->
        {
            getIBaseActivity().dismissAlertDialog();

            List<ChatMessage> selectedMessage = messageAdapter.getSelectedMessage();
            if (selectedMessage == null)
            {
                AppLogger.warn("BaseChatActivity", "nothing selected messages");
                return;
            }

            String jid = getChatId();
            SessionInfo aks = SessionManager.getInstance()
                                            .getAKSession(jid);
            String sessionId;
            // Without a stored session, an id is generated for the server call.
            if (aks == null || TextUtils.isEmpty(aks.getSessionId()))
            {
                sessionId = SessionManager.getInstance()
                                          .generateSessionID(jid);
            }
            else
            {
                sessionId = aks.getSessionId();
            }
            String playingId = messageAdapter.getClickAudioMessageId();
            List<Long> messageIds = new ArrayList<>();
            ArrayList<String> msgUids = new ArrayList<>();
            for (ChatMessage msg : selectedMessage)
            {
                if (null == msg)
                {
                    continue;
                }
                String msgUid = msg.getUniqueId();
                // Deleting the playing voice message stops it first.
                if (msgUid.equals(playingId))
                {
                    stopPlayAudio();
                }
                // 有服务器序号的消息交由服务器删除
                if (msg.getmSeqNO() > 0L)
                {
                    // Messages with a sequence number above 0 stay in the list here and their
                    // numbers go to the server; e.g. A with 0 and B with 57 removes A locally and
                    // sends [57].
                    messageIds.add(msg.getmSeqNO());
                    continue;
                }
                msgUids.add(msgUid);
                chatPresenter.removeMessage(msg);
            }
            // Local deletes run as one batch, then the server call, then select mode ends.
            MessageManager.getInstance()
                          .batchDeleteMessageByUniqueIdAsync(msgUids);
            deleteMessagesOnServer(sessionId, messageIds);
            exitSelectMode();
        });
    }

    protected void confirmMultiCollect(int count)
    {
        getIBaseActivity().showAlertDialog(getString(R.string.ensure_do_multi_collect, count), src ->
        {
            // The selection is read before exitSelectMode; reply references are stripped from each
            // message before it goes to the cloud.
            List<ChatMessage> selectedMessage = messageAdapter.getSelectedMessage();
            if (selectedMessage == null)
            {
                AppLogger.warn("BaseChatActivity", "illegal state");
                return;
            }
            exitSelectMode();
            getIBaseActivity().dismissAlertDialog();

            for (ChatMessage msg : selectedMessage)
            {
                clearRefInfo(msg);
                AkeyChatUtils.transmitToAKCloud(msg, null);
            }
        });
    }

    protected void confirmMultiTransmit(int count)
    {
        getIBaseActivity().showAlertDialog(getString(R.string.ensure_do_multi_transmit, count), v ->
        {
            // The selection replaces the waiting-transmit list, which maybeTransformMessage reads
            // in the chat chosen next.
            List<ChatMessage> selectedMessage = messageAdapter.getSelectedMessage();
            if (selectedMessage == null)
            {
                AppLogger.warn("BaseChatActivity", "illegal state");
                return;
            }
            exitSelectMode();
            getIBaseActivity().dismissAlertDialog();

            MessageManager.getInstance()
                          .clearWaitingTransmitList();
            MessageManager.getInstance()
                          .setWaitingForTransmit(selectedMessage);
            AkeyChatUtils.toRecentChatListForTransmit(getIBaseActivity());
        });
    }

    protected void confirmMultiRemoteDestroy(int count)
    {
        getIBaseActivity().showAlertDialog(getString(R.string.ensure_do_multi_remote_destroy, count), v ->
        {
            // The selection is read before select mode ends.
            List<ChatMessage> selectedMessage = messageAdapter.getSelectedMessage();
            if (selectedMessage == null)
            {
                AppLogger.warn("BaseChatActivity", "illegal state");
                return;
            }
            exitSelectMode();
            getIBaseActivity().dismissAlertDialog();

            // Remote destroy of the selection is delivered to the main thread, one message at a time.
            Observable.just(selectedMessage)
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(new SafeObserver<List<ChatMessage>>()
                      {
                          @Override
                          public void onNext(List<ChatMessage> value)
                          {
                              for (ChatMessage msg : value)
                              {
                                  remoteDestroyMessage(msg);
                              }
                          }
                      });
        });
    }

    protected void queryMiyunClassify()
    {
        // The selection is read before select mode ends, then passed to the classifier.
        List<ChatMessage> selectedMessage = messageAdapter.getSelectedMessage();
        if (selectedMessage == null)
        {
            AppLogger.warn("BaseChatActivity", "illegal state");
            return;
        }
        exitSelectMode();
        miyunClassifier.queryMiyunClassify(selectedMessage);
    }

    /**
     ** 从服务器上删除消息
     */
    protected void deleteMessagesOnServer(String sessionId, List<Long> messageIds)
    {
        // Runs on io; any reply other than "success" shows a delete-failed toast.
        Observable.<String>create(e ->
                                  {
                                      e.onNext(MessageManager.getInstance()
                                                             .delSingleChatMsgToServer(sessionId, messageIds));
                                      e.onComplete();
                                  })
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new SafeObserver<String>()
                  {
                      @Override
                      public void onNext(String t)
                      {
                          if (!"success".equals(t))
                          {
                              EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.delete_failed));
                          }
                      }
                  });
    }

    @Override
    public String getPlayingAudioUniqueId()
    {
        if (null == messageAdapter)
        {
            return null;
        }
        return messageAdapter.getClickAudioMessageId();
    }

    public void onEventMainThread(BulkDeleteEvent pair)
    {
        // A null message list is logged and ignored.
        if (pair.messages == null)
        {
            AppLogger.warn("BaseChatActivity", "messages is null:" + getChatId());
            return;
        }
        chatPresenter.handleBulkDeleteEvent(pair);
    }

    /**
     ** 远程销毁消息
     */
    protected void remoteDestroyMessage(ChatMessage chatMessage)
    {
        // Marks the message in progress and records its id in MessageManager's in-destroy set.
        chatMessage.setStatus("on_destroy");
        String uniqueId = chatMessage.getUniqueId();
        MessageManager.addInDestroy(uniqueId);
        if ("audio".equals(chatMessage.getType()))
        {
            stopPlayAudio();
        }
        // Burn messages are hidden and removed from the list through BurnMessageEvent; others keep
        // a row with the on_destroy status.
        if ("burn_after_read".equals(chatMessage.getDestroy()))
        {
            MessageManager.getInstance()
                          .hideMessageByUniqueId(uniqueId);
            EventBus.getDefault()
                    .post(new BurnMessageEvent(chatMessage));
        }
        else
        {
            MessageManager.getInstance()
                          .updateStatusByUniqueId(uniqueId, "on_destroy");
            chatPresenter.updateOneMessage(chatMessage);
        }
        // The REMOTE_DESTROY broadcast carries the whole message.
        Intent intent = new Intent();
        intent.setAction(Constants.REMOTE_DESTROY);
        intent.putExtra("immessage.remotedestroy.key.message", chatMessage);
        sendBroadcast(intent);
    }

    @Override
    public void updateSendProgress(int idx,
                                   ChatMessage message,
                                   String progress)
    {
        messageAdapter.updateItemWhenSendingFile(idx, message, progress);
    }

    public void onEventMainThread(AttachProgressEvent pair)
    {
        chatPresenter.handleAttachSendProgressEvent(pair);
    }

    protected Bitmap getPlaceHolderBitmap(int resId)
    {
        // Returns the avatar manager's placeholder for this context.
        return AvatarImageManager.getInstance()
                                 .getPlaceHolderImg(this);
    }

    /**
     ** 展现要回复的消息内容
     */
    protected void showReplyBar(ChatMessage replyMsg,
                                String displayName)
    {
        // The bar shows a preview by type and keeps the message as its tag, which sendAudio,
        // sendCard and the clearing paths read.
        replyView.setVisibility(View.VISIBLE);
        String type = replyMsg.getType();
        // Images and videos load a thumbnail; files show the name and icon; other types show a
        // fixed label or the emoji-rendered text.
        if ("image".equals(type) || "video".equals(type))
        {
            replyPicView.setVisibility(View.VISIBLE);
            replyPicView.setImageBitmap(null);
            AkeyChatUtils.loadBitmap(replyMsg, replyPicView, getPlaceHolderBitmap(R.drawable.pictures_no), true, null);
            if (replyMsg.getType()
                        .equals("image"))
            {
                replyContentView.setText(getResources().getString(R.string.ref_get_a_picture));
            }
            else if (replyMsg.getType()
                             .equals("video"))
            {
                replyContentView.setText(getResources().getString(R.string.ref_get_a_video));
            }
        }
        else if ("file".equals(type))
        {
            replyPicView.setVisibility(View.VISIBLE);
            Attachment attachment = replyMsg.getAttachment();
            replyContentView.setText(attachment.getFilename());
            AvatarImageManager.getInstance()
                              .refreshFileIcon(replyMsg, replyPicView, false);
        }
        else
        {
            replyPicView.setVisibility(View.GONE);
            if ("audio".equals(type))
            {
                replyContentView.setText(getResources().getString(R.string.ref_get_a_voice));
            }
            else if ("card".equals(type))
            {
                replyContentView.setText(getResources().getString(R.string.ref_get_a_card));
            }
            else if ("muc_vote".equals(type))
            {
                replyContentView.setText(getResources().getString(R.string.ref_get_a_vote));
            }
            else
            {
                SpannableString expressionString = EmojiUtils.getExpressionString(context, replyMsg.getContent(), 40);
                replyContentView.setText(expressionString);
            }
        }
        replyView.setTag(replyMsg);
        replyNameView.setText(displayName);
    }

    @Override
    public void afterRemoveMessage(ChatMessage chatMessage)
    {
        // Removing an audio message clears the playing marker.
        if (chatMessage == null)
        {
            AppLogger.warn("BaseChatActivity", "msg is null do nothing");
            return;
        }
        if ("audio".equals(chatMessage.getType()))
        {
            messageAdapter.setmClickAudioMessageId("");
        }
    }

    public void onEventMainThread(ClearAllMessagesIncludeAKCloud ignore)
    {
        // Clearing all messages closes the chat.
        finish();
    }

    /**
     * Builds the subclass layout; called from initChatView.
     */
    protected abstract void initChatLayout();

    /**
     * Decides whether the attention toggle appears in a message's menu.
     */
    protected abstract boolean canRecall(ChatMessage msg);

    /**
     * Decides whether remote destroy stays in group message menus.
     */
    protected abstract boolean canDeleteInGroup();

    /**
     * Id of the conversation, used for storage paths, sessions and matching incoming events.
     */
    protected abstract String getChatId();

    /**
     * Peer name, used when reopening channels, sending files and building menus.
     */
    protected abstract String getPeerName();

    @Override
    public void onAccuracyChanged(Sensor sensor,
                                  int accuracy)
    {
    }

    /**
     * Called when an UpdateSendStatusEvent arrives.
     */
    protected abstract void updateSendStatus();

    /**
     * Called at the end of every onResume.
     */
    protected abstract void onSessionSynced();

    /**
     * Stops the recorder off the main thread and, when asked, sends the recorded file from
     * onPostExecute on the main thread.
     */
    private class RecordStopTask extends BaseTask
    {
        private boolean send = false;

        private int length = 0;

        @Override
        protected Object doInBackground(Object[] p)
        {
            return stopRecording((String[]) p);
        }

        @Override
        protected void onPostExecute(Object p)
        {
            onRecordStopped((Void) p);
        }

        /**
         * The third argument goes into the outer useRealDuration field, not into the task.
         */
        RecordStopTask(boolean send,
                       int length,
                       boolean realDuration)
        {
            this.send = send;
            this.length = length;
            useRealDuration = realDuration;
        }

        /**
         * Waits 300 ms before stopping the meter, then returns null.
         */
        protected Void stopRecording(String... params)
        {
            try
            {
                AppLogger.debug("BaseChatActivity", "StopRecordTask start");
                Thread.sleep(300L);
                soundMeter.stop();
                AppLogger.debug("BaseChatActivity", "StopRecordTask mSensor stop");
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Stops amplitude polling and resets the volume icon whether or not anything is sent.
         */
        protected void onRecordStopped(Void results)
        {
            super.onPostExecute(results);
            uiHandler.removeCallbacks(amplitudePoller);
            volumeIcon.setImageResource(R.drawable.voice_amp1);
            if (send)
            {
                try
                {
                    String filePath = FileUtils.getAudioPathByWith(getChatId()) + audioFileName;
                    File file = new File(filePath);
                    // Only an existing, non-empty file is sent; otherwise the no-permission toast
                    // appears.
                    if (file.exists() && file.length() > 0L)
                    {
                        AppLogger.debug("BaseChatActivity", "we start send voice message after record audio end," + "filename:" + filePath + ",exists");
                        voiceRecordHint.setVisibility(View.GONE);
                        recordPopup.setVisibility(View.GONE);
                        if (length < 1)
                        {
                            showVoiceTooShort();
                        }
                        else if (canSendAudio)
                        {
                            // Real duration: start 10,000 ms and now 14,600 ms gives 4 seconds.
                            if (useRealDuration)
                            {
                                length = (int) (Calendar.getInstance()
                                                        .getTimeInMillis() - recordStartTime) / 1000;
                            }
                            sendAudio(Uri.parse(filePath), length, burnMode, true, attentionMode);
                            // Sending consumes the quoted message.
                            if (replyView != null && replyView.getTag() != null)
                            {
                                replyView.setTag(null);
                                replyView.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            AppLogger.error("BaseChatActivity", "for other excp we can't send audio message");
                        }
                    }
                    else
                    {
                        voiceRecordHint.setVisibility(View.GONE);
                        AppLogger.debug("BaseChatActivity", "we start send voice message after record audio end," + "filename:" + filePath + ",doesn't exist.");
                        showToast(getString(R.string.media_record_no_right));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the recorder on the thread pool and reacts to the result on the main thread.
     */
    protected class RecordStartTask extends BaseTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return startRecording((String[]) params);
        }

        @Override
        protected void onPostExecute(Object results)
        {
            onRecordStarted((Integer) results);
        }

        /**
         * Creates the chat's audio directory and starts recording there; the meter's return code
         * is handed on.
         */
        protected Integer startRecording(String... params)
        {
            String baseDir = FileUtils.getAudioPathByWith(getChatId());
            FileUtils.createDir(new File(baseDir));
            String filePath = baseDir + params[0];
            return soundMeter.start(filePath);
        }

        protected void onRecordStarted(Integer result)
        {
            super.onPostExecute(result);
            // Results count only if the meter is recording and the press still holds state 2;
            // otherwise the finger lifted first and the meter is stopped.
            if (soundMeter.isRecordStarting()
                && recordState == 2)
            {
                // 0 shows the recording UI and starts amplitude polling 300 ms later; 1, 4 and
                // other codes show their toasts and set canSendAudio to false.
                if (result.intValue() == 0)
                {
                    AppLogger.debug("BaseChatActivity", "START RECORDING");
                    voiceRecordBtn.setImageResource(R.drawable.new_start_audio_record_pressed);
                    voiceTooShortHint.setVisibility(View.GONE);
                    recordPopup.setVisibility(View.VISIBLE);
                    voiceRecordHint.setVisibility(View.VISIBLE);
                    recordIcon.setVisibility(View.VISIBLE);
                    cancelRecordLayout.setVisibility(View.GONE);
                    uiHandler.postDelayed(amplitudePoller, 300L);
                }
                else if (result.intValue() == 1)
                {
                    canSendAudio = false;
                    showToast(getString(R.string.permission_denied_in_media_record));
                }
                else if (result.intValue() == 4)
                {
                    canSendAudio = false;
                    showToast(getString(R.string.media_record_busy));
                }
                else
                {
                    canSendAudio = false;
                    showToast(getString(R.string.media_record_err_unknow));
                    AppLogger.debug("BaseChatActivity", "media recorder encounter other excp,result:" + result);
                }
            }
            else
            {
                AppLogger.debug("BaseChatActivity", "TOUCH UP BEFORE START RECORDING, DO NOTHING.");
                soundMeter.stop();
            }
        }
    }

    /**
     * Decides, 500 ms after a press, whether that press became a long press.
     */
    class LongPressRunnable implements Runnable
    {
        private long pressTime;

        LongPressRunnable(long time)
        {
            pressTime = time;
        }

        @Override
        public void run()
        {
            // A matching press time proves this is the current press; e.g. press at 1000 ms,
            // release at 1200, press at 1300: the runnable from 1000 fires at 1500, sees 1300 and
            // does nothing.
            if (touchPressed && pressStartTime == pressTime)
            {
                AppLogger.debug("BaseChatActivity", "long touch. start recording");
                try
                {
                    // An active VoIP call blocks recording with a toast; an exception from that
                    // check is printed and recording goes on.
                    if (VoIpManager.getInstance()
                                   .getmCurrentCall() != null)
                    {
                        Toast.makeText(BaseChatActivity.this.getContext(),
                                       BaseChatActivity.this.getResources()
                                                            .getString(R.string.isusing_mediarecode),
                                       Toast.LENGTH_SHORT)
                             .show();
                        return;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Start time and file name are set and recordState moves to 2 before the async
                // start, so a release can be judged against them.
                recordStartTime = Calendar.getInstance()
                                          .getTimeInMillis();
                audioFileName = FileUtils.genCaptureAudioName();
                recordState = 2;
                startRecord(audioFileName);
            }
            else
            {
                AppLogger.debug("BaseChatActivity", "short touch. do nothing.");
            }
        }
    }
}
