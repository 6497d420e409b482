/*
 * Runs a temporary one-to-one chat whose messages are all deleted when the user closes it, and
 * which expires messages on a countdown the two sides agree on. onCreate builds the views and
 * click handlers, registers a receiver for timer changes from the peer, and binds the core
 * service. The bound service is used only to announce a new timer or a destroyed chat. On each
 * resume, refreshMessagePool reloads every message from UnStableManager into the shared items list
 * and refreshes the unread badge and header colours. A timer chosen in the wheel dialog or
 * received by broadcast ends in setUnstableKey, which restarts the manager's countdown.
 */
package ak.im.ui.activity;

import ak.aidl.ICoreService;
import ak.application.AKApplication;
import app.util.StringUtils;
import ak.event.ChatMessageCarrier;
import ak.event.ClearAllMessagesIncludeAKCloud;
import ak.event.TextBox;
import app.AppContext;
import app.Constants;
import app.R;
import ak.im.listener.MessageClickListener;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.ProgressValue;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.task.AudioDownloadTask;
import app.im.ui.view.ChatUtilGridView;
import app.im.ui.view.FaceRelativeLayout;
import app.im.ui.view.MessageListAdapter;
import app.im.ui.view.PullDownList;
import app.im.ui.view.WheelDialog;
import ak.im.ui.wheelview.AbstractWheelAdapter;
import ak.im.ui.wheelview.WheelView;
import app.chat.utils.ActivityLock;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.SoundMeter;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.view.AKAlertDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDiskIOException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;
import org.pjsip.pjsua2.app.VoIpManager;

public class NewUnStableChatActivity extends AChatActivity {


    /**
     * Unlocked in initView and locked again in onStop, so the keyguard hold lasts only while the
     * activity is visible.
     */
    private ActivityLock keyguard;
    /**
     * Captured before opening a burn message and in onStop, so the scroll position is known when
     * the user returns.
     */
    private int firstVisiblePosition;
	/**
	 * Set each time the timer dialog opens; the positive button reads its current item as the
	 * chosen timer.
	 */
	private WheelView wheelView;
	

	/**
	 * Starts as the 15-second label and is later cut down to the number the user picked.
	 */
	private String selectedTimeText = null;
	/**
	 * Holds the eight timer labels in wheel order, with the off label last; TimeSetReceiver
	 * searches it to map a received value to an index.
	 */
	private ArrayList<String> secondsList;

	/**
	 * Holds the seconds most recently passed to the manager by setUnstableKey; it falls back to 15
	 * when parsing fails and is reset to zero in onDestroy.
	 */
	private int timerSeconds = 0;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private TimeSetReceiver timeSetReceiver;

	private ImageView onlineImage;


	/**
	 * Defaults to index 4, the fifth entry of secondsList, which is the 15-second label that
	 * initView shows when no timer is set.
	 */
	private int selectedIndex = 4;
	private InputMethodManager inputMethodManager;


	private AKAlertDialog waitDialog = null;
	/**
	 * The handler for ChatMessageCarrier closes waitDialog only when the carried message id equals
	 * this value.
	 */
	private String pendingMessageId = null;
	/**
	 * Stays false between dialog confirmations, because the positive button resets it right after
	 * reading it.
	 */
	private boolean configMatched = false;
	private TextView unreadCountText;
	/**
	 * Static, so every instance of this activity shares the last badge count.
	 */
	private static int unreadCount;



    /**
     * Asks for confirmation before the chat is wiped. Only the positive button goes on to
     * destroyUnstableChat; both buttons close the dialog.
     */
    private void showDestroyConfirmDialog(){
        getIBaseActivity().showAlertDialog(getString(R.string.des_unstablechat_confim),(view)->{
            getIBaseActivity().dismissAlertDialog();
            destroyUnstableChat();
        },(view)->getIBaseActivity().dismissAlertDialog());
    }

    /**
     * Marks the session over and deletes the stored messages before finishing. The service is told
     * only if the binding is live, so an unbound activity still clears its local data.
     */
    private void destroyUnstableChat(){
        UnStableManager.getIntance().setIsOver(true);
        UnStableManager.getIntance().deleteAllUnstableMessage();
        // finish() only schedules the activity's end, so the service call below still runs in this
        // same call.
        this.finish();
        if (coreService!= null &&coreServiceBound){
            try {
                // The chat id is read after the messages are deleted; the call passes the
                // manager's active id as it stands at that moment.
                coreService.unstablechat_destroy(UserManager.getInstance().getUserMe().getJID(),user.getJID(),UnStableManager.getIntance().getmActiveUnstableChatID());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * The order matters here: views and listeners exist before the countdown starts and before the
	 * service binding can deliver a connection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and recents thumbnails in every build except debug
		// builds.
		if (!AKApplication.isAppDebug()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_unstable);
		initView();
		moreBtn.setVisibility(View.VISIBLE);

		// Starts the manager's message countdown with this activity's media player as soon as the
		// screen opens.
		UnStableManager.getIntance().startmCheckTime(mMediaPlayer);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.NEWS_TABLE_CHAT_TIMER_SET);

		this.timeSetReceiver = new TimeSetReceiver();
		// Delivers the peer's timer changes to TimeSetReceiver for as long as the activity lives.
		this.registerReceiver(this.timeSetReceiver, intentFilter);


		Intent coreIntent = new Intent();
		coreIntent.setClass(context, AKCoreService.class);
		coreIntent.setPackage(this.getPackageName());

		// BIND_AUTO_CREATE starts the service if needed. coreService stays null until
		// onServiceConnected runs, and both service calls in this class check for that.
		bindService(coreIntent, coreServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Wires every view and every adapter click handler. Field assignments such as inputLayout,
	 * hintText and timeText must happen before any listener that reads them can fire.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initView(){
		// Keeps the base class from overwriting the title, which this screen lays out itself.
		doNotRefreshTitle = true;
		// Both branches call unlock; the keyguard object is fetched only the first time.
		if (keyguard == null){
		 keyguard = ActivityLock.getKeyguardManager(this);
		keyguard.unlock();
		}else {
			keyguard.unlock();
		}
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The proximity sensor is registered in onResume and unregistered in onPause.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		onlineImage = findViewById(R.id.aukey_online_img);
		// Without plain-mode support the security icon is hidden but still wired up below.
		if (!AppConfigManager.getInstance().isSupportPlainMode())
			onlineImage.setVisibility(View.INVISIBLE);

		// Badge that shows the unread count; it is updated by the TextBox event handler.
		unreadCountText = (TextView)findViewById(R.id.message_paopao_txt4unstable);
		refreshAKeyIcon(onlineImage);
		onlineImage.setOnClickListener((view)-> toggleSecurityMode());
		moreBtn = (ImageView) findViewById(R.id.timer_set);

		inputLayout = (RelativeLayout) findViewById(R.id.timer_set_layout);
		hintText = (TextView) findViewById(R.id.timer_show_text);
		timeText = (TextView) findViewById(R.id.timer_set_text);
		// Builds the header hint from the manager's stored timer. A null value means no timer has
		// been stored yet, and the 15-second default is shown. The value "0" means off, and
		// timeText is hidden. Any other value is shown as the number followed by the set-flag
		// suffix.
		if(UnStableManager.getIntance().getmCurrSetTime() == null){
			hintText.setText(getResources().getText(R.string.time_select_time_set)+ getString(R.string.settime_unstablechat_15seconds));
		}else {
			if ("0".equals(UnStableManager.getIntance().getmCurrSetTime())){

				hintText.setText(getResources().getText(R.string.time_select_time_set)+ getContext().getResources().getString(R.string.settime_unstablechat_off));
				timeText.setVisibility(View.GONE);

			}else {

				String setFlag = getString(R.string.settime_unstablechat_setflag);

				hintText.setText(getResources().getText(R.string.time_select_time_set) + UnStableManager.getIntance().getmCurrSetTime() + setFlag);

				timeText.setText(UnStableManager.getIntance().getmCurrSetTime() + setFlag);
			}

		}


		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					showTimerSelectDialog(v);
			}
		});


		// Default selection text, matching selectedIndex 4.
		selectedTimeText = getContext().getResources().getString(R.string.settime_unstablechat_15seconds);


		// The order of these labels fixes the wheel indexes that UnStableManager's current_select
		// and selectedIndex refer to.
		secondsList = new ArrayList<String>();
		secondsList.add(getString(R.string.settime_unstablechat_1seconds));
		secondsList.add(getString(R.string.settime_unstablechat_2seconds));
		secondsList.add(getString(R.string.settime_unstablechat_5seconds));
		secondsList.add(getString(R.string.settime_unstablechat_10seconds));
		secondsList.add(getString(R.string.settime_unstablechat_15seconds));
		secondsList.add(getString(R.string.settime_unstablechat_30seconds));
		secondsList.add(getString(R.string.settime_unstablechat_60seconds));
		secondsList.add(getString(R.string.settime_unstablechat_off));
		cancelLayout = (LinearLayout) findViewById(R.id.del_re);
		recordingView = findViewById(R.id.rcChat_popup);
		voiceLayout = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
		tipView = findViewById(R.id.voice_rcd_hint_tooshort);
		mSoundMeter = new SoundMeter();
		faceLayout = (FaceRelativeLayout) findViewById(R.id.chat_input_layout);
		faceLayout.setActivityContext(this);

        // A LinearLayoutManager must be attached before the adapter, or the list cannot lay out
        // rows.
        messageList = (PullDownList)findViewById(R.id.chat_list);
		messageList.setLayoutManager(new LinearLayoutManager(this));
		clearMessageList(); // the list exists before the adapter, which renders this instance
		// The adapter receives the items list itself, so refreshChatMessageList refills that same
		// list in place and then notifies the adapter.
		chatAdapter = new MessageListAdapter(getIBaseActivity(), items,"unstable",user,messageList);

		voiceIcon = (ImageView) findViewById(R.id.img1);
		cancelIcon = (ImageView) findViewById(R.id.sc_img1);
		amplitudeIcon = (ImageView) findViewById(R.id.volume);


		messageList.setAdapter(chatAdapter);
		// Only messages whose status is exactly "error" offer a resend; taps on other statuses do
		// nothing.
		chatAdapter.setSentFailedClickListener(new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
				ChatMessage message = (ChatMessage)v.getTag();
				if (message.getStatus().equals("error")){
					confirmResend(message);
				}
			}
		});
		// A received file that is not yet downloaded starts a download. A file that is already
		// downloading is left alone. A downloaded received file, or any sent file, is opened.
		chatAdapter.setFileClickListener(new MessageClickListener(this){
			@Override
			public void onClick(View v) {
				ChatMessage message = (ChatMessage)v.getTag();
				if ("recv_message".equals(message.getDir())
						&&!message.msgRecvFileisDownloaded()){
					// The download manager's isDownloading check keeps repeated taps from queueing
					// the same uniqueId twice.
					if (!DownloadFileManager.getInstance().isDownloading(message.getUniqueId())){
						AppLogger.i("NewUnStableChatActivity","not isDownloading");
						DownloadFileManager.getInstance().addDownloadFileRunnable(message,message.getUniqueId(),NewUnStableChatActivity.this);
						// Starting a download counts as reading the file, so the in-memory message
						// and the stored read status are both set to "read".
						message.setReadStatus("read");
						UnStableManager.getIntance().updateReadStatusByUniqueID(message.getUniqueId(),"read");
						updateMessageView(message);
                        // A read receipt for one message: the peer JID, the chat type "unstable"
                        // and a one-element id list go out in a RECEIPTS_READ broadcast.
                        ArrayList<String> msgIds = new ArrayList<>();
                        msgIds.add(message.getUniqueId());
                        Intent intent = new Intent();
                        intent.setAction(Constants.RECEIPTS_READ);
                        intent.putExtra("immessage.receipts.key.peer", user.getJID());
                        intent.putExtra("message.prop.type.chat", "unstable");
                        intent.putStringArrayListExtra("immessage.receipts.key.messages", msgIds);
                        sendBroadcast(intent);
                        msgIds.clear();
                        // Posts a TextBox event so the unread badge is recounted.
                        updateUnreadState();

					}

				}
				else if("recv_message".equals(message.getDir()) && message.msgRecvFileisDownloaded()){
					openFileMessage(message);
				}
				else if("send_message".equals(message.getDir())){

					openFileMessage(message);
				}

			}
		});

		// Plays a received voice clip. A missing or empty local file starts an async download and
		// returns. The clip is marked read and a receipt is sent only while its stored status is
		// still "unread".
		chatAdapter.setLeftAudioClickListener(new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
				ChatMessage message = (ChatMessage)v.getTag();
				Attachment attachment = message.getAttachment();
				if (attachment == null){
					return;
				}
				String audioSrc = attachment.getSrcUri();
				// Returning here means the clip needs a second tap after the download finishes
				// before it plays.
				if (StringUtils2.isEmptyString(audioSrc) || !FileUtils.isFileExist(audioSrc)) {
					AudioDownloadTask.downloadAudio(context, message);
					Log.e("NewUnStableChatActivity","onClick: DOWN LOAD AUDIO ASYNC...");
					return;
				}
				if ("unread".equals(UnStableManager.getIntance().getReadStatusByUniqueID(message.getUniqueId())))
				{
					message.setReadStatus("read");
					UnStableManager.getIntance().updateReadStatusByUniqueID(message.getUniqueId(),"read");
                    ArrayList<String> msgIds = new ArrayList<>();
                    msgIds.add(message.getUniqueId());
                    Intent intent = new Intent();
                    intent.setAction(Constants.RECEIPTS_READ);
                    intent.putExtra("immessage.receipts.key.peer", user.getJID());
                    intent.putExtra("message.prop.type.chat", "unstable");
                    intent.putStringArrayListExtra("immessage.receipts.key.messages", msgIds);
                    sendBroadcast(intent);
                    msgIds.clear();
                    updateUnreadState();
				}


				// playingAudio is true only when the message carries a non-empty AKey type; it is
				// cleared again in resetAudioState.
				playingAudio = (message.getAKeyType()!= null  && !message.getAKeyType().isEmpty());
				// volCalling is true while a clip is playing. A tap then stops playback, and tapping
				// the same clip again acts as a stop without restarting it.
				if (volCalling) {
					AppLogger.i("NewUnStableChatActivity","stop the received playing audio");
					stopAudioPlayback();
					if (audioSrc.equals(tempText))
						return;
				}
				// tempText remembers the last clip started, which drives the stop-on-same-clip
				// check above.
				playAudio(audioSrc,message);
				tempText = audioSrc;
			}
		});
		// Same playback flow for sent clips, except that no read status or receipt is handled,
		// since the message is this user's own.
		chatAdapter.setRightAudioClickListener(new MessageClickListener(this){
			@Override
			public void onClick(View v) {
				ChatMessage message = (ChatMessage)v.getTag();
				Attachment attachment = message.getAttachment();
				if (attachment == null){
					return;
				}
				String audioSrc = attachment.getSrcUri();
				if (StringUtils2.isEmptyString(audioSrc) || !FileUtils.isFileExist(audioSrc)) {
					AudioDownloadTask.downloadAudio(context, message);
					Log.e("NewUnStableChatActivity","onClick: DOWN LOAD AUDIO ASYNC...");
					return;
				}


				playingAudio = (message.getAKeyType()!= null  && !message.getAKeyType().isEmpty());
				if (volCalling) {
					AppLogger.i("NewUnStableChatActivity","stop the sent playing audio");
					stopAudioPlayback();
					if (audioSrc.equals(tempText))
						return;
				}
				playAudio(audioSrc,message);
				tempText = audioSrc;
			}
		});
		// A "never_burn" image opens the gallery preview, which gets the ids of every image in the
		// chat plus the tapped message. Any other image opens a single-image preview through the
		// temporary message store.
		chatAdapter.setImageClickListener(new MessageClickListener(this) {
			@Override
			public void onClick(View v) {
                ChatMessage message = (ChatMessage)v.getTag();
                if ("never_burn".equals(message.getDestroy())){
                    Intent intent = new Intent();
                    List<String> messages = new ArrayList<>();
                    List<ChatMessage> msgLst = getAllImageMessage();
                    for (ChatMessage msg :
                            msgLst) {
                        messages.add(msg.getUniqueId());
                    }
                    // The cast assumes the list is an ArrayList, which holds because it was
                    // created as one just above.
                    intent.putStringArrayListExtra("message.im.key", (ArrayList<String>) messages);
                    intent.putExtra("message.im.key.count", message);
                    intent.putExtra("unstable_chat", true);
                    intent.setClass(context, ChatImagePreviewActivity.class);
                    AkeyChatUtils.startActivityWithoutAnimation(NewUnStableChatActivity.this, intent);
                }else {
                    Intent intent = new Intent();
                    // The preview screen looks the message up by uniqueId, so it is placed in the
                    // temporary store first.
                    MessageManager.addOneMsgIntoTmp(message);
                    intent.putExtra("message.im.key", message.getUniqueId());
                    intent.putExtra("start_mode_key", true);
                    intent.setClass(context, ImagePreviewActivity.class);
                    NewUnStableChatActivity.this.startActivity(intent);
                }

			}
		});


		// Marks an unread video as read, sends its receipt, and then always opens the video
		// preview.
		chatAdapter.setVideoClickListener(new MessageClickListener(this){
			@Override
			public void onClick(View v) {
				ChatMessage message = (ChatMessage) v.getTag();
				// A row without a tagged message is logged and ignored.
				if(message == null){

					AppLogger.w("NewUnStableChatActivity","check your code message should be null but null");
					return;
				}
				if ("unread".equals(UnStableManager.getIntance().getReadStatusByUniqueID(message.getUniqueId())))
				{
					message.setReadStatus("read");
					UnStableManager.getIntance().updateReadStatusByUniqueID(message.getUniqueId(),"read");
					updateMessageView(message);
                    ArrayList<String> msgIds = new ArrayList<>();
                    msgIds.add(message.getUniqueId());
                    Intent intent = new Intent();
                    intent.setAction(Constants.RECEIPTS_READ);
                    intent.putExtra("immessage.receipts.key.peer", user.getJID());
                    intent.putExtra("message.prop.type.chat", "unstable");
                    intent.putStringArrayListExtra("immessage.receipts.key.messages", msgIds);
                    sendBroadcast(intent);
					updateUnreadState();

				}
				Intent intent = new Intent();
				MessageManager.addOneMsgIntoTmp(message);
				intent.putExtra("message.im.key", message.getUniqueId());
				intent.putExtra("start_mode_key", true);
				intent.setClass(context, VideoPreviewActivity.class);
				startActivity(intent);
			}
		});

		// Opens a burn-after-reading message that this user sent. Images and videos go to their
		// preview screens; audio and all other types go to BurnMsgViewActivity. Every screen gets
		// the message through the temporary store plus its uniqueId.
		chatAdapter.setRightBurnClickListener(new MessageClickListener(this){
			@Override
			public void onClick(View v) {


				 // Saved so the list position can be restored after the viewer closes.
				 firstVisiblePosition = messageList.getFirstVisiblePosition();


				ChatMessage message = (ChatMessage) v.getTag();
				Intent intent = new Intent();
				intent.putExtra("start_mode_key", true);
				if ("image".equals(message.getType())){
					intent.setClass(context, ImagePreviewActivity.class);
					MessageManager.addOneMsgIntoTmp(message);
					intent.putExtra("message.im.key", message.getUniqueId());
				}else if (message.getType().equals("video")){

					// Only a non-empty video path is checked on disk; an empty path goes straight
					// to the preview screen.
					if (message.getAttachment().getSrcUri()!=null && message.getAttachment().getSrcUri().length() > 0) {
						File file = new File(message.getAttachment().getSrcUri());
						if (!file.exists()){
							getIBaseActivity().showToast(R.string.broken_media_video_file);
							return;
						}
					}
					intent.setClass(context, VideoPreviewActivity.class);
					MessageManager.addOneMsgIntoTmp(message);
					intent.putExtra("message.im.key", message.getUniqueId());
				}else if ("audio".equals(message.getType())){// download the burn audio first if it is missing
					Attachment attachment = message.getAttachment();
					if (attachment == null){
						Log.e("NewUnStableChatActivity", "click burn audio >> attachment=null" );
						return;
					}
					String audioPath = attachment.getSrcUri();
					// A missing audio file starts a download and stops here, so the viewer never
					// opens without the file.
					if (StringUtils2.isEmptyString(audioPath) || !FileUtils.isFileExist(audioPath)){
						Log.w("NewUnStableChatActivity","onClick: no audio file ,download");
						AudioDownloadTask.downloadAudio(context, message);
						return;
					}

					intent.setClass(context, BurnMsgViewActivity.class);
					MessageManager.addOneMsgIntoTmp(message);
					intent.putExtra("message.im.key", message.getUniqueId());
				}
				else {
					intent.setClass(context, BurnMsgViewActivity.class);
					MessageManager.addOneMsgIntoTmp(message);
					intent.putExtra("message.im.key", message.getUniqueId());
				}
				NewUnStableChatActivity.this.startActivity(intent);
			}
		});

		// Opens a burn message received from the peer. Every type other than image and video is
		// handled like audio: an empty source path starts a download and returns, but the file
		// itself is not checked on disk.
		chatAdapter.setLeftBurnClickListener(new MessageClickListener(this){
			@Override
			public void onClick(View v) {
				 firstVisiblePosition = messageList.getFirstVisiblePosition();
				ChatMessage message = (ChatMessage) v.getTag();
				Intent intent = new Intent();
				if ("image".equals(message.getType())){
					intent.setClass(context, ImagePreviewActivity.class);
					MessageManager.addOneMsgIntoTmp(message);
					intent.putExtra("message.im.key", message.getUniqueId());
				}else if (message.getType().equals("video")){
					MessageManager.addOneMsgIntoTmp(message);
					intent.setClass(context, VideoPreviewActivity.class);
					intent.putExtra("message.im.key", message.getUniqueId());
				}
				else {
					Attachment attachment = message.getAttachment();
					if (attachment == null){
						Log.e("NewUnStableChatActivity", "click burn audio >> attachment=null" );
						return;
					}
					if (StringUtils2.isEmptyString(attachment.getSrcUri())){
						AudioDownloadTask.downloadAudio(context, message);
						return;
					}
					intent.setClass(context, BurnMsgViewActivity.class);
					MessageManager.addOneMsgIntoTmp(message);
					intent.putExtra("message.im.key", message.getUniqueId());
				}

				// ignore repeated clicks within one second
				if(System.currentTimeMillis()-lastActionTime > 1000){
					lastActionTime = System.currentTimeMillis();
					NewUnStableChatActivity.this.startActivity(intent);
				}
			}
		});
		// Sets up card-message click handling, which is inherited from the base activity.
		setupCardListener();
		recordButton = (ImageView) findViewById(R.id.voice_record_img);
		// Returning false leaves the touch unconsumed, so the view's default handling still runs.
		recordButton.setOnTouchListener(((view,event) -> {
			return false;

		}));
		// Toggles the voice-record button after closing the keyboard and the face and extras
		// panels. Showing it also broadcasts a request to reposition the message list.
		findViewById(R.id.chat_voice_btn).setOnClickListener(new MessageClickListener(this){
			@Override
			public void onClick(View v) {
				getIBaseActivity().closeInput();
				faceLayout.hideFaceView();
				faceLayout.hideAddMoreView();
				if (recordButton.getVisibility() == View.VISIBLE) {
					recordButton.setVisibility(View.GONE);
				} else {
					recordButton.setVisibility(View.VISIBLE);
					context.sendBroadcast(new Intent(Constants.POSITIONING_MSG_LISTVIEW));
				}
			}
		});
		// Request codes are not set here; onActivityResult handles codes 12, 13, 14 and 17 for the
		// camera, file, video and multi-image results.
		findViewById(R.id.image_sml_btn).setOnClickListener((view)-> AkeyChatUtils.startSelectImageActivity(getIBaseActivity(),null));
		findViewById(R.id.photo_sml_btn).setOnClickListener((view)->takePicture());
		findViewById(R.id.video_sml_btn).setOnClickListener((view)->AkeyChatUtils.startVideoRecord(getIBaseActivity()));
		// Passes the local part of the chat JID, for example "u100" from "u100@host".
		findViewById(R.id.iv_tool_file).setOnClickListener((view)->AkeyChatUtils.handleFileSendAction(getIBaseActivity(),getChatJid().split("@")[0]));
		// Setting the cursor and re-setting the same text leaves the draft unchanged, with the
		// cursor at its end.
		editmsg = (EditText) findViewById(R.id.chat_content);
		String chat_content = editmsg.getText().toString();
		inputMethodManager = (InputMethodManager) editmsg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		editmsg.setSelection(chat_content.length(), chat_content.length());
		editmsg.setText(chat_content);

		// On finger-up the keyboard is shown, the list scrolls to the latest message after 300 ms,
		// and every panel is hidden. Returning false lets the EditText still take focus and place
		// the cursor.
		editmsg.setOnTouchListener((v, event) ->
		{
			if (event.getAction() == MotionEvent.ACTION_UP) {
				AppLogger.d("NewUnStableChatActivity", "touch message input edit text");
				inputMethodManager.showSoftInput(editmsg, InputMethodManager.SHOW_IMPLICIT);
				scrollToLatest(300L);
				faceLayout.hideFaceView();
				faceLayout.hideAddMoreView();
				faceLayout.hideVoiceView();
			}
			return false;
		});

		sendBtn = (Button) findViewById(R.id.chat_normal_sendbtn);
		// Sends the cleaned draft in pieces of at most 1000 characters, looping until the
		// remainder fits in one message. Every piece uses the current burnMode.
		sendBtn.setOnClickListener((view)->{
			String content = editmsg.getText().toString();
			// If the cleaned text is empty, nothing is sent and the draft is left as it is.
			content = AkeyChatUtils.checkTextBeforeSend(content);
			if (TextUtils.isEmpty(content)) {
				return;
			}
			try {
				int asiiLength = 0;
				boolean sendAgain = true;
				while (sendAgain) {
					// Example: 2500 characters, with the helper returning 4 and no code match, go
					// out as 1000, 1000 and 500 characters.
					if (content.length() <= 1000) {
						sendUnstableText(content, burnMode, true, "");
						sendAgain = false;
					} else {
						// The helper looks at the four characters at indexes 996 to 999; its
						// result decides where this piece ends.
						asiiLength = StringUtils2.string2Asii(content.substring(996, 1000));// 如果是unicode编码，直接截取1000会导致截取的结果出现乱码
						if (asiiLength == 4) {
							String unicodeStr = StringUtils2.string2Unicode(content.substring(999, 1000));
							// When the character at index 999 matches one of these two codes, the
							// piece stops at 999 so that the character opens the next piece.
							if ("d83d".equals(unicodeStr) || "d83c".equals(unicodeStr)) {
								sendUnstableText(content.substring(0, 999), burnMode, true, "");
								content = content.substring(999, content.length());
								continue;
							}
							sendUnstableText(content.substring(0, 1000), burnMode, true, "");
							content = content.substring(1000, content.length());
						} else {
							// When the helper returns less than 4, the cut falls at 996 plus that
							// value; for example, a result of 2 gives a 998-character piece.
							asiiLength = asiiLength + 996;
							sendUnstableText(content.substring(0, asiiLength), burnMode, true, "");
							content = content.substring(asiiLength, content.length());
						}
					}
				}
				// The box is cleared only after every piece has been sent.
				editmsg.setText("");
			} catch (SQLiteDiskIOException exc) {
				// On a disk I/O error the draft is neither cleared nor restored, and only a toast
				// is shown.
				exc.printStackTrace();
				showToast(getString(R.string.db_exception_msg_cant_display));
			}catch (Exception exc) {
				showToast(getResources().getString(R.string.send_message_failure));
				exc.printStackTrace();
				// content has been shortened after each piece that went out, so only the unsent
				// remainder goes back into the box.
				editmsg.setText(content);
			}

		});

		// The extras grid gets the peer's name and the chat type, and a SparseIntArray keyed by
		// VOICE_CALL.
		ChatUtilGridView gridView = (ChatUtilGridView) findViewById(R.id.ll_add_operation);
		gridView.prepare(getIBaseActivity(), user.getName(), chatType);
		SparseIntArray sia = new SparseIntArray();
		sia.put(ChatUtilGridView.VOICE_CALL, ChatUtilGridView.VOICE_CALL);
		gridView.addSomeOP(sia);
        // The close button goes through the same confirmation as the back key.
        findViewById(R.id.chat_close).setOnClickListener((view)->showDestroyConfirmDialog());
	}



	/**
	 * Captures a photo into a file owned by the chat. The result comes back to onActivityResult
	 * under request code 12, which reads tempFile, so tempFile must be set before the camera
	 * starts.
	 */
	@SuppressLint("CheckResult")
    public void takePicture(){
	    // The Rx permission request runs the lambda once with the result; a refusal is handled by
	    // AkeyChatUtils.handleCameraDenied.
	    getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA).subscribe((granted)->{
            if (granted) {
                Intent firstIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String fileName = FileUtils.genCaptureImageName();
                tempFile = new File(FileUtils.getImagePathByWith(getChatJid()) + fileName);
                // The chat's image directory is created on first use, so the camera has somewhere
                // to write.
                File _temp = tempFile.getParentFile();
                if (!_temp.exists()) {
                    AppLogger.d("NewUnStableChatActivity","=====create dir=====");
                    _temp.mkdirs();
                }
                AppLogger.d("NewUnStableChatActivity","start capture image from camera: " + tempFile);
                // A FileProvider Uri lets the camera app write to this app's private file.
                Uri mUri = AkeyChatUtils.getUriByFileProvider(this, tempFile);
                firstIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                this.startActivityForResult(firstIntent, 12);
            }else{
                AkeyChatUtils.handleCameraDenied(getIBaseActivity());
            }
        });
	}
	/**
	 * Handles results only when resultCode is RESULT_OK, and hides every input panel first.
	 * Cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			faceLayout.hideFaceView();
			faceLayout.hideVoiceView();
			faceLayout.hideAddMoreView();
			switch (requestCode) {
				case 12:
					// The captured photo goes to the image chooser only when checkMediaFile
					// returns false for tempFile.
					boolean isFileEcrypt = getIBaseActivity().checkMediaFile(tempFile);
					if(!isFileEcrypt)
					{
						AkeyChatUtils.startImageChooseActivity(tempFile,this);
					}
					break;
				case 13:
					if (data != null) {
						Uri cachedUri = data.getData();
						AppLogger.i("NewUnStableChatActivity","send file from local: " + data.toString());
						// Resolves the picked content Uri to a path; if no file exists at that
						// path, the user gets a toast and nothing is sent.
						String filePath = FileUtils.getPath(AppContext.get(), cachedUri);
						AppLogger.i("NewUnStableChatActivity","send file from local: " + filePath);

						if (!new File(filePath).exists()) {
							getIBaseActivity().showToast(R.string.media_file_does_not);
							return;
						}
						try {
							// Files that fail checkFileSize are only logged. Images are sent with
							// the image flag set to true and leave the switch early; every other
							// file is sent with it set to false.
							if(checkFileSize(filePath))
							{
								if (ImageUtils.isImage(filePath)) {
									sendFile(cachedUri, true);
									break;
								}
								sendFile(cachedUri, false);
							}
							else {
								AppLogger.i("NewUnStableChatActivity","send  file failed");
							}


						}
						catch (Exception exc) {
							exc.printStackTrace();
						}
					}
					break;
				case 17:
					// Multi-image results arrive as strings with "%3A" replaced by "/" before
					// parsing. Each image that passes the size check is sent on its own, and a
					// failure on one image is logged without stopping the rest.
					ArrayList<String> images = data.getStringArrayListExtra("imageUrl");
					for (String image : images) {
						cachedUri = Uri.parse(image.replaceAll("%3A", "/"));
						AppLogger.i("NewUnStableChatActivity","send image from local: " + cachedUri.toString());
						if (checkFileSize(cachedUri)) {
							try
							{
								sendImageUri(cachedUri);
							} catch (Exception exc)
							{
								AppLogger.i("NewUnStableChatActivity","send image encounter exception");
								exc.printStackTrace();
							}
							cachedUri = null;
						}
					}
					break;
				case 14:
					// A recorded video arrives with its file path and thumbnail path and is sent
					// with the current burnMode.
					String vp = data.getStringExtra("video_path_key");
					String vt = data.getStringExtra("video_thumb_key");
					AppLogger.d("NewUnStableChatActivity","capture micro video from local: " + vp + ", thumb: " + vt);
					try {
						sendVideo(vp, vt, burnMode, true, "");
					} catch (Exception exc) {
						exc.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	}


	/**
	 * volCalling is set before playback starts so that a tap during playback is treated as a stop.
	 */
	private void playAudio(String url, final ChatMessage temp_message) {
		AppLogger.d("NewUnStableChatActivity","play audio file: " + url);
		try {
			// The MediaPlayer must be reset before setDataSource; prepare then loads the clip
			// synchronously before start.
			volCalling = true;
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}

			// Keeps the screen on during playback; the completion listener, the error path and
			// stopAudioPlayback all clear this flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(url);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.setOnCompletionListener(mp -> {

				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				resetAudioState();
			});

			// refresh the audio play button background
			chatAdapter.setmClickAudioMessageId(temp_message.getUniqueId());


		}catch (Exception ioe) {
			// Any failure while preparing or starting undoes the screen-on flag and the playback
			// state, so the next tap starts fresh.
			ioe.printStackTrace();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			resetAudioState();
		}

	}


	/**
	 * Puts audio back to the normal mode, clears both playback flags, and passes the cleared
	 * volCalling to muteAudioFocus. It also clears the adapter's highlighted clip. Errors are only
	 * logged, so callers never see them.
	 */
	private void resetAudioState() {
		try {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			volCalling = false;
			playingAudio = false;
			AkeyChatUtils.muteAudioFocus(context, volCalling);
			chatAdapter.setmClickAudioMessageId(StringUtils.getEmptyString());
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds items from every stored unstable message and redraws the list. When the manager
	 * returns null, the list is left untouched.
	 */
	protected void refreshChatMessageList() {

		AppLogger.i("NewUnStableChatActivity","refreshChatMessageList start on " + TimeUtils.getCurDateStr());
		List<ChatMessage> messages =  getAllUnstableMessages();
		if (messages == null)
			return;
		// The nested loop walks each run of same-day messages, but both branches add every message
		// once, in the stored order. For example, timestamps from day 1, day 1 and day 2 give
		// three items, and the outer loop restarts its comparison at the day-2 message.
		ProgressValue item;
		if (items != null ){
			items.clear();
		}else {
			items = new ArrayList<>();
		}
		int i = 0;
		while (i < messages.size()){
			ChatMessage msg = messages.get(i);
			// Timestamps are parsed as epoch numbers; a non-numeric value throws
			// NumberFormatException out of this method.
			Long lasttime =  Long.parseLong(msg.getTimestamp());
			item = wrapMessage(msg);
			items.add(item);

			i++;
			while (i < messages.size()){
				ChatMessage temp = messages.get(i);

				Long nexttime = Long.parseLong(temp.getTimestamp());
				if (TimeUtils.isTheSameDay(lasttime ,nexttime)){
					item = wrapMessage(temp);
					items.add(item);
				}else {

					break;
				}
				i++;
			}

		}
		// The adapter was built on this same items list, so notifying it is enough to redraw.
		chatAdapter.notifyDataSetChanged();
		AppLogger.i("NewUnStableChatActivity","adapter size:" + chatAdapter.getItemCount() +",chat itmes hash code:" + items.hashCode());
		AppLogger.i("NewUnStableChatActivity","refreshChatMessageList end on " + TimeUtils.getCurDateStr());
	}



	/**
	 * Clears notifications only when no unread unstable message remains anywhere. The combined
	 * unstable-and-call notification is cleared only when no VoIP call is active; the unstable
	 * notification is cleared in every case.
	 */
	private void clearUnreadNotify() {
		if (UnStableManager.getIntance().getUnStableMsgCountByWithAndReadStatus("unread") == 0) {
			AppLogger.i("NewUnStableChatActivity","no more unread message at all, clean notification");
			try {
				if (VoIpManager.getInstance().getmCurrentCall() == null){
					NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
				}
			}catch (Exception exc){
				exc.printStackTrace();
			}
			NoticeManager.getInstance().clearUnstableMessageNotify();
		}
	}

	/**
	 * Called from onResume and after each ChatMessageCarrier event. It reloads the messages,
	 * redraws the security header, and then calls the onChatClosed hook.
	 */
	@Override
	protected void refreshMessagePool(boolean flag) {
		super.refreshMessagePool(flag);
		onMessageListChanged(false);
		onAKeyStatusChanged();
        onChatClosed();
	}

	@Override
	protected void onMessageListChanged(boolean flag) {
		refreshChatMessageList();
		clearUnreadNotify();
	}

	/**
	 * Call tips are ignored on this screen.
	 */
	@Override
	protected void onCallTip(String content) {
		return;
	}

	/**
	 * The destroy button stays hidden and the timer layout stays shown. The header and divider
	 * colours follow AKeyManager.isSecurity(), and the key icon is refreshed to match.
	 */
	@Override
	protected void onAKeyStatusChanged(){
		RelativeLayout v = findViewById(R.id.newunstable_main_head);
		ImageView hb  = findViewById(R.id.head_body_divide);
		findViewById(R.id.destroy_btn).setVisibility(View.GONE);
		findViewById(R.id.timer_set_layout).setVisibility(View.VISIBLE);
		if (AKeyManager.isSecurity()) {
			v.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			hb.setBackgroundResource(R.color.grayblack);
		}
		else {
			v.setBackgroundColor(getResources().getColor(R.color.white));
			hb.setBackgroundResource(R.color.linegray);
		}
		refreshAKeyIcon(onlineImage);
	}

	/**
	 * Runs only while the user is still a contact; otherwise the activity finishes. The sensor is
	 * registered here and unregistered in onPause.
	 */
	@Override
	protected void onResume() {
		AppLogger.i("NewUnStableChatActivity","new unstable on resume");
		super.onResume();
		if (user != null && UserManager.getInstance().contactersContainsKey(user.getJID())){

			updateUnreadState();
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
			// Marks this JID as the open chat until onPause clears it.
			AKApplication.setsCurrentChatUser(user.getJID());
			// Both branches pass the current value of enabled; afterwards enabled is false either
			// way.
			if (enabled) {
				refreshMessagePool(enabled);
				enabled = false;
			} else {
				refreshMessagePool(enabled);
			}

			AppLogger.i("NewUnStableChatActivity","onResume end on " + TimeUtils.getCurDateStr());
		}else {
			AppLogger.w("NewUnStableChatActivity","user is null or not friend:"+user);
			this.finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears the security-session notification each time the screen becomes visible; onStop
		// posts it again.
		NoticeManager.getInstance().clearSecuritySessionNotify();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the scroll position, hides the keyboard, relocks the keyguard, and posts the
		// session notification for this chat's JID.
		firstVisiblePosition = messageList.getFirstVisiblePosition();
		if (inputMethodManager != null) {
			AppLogger.d("NewUnStableChatActivity","hide soft input in mimm is not null");
			inputMethodManager.hideSoftInputFromWindow(editmsg.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		if (keyguard != null){
			keyguard.lock();
		}
		NoticeManager.getInstance().dispatchSecuritySessionCallNotify(getChatJid());
	}

	/**
	 * Stops any playback and ends any recording. A recording is finished with both flags true only
	 * when a VoIP call is active and a long touch was in progress; otherwise both flags are false.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		audioManager.setMode(AudioManager.MODE_NORMAL);
		mSensorManager.unregisterListener(this);
		// volChanging also forces a stop, even when the player reports that it is not playing.
		if (mMediaPlayer.isPlaying() || volChanging) {
			mMediaPlayer.stop();
			volChanging = false;
		}
		if (volCalling) {
			volCalling = false;
		}
        // VoIpManager lookups can throw; errors are logged so that clearing the chat user below
        // still runs.
        try {
            if (VoIpManager.getInstance().getmCurrentCall() != null) {
                if (longTouchFlag) {
                    finishRecording(true, true);
                    longTouchFlag = false;
                } else
                    finishRecording(false, false);
            } else
                finishRecording(false, false);
        }catch (Exception exc){
            exc.printStackTrace();
        }

		AKApplication.setsCurrentChatUser(null);
	}

	/**
	 * Undoes the work of onCreate: unbinds the service and unregisters the timer receiver. Both
	 * calls need their registrations from onCreate, which always runs first.
	 */
	@Override
	public void onDestroy() {
		timerSeconds = 0;
		unbindService(coreServiceConnection);
		this.unregisterReceiver(timeSetReceiver);

		audioManager.setMode(AudioManager.MODE_NORMAL);

		if (inputMethodManager != null) {
			AppLogger.d("NewUnStableChatActivity","hide soft input in mim is not null");
			inputMethodManager.hideSoftInputFromWindow(editmsg.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		NoticeManager.getInstance().clearSecuritySessionNotify();
		AppLogger.i("NewUnStableChatActivity","new unstable chat activity is destroy");
		// super.onDestroy is called last so the base class tears down after this class's own
		// cleanup.
		super.onDestroy();
	}

	/**
	 * Stops the player only if it is playing, then clears the screen-on flag and the playback
	 * state either way.
	 */
	@Override
	protected void stopAudioPlayback() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		resetAudioState();
	}

	/**
	 * Back shows the destroy confirmation only when the face, extras and voice panels are all
	 * closed; otherwise the base class handles the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !faceLayout.isFaceViewVisible() && !faceLayout.isAddMoreViewVisible() && !faceLayout.isVoiceViewVisible()) {
			showDestroyConfirmDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows a cyclic wheel of the timer labels, starting at the manager's stored index. The
	 * positive button stores the choice, announces it through the service, and may restart the
	 * local countdown.
	 */
	private void showTimerSelectDialog(View v) {
		final WheelDialog dialog = new WheelDialog(getContext(), R.style.bolaa_dialog);
		wheelView = dialog.getWheelView();
		// Five rows are visible, and setCyclic lets the eight labels wrap around.
		wheelView.setVisibleItems(5);
		wheelView.setViewAdapter(new SecondsWheelAdapter(getContext(), secondsList));
		wheelView.setCurrentItem(UnStableManager.getIntance().getCurrent_select());

		wheelView.setCyclic(true);
		wheelView.setWheelBackground(R.drawable.wheel_bg);
		wheelView.setWheelForeground(R.drawable.wheel_val_holo);

		dialog.setOnNegativeListener(negativeView -> dialog.dismiss());

		dialog.setOnPositiveListener(positiveView -> {
			final String Time_Select = getString(R.string.time_select_time_set);
			// The wheel index is stored in the manager so that the next dialog opens at the same
			// row.
			selectedIndex = wheelView.getCurrentItem();
			UnStableManager.getIntance().setCurrent_select(selectedIndex);
			selectedTimeText = secondsList.get(selectedIndex);

			String bt = getString(R.string.settime_unstablechat_off);
			String tempTimer = "";
			String shortTime = "";
			// The off label maps to "0" and hides timeText. Any other label keeps its first
			// space-separated word, so an entry such as "30 s" becomes "30".
			if (selectedTimeText.equals(bt)) {
				tempTimer = Time_Select + bt;
				shortTime = "0";
				timeText.setVisibility(View.GONE);
			} else {
				selectedTimeText = selectedTimeText.split(" ")[0];
				shortTime = selectedTimeText;
				tempTimer = Time_Select + shortTime;

				timeText.setText(shortTime + "s");

				timeText.setVisibility(View.VISIBLE);
			}

			// The manager holds the outgoing value, and unstablechat_config is called with the two
			// JIDs and the active chat id; only the chat id and JIDs are passed, not the time
			// string.
			UnStableManager.getIntance().setmSendSetTime(shortTime);

			try {
				if (coreService != null)
					coreService.unstablechat_config(UserManager.getInstance().getUserMe().getJID(),user.getJID(),UnStableManager.getIntance().getmActiveUnstableChatID());
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// When both config times are known and parse, the side with the later time wins. For
			// example, if the peer's time is 10:00:00 and this side's is 10:00:05, the difference
			// is 5000 ms, configMatched stays false, and the local countdown restarts.
			if (UnStableManager.getIntance().getmRecvConfigTime()!=null && UnStableManager.getIntance().getmSendConfigTime()!=null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS ZZZ");
				try {
					Date d1 = sdf.parse(UnStableManager.getIntance().getmRecvConfigTime());
					Date d2 = sdf.parse(UnStableManager.getIntance().getmSendConfigTime());
					long ldTime = d2.getTime() - d1.getTime();
					if (ldTime > 0) {
						AppLogger.d("NewUnStableChatActivity", "对方：" + UnStableManager.getIntance().getmRecvConfigTime() + " 己方：" + UnStableManager.getIntance().getmSendConfigTime() + " 已己方为准");
						configMatched = false;
					} else {
						AppLogger.d("NewUnStableChatActivity", "对方：" + UnStableManager.getIntance().getmRecvConfigTime() + " 己方：" + UnStableManager.getIntance().getmSendConfigTime() + " 已对方为准");
						// A peer time equal to or later than this side's sets configMatched, and
						// the local restart below is skipped.
						configMatched = true;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			if (shortTime.equals("0")) {
				hintText.setText(tempTimer);
			}else {
				hintText.setText(tempTimer + " " + getString(R.string.settime_unstablechat_setflag));

			}

			// configMatched is reset right after it is read, so each confirmation compares afresh.
			// A parse failure leaves it false, and setUnstableKey runs.
			if (!configMatched){
				setUnstableKey(shortTime);
			}else {
				configMatched = false;
			}
			// The dialog is dismissed only after the header and timer state are updated.
			dialog.dismiss();
		});

		wheelView.addClickingListener((view, i) -> wheelView.setCurrentItem(i));

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		Display display = this.getWindowManager().getDefaultDisplay();

		// The dialog takes 60% of the display height and 75% of its width; on a 1080 by 1920
		// screen that is 810 wide by 1152 tall.
		wl.height = (int) (display.getHeight() * 0.6);
		wl.width = (int) (display.getWidth() * 0.75);
		window.setAttributes(wl);
		dialog.show();
	}

	/**
	 * Shows each label in secondsList as one wheel row using the secondsitem layout. Indexes map
	 * straight to list positions.
	 */
	private class SecondsWheelAdapter extends AbstractWheelAdapter {

		ArrayList<String> items;

		protected SecondsWheelAdapter(Context context, ArrayList<String> secList) {
			super(context, R.layout.secondsitem, 0);
			items = secList;
			setItemTextResource(R.id.seconds_item);
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return items.get(index);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}
	}

	/**
	 * Parses a timer value and restarts the countdown. "0" only marks the session over. A trailing
	 * "s", "S" or "秒" is dropped before parsing, so "30s" gives 30. Text that still isn't a number
	 * falls back to 15 seconds.
	 */
	@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })

	private void setUnstableKey(String timeStr) {

		// isOver is cleared first, so only the "0" branch leaves the session marked over.
		UnStableManager.getIntance().setIsOver(false);
		AppLogger.i("NewUnStableChatActivity","receive StringTime :"
                + timeStr);
		if(timeStr.equals("0")){
			UnStableManager.getIntance().setIsOver(true);
			return;
		}

		try
		{
			if (timeStr.endsWith("s") || timeStr.endsWith("S") || timeStr.endsWith("秒"))
			{
				timeStr = timeStr.substring(0, timeStr.length() - 1);
			}

			timeStr = timeStr.trim();

			timerSeconds = Integer.parseInt(timeStr);
		} catch (NumberFormatException e) {
			timerSeconds = 15;
		}

		AppLogger.i("NewUnStableChatActivity","recv StringTime :"
                + timerSeconds);

		// The manager takes the seconds before startmCheckTime restarts the countdown with the new
		// value.
		UnStableManager.getIntance().setTimer_set(timerSeconds);
		UnStableManager.getIntance().startmCheckTime(mMediaPlayer);
	}

	/**
	 * Applies a timer that the peer set. The session is marked over, the received value is matched
	 * to a wheel label, the header is updated and a toast is shown. The value then goes to
	 * setUnstableKey.
	 */
	class TimeSetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				intent.getAction();
				UnStableManager.getIntance().setIsOver(true);
				String sendtext = UnStableManager.getIntance().getmRecvSetTime();
				// "0" maps to the off label. Any other value loses a trailing "s" or "秒" and all
				// spaces, so "30 s" becomes "30".
				if (UnStableManager.getIntance().getmRecvSetTime().equals("0")) {
					sendtext = getContext().getResources().getString(R.string.settime_unstablechat_off);
				}
				else{
					if (sendtext.endsWith("s") || sendtext.endsWith("秒"))
					{
						sendtext = sendtext.substring(0, sendtext.length() - 1);
					}
					sendtext = sendtext.replaceAll(" ", "");
				}


				for (int i=0;i<secondsList.size();i++) {
					// A label matches when it equals the cleaned text or the text plus " s". If no
					// label matches, the header and wheel index stay as they were, but the
					// countdown is still restarted below.
					if (secondsList.get(i).equals(sendtext) || secondsList.get(i).equals(sendtext + " s")) {
						selectedIndex = i;
						UnStableManager.getIntance().setCurrent_select(selectedIndex);
						if (UnStableManager.getIntance().getmRecvSetTime().equals("0")){
							Toast.makeText(getContext(), getResources().getString(R.string.settime_unstablechat_off_t), Toast.LENGTH_SHORT).show();
							hintText.setText(getResources().getText(R.string.time_select_time_set) + getString(R.string.settime_unstablechat_off));
							timeText.setVisibility(View.GONE);
						} else {
							String temp = secondsList.get(selectedIndex);
							hintText.setText(getResources().getText(R.string.time_select_time_set) + temp);

							// timeText shows the cleaned number with an "s" suffix, for example
							// "30s".
							timeText.setText(sendtext + "s");
							timeText.setVisibility(View.VISIBLE);
							Toast.makeText(getContext(), getResources().getString(R.string.settime_unstablechat) + secondsList.get(selectedIndex), Toast.LENGTH_SHORT).show();
						}
						break;

					}
				}
				// Gets the raw received value; setUnstableKey does its own suffix stripping.
				setUnstableKey(UnStableManager.getIntance().getmRecvSetTime());
			}
		}
	}

	/**
	 * The dialog and toast methods below delegate to getIBaseActivity().
	 */
	@Override
	public Context getContext() {
		return getIBaseActivity().getContext();

	}
	@Override
	public void showPGDialog(String title, String message) {
		getIBaseActivity().showPGDialog(title, message);
	}



	@Override
	public void showPGDialog(String title, String messageText, boolean canCancel) {
		getIBaseActivity().showPGDialog(title, messageText, canCancel);
	}

	@Override
	public void dismissPGDialog() {
		getIBaseActivity().dismissPGDialog();
	}

	@Override
	public void showToast(final String text) {

		getIBaseActivity().showToast(text);
	}

	@Override
	public void showToast(int resid) {
		getIBaseActivity().showToast(resid);
	}
	/**
	 * Written by coreServiceConnection and read by destroyUnstableChat and by the timer dialog's
	 * positive button.
	 */
	protected ICoreService coreService = null;
	protected boolean coreServiceBound = false;

	/**
	 * coreService is nulled on disconnect, but coreServiceBound stays true. The null check in
	 * destroyUnstableChat therefore still guards that call.
	 */
	protected ServiceConnection coreServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			AppLogger.i("NewUnStableChatActivity","connect asimcoreservice  OK");
			// Wraps the binder in the AIDL interface so that the remote calls can be made.
			coreService = ICoreService.CoreServiceStub.asInterface(binder);
			coreServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			coreService = null;
		}

	};

	/**
	 * The badge is refreshed through an EventBus post rather than directly; the TextBox handler
	 * below checks that the JID matches.
	 */
	@Override
	protected void updateUnreadState() {
		if (user != null) {
			EventBus.getDefault().post(new TextBox(user.getJID()));
		}
	}

	/**
	 * Closes the wait dialog when the pending message arrives, then reloads the whole message list
	 * for any carrier.
	 */
	public void onEventMainThread(ChatMessageCarrier carrier) {
		if (waitDialog !=null && carrier.message.getId().equals(pendingMessageId))
		{
			waitDialog.dismiss();
			waitDialog =null;
			pendingMessageId = null;
		}

		refreshMessagePool(false);
	}


	/**
	 * A clear-all event tears down this chat without asking, just as a confirmed close does.
	 */
	public void onEventMainThread(ClearAllMessagesIncludeAKCloud carrier){
		destroyUnstableChat();
	}

	/**
	 * Reacts only to TextBox events for this chat's JID. The badge shows the manager's unread
	 * count when it is above zero and is hidden otherwise.
	 */
	public void onEventMainThread(TextBox tb){
		if(user !=null) {
			String targetJid = user.getJID();
			if(StringUtils2.isEmptyString(targetJid))
				return;
			if(targetJid.equals(tb.text))
			{
				unreadCount = getUnreadCount();
				if(unreadCount >0)
				{
					unreadCountText.setVisibility(View.VISIBLE);
					unreadCountText.setText(getString(R.string.number,unreadCount));
				}
				else{
					unreadCountText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Returns the manager's unread count directly; there is no per-JID filter at this call.
	 */
	public int getUnreadCount()
	{
		return UnStableManager.getIntance().getUnreadCount();
	}

	/**
	 * Does nothing here; refreshMessagePool still calls it after each refresh.
	 */
	@Override
	protected void onChatClosed() {
		return;
	}

}
