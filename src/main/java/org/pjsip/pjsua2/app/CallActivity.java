/*
 * Runs the call screen for SIP voice and video calls, both one-to-one and conference, over the
 * single current call kept by VoIpManager. onCreate works out from the intent's start purpose and
 * call type whether the call is one-to-one and whether it has video, builds the views, and then
 * refreshUI draws the avatar, names and control bar from the intent or from the live call,
 * whichever is available. Call progress arrives as AKSipCallEvent on the EventBus. State updates
 * pass through updateCallState, which moves the screen to its in-call layout through
 * refreshViewAfterAccept once the call connects or is confirmed. Video goes into two TextureViews
 * whose big and small roles swap by animation, the proximity sensor drives a wake lock, and an
 * RxJava timer closes the screen if the invite is never answered.
 */
package org.pjsip.pjsua2.app;

import ak.application.AKApplication;
import ak.event.MuteLocal;
import ak.event.ToastEvent;
import ak.event.UserHolder;
import ak.rx.SafeObserver;
import app.R;
import app.im.module.IQException;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.UserListActivity;
import app.im.ui.view.RippleBackgroundView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.DensityUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.chat.utils.ScreenUtils;
import app.view.CircleImageView;
import app.view.AKAlertDialog;
import app.view.ViewWrapper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjmedia_orient;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Implements the texture listener so the remote view reports when its surface can take video.
 * Implements the proximity director so CallSensorManager can ask whether to track the sensor and
 * can report when tracking changes.
 */
@SuppressWarnings("NullableProblems")
public class CallActivity extends ActivitySupport implements TextureView.SurfaceTextureListener, CallSensorManager.ProximityDirector {

	//display video stream,controls buttons
	private RelativeLayout mRootView;
	//display title and online count
	private View mTitleView;
	//display sip audio group member avatar and nick
	private RecyclerView mRecyclerAudioMember;
	/**
	 * Built once, on the first refreshViewAfterAccept for an audio conference. After that,
	 * onResume and the member-change events only replace its list. While it exists, onResume
	 * treats a missing current call as a conference that has ended.
	 */
	private RecyclerAdapter mAudioMemberAdapter;

	/**
	 * Holds the text for the last SIP status code, set by handleStateChanged, and the trying text
	 * while an invite or push call is pending.
	 */
	TextView mStateTextView;

	/**
	 * mTimerTxt is picked once in initView from isP2PCall and isVideo, so a new intent never moves
	 * the timer to the other view.
	 */
	private TextView mTitleTxt,mTimerTxt,mNetStateTips;
	//display local preview and remote video
	private TextureView mPreviewSurface,mRemoteSurface;
	//let user accept call
	private View mAccept;
	//display video conf member
	private ImageView mVideoManageBtn;
	//display nick and avatar
	private CircleImageView mAvatar;
	private TextView mNicknameTxt;
	//display title,just for conf call
	private TextView mVideoCallees;
	//animation view for mAvatar
	private RippleBackgroundView mRippleView;

	private View mInviteMemberView; //inviting member  button in control bar view
	private View mHandsfreeView;    //hands-free button in control bar view
	private View mVideoCameraView;  //turn on off connect  camera  button in control bar view
	private View mMuteView;          //Mute the sound of a call button in control bar view
	/**
	 * The back key clicks this view, so leaving with back goes through colapsoClick and its
	 * float-window permission check.
	 */
	private View mColapsoView;        //to host the call on the background button in control bar view

	private String TAG="CallActivity";
	//p2p call or conf call
	private boolean isP2PCall=false;
	/**
	 * Comes from the intent's call type. It only picks the timer view and the invite type sent for
	 * an outgoing call. Later drawing follows the live call's own video and output-video flags.
	 */
	private boolean isVideo=false;
	//used to lock screen
	private PowerManager localPowerManager = null;
	/**
	 * Acquired and released only from onProximityTrackingChanged, and released outright in onStop.
	 */
	private PowerManager.WakeLock localWakeLock = null;

	/**
	 * Compared with the signed-in username in many places to decide whether this device started
	 * the call.
	 */
	private String mCallerUsername;
	/**
	 * Taken from the intent only when no call exists at start; otherwise refreshUI fills it from
	 * the call. The UserHolder handler also checks it.
	 */
	private String mCeeUsername;
	/**
	 * The intent's start_purpose, replaced on every new intent. It selects one-to-one handling and
	 * the push-incoming button layout.
	 */
	private String mPurpose;

	private CallSensorManager proximityManager;
	/**
	 * onDestroy uses this to choose between ending the session and keeping the call going behind a
	 * notification and float window. colapsoClick sets it false before finishing.
	 */
	private boolean isTerminateCall=false;

	/**
	 * True between onStart and onStop. It is handed to CallSensorManager through
	 * shouldActivateProximity.
	 */
	private boolean isNeedDetectSensor=false;
	/**
	 * Child index in mRootView where the video view that becomes small is added back after a swap.
	 */
	private int mSmallWindowViewIndex=1;
	/**
	 * Surface wrapping the remote view's texture and given to the call's video window.
	 * refreshVideoWindow rebuilds it and hideRemoteVideoWindow releases it, so at most one wrapper
	 * is alive at a time.
	 */
	private Surface mRemoteWindow;
    /**
     * Feeds the local camera preview into mPreviewSurface. It exists only while a one-to-one call
     * sends video; otherwise its active flag is cleared and it is dropped.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private VideoPreviewHandler previewHandler;
    /**
     * Set after the first refreshViewAfterAccept, so the timer view is registered at most once per
     * screen.
     */
    private boolean isConfirmed=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.i(TAG,"check ak-call");
		AKApplication.closeCallActivity();
		// Registering here lets the onEventMainThread handlers receive call events for this
		// screen; onDestroy unregisters.
		EventBus.getDefault().register(this);
		super.onCreate(savedInstanceState);
        AppLogger.i(TAG,"check ak-call2");
		// Window features must be requested before setContentView, which is why this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the user leaves for home or recents. The
		// receiver only warns when the float-window permission is missing. It is unregistered in
		// onDestroy.
		IntentFilter localIntentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mHomeClick, localIntentFilter);
		
		// Lets an incoming call show over the lock screen and wake the display. The status bar is
		// translucent, which the control bar maths depends on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_call);

		mPurpose=getIntent().getStringExtra("start_purpose");
		boolean isRestore=false;

		// The call may already exist (incoming or restored) or not yet (outgoing, or a push
		// arriving before SIP does).
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		// Three purposes mark a one-to-one call. A restore takes the kind from the live call
		// instead. Any other purpose leaves isP2PCall false.
		if ("voip_p2p_call".equals(mPurpose)||"voip_p2p_incoming".equals(mPurpose)||"voip_p2p_push_incoming".equals(mPurpose))
		{
			isP2PCall=true;
		}
		else if ("voip_restore_call_ui".equals(mPurpose))
		{
			// Restoring the UI needs a live call, so without one the screen closes at once.
			if (call==null)
			{
                AppLogger.w(TAG,"call is null restore your sister");
				finish();
				return;
			}
			isP2PCall=!call.isConference;
			isRestore=true;
		}
		int currentCallTyp=getIntent().getIntExtra("call_type_key",-1);
		// With the extra missing, the type is -1 and the second check forces audio. TYPE_P2P_AUDIO
		// gives audio. Any other value counts as video.
		isVideo=currentCallTyp!=SipCall.TYPE_P2P_AUDIO;
		if (currentCallTyp==SipCall.TYPE_P2P_AUDIO||currentCallTyp==-1)
		{
			isVideo=false;
		}
		// Order matters here. initView needs isP2PCall and isVideo to pick the timer view,
		// initVariables creates the proximityManager that onStart uses, and refreshUI needs both
		// the views and the usernames.
		initView();
		initVariables();
        AppLogger.i(TAG,"will refresh ui in oncreate");
		refreshUI();
		// With no call yet, a push-incoming screen only shows trying while it waits for SIP. Every
		// other one-to-one purpose is an outgoing call, so the invite goes to the callee named in
		// the intent.
		if (isP2PCall&&call==null)
		{
			if("voip_p2p_push_incoming".equals(mPurpose))
			{
				mStateTextView.setText(getString(R.string.voip_state_trying));
			}
			else
			{
				sendVoIPInvite(isVideo,mCeeUsername);
			}
		}
		// A restored screen skips the timer. For the rest, startInviteTimeout itself declines when
		// the call is already connected.
		if(!isRestore)
		{
			startInviteTimeout();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initView() {
		mRootView=(RelativeLayout) findViewById(R.id.root_view);
		mTitleView=findViewById(R.id.voip_title_view);
		mRecyclerAudioMember=(RecyclerView) findViewById(R.id.rv_audio_member);
		mTitleTxt=(TextView) findViewById(R.id.voip_title_txt);
		mStateTextView =(TextView)findViewById(R.id.tv_voip_state);
		 mRemoteSurface =(TextureView)findViewById(R.id.surfaceIncomingVideo);
         mPreviewSurface =(TextureView)findViewById(R.id.surfacePreviewCapture);
		// Only the remote view has the texture listener, so its surface becoming ready or being
		// destroyed attaches or detaches the call's video window.
		mRemoteSurface.setSurfaceTextureListener(this);

		// Both views can be dragged. MoveTouchListener ignores views wider than half the screen,
		// so only the small window moves.
		mPreviewSurface.setOnTouchListener(new MoveTouchListener());
		mRemoteSurface.setOnTouchListener(new MoveTouchListener());

		// The same click handler covers both views. It works out from the view's width whether the
		// big or the small one was tapped.
		mPreviewSurface.setOnClickListener(this::videoViewClick);
		mRemoteSurface.setOnClickListener(this::videoViewClick);
		mAccept=findViewById(R.id.buttonAccept);

		mVideoManageBtn =(ImageView)findViewById(R.id.video_conf_mg_img_btn);
		mVideoManageBtn.setOnClickListener(view->startActivity(new Intent(this, SipConferenceManageActivity.class)));

		mNicknameTxt =(TextView)findViewById(R.id.nickname_txt);
		mVideoCallees =(TextView)findViewById(R.id.video_callees_txt);
		mAvatar =(CircleImageView)findViewById(R.id.caller_avatar);
		mRippleView =(RippleBackgroundView)findViewById(R.id.ripple_view);
		// The ripple runs while the call is unanswered and is stopped in
		// refreshAvatarAndNickAfterAccept.
		mRippleView.startRippleAnimation();

		mInviteMemberView = findViewById(R.id.voip_invite_view);
		mHandsfreeView = findViewById(R.id.voip_handsfree_view);
		mVideoCameraView = findViewById(R.id.voip_camera_view);
		mMuteView = findViewById(R.id.btn_mute);
		mColapsoView = findViewById(R.id.voip_colapso_view);
		// One-to-one audio calls use timer_txt. Video and conference calls use bottom_timer_txt.
		if (isP2PCall&&!isVideo)
		{
			mTimerTxt=(TextView) findViewById(R.id.timer_txt);
		}
		else
		{
			mTimerTxt=(TextView) findViewById(R.id.bottom_timer_txt);
		}
		mNetStateTips=(TextView) findViewById(R.id.tv_net_state);
		// The network hint is shown only before answering. The caller hides it in refreshUI, and
		// everyone hides it after acceptance.
		if (AkeyChatUtils.isWifiNetwork())
		{
			mNetStateTips.setText(getString(R.string.network_wifi_tips));
		}else
		{
			mNetStateTips.setText(getString(R.string.network_mobile_tips));
		}
	}

	private void initVariables() {
		//we use username to fetch avatar and nickname
        SipCall call=VoIpManager.getInstance().getmCurrentCall();
        // With a live call, only the caller name comes from it. The callee name stays null here
        // and refreshUI fills it from the call.
        if (call!=null)
        {
            mCallerUsername=call.getCallUsername();
        }else
        {
            mCallerUsername=getIntent().getStringExtra("call_er_key");
            mCeeUsername=getIntent().getStringExtra("call_ee_key");
        }
		proximityManager = new CallSensorManager(this,this);
		localPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is created with flag value 32 and the package name as its tag, but it is held
		// only while proximity tracking asks for it.
		localWakeLock = localPowerManager.newWakeLock(32, AKApplication.getAsimPackageName());
	}

	/**
	 * isP2PCall and isVideo keep their first-launch values; only the purpose and the drawn state
	 * follow the new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent, which the next line and refreshUI read.
		setIntent(intent);
		mPurpose=getIntent().getStringExtra("start_purpose");
		AppLogger.i(TAG,"on new intent,purpose:"+mPurpose);
		refreshUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The call notification is cleared while the screen is visible. onStop posts it again if a
		// call is still running.
		NoticeManager.getInstance().clearVVCallNotify();
		isNeedDetectSensor=true;
		proximityManager.startTracking();
	}

	@Override
	protected void onStop() {
		super.onStop();
		isNeedDetectSensor=false;
		mPreviewSurface.setVisibility(View.GONE);
		mRemoteSurface.setVisibility(View.GONE);
		proximityManager.stopTracking();
		proximityManager.release(0);
		// Turning off reference counting makes this single release undo every earlier acquire.
		localWakeLock.setReferenceCounted(false);
		localWakeLock.release();
		// The call goes on in the background, so a voice or video notice lets the user come back
		// to it.
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		if (call!=null)
		{
			String tip=getString(call.isVideo?R.string.notice_video_call:R.string.notice_voice_call);
			NoticeManager.getInstance().dispatchVVCallNotify(tip);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mHomeClick);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
		// When the call is kept, the notice is posted again and a float window is shown only if
		// the app holds that permission.
		if (isTerminateCall)
		{
			terminateSipSession();
		}
		else
		{
			SipCall call= VoIpManager.getInstance().getmCurrentCall();
			if (call!=null)
			{
				String tip=getString(call.isVideo?R.string.notice_video_call:R.string.notice_voice_call);
				NoticeManager.getInstance().dispatchVVCallNotify(tip);
				if(getIBaseActivity().ownFloatWindowPermission())
				{
					VoIpManager.getInstance().displayCallFloatWindow();
				}
				else
				{
					AppLogger.w(TAG,"permission denied for float window");
				}
			}
		}
	}

	/**
	 * Reads the current display rotation instead of trusting newConfig, then hands it to
	 * handleOrientationChanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		handleOrientationChanged(rotation);
	}

	/**
	 * Starting at -1 means the first rotation seen is always applied.
	 */
	private int lastRotation = -1;
	private void handleOrientationChanged(int rotation)
	{
		if (lastRotation == rotation) {
			// Not changed
			return;
		}
		lastRotation = rotation;
		AppLogger.i(TAG,"Device orientation changed: " + lastRotation);

		pjmedia_orient orient;
		// Maps display rotation to the capture orientation pjsip expects. For example, ROTATION_0
		// gives a 270 degree capture rotation, and ROTATION_90 gives natural. Unknown values fall
		// through to PJMEDIA_ORIENT_UNKNOWN.
		switch (rotation) {
			case Surface.ROTATION_0:
				orient = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG;
				break;
			case Surface.ROTATION_90:
				orient = pjmedia_orient.PJMEDIA_ORIENT_NATURAL;
				break;
			case Surface.ROTATION_180:
				orient = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_90DEG;
				break;

			case Surface.ROTATION_270:
				orient = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_180DEG;
				break;
			default:
				orient = pjmedia_orient.PJMEDIA_ORIENT_UNKNOWN;
		}
		// One-to-one calls rotate the default capture device of the main account, and conferences
		// use the MCU account. Failures are only printed, so the old orientation stays.
		if (VoIpManager.endpoint != null && VoIpManager.getInstance().getmAccount() != null && isP2PCall) {
			try {
				int cap_id = VoIpManager.getInstance().getmAccount().cfg.getVideoConfig().getDefaultCaptureDevice();
				VoIpManager.endpoint.vidDevManager().setCaptureOrient(cap_id, orient, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (VoIpManager.endpoint!=null&&VoIpManager.getInstance().getmMcuAccount()!=null&&!isP2PCall)
		{
			try {
				int cap_id = VoIpManager.getInstance().getmMcuAccount().cfg.getVideoConfig().getDefaultCaptureDevice();
				VoIpManager.endpoint.vidDevManager().setCaptureOrient(cap_id, orient, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fires once the remote texture can take frames, which is the first moment the call's video
	 * window can be attached.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AppLogger.i(TAG,"surface changed");
		refreshVideoWindow();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	/**
	 * Returning true lets the TextureView release its SurfaceTexture, after the call's video
	 * window has been pointed away from it.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        AppLogger.i(TAG,"surface destroyed");
		hideRemoteVideoWindow();
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	/**
	 * Draws everything that depends on who is calling and on the call kind. It is run at creation,
	 * on each new intent and on event type 11.
	 */
	private void refreshUI()
	{
		// Makes sure the UI thread is registered with pjsip before the pjsip-backed call objects
		// are read below.
		VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
		SipCall call=VoIpManager.getInstance().getmCurrentCall();
		// The one-to-one branch also covers the case where no call exists yet.
		if (isP2PCall||call==null||!call.isConference)
		{
            AppLogger.i(TAG,"is p2p sip call");
            // The caller sees the callee's avatar and name, and the callee sees the caller's.
            if (AppConfigManager.getInstance().getUsername().equals(mCallerUsername)) {
				// mCeeUsername is null only when a call existed in initVariables, so the callee is
				// read from the call. Otherwise the intent's caller name is written into the call.
				if (mCeeUsername==null)
				{
					mCeeUsername=call.getCalleeUsername();
				}
				else  if (call != null) {
					call.setCallUsername(mCallerUsername);
				}
				User callee = UserManager.getInstance().getUserInfoByName(mCeeUsername);
				AvatarImageManager.getInstance().displayUserAvatar(callee,mAvatar);
				mNicknameTxt.setText(callee.getDisplayNickName());
			}
			else
			{
				User caller=UserManager.getInstance().getUserInfoByName(mCallerUsername);
				// If the caller is not known to UserManager, the screen closes instead of showing
				// a blank identity.
				if (caller==null)
				{
					mNicknameTxt.setText("");
					finish();
					AppLogger.w(TAG,"illegal caller info stop ui");
					return;
				}
				mNicknameTxt.setText(caller.getDisplayNickName());
				AvatarImageManager.getInstance().displayUserAvatar(mCallerUsername,mAvatar);
			}
			mVideoManageBtn.setVisibility(View.GONE);
			mTitleView.setVisibility(View.GONE);
			mVideoCallees.setVisibility(View.GONE);
            findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
			// The caller never gets an accept button or a network hint.
			if(AppConfigManager.getInstance().getUsername().equals(mCallerUsername))
			{
				handleAcceptBtnInvisible();
				mNetStateTips.setVisibility(View.INVISIBLE);
			}

            // A push-incoming screen hides both hangup and accept until the SIP call arrives. Once
            // the call has media, it shows both buttons.
            if ("voip_p2p_push_incoming".equals(mPurpose)&&call==null)
			{
				findViewById(R.id.buttonHangup).setVisibility(View.GONE);
				findViewById(R.id.buttonAccept).setVisibility(View.GONE);
			}
			else if ("voip_p2p_push_incoming".equals(mPurpose)&&call!=null&&call.hasMedia())
			{
				findViewById(R.id.buttonHangup).setVisibility(View.VISIBLE);
				findViewById(R.id.buttonAccept).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Conference branch. The host sees their own avatar, and an invitee sees the caller's
			// avatar, with an empty name if the caller is unknown.
			if (AppConfigManager.getInstance().getUsername().equals(mCallerUsername))
			{
				User myself=UserManager.getInstance().getUserMe();
				AvatarImageManager.getInstance().displayUserAvatar(myself,mAvatar);
				mNicknameTxt.setText(myself.getDisplayNickName());
			}
			else
			{
				User caller=UserManager.getInstance().getUserInfoByName(mCallerUsername);
				if (caller!=null)
				{
					mNicknameTxt.setText(caller.getDisplayNickName());
				}
				else
				{
					mNicknameTxt.setText("");
				}
				AvatarImageManager.getInstance().displayUserAvatar(mCallerUsername,mAvatar);
			}
            AppLogger.i(TAG,"is not p2p sip call");
            String callerUsername=call.getCallUsername();
			// An invitee sees the subject and a callee list, and the invite timer is re-armed. The
			// host sees the title bar and no camera button yet.
			if (!AppConfigManager.getInstance().getUsername().equals(callerUsername))
			{
				mTitleTxt.setText(String.format(getString(R.string.conf_sub_xx),call.subject));
				mTitleView.setVisibility(View.GONE);
				// For callees [ann as caller, bob] the text becomes the callees header, a newline,
				// the caller line for ann's nick, then a newline and bob's nick. Two passes put
				// the caller first whatever the list order.
				StringBuilder builder=new StringBuilder();
				ArrayList<CallParty> callees=call.callees;
				if (callees.size()>0)
				{
					builder.append(getString(R.string.callees_x));
					builder.append("\n");
				}
				for (CallParty ee:callees)
				{
					if (callerUsername.equals(ee.name))
					{
						builder.append(String.format(getString(R.string.x_caller),ee.nick));
					}
				}
				for (CallParty ee:callees)
				{
                    AppLogger.i(TAG,"we get video conf member nick"+ee.nick);
                    if (!callerUsername.equals(ee.name))
					{
						builder.append("\n");
						builder.append(ee.nick);
					}
				}
				mVideoCallees.setText(builder.toString());
				startInviteTimeout();
				mVideoManageBtn.setVisibility(View.GONE);
			}
			else
			{
                mVideoCallees.setVisibility(View.GONE);
                findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
				mTitleView.setVisibility(View.VISIBLE);
                VoIpManager.getInstance().isSupportVideoMcu();
				mVideoCameraView.setVisibility(View.GONE);
			}
		}
		refreshControlBar();

		// Only a call with media is in progress. Applying the rotation is needed once a video
		// window exists, and the call's own info then drives the state text and layout.
		if (call!=null&&call.hasMedia())
		{
            AppLogger.i(TAG,"call is not null and has media"  );
			if (call.vidWin!=null)
			{
				// Goes through onConfigurationChanged so the real display rotation is read.
				// handleOrientationChanged skips it if the rotation is unchanged.
				onConfigurationChanged(getResources().getConfiguration());
			}
			try
			{
				CallInfo ci = call.getInfo();
				if (ci!=null)
				{
					updateCallState(ci);
				}
				else
				{
                    AppLogger.w(TAG,"call info is null");
                }
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			mColapsoView.setVisibility(View.VISIBLE);
		}
		else
		{
			// Without media the timer and collapse button are hidden, even though
			// refreshControlBar may have just shown collapse for the caller.
			mTimerTxt.setVisibility(View.GONE);
			mColapsoView.setVisibility(View.GONE);
            AppLogger.i(TAG,"call is null or has not media:"+call);
        }
	}

	/**
	 * Switches the screen to its in-call layout. It runs on CONNECTING for one-to-one calls and on
	 * CONFIRMED for all calls, so it can run more than once per call.
	 */
	private void refreshViewAfterAccept()
	{
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		// The member grid shows only for conferences that are not sending video.
		if (call!=null&&call.isConference)
		{
			//先把成员列表显示出来
			mTitleView.setVisibility(View.VISIBLE);
			mTitleTxt.setText(call.subject);
			if (!call.isOutputVideo())
			{
				// The adapter is built once from the call's member list. Later runs only replace
				// the long-click handler, and refreshData updates the members.
				if (mAudioMemberAdapter==null)
				{
					ArrayList<CallParty> list=call.getCallPartyInConference();
					mAudioMemberAdapter = new RecyclerAdapter(this,list);
				}
				// Long-pressing a member opens a dialog to toggle their audio output or remove
				// them from the conference. It does nothing for members unknown to UserManager.
				mAudioMemberAdapter.mLongClick=view->{
					Object tag=view.getTag();
					if (tag instanceof CallParty)
					{
						CallParty party=(CallParty) tag;
						User u=UserManager.getInstance().getUserInfoByName(party.name);
						if (u!=null)
						{
							AKAlertDialog dialog=new AKAlertDialog(this);
							LinearLayout layout=new LinearLayout(this);
							int height= DensityUtils.dip2px(48);
							layout.setOrientation(LinearLayout.VERTICAL);
							TextView muteItem=new TextView(this);
							// The flag is captured when the dialog opens. If the member is
							// outputting audio, the item reads mute, and clicking stores false and
							// sends a switch with false.
							boolean isOutAudio=party.isOutAudio();
							if (isOutAudio)
							{
								muteItem.setText(getString(R.string.voip_mute));
							}
							else
							{
								muteItem.setText(getString(R.string.voip_cancel_mute));
							}
							muteItem.setBackgroundResource(R.drawable.btn_rect_white_selector);
							muteItem.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
							muteItem.setHeight(height);
							muteItem.setPadding(DensityUtils.dip2px(15),0,0,0);
							AkeyChatUtils.setTextColor(muteItem,R.color.gray);
							muteItem.setOnClickListener(v->{
								dialog.dismiss();
								party.setOutAudio(!isOutAudio);
								VoIpManager.getInstance().ctrlConferenceMemberAudioOutputSwitch(u.getName(),party.isOutAudio());
							});
							TextView hangUpItem=new TextView(this);
							hangUpItem.setPadding(DensityUtils.dip2px(15),0,0,0);
							hangUpItem.setBackgroundResource(R.drawable.btn_rect_white_selector);
							hangUpItem.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
							hangUpItem.setText(getString(R.string.voip_hungup));
							hangUpItem.setHeight(height);
							hangUpItem.setOnClickListener(v->{
								dialog.dismiss();
								VoIpManager.getInstance().kickMemberFormSipConference(u.getName());
								mAudioMemberAdapter.notifyDataSetChanged();
							});
							AkeyChatUtils.setTextColor(hangUpItem,R.color.gray);
							layout.addView(muteItem);
							layout.addView(hangUpItem);
							dialog.setCanceledOnTouchOutside(true);
							dialog.setPositiveButton(getString(R.string.ensure),v->{
								dialog.dismiss();
							});
							dialog.setContentView(layout);
							dialog.show();
						}
					}
					return true;
				};
				mRecyclerAudioMember.setAdapter(mAudioMemberAdapter);
				// Members are laid out four per row.
				mRecyclerAudioMember.setLayoutManager(new GridLayoutManager(CallActivity.this,4));
				mRecyclerAudioMember.setVisibility(View.VISIBLE);
			}
			else
			{
                AppLogger.i(TAG,"hide member-2");
                mRecyclerAudioMember.setVisibility(View.GONE);
			}
		}
		else
		{
            AppLogger.i(TAG,"hide member-1");
            mRecyclerAudioMember.setVisibility(View.GONE);
		}
		// Accepting ends the invite phase, so the invite views are hidden and the pending timeout
		// is cancelled.
		findViewById(R.id.invite_layout).setVisibility(View.GONE);
		cancelInviteTimeoutTask();
		findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
		mVideoCallees.setVisibility(View.GONE);
		mColapsoView.setVisibility(View.VISIBLE);
		refreshControlBar();
		// With video out, a hidden remote view is shown and bound. Without it, the preview handler
		// is dropped and the remote window is detached.
		if (call!=null&&call.isOutputVideo()&&mRemoteSurface.getVisibility()==View.GONE)
		{
			mRemoteSurface.setVisibility(View.VISIBLE);
			refreshVideoWindow();
		}
		else if (call!=null&&!call.isOutputVideo())
		{
			if (previewHandler!=null)
			{
				previewHandler.videoPreviewActive=false;
				mPreviewSurface.setVisibility(View.GONE);
                previewHandler=null;
            }
			hideRemoteVideoWindow();
		}
        refreshAvatarAndNickAfterAccept();
        refreshVideoCameraView();
		if (call!=null)
		{
			// Writes the call's stored loudspeaker flag back through setLoudspeaker before the
			// handsfree button is redrawn from it.
			call.setLoudspeaker(call.isLoudspeaker());
			refreshHandsfreeView();
		}
		// The timer view is registered once per screen. The call's own start flag keeps a restored
		// screen from starting the timer a second time.
		if (!isConfirmed)
		{
			mTimerTxt.setVisibility(View.VISIBLE);
			VoIpManager.getInstance().registerTimerTxt(mTimerTxt);
			if (!call.isStartTimer())
			{
				call.setStartTimer(true);
				VoIpManager.getInstance().startTimer();
			}
		}
		isConfirmed=true;
		// Starts the control-bar show and auto-hide cycle and updates the proximity mode for the
		// connected call.
		displayControlBar();
		proximityManager.updateProximitySensorMode();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // The float window and this screen are not shown at the same time: it is hidden here and
        // shown again from onDestroy.
        VoIpManager.getInstance().hideCallFloatWindow();
		// An existing adapter means a conference was joined, so a missing call here means the
		// conference has gone.
		if (mAudioMemberAdapter!=null)
		{
			SipCall call=VoIpManager.getInstance().getmCurrentCall();
			if (call!=null) {
				mAudioMemberAdapter.refreshData(call.getCallPartyInConference());
			}else{
				EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.voip_conf_gone)));
				forceStopSipSession();
			}
		}
	}

	/**
	 * Shows the control-bar buttons. The caller sees handsfree, mute and collapse from the start,
	 * and the callee only once media flows.
	 */
	private void refreshControlBar()
	{
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
        if (AppConfigManager.getInstance().getUsername().equals(mCallerUsername))
        {
            mHandsfreeView.setVisibility(View.VISIBLE);
            mMuteView.setVisibility(View.VISIBLE);
            mColapsoView.setVisibility(View.VISIBLE);
        }
        else
        {
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
            mColapsoView.setVisibility(View.GONE);
        }
		if (call!=null)
		{
			// Only the conference host, with media flowing, can invite more members.
			if (call.isConference&&call.hasMedia()&&AppConfigManager.getInstance().getUsername().equals(call.getCallUsername()))
			{
				mInviteMemberView.setVisibility(View.VISIBLE);
			}
			else
			{
				mInviteMemberView.setVisibility(View.GONE);
			}

			// The camera switch is offered only for video conferences with media. One-to-one calls
			// never show it.
			if(call.hasMedia())
			{
				mHandsfreeView.setVisibility(View.VISIBLE);
				mMuteView.setVisibility(View.VISIBLE);
				mColapsoView.setVisibility(View.VISIBLE);
				if (call.isConference)
				{
					if(call.isVideo)
					{
						mVideoCameraView.setVisibility(View.VISIBLE);
					}
					else
					{
						mVideoCameraView.setVisibility(View.GONE);
					}
				}
				else
				{
					mVideoCameraView.setVisibility(View.GONE);
				}
			}
			else
			{
				mVideoCameraView.setVisibility(View.GONE);
			}
		}
		else
        {
            mInviteMemberView.setVisibility(View.GONE);
            mVideoCameraView.setVisibility(View.GONE);
		}
	}

	private void handleAcceptBtnInvisible()
	{
		mAccept.setVisibility(View.GONE);
	}

	/**
	 * Clears the call notice, forces a stop only when no current call remains, and always cancels
	 * the invite timer.
	 */
	private void terminateSipSession()
	{
		NoticeManager.getInstance().clearVVCallNotify();
		if (VoIpManager.getInstance().getmCurrentCall()==null)
		{
			forceStopSipSession();
		}
		cancelInviteTimeoutTask();
	}

	/**
	 * Attaches the call's video window to the remote texture when video is being sent. Otherwise
	 * it hides both views, and it always finishes by syncing the local preview.
	 */
	private void refreshVideoWindow()
	{

		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		if (call!=null&&call.vidWin!=null&&call.isOutputVideo())
		{
            AppLogger.i(TAG,"let remote view visible");
            // With no texture yet, nothing is bound here; onSurfaceTextureAvailable calls back
            // once it exists.
            if (mRemoteSurface.getSurfaceTexture()!=null)
			{
				VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
				VideoWindowHandle handle=new VideoWindowHandle();
				// The old Surface is released before a new one wraps the same texture, so repeated
				// refreshes leave one live wrapper.
				if (mRemoteWindow!=null)
					mRemoteWindow.release();
				mRemoteWindow=new Surface(mRemoteSurface.getSurfaceTexture());
				handle.getHandle().setWindow(mRemoteWindow);
				try
				{
					call.vidWin.setWindow(handle);
				}
				catch (Exception e)
				{
					AppLogger.w(TAG,"set vid window exception");
					e.printStackTrace();
				}
			}
		}
		else if (call!=null&&!call.isOutputVideo())
		{
            AppLogger.i(TAG,"let remote view gone");
            if(mRemoteSurface.getVisibility()==View.VISIBLE)
			{
				mRemoteSurface.setVisibility(View.GONE);
			}
			if(mPreviewSurface.getVisibility()==View.VISIBLE)
			{
				mPreviewSurface.setVisibility(View.GONE);
			}
		}
		else
		{
            AppLogger.i(TAG,"for some reason remote video do not display:"+call);
        }
		refreshPreviewVideo();
	}

	/**
	 * Removes the ringing look after answering. The avatar and name stay only for one-to-one audio
	 * calls.
	 */
	private void refreshAvatarAndNickAfterAccept()
	{
		mRippleView.stopRippleAnimation();
		mRippleView.setVisibility(View.GONE);
		mNetStateTips.setVisibility(View.GONE);
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		if (call!=null&&call.isOutputVideo())
		{
			findViewById(R.id.avatar_nick_layout).setVisibility(View.GONE);
		}
		else if (call!=null&&call.isConference&&!call.isOutputVideo())
		{
			findViewById(R.id.avatar_nick_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Hangs up through forceStopSipSession, which also closes the screen.
	 */
	public void hangupCall(View view)
	{
        forceStopSipSession();
    }
    private long mClickTime=0;
    /**
     * Debounces taps. A tap at 5000 ms passes and is stored, a tap at 5600 ms is rejected (600 <
     * 1000) without updating the stored time, and a tap at 6001 ms passes.
     */
    private boolean checkClick()
    {
        if (System.currentTimeMillis()-mClickTime<1000)
        {
            return false;
        }
        mClickTime=System.currentTimeMillis();
        return true;
    }

	/**
	 * Closes without a transition animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0,0);
	}

	/**
	 * Leaving for home keeps the call running. Without float-window permission there is no way
	 * back to it, so a snackbar links to the settings.
	 */
	private BroadcastReceiver mHomeClick=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!getIBaseActivity().ownFloatWindowPermission())
			{
				getIBaseActivity().showSnackBar(getString(R.string.permission_deny_float_window),getString(R.string.go_setting),view->getIBaseActivity().gotoFloatingWindowSettings());
			}
		}
	};

	/**
	 * Hangs up the current call through the manager and closes the screen; callers rely on both
	 * happening together.
	 */
	private void forceStopSipSession()
	{
		VoIpManager.getInstance().hangUpSipCall(null);
		finish();
	}
    /**
     * Shows the local camera preview only for one-to-one calls that send video. The handler is
     * created once and reactivated, and in every other state it is deactivated and dropped.
     */
    public void refreshPreviewVideo()
	{
		final SipCall call= VoIpManager.getInstance().getmCurrentCall();
		if (call==null)
        {
            AppLogger.w(TAG,"current video is null do not display preview video view");
            return;
		}
		if (!call.isConference&&call.isOutputVideo())
		{
			if (previewHandler==null)
			{
				previewHandler=new VideoPreviewHandler(call,mPreviewSurface);
			}
            previewHandler.videoPreviewActive=true;
            if (mPreviewSurface.getVisibility()==View.GONE)
			{
                mPreviewSurface.setVisibility(View.VISIBLE);
			}
            AppLogger.i(TAG,"display preview video view");
        }
		else
		{
			if(previewHandler!=null)
			{
				previewHandler.videoPreviewActive=false;
				if (mPreviewSurface.getVisibility()==View.VISIBLE)
				{
					mPreviewSurface.setVisibility(View.GONE);
				}
				previewHandler=null;
			}
			AppLogger.w(TAG,"illegal status ,do not display preview video view ");
		}
	}

	/**
	 * Turns pjsip call info into screen state. The status text comes first, then the layout for
	 * the invite state.
	 */
	private void updateCallState(CallInfo ci)
	{
		pjsip_status_code last_code;
		// The UAC role means this side sent the INVITE, so there is nothing to accept.
		if (ci.getRole()== pjsip_role_e.PJSIP_ROLE_UAC)
		{
			handleAcceptBtnInvisible();
		}
		// If the last status code cannot be read, the update is abandoned before anything else
		// changes.
		try
		{
			last_code = ci.getLastStatusCode();
		}
		catch (Exception e)
		{
			e.printStackTrace();
            AppLogger.w(TAG,"we get last status code failed");
			return;
		}
        AppLogger.i(TAG,"check ci state:"+ci.getState().swigValue()+",ci state text:"+ci.getStateText()+",last status code:"+last_code+",last reason:"+ci.getLastReason());
		handleStateChanged(last_code);
		//we show state text bellow avatar
		if (ci.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue())
		{
			// One-to-one calls switch to the in-call layout already at CONNECTING, and conferences
			// wait for CONFIRMED.
			if (isP2PCall)
			{
				refreshViewAfterAccept();
			}
		}
		else if(ci.getState().swigValue()== pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue())
		{
			// In the early state, only the callee is shown hangup and accept.
			SipCall call= VoIpManager.getInstance().getmCurrentCall();
			if (call!=null&&call.getCalleeUsername().equals(AppConfigManager.getInstance().getUsername()))
			{
				findViewById(R.id.buttonHangup).setVisibility(View.VISIBLE);
				findViewById(R.id.buttonAccept).setVisibility(View.VISIBLE);
			}

		}
		else if(ci.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue())
		{
			// CONFIRMED always hides accept and applies the in-call layout, which is safe to
			// repeat.
			handleAcceptBtnInvisible();
			refreshViewAfterAccept();
		}
		else if (ci.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue())
		{

			// On disconnect the call is marked invalid and cleared from the manager.
			SipCall call=VoIpManager.getInstance().getmCurrentCall();
			if (call!=null)
			{
				call.setCallValid(false);
				VoIpManager.getInstance().setmCurrentCall(null);
			}
			// The screen closes at once except on 404, where handleStateChanged has already
			// scheduled the close two seconds later so the not-found text stays readable.
			if (pjsip_status_code.PJSIP_SC_NOT_FOUND.swigValue()!=last_code.swigValue())
			{
				finish();
			}
		}
	}

	/**
	 * Sends the app-level invite for an outgoing one-to-one call; SIP call events then drive the
	 * screen.
	 */
	private void sendVoIPInvite(boolean isVideo,String callee)
	{
		// The invite is addressed by JID, built from the callee's username.
		String calleeJid= StringUtils2.getJidByName(callee);
		Akeychat.VoIPType type=isVideo?Akeychat.VoIPType.VideoCall:Akeychat.VoIPType.AudioCall;
		// Results are handled on the main thread because they touch views.
		VoIpManager.getInstance().sendVoIPInvite(calleeJid,type).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.VoipInviteResponse>(){

			@Override
			public void onComplete() {
				AppLogger.i(TAG,"invite complete");
			}

			@Override
			public void onError(Throwable e) {
				AppLogger.w(TAG,"invite excp");
				if (e!=null)
				{
					e.printStackTrace();
				}
				// Offline, server error and timeout are turned into events 5, 6 and 7, whose
				// handlers toast and close the screen. Other failures are only logged.
				if (e instanceof IQException)
				{
					IQException excp=(IQException)e;
					int status=excp.status_code;
					if (status==IQException.OFFLINE)
					{
						EventBusUtils.sendEvent(new AKSipCallEvent(5,null,"send-offline"));
					}
					else if (status==IQException.SERVER_INTERNAL_ERR)
					{
						EventBusUtils.sendEvent(new AKSipCallEvent(6,null,"send-inerr"));
					}
					else  if (status==IQException.TIMEOUT)
					{
						EventBusUtils.sendEvent(new AKSipCallEvent(7,null,"send-timeout"));
					}
				}
			}

			@Override
			public void onNext(Akeychat.VoipInviteResponse response) {
				AppLogger.i(TAG,"voip invite success:"+response.getResult());
				mStateTextView.setText(getString(R.string.voip_state_trying));
			}
		});
	}
	
	/**
	 * Maps the last SIP status code to the state text. Busy also shows a toast.
	 */
	@SuppressLint("CheckResult")
	private void handleStateChanged(pjsip_status_code code)
	{
		if ((pjsip_status_code.PJSIP_SC_TRYING.swigValue()==code.swigValue()))
		{
			mStateTextView.setText(getString(R.string.voip_state_trying));
		}
		else if  ((pjsip_status_code.PJSIP_SC_RINGING.swigValue()==code.swigValue()))
		{
			mStateTextView.setText(getString(R.string.voip_state_ringing));
		}
		else if  ((pjsip_status_code.PJSIP_SC_FORBIDDEN.swigValue()==code.swigValue()))
		{
			mStateTextView.setText(getString(R.string.voip_state_forbidden));
		}
		else if  ((pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue()==code.swigValue()))
		{
			mStateTextView.setText(getString(R.string.voip_state_busyhere));
			getIBaseActivity().showToast(R.string.voip_state_busyhere);
		}
		else if  ((pjsip_status_code.PJSIP_SC_DECLINE.swigValue()==code.swigValue()))
		{
			mStateTextView.setText(getString(R.string.voip_state_decline));
		}
		else if (((pjsip_status_code.PJSIP_SC_NOT_FOUND.swigValue()==code.swigValue())))
        {
            mStateTextView.setText(getString(R.string.voip_state_not_found));
            // After a 404 the screen closes two seconds later on the main thread.
            Observable.timer(2, TimeUnit.SECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
                finish();
            });
        }
		else if  ((pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR.swigValue()==code.swigValue()))
		{
			mStateTextView.setText(getString(R.string.voip_state_internal_server_error));
		}
        else
        {
            // Any code not listed here clears the text.
            mStateTextView.setText("");
        }
	}

	/**
	 * Hides the remote view and detaches the call's video window before releasing the Surface, so
	 * pjsip no longer holds it when it is freed.
	 */
	private void hideRemoteVideoWindow()
	{
        mRemoteSurface.setVisibility(View.GONE);
		VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		// A handle with a null window detaches rendering without tearing down the video window.
		if (call != null&&call.vidWin!=null)
		{
			VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
			VideoWindowHandle handle=new VideoWindowHandle();
			handle.getHandle().setWindow(null);
			try
			{
				call.vidWin.setWindow(handle);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (mRemoteWindow!=null)
		{
			mRemoteWindow.release();
			mRemoteWindow=null;
		}
	}

	/**
	 * Kept so the pending timeout can be disposed. It is non-null only while a timeout is armed.
	 */
	private SafeObserver<Long> mConferenceInviteTimeOutSub;
	/**
	 * Arms the invite timeout that ends an unanswered call. Cancelling first means at most one
	 * timer is pending.
	 */
	private void startInviteTimeout()
	{
		cancelInviteTimeoutTask();
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		// A timer is armed only while the call is absent or not yet connected.
		if (mConferenceInviteTimeOutSub==null&&(call==null||!call.isConnected()))
		{
			mConferenceInviteTimeOutSub=new SafeObserver<Long>(){
				@Override
				public void onNext(Long aLong) {
					VoIpManager.getInstance().handleInviteTimeout(null);
					finish();
				}
			};
			// After SipCall.INVITE_TIMEOUT seconds the manager is told and the screen closes on
			// the main thread.
			Observable.timer(SipCall.INVITE_TIMEOUT, TimeUnit.SECONDS, Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(mConferenceInviteTimeOutSub);
		}
	}

	/**
	 * Answers the current call, debounced by checkClick.
	 */
	public void acceptCall(View view)
	{
        if (checkClick()) {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call==null)
			{
                AppLogger.w(TAG,"call is null");
                return;
            }
			// One-to-one calls are accepted at once. A conference first fetches its member list,
			// so the grid is correct when the call connects.
			if (!call.isConference) {
				VoIpManager.getInstance().acceptSipCall(mDelegateIBaseActivity);
				handleAcceptBtnInvisible();
			}else{
                AppLogger.i(TAG,"there is a conference call we need get member");
                // Accepting happens in onComplete, which RxJava does not reach if the query fails.
                VoIpManager.getInstance().queryMCUMember().subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<ArrayList<String>>() {
                    @Override
                    public void onNext(ArrayList<String> list) {
                        SipCall call = VoIpManager.getInstance().getmCurrentCall();
                        if (call!=null)
                        {
                            // Marks this user as in the room and updates every member's status
                            // from the returned list.
                            call.getCallParty(AppConfigManager.getInstance().getUsername()).setInRoom(true);
                            call.refreshConferenceStatus(list);
                        }
                    }

					@Override
					public void onComplete() {
						VoIpManager.getInstance().acceptSipCall(mDelegateIBaseActivity);
						handleAcceptBtnInvisible();
					}
				});
            }
        }
    }

	/**
	 * Opens the member picker for a conference invite. aim_group is added only when the call
	 * carries a group name.
	 */
	public void inviteClick(View view)
	{
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		if (call!=null) {
			Intent intent = new Intent(this, UserListActivity.class);
			intent.putExtra("purpose", "voip_invite");
			if (!TextUtils.isEmpty(call.simpleGroupName)) {
				intent.putExtra("aim_group", call.simpleGroupName);
			}
			startActivity(intent);
		}
		else
        {
            AppLogger.w(TAG,"current call is null");
		}
	}

	/**
	 * Toggles the local microphone through the manager, then redraws from the call's flag,
	 * debounced.
	 */
	public void muteClick(View view)
	{
        if (checkClick()) {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call==null)
			{
                AppLogger.w(TAG,"empty call");
                return;
            }
            VoIpManager.getInstance().setVoIPIsMute(!call.isLocalMute());
            refreshMuteView();
        }
    }

	private void refreshMuteView() {
		SipCall call = VoIpManager.getInstance().getmCurrentCall();
		if (call==null)
		{
            AppLogger.w(TAG,"nothing call");
            return;
        }
        boolean isMute=call.isLocalMute();
		TextView muteTxt=(TextView) findViewById(R.id.mute_txt);
        ImageView muteBtn=(ImageView)findViewById(R.id.mute_btn);
        // The selected state switches the icon and label between their muted and unmuted looks.
        muteBtn.setSelected(isMute);
		muteTxt.setSelected(isMute);
        AppLogger.i(TAG,"refreshMuteView: isMute——"+isMute);
    }

	public void videoCameraOnOffSwitch(View view)
	{
        if (checkClick()) {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call==null)
			{
                AppLogger.w(TAG,"nothing call");
                return;
            }
            VoIpManager.getInstance().setVoIPIsOutPutVideo(!call.isOutputVideo());
            refreshVideoCameraView();
        }
    }

	/**
	 * Redraws the camera switch and background from the call's output-video flag.
	 */
	private void refreshVideoCameraView() {
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		if (call==null)
		{
            AppLogger.w(TAG,"nothing call");
            return;
        }
        boolean isOutputVideo=call.isOutputVideo();
         TextView cameraTxt= (TextView) findViewById(R.id.voip_camera_txt);
         ImageView cameraBtn=(ImageView)findViewById(R.id.voip_camera_btn);
		if (isOutputVideo) {
			// Context.getColor exists from API 23. Older devices use the Resources form.
			if (Build.VERSION.SDK_INT>22)
			{
				mRootView.setBackgroundColor(getColor(R.color.black));
			}
			else
			{
				mRootView.setBackgroundColor(getResources().getColor(R.color.black));
			}
		}
		else {
			// A conference without video keeps its current background; only one-to-one calls go
			// back to the call image.
			if (!call.isConference) {
				mRootView.setBackgroundResource(R.drawable.sip_call_bg);
			}
		}
         cameraBtn.setSelected(isOutputVideo);
		cameraTxt.setSelected(isOutputVideo);
    }

	/**
	 * Toggles the loudspeaker only when the call's state text equals STATE_CONFIRMED. Any
	 * exception from reading call info leaves everything as it was.
	 */
	public void handsfreeViewClick(View view)
	{
        if (checkClick()) {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call==null)
			{
                AppLogger.w(TAG,"nothing call");
                return;
            }
            try
			{
                CallInfo ci=call.getInfo();
                if (VoIpManager.STATE_CONFIRMED.equals(ci.getStateText()))
				{
                    call.setLoudspeakerMode(!call.isLoudspeaker());
                    refreshHandsfreeView();
                }
            }
			catch (Exception e)
			{
            }
        }
    }

	private void refreshHandsfreeView() {
		SipCall call = VoIpManager.getInstance().getmCurrentCall();
		if (call==null)
		{
            AppLogger.w(TAG,"nothing call");
            return;
        }
        boolean isOn=call.isLoudspeaker();
		TextView handsfreeTxt=(TextView) findViewById(R.id.handsfree_txt);
        ImageView handsfreeBtn=(ImageView)findViewById(R.id.handsfree_btn);
        handsfreeBtn.setSelected(isOn);
		handsfreeTxt.setSelected(isOn);
    }

	/**
	 * Sends the call to the background by closing this screen. The float-window permission is
	 * needed, or the user gets a hint and stays.
	 */
	public void colapsoClick(View view)
    {
		if (!getIBaseActivity().ownFloatWindowPermission())
		{
			getIBaseActivity().showFloatWindowLimitHint();
			return;
		}
        if (checkClick()) {
            // With isTerminateCall false, onDestroy keeps the call and shows its notice and float
            // window.
            isTerminateCall=false;
			finish();
        }
    }

	/**
	 * Back never closes the call directly. It goes through the collapse button's handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			mColapsoView.performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
    private void cancelInviteTimeoutTask() {
		if (mConferenceInviteTimeOutSub !=null&&!mConferenceInviteTimeOutSub.isDisposed())
		{
			mConferenceInviteTimeOutSub.dispose();
		}
		// Cleared even when already disposed, so startInviteTimeout's null check lets a new timer
		// start.
		mConferenceInviteTimeOutSub=null;
    }

	/**
	 * Handles call events on the main thread. The remote name for toasts comes from the call's
	 * caller username.
	 */
	public void onEventMainThread(AKSipCallEvent event)
	{
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		String remoteUsername=null;
		if (call!=null)
		{
			User remoteUser=UserManager.getInstance().getUserInfoByName(call.getCallUsername());
			remoteUsername=remoteUser==null?null:remoteUser.getDisplayNickName();
		}
        AppLogger.i(TAG,"receive aksipevent:"+event.getType());
		switch (event.getType())
		{
			case 1://audio control
                // Types 1 to 3 carry a call id. Events for a different call are logged and
                // ignored.
                if (!call.akeyCallId.equals(event.callId))
                {
                    AppLogger.w(TAG,"not current call,cur id:"+call.akeyCallId+",other id:"+event.callId);
                    break;
                }
		    	refreshMuteView();
				// Toasts about audio control are for invitees only. The host who issued the change
				// gets none.
				if (call.getCallUsername().equals(AppConfigManager.getInstance().getUsername()))
				{
                    AppLogger.w(TAG,"i'm caller ignore a  toast");
                    break;
				}
                if (!TextUtils.isEmpty(remoteUsername))
                {
                    if (event.value)
                    {
                        getIBaseActivity().showToast(String.format(
                                getString(R.string.x_voip_audio_resume_ctrl_hint),remoteUsername));
                    }
                    else
                    {
                        getIBaseActivity().showToast(String.format(
                                getString(R.string.x_voip_audio_ctrl_hint),remoteUsername));
                    }
                }
		    	break;
			case 2://video control
                if (!call.akeyCallId.equals(event.callId))
                {
                    AppLogger.w(TAG,"not current call,cur id:"+call.akeyCallId+",other id:"+event.callId);
                    break;
                }
				refreshVideoCameraView();
				if (call.getCallUsername().equals(AppConfigManager.getInstance().getUsername()))
				{
                    AppLogger.w(TAG,"i'm caller ignore v  toast");
                    break;
				}
				if(!TextUtils.isEmpty(remoteUsername))
				{
                    getIBaseActivity().showToast(String.format(
                            getString(R.string.x_voip_video_ctrl_hint),remoteUsername));
                }
				break;
			case 3://kicked from the conference
                if (!call.akeyCallId.equals(event.callId))
                {
                    AppLogger.w(TAG,"not current call,cur id:"+call.akeyCallId+",other id:"+event.callId);
                    break;
                }
				// The session is stopped first. The kick toast then goes through the event bus
				// instead of this closing screen.
				forceStopSipSession();
				if (call.getCallUsername().equals(AppConfigManager.getInstance().getUsername()))
				{
                    AppLogger.w(TAG,"i'm caller ignore v  toast");
                    break;
				}
				if(!TextUtils.isEmpty(remoteUsername))
                {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(
                            getString(R.string.x_voip_kick_hint),remoteUsername)));
                }
                break;
			case 4://call state update
				try
                {
                    AppLogger.i(TAG,"call state update");
                    // A state update with no current call means the call is over, so the screen
                    // closes.
                    if (call!=null)
					{
						updateCallState(event.callInfo);
                    }
					else
                    {
                        finish();
                    }
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			// Types 5 to 7 come from sendVoIPInvite's error handler and close the screen after a
			// toast.
			case 5://callee offline
				EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.offline_pls_try_later)));
				finish();
				break;
			case 6://server error
				EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.server_error_try_later)));
				finish();
				break;
			case 7://invite timeout
				EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.call_timeout)));
				finish();
				break;
            case 8://conference members changed
			case 9:
				// Member changes refresh the grid only if it was built. A missing call means the
				// conference is gone.
				if (call!=null)
				{
					if (mAudioMemberAdapter!=null)
					{
						mAudioMemberAdapter.refreshData(call.getCallPartyInConference());
					}
				}
				else
				{
                    AppLogger.w(TAG,"conference is null" );
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.voip_conf_gone)));
					finish();
				}
                break;
			case 10://network unreachable
				EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.network_unreachable_call_disconnect_auto));
				finish();
				break;
			// Redraws the whole screen.
			case 11:
				refreshUI();
				break;
			default:
				break;
		}
	}
	
	/**
	 * CallSensorManager calls this to decide whether the proximity sensor should be active.
	 */
	@Override
	public boolean shouldActivateProximity() {
		return isNeedDetectSensor;
	}
	/**
	 * Holds the wake lock while proximity tracking is requested and drops it otherwise. The isHeld
	 * checks keep repeated reports from stacking acquires or releasing twice.
	 */
	@Override
	public void onProximityTrackingChanged(boolean clientRequest) {
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		if (call==null)
		{
            AppLogger.w(TAG,"current call is null");
            return;
		}
		if (clientRequest)
		{
			if (localWakeLock.isHeld())
			{
				return;
			}
			localWakeLock.acquire();
		}
		else
		{
			if (!localWakeLock.isHeld())
			{
				return;
			}
			// Non-reference-counted, so one release frees the lock whatever the acquire count.
			localWakeLock.setReferenceCounted(false);
			localWakeLock.release();
		}
	}

	//display video stream,if already display, do switch
	public void videoViewClick(View view)
	{
		// A view wider than half the screen is the big one. With 1080 px across, 600 px counts as
		// big and 360 px as small. Tapping the big view toggles the control bar, and tapping the
		// small one swaps the two after debouncing.
		if (view.getWidth()>mScreenWidth>>1)
		{
			if (isControlBarVisible)
			{
				hideControlBar(false);
			}
			else
			{
				displayControlBar();
			}
			return;
		}
		// The swap is debounced because an animation runs for videoWindowAnimTime.
		if (!checkClick())
		{
			return;
		}
        AppLogger.i(TAG,"do video click window");
        int previewW=mPreviewSurface.getWidth();
        int remoteViewW=mRemoteSurface.getWidth();

        // The narrower view is the small one. If the remote view is wider, the preview grows to
        // full screen; otherwise the remote view grows.
        if(remoteViewW>previewW)
        {
            RelativeLayout.LayoutParams previewLp= (RelativeLayout.LayoutParams) mPreviewSurface.getLayoutParams();
            AppLogger.i(TAG,"1-l:"+previewLp.width +",h:"+previewLp.height+"," +
					"left:"+mPreviewSurface.getLeft()+",top:"+mPreviewSurface.getTop()+","
					+"right:"+mPreviewSurface.getRight()+",bottom:"+mPreviewSurface.getBottom()+
					"，v-w:"+mPreviewSurface.getWidth()+",v-h:"+mPreviewSurface.getHeight());

			ViewWrapper wrapper=new ViewWrapper(mPreviewSurface);
            // Width goes to screen width and height to screen height minus the status bar. Bottom
            // margin goes to zero and position goes to the top-left, all through ViewWrapper
            // properties.
            PropertyValuesHolder pH = PropertyValuesHolder.ofInt("width",mPreviewSurface.getWidth(),mScreenWidth);
            PropertyValuesHolder heightHolder = PropertyValuesHolder.ofInt("height", mPreviewSurface.getHeight(),getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
            PropertyValuesHolder marginBottomHolder=PropertyValuesHolder.ofInt("marginBottom",previewLp.bottomMargin,0);

            PropertyValuesHolder positiveXHolder=PropertyValuesHolder.ofFloat("XMustBePositive",mPreviewSurface.getX(),0);
			PropertyValuesHolder pY=PropertyValuesHolder.ofFloat("YMustBePositive",mPreviewSurface.getY(),0);

            final ObjectAnimator slideAnimator=ObjectAnimator.ofPropertyValuesHolder(wrapper,pY,positiveXHolder,marginBottomHolder,pH,heightHolder);
            slideAnimator.setDuration(videoWindowAnimTime);
            slideAnimator.setInterpolator(new DecelerateInterpolator());
            slideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    AppLogger.i(TAG,"before anim start check x:"+mPreviewSurface.getX()+",y:"+mPreviewSurface.getY());
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    AppLogger.i(TAG,"after anim end check x:"+mPreviewSurface.getX()+",y:"+mPreviewSurface.getY());
                    // The former big view is taken out and, if detached, added back at
                    // mSmallWindowViewIndex in a 120x160 dp box at the bottom right, 200 dp up.
                    // The grown view gets fixed full-screen params so layout keeps it big.
                    mRootView.removeView(mRemoteSurface);
                    //avoid bug in animate mode may quickly click
                    if (mRemoteSurface.getParent()==null)
                    {
                        mRootView.addView(mRemoteSurface,mSmallWindowViewIndex);
						mRemoteSurface.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams pvLayoutParams=new RelativeLayout.LayoutParams(DensityUtils.dip2px(120),DensityUtils.dip2px(160));
                        pvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        pvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        pvLayoutParams.setMargins(0,0,0,DensityUtils.dip2px(200));
                        mRemoteSurface.setLayoutParams(pvLayoutParams);

                        RelativeLayout.LayoutParams mainViewParams=new RelativeLayout.LayoutParams(mScreenWidth,getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
						mainViewParams.setMargins(0,0,0,0);
						mPreviewSurface.setLayoutParams(mainViewParams);
                        AppLogger.i(TAG,"check-1 big view left:"+mPreviewSurface.getLeft()+",top:"+mPreviewSurface.getTop()+
                                ",x:"+mPreviewSurface.getX()+",y:"+mPreviewSurface.getY()+",w:"+mPreviewSurface.getWidth()+",h:"+mPreviewSurface.getHeight());
                    }

                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    AppLogger.i(TAG,"anim cancel-1");
                    // If cancelled, a clone restarts on the same wrapper so the swap still
                    // completes.
                    ObjectAnimator objectAnimator = slideAnimator.clone();
                    objectAnimator.setTarget(wrapper);
                    objectAnimator.start();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    AppLogger.i(TAG,"anim-1 re");
                }
            });
            slideAnimator.start();
        }
        else
        {
            // Mirror of the branch above with the roles reversed: the remote view grows and the
            // preview becomes the small window.
            RelativeLayout.LayoutParams previewLp= (RelativeLayout.LayoutParams) mRemoteSurface.getLayoutParams();


			AppLogger.i(TAG,"2-l:"+previewLp.width +",h:"+previewLp.height+"," +
					"left:"+mRemoteSurface.getLeft()+",top:"+mRemoteSurface.getTop()+","
					+"right:"+mRemoteSurface.getRight()+",bottom:"+mRemoteSurface.getBottom()+
					"，v-w:"+mRemoteSurface.getWidth()+",v-h:"+mRemoteSurface.getHeight());

			ViewWrapper wrapper=new ViewWrapper(mRemoteSurface);
            PropertyValuesHolder pH = PropertyValuesHolder.ofInt("width", mRemoteSurface.getWidth(),mScreenWidth);
            PropertyValuesHolder heightHolder = PropertyValuesHolder.ofInt("height", mRemoteSurface.getHeight(),getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
            PropertyValuesHolder marginBottomHolder=PropertyValuesHolder.ofInt("marginBottom",previewLp.bottomMargin,0);

			PropertyValuesHolder pX=PropertyValuesHolder.ofFloat("XMustBePositive",mRemoteSurface.getX(),0);
			PropertyValuesHolder pY=PropertyValuesHolder.ofFloat("YMustBePositive",mRemoteSurface.getY(),0);

            final ObjectAnimator slideAnimator=ObjectAnimator.ofPropertyValuesHolder(wrapper,pY,pX,marginBottomHolder,pH,heightHolder);
            slideAnimator.setDuration(videoWindowAnimTime);
            slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            slideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    AppLogger.i(TAG,"anim-2 start");
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mRootView.removeView(mPreviewSurface);
                    //avoid bug in animate mode may quickly click
                    if (mPreviewSurface.getParent()==null)
                    {
                        mRootView.addView(mPreviewSurface,mSmallWindowViewIndex);
                        RelativeLayout.LayoutParams pvLayoutParams=new RelativeLayout.LayoutParams(DensityUtils.dip2px(120),DensityUtils.dip2px(160));
                        pvLayoutParams.setMargins(0,0,0,DensityUtils.dip2px(200));
                        pvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        pvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        mPreviewSurface.setLayoutParams(pvLayoutParams);
						mPreviewSurface.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams mainViewParams=new RelativeLayout.LayoutParams(mScreenWidth,getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
						mainViewParams.setMargins(0,0,0,0);
						mRemoteSurface.setLayoutParams(mainViewParams);
                        AppLogger.i(TAG,"check-2 big view left:"+mRemoteSurface.getLeft()+",top:"+mRemoteSurface.getTop()+
                                ",x:"+mRemoteSurface.getX()+",y:"+mRemoteSurface.getY()+",w:"+mRemoteSurface.getWidth()+",h:"+mRemoteSurface.getHeight());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    AppLogger.i(TAG,"anim cancel-2");
                    ObjectAnimator objectAnimator = slideAnimator.clone();
                    objectAnimator.setTarget(wrapper);
                    objectAnimator.start();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    AppLogger.i(TAG,"anim-2 re");
                }
            });
            slideAnimator.start();
        }
    }

	/**
	 * Starts true. hideControlBar and its animation listener keep it in line with where the bar
	 * was last placed.
	 */
	private boolean isControlBarVisible=true;
	/**
	 * Slides the control bar off screen while video is being sent: after 3 seconds when autoHide,
	 * at once when tapped. Audio calls keep the bar in place.
	 */
	private void hideControlBar(boolean autoHide)
	{
		SipCall call=VoIpManager.getInstance().getmCurrentCall();
		if (call!=null&&call.isOutputVideo())
		{
			// Marking the bar visible lets the delayed task go ahead, since it quits if the flag
			// turned false in the meantime.
			isControlBarVisible=true;
			// The timer runs on the io scheduler and the animation on the main thread. The flag
			// and the video state are checked again when it fires because either can change during
			// the wait.
			Observable.timer(autoHide?3:0, TimeUnit.SECONDS, Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(val->{
                View titleView=findViewById(R.id.voip_control_bar);
                if (titleView==null)
                {
                    AppLogger.w(TAG,"illegal view ");
                    return;
                }
				//this field may changed at any time
				if (!isControlBarVisible)
				{
					return;
				}
				//means disconnect so we do not need hide it
				if (call!=null&&!call.isOutputVideo())
				{
					return;
				}
                float y=titleView.getY();
                // From API 19, with the translucent status bar set in onCreate, the bar's hidden y
                // is the full screen height; before that the status bar height is taken off.
                int statusBarHeight=Build.VERSION.SDK_INT >= 19?0:getIBaseActivity().getStatusBarHeight();

                ObjectAnimator animator=ObjectAnimator.ofFloat(titleView,"Y",y, getIBaseActivity().getScreenHeight()-statusBarHeight);
                animator.setDuration(500);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        isControlBarVisible=true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // If video stopped during the slide, the bar is brought back so audio
                        // calls never lose their controls.
                        isControlBarVisible=false;
                        //这里需要偷偷的检查下当前是否处于正常通信状态，不是的话需要显示下控制条
						if (!call.isOutputVideo())
						{
							displayControlBar();
						}
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        isControlBarVisible=false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animator.start();
                mTimerTxt.setVisibility(View.GONE);
            });
		}
		else
		{
			AppLogger.i(TAG,"null or is audio so do not hide it");
		}
	}

	/**
	 * Brings the control bar back from its hidden position and re-arms the auto-hide. If the bar
	 * already counts as visible, it only schedules the hide.
	 */
	private void displayControlBar()
	{
		if (isControlBarVisible)
		{
			hideControlBar(true);
			return;
		}
		View titleView=findViewById(R.id.voip_control_bar);
        if (titleView==null)
        {
            AppLogger.w(TAG,"empty view");
            return;
        }
        float y=titleView.getY();
        int h=getIBaseActivity().getScreenHeight();
        int statusBarHeight=Build.VERSION.SDK_INT >= 19?0:getIBaseActivity().getStatusBarHeight();
        AppLogger.i(TAG,"before display control bar check y:"+y+",screen-h:"+h+",status bar height:"+statusBarHeight+",is equal:"+(h-statusBarHeight==y));
        // The bar slides up only when it sits exactly at the hidden y. With a 1920 px screen on
        // API 19+ and a 200 px bar, it animates from 1920 to 1720.
        if (h-statusBarHeight==y)
        {
            ObjectAnimator animator=ObjectAnimator.ofFloat(titleView,"Y",h-statusBarHeight, h-statusBarHeight-titleView.getHeight());
            animator.setDuration(500);
            animator.start();
			mTimerTxt.setVisibility(View.VISIBLE);
        }
		// Always re-arms the three-second auto-hide, which also sets the visible flag during
		// video.
		hideControlBar(true);
	}

	/**
	 * Length in milliseconds of the big and small video swap animation.
	 */
	private int videoWindowAnimTime=1000;

	/**
	 * A user event naming either party of this call ends the session.
	 */
	public void onEventMainThread(UserHolder holder)
	{
		String username=holder.user.getName();
		if(username.equals(mCeeUsername)||username.equals(mCallerUsername))
		{
			forceStopSipSession();
		}
	}

	/**
	 * Toggles the microphone through the mute button's own handler, so it is subject to the same
	 * debounce. It then posts an audio-control event for the current call.
	 */
	public void onEventMainThread(MuteLocal muteLocal)
	{
		mMuteView.performClick();
		SipCall call= VoIpManager.getInstance().getmCurrentCall();
		if (call==null)
		{
			return;
		}
		// Type 1 with this call's id reaches this screen's handler, which redraws the mute button.
		EventBusUtils.sendEvent(new AKSipCallEvent(1,call.akeyCallId,"mute-local"));
	}

	/**
	 * Drags the small video window with the finger, clamped inside the screen. Views wider than
	 * half the screen are left to their click handling.
	 */
	private static class MoveTouchListener implements View.OnTouchListener{
		/**
		 * Pixels of travel between down and up beyond which the gesture counts as a drag and the
		 * click is swallowed.
		 */
		int THRESHOLD = 20;
		float firstX;
		float firstY;
		float diffX;
		float diffY;
		int lastX;
		int lastY;
		/**
		 * Screen size is read once when the listener is created, with the status bar taken off the
		 * height.
		 */
		int windowWidth= ScreenUtils.screenWidth();
		int windowHeight= ScreenUtils.screenHeight()-ScreenUtils.getStatusBarHeight();
		@Override 
		public boolean onTouch(View v, MotionEvent event){
			// Returning false for a big view lets its click toggle the control bar.
			if (v.getWidth()>windowWidth>>1)
			{
				return false;
			}
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					//get the touch point without margin
					firstX = event.getRawX();
					firstY = event.getRawY();
					//get the start position
					lastX = (int) firstX;
					lastY = (int) firstY;
					break;
				case MotionEvent.ACTION_MOVE:
					// firstX and firstY are reset after each move, so each step adds only the
					// distance since the last event.
					diffX = event.getRawX() - firstX;
					diffY = event.getRawY() - firstY;
					float left=v.getX() + diffX;
					float top=v.getY() + diffY;
					// Clamps the new position. With a 1080 px screen and a 360 px view, a left of
					// 800 overflows and becomes 720, and a negative left becomes 0; top works the
					// same way.
					if (left + v.getWidth()>windowWidth&&left>0)
					{
						left=windowWidth-v.getWidth();
					}else if (left<0)
					{
						left=0;
					}
					if (top + v.getHeight()>windowHeight&&top>0)
					{
						top=windowHeight-v.getHeight();

					}else if (top<0)
					{
						top=0;
					}
					v.setX(left);
					v.setY(top);
					v.requestLayout();
					firstX = event.getRawX();
					firstY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Compared with the down point. Down at (100,100) and up at (130,105) moves 30
					// > 20, so the event is consumed and no click fires. Up at (110,110) falls
					// through and the click fires.
					int upX = (int) event.getRawX();
					int upY = (int) event.getRawY();
					//not a moving action
					if(Math.abs(upX - lastX) > THRESHOLD || Math.abs(upY - lastY) > THRESHOLD){
						return true;
					}
			}
			return false;//let child view manage
		}
	}

	/**
	 * Shows conference members as avatar and name cells. Each cell is tagged with its CallParty
	 * for the long-click dialog.
	 */
	public static class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.VHolder> {

		private Context mContext;
		private String TAG="RecyclerAdapter";
		private ArrayList<CallParty>mList;
		public View.OnLongClickListener mLongClick;

		public RecyclerAdapter(Context mContext, ArrayList<CallParty> mList) {
			this.mContext=mContext;
			this.mList=mList;
		}
		/**
		 * Replaces the contents of the list the adapter was built with. A null list is ignored and
		 * the old data stays.
		 */
		public void refreshData(ArrayList<CallParty>newList)
		{
			if (newList==null)
			{
                AppLogger.w(TAG,"illegal data pls check your list");
                return;
            }
			mList.clear();
			mList.addAll(newList);
			notifyDataSetChanged();
		}


		@Override
		public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			VHolder vh=new VHolder(LayoutInflater.from(mContext).inflate(R.layout.circle_avatar_layout,parent,false));
			return vh;
		}

		@Override
		public void onBindViewHolder(VHolder holder, int position) {
			CallParty party=mList.get(position);
			User rootChatRoom = UserManager.getInstance().getUserInfoByName(party.name);
			if (rootChatRoom!=null)
			{
				holder.nameTxt.setText(rootChatRoom.getDisplayName());
				// The signed-in user's avatar comes from getUserMe; other members use their
				// looked-up record. Unknown members get an empty name and no avatar update.
				if (AppConfigManager.getInstance().getUsername().equals(rootChatRoom.getName()))
				{
					User myself=UserManager.getInstance().getUserMe();
					AvatarImageManager.getInstance().displayUserAvatar(myself,holder.avatar);
				}
				else
				{
					AvatarImageManager.getInstance().displayUserAvatar(rootChatRoom,holder.avatar);
				}
			}
			else
			{
				holder.nameTxt.setText("");
			}

			// The conference caller is shown in green and everyone else in gray.
			if (party.isCaller())
			{
				AkeyChatUtils.setTextColor(holder.nameTxt,R.color.main_green);
			}
			else
			{
				AkeyChatUtils.setTextColor(holder.nameTxt,R.color.gray);
			}

			// The tag lets the shared long-click listener find which member was pressed.
			holder.itemView.setTag(party);
			holder.itemView.setOnLongClickListener(mLongClick);
		}

		/**
		 * A null list counts as empty.
		 */
		@Override
		public int getItemCount() {
			return mList==null?0:mList.size();
		}

		/**
		 * Holds the avatar and name views of one member cell, looked up once when the cell is
		 * inflated.
		 */
		public static class VHolder extends RecyclerView.ViewHolder {
			public CircleImageView avatar;
			public TextView nameTxt;
			public View itemView;
			public VHolder(View itemView) {
				super(itemView);
				this.itemView=itemView;
				avatar=(CircleImageView) itemView.findViewById(R.id.group_element_avatar_img);
				nameTxt=(TextView) itemView.findViewById(R.id.group_element_nickname);
			}
		}
	}
}
