/*
 * Lets the user write one message for a list of recipients read from the intent extra
 * "aim_user_list", and passes text, picked images, camera photos, videos, files, cards, voice
 * clips and no-shot images to a BroadcastPresenterImpl, which also holds the burn mode set from
 * the burn button and its popup. Voice clips follow a touch-driven chain. A press inside the
 * record button posts a LongTouchTask, which sets recordState to 2 and, once the microphone
 * permission is granted, runs StartRecordTask; pollTask then redraws the volume icon every 300 ms.
 * On release, onTouchEvent either deletes the clip or runs StopRecordTask, which sends the clip
 * when asked. The title bar colour follows AKeyManager.isSecurity(). It is repainted on resume and
 * on each Constants.AUKEY_STATUS_UPDATE broadcast received between onStart and onStop.
 */
package ak.im.ui.activity;

import ak.f.presenter.BroadcastPresenterImpl;
import ak.presenter.ForwardMessageView;
import ak.im.task.BaseTask;
import ak.im.ui.view.contract.NoShotPreviewView;
import app.AppContext;
import app.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.ChatUtilGridView;
import app.im.ui.view.FaceRelativeLayout;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.DensityUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ScreenUtils;
import app.chat.utils.SoundMeter;
import app.Constants;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Implements NoShotPreviewView so the presenter can call back into this screen: progress dialogs
 * and toasts go to getIBaseActivity(), a successful send closes the screen, and a no-shot image
 * goes through NoShotPreviewActivity before it is broadcast.
 */
public class NewBroadcastActivity extends SwipeBackActivity implements NoShotPreviewView {
    /**
     * Recipient ids read once in initViews. Their count fills the hint and AkeyChatUtils turns
     * them into the target names, while the presenter is built from its own read of the same
     * extra.
     */
    private ArrayList<String> userList;
    protected FaceRelativeLayout inputBar;
    private TextView broadcastHint;
    private TextView targetsContent;
    /**
     * Created last in initViews. Every send and every burn-mode change goes through it, so the
     * click listeners registered earlier rely on it being set before any click arrives.
     */
    protected ForwardMessageView presenter;
    protected View recordPopup;
    protected LinearLayout deleteLayout;
    protected LinearLayout voiceRecordHint;
    protected ImageView recordingImage, cancelImage;
    /**
     * A file name without a directory. The start, cancel and send paths each put
     * FileUtils.getAudioPathByWith("broadcast") in front of it, so all three must use that same
     * directory to find the clip.
     */
    protected String audioFileName;
    protected ImageView volumeImage;
    protected SoundMeter soundMeter;
    protected EditText chatInput = null;
    protected Button sendButton = null;
    protected File captureFile = null;
    protected ImageView voiceRecordButton = null;
    protected View voiceTooShortHint;
    /**
     * isTouching is true from a press inside the record button until ACTION_UP, and LongTouchTask
     * starts recording only while it is still true.
     */
    protected boolean isTouching = false, isRecording = false;
    /**
     * 1 means idle and 2 means a long press has started recording. onTouchEvent accepts a new
     * press only in state 1 and runs the stop or cancel logic on release only in state 2.
     * handleStartResult checks for 2 to tell whether the release has already happened.
     */
    protected int recordState = 1;
    /**
     * Time of the latest press. Each LongTouchTask carries its own copy and compares it with this
     * field, so a task left over from an earlier, shorter press does nothing.
     */
    protected long touchTime = 0;
    /**
     * Set when LongTouchTask begins recording, and read on release and in the optional duration
     * recheck. Differences are turned into whole seconds by integer division.
     */
    private long recordStartTime;
    private long recordEndTime;
    /**
     * Created with the activity and so bound to the main thread's looper. pollTask, LongTouchTask,
     * the too-short hint timer and the popup dismissals are all posted here, and onDestroy removes
     * only pollTask.
     */
    private Handler handler = new Handler();
    PopupWindow burnPopup;
    ViewGroup burnPopupView;
    private View burnImage, noShotImage;
    private View titleHead;
    private TextView titleBackButton;
    /**
     * Milliseconds. popupAnimDuration times the spin-in of the popup buttons, and burnAnimDuration
     * times the fade-and-grow played on the chosen button before the popup closes.
     */
    long popupAnimDuration = 300;
    long burnAnimDuration = 100;
    /**
     * Written by each StopRecordTask constructor. When true, handleStopResult replaces the given
     * duration with the time from recordStartTime to now. Each call in this class passes false.
     */
    private boolean needDurationCheck = false;
    private ChatUtilGridView operationGrid;
    /**
     * Registered in onStart for Constants.AUKEY_STATUS_UPDATE and unregistered in onStop, so the
     * title bar is repainted when that status changes while the screen is visible.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        /**
         * This method is called when the BroadcastReceiver is receiving
         * an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
         refreshTitleBar();
        }
    };
    /**
     * Cleared by handleStartResult when the meter fails to start, and set again on a successful
     * start. While it is false, handleStopResult logs a warning instead of sending.
     */
    boolean canSendAudio = true;
    /**
     * While the meter reports a running recording, this reads the amplitude and reposts itself
     * every 300 ms, so updates stop by themselves once recording ends. handleStartResult starts
     * it, and handleStopResult and onDestroy remove any pending run.
     */
    protected Runnable pollTask = new Runnable() {
        public void run() {
            if (soundMeter != null && soundMeter.isRecordStarting()) {
                double amp = soundMeter.getAmplitude();
                updateVolumeIcon(amp);
                handler.postDelayed(pollTask, 300L);
            } else {
                AppLogger.d("NewBroadcastActivity", "Recoding is stopped, stop mPollTask");
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before content is set. Any exception during setup is
        // printed and swallowed, and the activity stays open.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_new_broadcast_layout);
            initViews();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Click and touch listeners registered here may use fields assigned further down, such as
     * voiceRecordButton and presenter, because they run only after initViews has returned.
     */
    private void initViews() {
        //initData

        userList=getIntent().getStringArrayListExtra("aim_user_list");
        titleBackButton=(TextView) findViewById(R.id.title_back_btn);

        broadcastHint=findViewById(R.id.tv_broadcast_hint);
        // With three recipients, the count 3 is formatted into R.string.broadcast_count_hint.
        int userCount=userList.size();
        broadcastHint.setText(String.format(getString(R.string.broadcast_count_hint),userCount));

        recordPopup = findViewById(R.id.rcChat_popup);
        targetsContent=findViewById(R.id.tv_broadcast_targets_content);
        sendButton=(Button)findViewById(R.id.chat_normal_sendbtn);
        // The typed text passes through AkeyChatUtils.checkTextBeforeSend before the presenter
        // broadcasts it. The field is not cleared here; a send reported through
        // refreshUIAfterSendSuccess closes the screen instead.
        sendButton.setOnClickListener(v -> {
            String content=chatInput.getText().toString();
            content=AkeyChatUtils.checkTextBeforeSend(content);
            presenter.broadcastText(content);
        });
        targetsContent.setText(AkeyChatUtils.getBroadcastTargetName(userList));
        titleHead = findViewById(R.id.main_head);
        titleBackButton.setOnClickListener(v ->{
            finish();
        } );
        inputBar=(FaceRelativeLayout) findViewById(R.id.chat_input_layout);

        operationGrid = (ChatUtilGridView)findViewById(R.id.ll_add_operation);
        operationGrid.prepare(getIBaseActivity(), null, null);
        chatInput = (EditText)findViewById(R.id.chat_content);

        inputBar.setActivityContext(this);
        // Closes the keyboard and the face and add-more panels, then toggles the record button.
        // The button's visibility decides whether onTouchEvent handles recording gestures at all.
        findViewById(R.id.chat_voice_btn).setOnClickListener(v -> {
            getIBaseActivity().closeInput();
            inputBar.hideFaceView();
            inputBar.hideAddMoreView();
            if (voiceRecordButton.getVisibility() == View.VISIBLE) {
                voiceRecordButton.setVisibility(View.GONE);
            } else {
                voiceRecordButton.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.image_sml_btn).setOnClickListener(v -> AkeyChatUtils.startSelectImageActivity(getIBaseActivity(), null));
        findViewById(R.id.photo_sml_btn).setOnClickListener(v -> takePicture());
        findViewById(R.id.video_sml_btn).setOnClickListener(v -> AkeyChatUtils.startVideoRecord(getIBaseActivity()));
        findViewById(R.id.iv_tool_file).setOnClickListener(v -> AkeyChatUtils.handleFileSendAction(getIBaseActivity(), null));
        deleteLayout = (LinearLayout) findViewById(R.id.del_re);
        recordPopup = findViewById(R.id.rcChat_popup);
        voiceRecordHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
        voiceTooShortHint = findViewById(R.id.voice_rcd_hint_tooshort);
        soundMeter = new SoundMeter();
        recordingImage = (ImageView) findViewById(R.id.img1);
        cancelImage = (ImageView) findViewById(R.id.sc_img1);
        volumeImage = (ImageView) findViewById(R.id.volume);
        voiceRecordButton = (ImageView) findViewById(R.id.voice_record_img);
        // Disables swipe-back as soon as the record button is touched, so a drag toward the delete
        // area is not taken as a back swipe; ACTION_UP in onTouchEvent turns it back on. Returning
        // false leaves the touch unconsumed so it can fall through to onTouchEvent.
        voiceRecordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motion) {
                setSwipeBackEnable(false);
                return false;
            }
        });
        setupBurnButton((ImageView) findViewById(R.id.destroy_btn));
        presenter=new BroadcastPresenterImpl(this,getIBaseActivity(),getIntent().getStringArrayListExtra("aim_user_list"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter receiverFilter;
        receiverFilter = new IntentFilter();
        receiverFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        registerReceiver(networkReceiver, receiverFilter);
    }


    /**
     * Repaints the title bar because status broadcasts are not received while the activity is
     * stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshTitleBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        unregisterReceiver(networkReceiver);
        super.onStop();
    }
    /**
     * Stops polling and, if a recording is still running, stops the meter as well, so the recorder
     * does not outlive the screen.
     */
    @Override
    public void onDestroy(){
        handler.removeCallbacks(pollTask);
        if (soundMeter != null && soundMeter.isRecordStarting()) {
            soundMeter.stop();
        }
        super.onDestroy();
    }

    /**
     * The security check runs before the result code is looked at, so being out of secure mode
     * closes the screen even when the returned activity was cancelled. Request code 12 comes from
     * takePicture and 45 from intentToNoShotPreview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(!AKeyManager.isSecurity()){
            showToast(R.string.no_sec_mode_forbidden_send_msg);
            finish();
            return;
        }
        if (resultCode == RESULT_OK) {
            inputBar.hideFaceView();
            inputBar.hideVoiceView();
            inputBar.hideAddMoreView();
            switch (requestCode) {
                case 12:
                    // When checkMediaFile returns true nothing more happens. Otherwise the
                    // captured photo is handed to AkeyChatUtils.startImageChooseActivity together
                    // with this activity.
                    if (getIBaseActivity().checkMediaFile(captureFile)) {
                        return;
                    }
                    AkeyChatUtils.startImageChooseActivity(captureFile, this);
                    break;
                case 17:
                    ArrayList<String> imageUrl=data.getStringArrayListExtra("imageUrl");
                    presenter.handleImage(imageUrl,null);
                    break;
                case 13:
                    if(data!=null) {
                        // The picked Uri is turned into a file path. A path that fails
                        // FileUtils.checkPathValid gets a toast, and nothing is sent.
                        Uri uri = data.getData();
                        AppLogger.i("NewBroadcastActivity", "send file from local: " + data.toString());
                        String path = FileUtils.getPath(AppContext.get(), uri);

                        AppLogger.i("NewBroadcastActivity", "send file from local: " + path);
                        if (!FileUtils.checkPathValid(path)) {
                            showToast(getString(R.string.media_file_does_not));
                            return;
                        }
                        presenter.broadcastFile(path);
                    }
                    break;
                case 14:{
                    String path = data.getStringExtra("video_path_key");
                    String thumb=data.getStringExtra("video_thumb_key");
                    AppLogger.i("NewBroadcastActivity", "capture micro video from local: " + path+", thumb: "+thumb);
                    presenter.broadcastVideo(path,thumb);
                }break;
                case 26:
                    String identity = data.getStringExtra("ucg-n");
                    String userNick=data.getStringExtra("select_a_chat");
                    presenter.broadcastCard(identity,userNick);

                    break;
                case 45:
                    // The preview returns the whole message. Its attachment supplies the image
                    // path, the no-shot effect and the original text length, and the path is
                    // wrapped in a one-item list because broadcastImage takes a list.
                    ChatMessage message=(ChatMessage) data.getParcelableExtra("no_shot_type_key");
                    ArrayList<String> imagePathList=new ArrayList<>(1);
                    imagePathList.add(message.getAttachment().getOriginUri());
                    presenter.broadcastImage(imagePathList,message.getAttachment().getNoshotEffect(),message.getAttachment().getOriginTextLen());
                    break;
            }
        }
    }

    /**
     * Secure mode gets the sec title colours and input type 0; any other state gets the unsec
     * colours and input type 256. Both go to refreshInputBar with false as the second argument.
     */
    private void refreshTitleBar() {
        int inputtype=0;
        if (AKeyManager.isSecurity()) {
            titleHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
            inputtype = 0;
        } else  {
            titleHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
            inputtype = 256;
        }
        inputBar.refreshInputBar(inputtype,false);
    }

    /**
     * Asks for the camera permission first. When it is granted, the photo gets a new name under
     * the "broadcast" image directory and the camera writes it through a FileProvider Uri;
     * captureFile keeps that target for request code 12 in onActivityResult. A denial goes to
     * AkeyChatUtils.handleCameraDenied.
     */
    public void takePicture() {
        getIBaseActivity().getRxPermissions().request(android.Manifest.permission.CAMERA).subscribe(aBoolean -> {
            if (aBoolean) {
                String name = FileUtils.genCaptureImageName();
                File cf = new File(FileUtils.getImagePathByWith("broadcast"));
                if (!cf.exists()) {
                    cf.mkdirs();
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureFile = new File(cf, name);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, AkeyChatUtils.getUriByFileProvider(NewBroadcastActivity.this, captureFile));
                startActivityForResult(intent, 12);
            } else {
                AkeyChatUtils.handleCameraDenied(getIBaseActivity());
            }
        });
    }

    /**
     * Called by the presenter after a send: the progress dialog is dismissed and the screen
     * closes.
     */
    @Override
    public void refreshUIAfterSendSuccess() {
        dismissPGDialog();
        finish();
    }

    /**
     * Returns the presenter's current burn mode string unchanged.
     */
    public String getDestroy() {
        return presenter.getCurrentBurnMode();

    }
    /**
     * Does nothing extra unless the record button is visible. Then audio focus is muted on each
     * event, and the positions of the button and the delete area are read in window coordinates to
     * hit-test the touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (voiceRecordButton.getVisibility() == View.VISIBLE) {
            AkeyChatUtils.muteAudioFocus(this, true);

            int[] location = new int[2];
            voiceRecordButton.getLocationInWindow(location);


            int btn_rc_Y = location[1];
            int btn_rc_X = location[0];

            int[] del_location = new int[2];
            deleteLayout.getLocationInWindow(del_location);
            int del_Y = del_location[1];
            int del_x = del_location[0];


            // A press counts only in the idle state and strictly inside the button. With the
            // button at y 1500 and 120 high, y 1500 is rejected and y 1620 accepted. The
            // LongTouchTask posted 500 ms later records only if the finger is still down, so a
            // shorter tap records nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1) {// 判断手势按下的位置是否是语音录制按钮的范围内
                if (event.getY() > btn_rc_Y && event.getY() <= btn_rc_Y + voiceRecordButton.getHeight() && event.getX() > btn_rc_X && event.getX() <= btn_rc_X + voiceRecordButton.getWidth()) {//判断手势按下的位置是否是语音录制按钮的范围内

                    isTouching = true;
                    isRecording = true;
                    touchTime = Calendar.getInstance().getTimeInMillis();
                    LongTouchTask task = new LongTouchTask(touchTime);
                    handler.postDelayed(task, 500L);

                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                isTouching = false;
                isRecording = false;
                setSwipeBackEnable(true);
                // There are three outcomes in state 2. A release over the delete area stops the
                // meter without sending and deletes the clip. soundMeter.stopBeforeStating()
                // returning true only resets to idle. Any other release measures the clip and
                // stops it with sending requested.
                if (recordState == 2) {

                    AkeyChatUtils.muteAudioFocus(context, false);

                    voiceRecordButton.setImageResource(R.drawable.new_start_audio_record_normal);

                    if (event.getY() >= del_Y && event.getY() <= del_Y + deleteLayout.getHeight() && event.getX() >= del_x && event.getX() <= del_x + deleteLayout.getWidth()) {
                        recordPopup.setVisibility(View.GONE);
                        voiceRecordHint.setVisibility(View.GONE);
                        recordingImage.setVisibility(View.VISIBLE);
                        deleteLayout.setVisibility(View.GONE);
                        isRecording = false;
                        stopRecordAudio(false, 0, false);
                        recordState = 1;
                        // Deletes the cancelled clip from the same directory and name the
                        // recording was started with.
                        File cancel_file = new File(FileUtils.getAudioPathByWith("broadcast") + audioFileName);
                        if (cancel_file.exists()) {
                            AppLogger.d("NewBroadcastActivity", "cancel send voice message manually.");
                            cancel_file.delete();
                        }

                    } else if (soundMeter != null && soundMeter.stopBeforeStating()) {
                        AppLogger.d("NewBroadcastActivity", "stop before recordStarting");
                        isRecording = false;
                        recordState = 1;
                    } else {

                        recordEndTime = Calendar.getInstance().getTimeInMillis();

                        recordState = 1;
                        isRecording = false;
                        // Whole seconds by integer division. 900 ms gives 0 and takes the
                        // too-short branch, which stops without sending and returns before the
                        // gesture-position block and super.onTouchEvent. 2500 ms gives 2 and sends
                        // a 2-second clip.
                        int recodeTime = (int) ((recordEndTime - recordStartTime) / 1000);
                        if (recodeTime < 1) {
                            boolean needDurationCheck = false;
                            setSwipeBackEnable(true);
                            showTooShortHint();
                            stopRecordAudio(false, 0, needDurationCheck);

                            return false;
                        }
                        recordPopup.setVisibility(View.GONE);
                        voiceRecordHint.setVisibility(View.GONE);
                        recordingImage.setVisibility(View.VISIBLE);
                        deleteLayout.setVisibility(View.GONE);

                        AppLogger.d("NewBroadcastActivity", "after record audio,start time:" + recordStartTime + ",end time:" + recordEndTime + ",time diff:" + (recordEndTime - recordStartTime));
                        boolean needDurationCheck = false;

                        stopRecordAudio(true, recodeTime, needDurationCheck);

                        setSwipeBackEnable(true);
                        inputBar.hideFaceView();
                        inputBar.hideAddMoreView();
                    }
                } else {
                    // A release while still idle, for example before LongTouchTask fired, only
                    // restores audio focus.
                    AkeyChatUtils.muteAudioFocus(context, false);
                    AppLogger.d("NewBroadcastActivity", "ACTION_UP BUT FLAG != 2. do nothing.");
                }
            }


            // Runs for every event, including the press and release handled above. A finger above
            // the record button's top shows the delete area, highlighted and animated when the
            // finger is inside it; a finger at or below the top hides it again.
            if (event.getY() < btn_rc_Y) {//手势按下的位置不在语音录制按钮的范围内
                Animation mLitteAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc);
                Animation mBigAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc2);
                recordingImage.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.VISIBLE);
                deleteLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
                if (event.getY() >= del_Y && event.getY() <= del_Y + deleteLayout.getHeight() && event.getX() >= del_x && event.getX() <= del_x + deleteLayout.getWidth()) {
                    deleteLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
                    cancelImage.startAnimation(mLitteAnimation);
                    cancelImage.startAnimation(mBigAnimation);
                }
            } else {

                recordingImage.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.GONE);
                deleteLayout.setBackgroundResource(0);
            }
        }
        return super.onTouchEvent(event);
    }
    /**
     * Replaces the recording hint with the too-short hint, then hides that hint and the popup 500
     * ms later.
     */
    protected void showTooShortHint() {
        voiceRecordHint.setVisibility(View.GONE);
        voiceTooShortHint.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            public void run() {
                voiceTooShortHint.setVisibility(View.GONE);
                recordPopup.setVisibility(View.GONE);
            }
        }, 500);
    }
    /**
     * Recording starts only after RECORD_AUDIO is granted. The start runs on AsyncTask's thread
     * pool, so directory and recorder setup stay off the main thread. A denial goes to
     * AkeyChatUtils.handleMediaRecordDenied.
     */
    private void startRecordAudio(String audioName) {
        AppLogger.d("NewBroadcastActivity", "start record audio");

        getIBaseActivity().getRxPermissions().request(android.Manifest.permission.RECORD_AUDIO).subscribe(granted->{
            if(granted){
                new StartRecordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{audioName});
            }else{
                AkeyChatUtils.handleMediaRecordDenied(getIBaseActivity());
            }
        });
    }
    /**
     * The amplitude is truncated to an int and mapped onto six icons: 0 gives amp1, 1 to 3 amp2, 4
     * and 5 amp3, 6 and 7 amp4, 8 and 9 amp5, and 10 or anything else amp6, including -1 and
     * below. For example, 5.8 becomes 5 and shows amp3.
     */
    protected void updateVolumeIcon(double vol) {

        switch ((int) vol) {
            case 0:
                volumeImage.setImageResource(R.drawable.voice_amp1);
                break;
            case 1:
            case 2:
            case 3:
                volumeImage.setImageResource(R.drawable.voice_amp2);
                break;
            case 4:
            case 5:
                volumeImage.setImageResource(R.drawable.voice_amp3);
                break;
            case 6:
            case 7:
                volumeImage.setImageResource(R.drawable.voice_amp4);
                break;
            case 8:
            case 9:
                volumeImage.setImageResource(R.drawable.voice_amp5);
                break;
            case 10:
            case 11:
                volumeImage.setImageResource(R.drawable.voice_amp6);
                break;
            default:
                volumeImage.setImageResource(R.drawable.voice_amp6);

                break;
        }
    }
    /**
     * sendAdui asks for the clip to be sent after stopping, and sendTimeDuration is its length in
     * seconds; needDurationCheck is copied into the activity field. The work runs on the thread
     * pool because StopRecordTask sleeps before stopping.
     */
    protected void stopRecordAudio(boolean sendAdui, int sendTimeDuration, boolean needDurationCheck) {
        new StopRecordTask(sendAdui, sendTimeDuration, needDurationCheck).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

    }
    /**
     * Starts the meter on a pool thread and handles its result code on the UI thread through
     * onPostExecute.
     */
    private class StartRecordTask extends BaseTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return startRecording((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleStartResult((Integer) result);
        }

        protected Integer startRecording(String... params) {

            int result = -1;
            // Creates the broadcast audio directory if needed and returns soundMeter.start's code
            // for the full path. handleStartResult treats 0 as success.
            String filePath = FileUtils.getAudioPathByWith("broadcast");

            File cf = new File(filePath);

            FileUtils.createDir(cf);

            String fileFullName = filePath + params[0];
            result = soundMeter.start(fileFullName);
            return result;
        }
        protected void handleStartResult(Integer result) {
            super.onPostExecute(result);
            // The result matters only if the meter is running and recordState is still 2. If the
            // finger was lifted first, recordState is already 1 and the meter is stopped here
            // instead. On code 0 the recording popup appears and volume polling begins.
            if (soundMeter.isRecordStarting() && recordState == 2) {//record is starting normally.
                if (result == 0) {
                    AppLogger.d("NewBroadcastActivity", "START RECORDING");
                    canSendAudio = true;
                    voiceRecordButton.setImageResource(R.drawable.new_start_audio_record_pressed);
                    voiceTooShortHint.setVisibility(View.GONE);
                    recordPopup.setVisibility(View.VISIBLE);
                    voiceRecordHint.setVisibility(View.VISIBLE);
                    recordingImage.setVisibility(View.VISIBLE);
                    deleteLayout.setVisibility(View.GONE);
                    handler.postDelayed(pollTask, 300L);
                } else if (result == 1) {
                    // A failed start keeps this recording from being sent; the next successful
                    // start sets canSendAudio back to true.
                    canSendAudio = false;
                    showToast(getString(R.string.permission_denied_in_media_record));
                } else if(result==4){
                    canSendAudio = false;
                    showToast(getString(R.string.media_record_busy));
                } else {
                    canSendAudio = false;
                    showToast(getString(R.string.media_record_err_unknow));
                    AppLogger.d("NewBroadcastActivity", "media recorder encounter other excp,result:" + result);
                }
            } else {
                AppLogger.d("NewBroadcastActivity", "TOUCH UP BEFORE START RECORDING, DO NOTHING.");
                soundMeter.stop();
            }
        }

    }

    /**
     * Stops the meter on a pool thread. Then, on the UI thread, it ends volume polling and sends
     * the clip when asked.
     */
    private class StopRecordTask extends BaseTask{
        private boolean isSendRequested=false;
        private int durationSeconds=0;
        @Override
        protected Object doInBackground(Object[] params) {
            return stopRecording((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result){
            handleStopResult((Void) result);
        }
        /**
         * needDurationCheck is stored in the activity's field, which handleStopResult reads when
         * this task finishes.
         */
        StopRecordTask(boolean isSendRequested,int durationSeconds,boolean needDurationCheck){
            this.isSendRequested=isSendRequested;
            this.durationSeconds=durationSeconds;
            NewBroadcastActivity.this.needDurationCheck=needDurationCheck;
        }
        protected Void stopRecording(String... nouse){
            try {
                AppLogger.d("NewBroadcastActivity", "StopRecordTask start");
                // The meter keeps recording for these 300 ms after the release before stop is
                // called. An interrupted sleep skips the stop call.
                Thread.sleep(300);
                soundMeter.stop();
                AppLogger.d("NewBroadcastActivity","StopRecordTask mSensor stop");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void handleStopResult(Void result){
            super.onPostExecute(result);
            handler.removeCallbacks(pollTask);
            volumeImage.setImageResource(R.drawable.voice_amp1);

            // Sending needs an existing, non-empty file. With one, a clip under one second shows
            // the too-short hint, a clip whose start failed is only logged, and any other goes to
            // presenter.broadcastAudio with its path and seconds. A missing or empty file gets the
            // media_record_no_right toast.
            if(isSendRequested){
                try{
                    String finalAudioFileName = FileUtils.getAudioPathByWith("broadcast") + audioFileName;
                    File finalAudioFile=new File(finalAudioFileName);

                    if(finalAudioFile.exists()&&finalAudioFile.length()>0){
                        AppLogger.d("NewBroadcastActivity","we start send voice message after record audio end,filename:"+finalAudioFileName+",exists");
                        voiceRecordHint.setVisibility(View.GONE);
                        recordPopup.setVisibility(View.GONE);

                        if(durationSeconds<1){
                            showTooShortHint();
                        }else if(canSendAudio==false) {
                            AppLogger.w("NewBroadcastActivity", "for other excp we can't send audio message");
                        }else{
                            if(needDurationCheck){
                                // The cast applies to the millisecond difference before dividing,
                                // so 3400 ms since recordStartTime gives 3 seconds.
                                durationSeconds =(int)(Calendar.getInstance().getTimeInMillis()-recordStartTime)/1000;
                            }
                            presenter.broadcastAudio(finalAudioFileName,durationSeconds);
                        }
                    }else{
                        voiceRecordHint.setVisibility(View.GONE);

                        AppLogger.d("NewBroadcastActivity","we start send voice message after record audio end,filename:"+finalAudioFileName+",doesn't exist.");
                        showToast(getString(R.string.media_record_no_right));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        }
    }
    /**
     * The button cycles modes through the presenter. From burn_after_read or antiShot it returns
     * to never_burn with a toast and the normal icon. From never_burn it opens the popup and
     * switches to burn_after_read at once; a popup choice can then change that to antiShot. Any
     * other mode string makes the click do nothing.
     */
    protected void setupBurnButton(ImageView burnButton) {
        burnButton.setOnClickListener(v -> {

            String mode = presenter.getCurrentBurnMode();

            if("burn_after_read".equals(mode) || "antiShot".equals(mode)){//change into never_burn
                showToast(getString(R.string.mode_of_chat_normal));
                presenter.handleBurnSwitch("never_burn");
                burnButton.setImageResource(R.drawable.never_burn_mode);
            }else if("never_burn".equals(mode)){
                showBurnPopup(v,burnButton);
                presenter.handleBurnSwitch("burn_after_read");
            }
        });
    }
    /**
     *
     * @param parent     The view to use as an anchor.
     * @param v    The icon view of the setting.
     */
    private void showBurnPopup(View parent,ImageView v) {
        // Screen size fixes the popup at full width and a quarter of the height, for example 1080
        // by 480 on a 1080 by 1920 screen.
        int screenWidth=ScreenUtils.screenWidth();
        int screenHeight= ScreenUtils.screenHeight();

        // The popup and its listeners are built on the first call and reused. The listeners keep
        // the icon view passed in that call, and setupBurnButton passes the same view every time.
        if (burnPopup == null) {
            LayoutInflater inflater = getLayoutInflater();

            // Inflate burn mode buttons from xml.
            burnPopupView = (ViewGroup) inflater.inflate(R.layout.burn_popup_layout, null);

            burnPopup = new PopupWindow(burnPopupView, screenWidth, screenHeight/4);
            burnPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

            // Any touch on the popup's own background dismisses it and consumes the event.
            burnPopupView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    burnPopup.dismiss();
                    return true;
                }
            });

            // Click listeners for burn mode buttons.
            burnImage = burnPopupView.findViewById(R.id.burn_image);
            noShotImage = burnPopupView.findViewById(R.id.no_shot_image);
            burnImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Picks burn_after_read and sets the matching icon on the burn button. It then
                    // fades the chosen image out while doubling its size around its centre over
                    // burnAnimDuration. The dismissal is posted to the handler from
                    // onAnimationEnd, so it runs after the animation callback returns.
                    presenter.handleBurnSwitch("burn_after_read");
                    v.setImageResource(R.drawable.need_burn_mode);

                    AnimationSet animationSet = new AnimationSet(true);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                    alphaAnimation.setDuration(burnAnimDuration);
                    animationSet.addAnimation(alphaAnimation);

                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 2f, 1.0f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(burnAnimDuration);
                    animationSet.addAnimation(scaleAnimation);

                    burnImage.startAnimation(animationSet);

                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    burnPopup.dismiss();
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            });

            noShotImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Same sequence as the burn image, but for antiShot with the no-shot icon.
                    presenter.handleBurnSwitch("antiShot");
                    v.setImageResource(R.drawable.need_burn_noshot);

                    AnimationSet animationSet = new AnimationSet(true);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                    alphaAnimation.setDuration(burnAnimDuration);
                    animationSet.addAnimation(alphaAnimation);

                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 2f, 1.0f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(burnAnimDuration);
                    animationSet.addAnimation(scaleAnimation);

                    noShotImage.startAnimation(animationSet);

                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    burnPopup.dismiss();
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            });


        }

        // Shown only if not already visible. The y offset puts the popup's bottom edge at the
        // anchor's vertical centre: an anchor top of 1700, anchor height 100 and popup height 480
        // give y 1270, so the bottom lands at 1750.
        if (!burnPopup.isShowing()) {
            int[] location = new int[2];
            parent.getLocationOnScreen(location);


            burnPopup.setFocusable(true);
            burnPopup.setOutsideTouchable(false);
            burnPopup.setBackgroundDrawable(new BitmapDrawable());
            burnPopup.showAtLocation(parent, 0, 0, location[1] - burnPopup.getHeight() + parent.getHeight() / 2);
            final int childCount = burnPopupView.getChildCount();

            //create animation
            RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f * 7, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(popupAnimDuration);
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(popupAnimDuration);

            // Horizontal distance from the anchor's centre to the screen's right edge. A screen
            // width of 1080, anchor left of 980 and anchor width of 80 give 60.
            final int RIGHT_BORDER=screenWidth-location[0]- parent.getWidth()/2;//anchor distance to right
            for (int i = 0; i < childCount; i++) {
                TranslateAnimation translateAnimation;

                final View childView = burnPopupView.getChildAt(i);
                AnimationSet animationSet = null;
                switch(i){
                    case 0://burn image button
                        // The burn image starts offset across by dip2px(82) minus RIGHT_BORDER
                        // minus half of dip2px(32), and down by dip2px(97) plus the anchor height.
                        // From there it slides back to its laid-out place. With dip2px giving 246,
                        // 96 and 291, and the 60 and 100 above, that is 138 across and 391 down.
                        // Children after index 1 get no animation.
                        translateAnimation = new TranslateAnimation(DensityUtils.dip2px(82f)-RIGHT_BORDER-DensityUtils.dip2px(32f)/2, 0, DensityUtils.dip2px(97f)+ parent.getHeight(), 0);
                        translateAnimation.setDuration(popupAnimDuration);

                        animationSet = new AnimationSet(true);
                        animationSet.addAnimation(rotateAnimation);
                        animationSet.addAnimation(scaleAnimation);
                        animationSet.addAnimation(translateAnimation);
                        childView.startAnimation(animationSet);
                        break;

                    case 1://no shot image button
                        // The no-shot image follows the same pattern with 112 dp across and 50 dp
                        // down, so its starting point differs from the burn image's.
                        translateAnimation = new TranslateAnimation(DensityUtils.dip2px(112f)-RIGHT_BORDER-DensityUtils.dip2px(32f)/2, 0, DensityUtils.dip2px(50f)+ parent.getHeight(), 0);
                        translateAnimation.setDuration(popupAnimDuration);

                        animationSet = new AnimationSet(true);
                        animationSet.addAnimation(rotateAnimation);
                        animationSet.addAnimation(scaleAnimation);
                        animationSet.addAnimation(translateAnimation);
                        childView.startAnimation(animationSet);
                        break;
                }

            }
        }
    }

    /**
     * The message is parked with MessageManager.addOneMsgIntoTmp, and only its unique id travels
     * in the intent. The preview's answer comes back as request code 45, whose "no_shot_type_key"
     * extra carries the message to broadcast.
     */
    @Override
    public void intentToNoShotPreview(ChatMessage message) {
        Intent intent = new Intent(context, NoShotPreviewActivity.class);
        MessageManager.addOneMsgIntoTmp(message);
        intent.putExtra("message.im.key",message.getUniqueId());
        startActivityForResult(intent, 45);
    }

    /**
     * These four view callbacks pass progress dialogs and toasts to getIBaseActivity() unchanged.
     */
    @Override
    public void showPGDialog(String title, String message) {
        getIBaseActivity().showPGDialog(title,message);
    }

    @Override
    public void showToast(int id) {
        getIBaseActivity().showToast(id);
    }

    @Override
    public void showPGDialog(String title, String message, boolean cancelable) {
        getIBaseActivity().showPGDialog(title,message,cancelable);
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Posted 500 ms after a press; it proceeds only if the finger is still down and the press is
     * the same one. Take a press at 1000, a release at 1300 and a new press at 1400. The first
     * task runs at 1500, sees 1400 instead of 1000 and does nothing; the second runs at 1900.
     */
    class LongTouchTask implements Runnable {
        private long touchTime;

        LongTouchTask(long touchTime) {
            this.touchTime = touchTime;
        }

        public void run() {
            if (isTouching && NewBroadcastActivity.this.touchTime == touchTime) {
                AppLogger.d("NewBroadcastActivity", "long touch. start recording");
                try {
                    // An active VoIP call blocks recording with a toast. If the call lookup itself
                    // throws, the error is printed and recording goes ahead.
                    if (VoIpManager.getInstance().getmCurrentCall() != null) {
                        showToast(R.string.isusing_mediarecode);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                recordStartTime = Calendar.getInstance().getTimeInMillis();

                audioFileName = FileUtils.genCaptureAudioName();

                // recordState becomes 2 before the permission request and the asynchronous start.
                // A release during start-up therefore already takes the stop or cancel path in
                // onTouchEvent, and handleStartResult can see that the finger was lifted.
                recordState = 2;
                startRecordAudio(audioFileName);

            } else {
                AppLogger.d("NewBroadcastActivity", "short touch. do nothing.");
            }
        }
    }
}
