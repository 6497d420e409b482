/*
 * Runs the app's launch screen: a slowly zooming splash background, an optional one-time guide
 * pager, and the login form, which automatic or manual login goes through before the user is sent
 * on to MainActivity. onCreate registers the login broadcast receiver, finds the views, may
 * inflate the guide, jumps straight to the main page when a login already exists, registers for
 * EventBus events, calls normalOperation and then asks for runtime permissions one after another.
 * normalOperation either shows the form and starts an environment check, or hides it and asks the
 * presenter to log in with the saved credentials. Outcomes come back three ways: broadcasts,
 * EventBus events such as FlagEvent, LoginResult and IntEvent, and the LoginView callbacks the
 * presenter makes. The showGuideView flag and the guide layout's visibility gate both
 * normalOperation and goToMainPage, so neither moves on while the guide is still shown.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.DownloadProgressEvent;
import ak.event.FlagEvent;
import ak.event.IntEvent;
import ak.event.IntentHolder;
import ak.event.MentionEvent;
import ak.event.CheckEvent;
import ak.event.ToastEvent;
import ak.event.UpgradeEvent;
import ak.handler.SecurityExitThread;
import app.AppContext;
import app.R;
import app.Constants;
import ak.im.listener.PhoneNumberTextChangeListener;
import app.im.module.EnterpriseInfo;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.OrganizationManager;
import app.im.sdk.manager.IntentManager;
import app.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.settings.AboutAPPActivity;
import app.im.ui.view.AkeyRelativeRootLayout;
import app.im.ui.view.AppGuideViewPagerAdapter;
import app.im.ui.view.UpgradeDialogHelper;
import ak.im.ui.view.contract.LoginView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ScreenUtils;
import app.chat.utils.StringUtils2;
import ak.presenter.PhoneLoginView;
import ak.f.presenter.ManualLoginPresenter;
import ak.rx.SafeObserver;
import app.smack.LoginResult;
import app.view.AKAlertDialog;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.view.asim.guide.GuideResources;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Serves as the LoginView for ManualLoginPresenter, so many public methods below are callbacks the
 * presenter uses to read the typed account and to switch the form between idle, logging-in, failed
 * and succeeded states.
 */
@SuppressLint("HandlerLeak")
public class AKeyLauncherActivity extends OldActivity implements LoginView {

	private static final String TAG = "AKeyLauncherActivity";
	/**
	 * Overwritten with the wall-clock time at each onCreate; being public and static, it outlives
	 * this instance and can be read elsewhere.
	 */
	public static long launchTimeMillis;

	/**
	 * Login category 1 is treated as phone-number login and 2 as account-id login everywhere in
	 * this class; the presenter keeps the current category.
	 */
	private PhoneLoginView loginPresenter;
	private EditText accountEditText;
	private EditText passwordEditText;
	private TextView loginCategoryView;
	private TextView countryCodeView;
	private ImageView splashBgView;
	/**
	 * The intent nested in the launching intent's "enter_main_activity_purpose_key" extra; an
	 * IntentHolder event can replace it, and startMainActivity forwards it to MainActivity.
	 */
	private Intent launchIntent;
	/**
	 * Shared by showLoginResultDialog and showUpgradeHintDialog; whichever runs first creates it
	 * and sets its buttons, and the later call only changes title and message.
	 */
	private AKAlertDialog alertDialog;
	private UpgradeDialogHelper upgradeDialog;
	private TextView signUpView = null;
	private Button leftButton = null;
	private Button rightButton = null;
	private View errorOperLayout = null;
	private SpinKitView loginProgressView = null;
	private TextView errorMsgView = null;
	/**
	 * Read only in onDestroy, where true makes it send a stop-service request.
	 */
	private boolean stopServiceOnExit = false;
	private TextView enterpriseNameView = null;
	/**
	 * Tried before UserManager's own user when onActivityResult needs a user to work on.
	 */
	private User currentUser = null;
	private ImageView displayHideSwitch;//显示or隐藏密码

	//引导页
	private ViewStub guideViewStub;
	private AkeyRelativeRootLayout guideLayout;
	private ViewPager guidePager;
	private AppGuideViewPagerAdapter guideAdapter;
	private TextView bottomIndicatorView;//显示当前的图片位置  2/5 这样的形式
	/**
	 * Guide page drawables from GuideResources; a null or empty array turns the guide off.
	 */
	private int[] guideImageIds;
	/**
	 * True while the guide is still to be seen; normalOperation returns early while it holds, and
	 * it is cleared when there are no guide images or when the guide slides away.
	 */
	private boolean showGuideView = false;

	private View forgetPasswordView;
	private ViewGroup mainLayout;
	private View logoView;
	private TextView loginButton = null;
	private ImageView chooseAccountView;
	/**
	 * Created lazily in selectLoginCategory and attached to the account field only in phone mode.
	 */
	PhoneNumberTextChangeListener loginTypeWatcher;//登录账号类型监听

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity. Either login error restores the form; imRightAction re-runs normalOperation
	 * once the storage checks pass; a duplicate login with local data restores the form and then
	 * exits the app after a one-second pause. Actions matched by no branch are only logged.
	 */
	private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent yields a null action, which matches none of the branches below.
			String action = intent != null ? intent.getAction() : null;
			AppLogger.info(TAG, "rcv :" + action);
			if (Constants.LOGIN_ERR_ACCOUNT_OR_PASS.equals(action)) {
				refreshViewWhenLoginFailed(-1);
			} else if (Constants.LOGIN_ERR_DUPLICATED.equals(action)) {
				refreshViewWhenLoginFailed(-1);
			} else if (AKCoreService.imRightAction.equals(action)) {
				// checkSdcard already shows its own error view or exits the app when it returns
				// false, so only a warning is logged here.
				if (checkSdcard())
					normalOperation();//正常流程
				else
					AppLogger.warn(TAG, "error sd-card");
			} else if (Constants.LOGIN_ERR_DUPLICATED_WITH_LOCAL_DATA.equals(action)) {
				refreshViewWhenLoginFailed(-1);
				try {
					//这里等待ui刷新
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				exitApp();
			}
		}
	};
	/**
	 * Paired with onStart and onStop, so it only listens while the activity is visible; its one
	 * action hides the login spinner.
	 */
	private BroadcastReceiver otherReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent != null ? intent.getAction() : null;
			AppLogger.info(TAG, "other rcv :" + action);
			if ("useing_not_true_app".equals(action))
				hideLoginAnimation();
		}
	};
	/**
	 * Guards mainReceiver so it is registered and unregistered at most once each;
	 * unregisterReceiver throws for a receiver that is not registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Infers whether the soft keyboard is open from how much the visible window frame has shrunk,
	 * and shrinks or restores the logo so the form keeps enough room.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			mainLayout.getWindowVisibleDisplayFrame(r);//该函数会获取到不包括状态栏、Activity 和虚拟键盘的高度
			int screenHeight = mainLayout.getRootView().getHeight();
			// Root height less the visible frame height, less the status bar, leaves roughly the
			// keyboard's height.
			int heightDiff = (screenHeight - r.height()) - ScreenUtils.getStatusBarHeight();

			// Keyboard counts as open when it takes more than a quarter of the root height.
			// Example: root 1920, visible frame 1000, status bar 72 gives 848, above 480, so the
			// logo hides; with the keyboard closed, frame 1848 gives 0, so the logo shows.
			if (heightDiff > screenHeight >> 2) {
				AppLogger.info(TAG, "we think soft keyboard is opened");
				hideLogo();
			} else {
				AppLogger.info(TAG, "we think soft keyboard is closed");
				showLogo();
			}

		}
	};
	/**
	 * Duration of the logo's scale-in and scale-out, in milliseconds.
	 */
	private long animDurationMillis = 50L;

	@Override
	@SuppressLint("CheckResult")
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this stays ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//不要标题
		super.onCreate(savedInstanceState);
		getIBaseActivity().translucentStatusBar();
		// Logs how long has passed between application start and the start of this onCreate.
		AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.startTime, "from application init and launcher create start");
		launchTimeMillis = System.currentTimeMillis();
		// Registered before the views exist; broadcasts registered this way arrive on the main
		// thread, so the handlers cannot run until onCreate has returned.
		registerMainReceiver();

		setContentView(R.layout.activity_akey_launcher);

		splashBgView = findViewById(R.id.splashup_bitmap_bg);
		Intent intent = getIntent();
		// The purpose intent is kept so it can be handed on to MainActivity after login.
		launchIntent = intent.getParcelableExtra("enter_main_activity_purpose_key");
		String data = intent.getStringExtra("pushdata");
		// Push payload, possibly null, is handed to IntentManager straight away.
		IntentManager.getSingleton().handleHuaWeiPushEvent(this, data);
		AppLogger.info(TAG, "intent_main :" + intent + ",purpose:" + launchIntent + ",this:" + this.hashCode() + ",getintent:" + intent.toUri(Intent.URI_INTENT_SCHEME));
		// Views must be found before initGuideView, goToMainPage and normalOperation, because all
		// of them touch the form.
		initViews();
		/**
		 * 进入这个页面需要坚持下面的情况：
		 * 1、引导页面是否显示，显示的话控制引导页展示
		 * 用户之前没有登录
		 * 用户已经登录了展示主页面
		 * 如果引导和登录 状态同时是 true，不展示主页面，况且界面在引导中。
		 */
		showGuideView = AKApplication.isNeedShowGuideView();
		// initGuideView may set showGuideView back to false when there are no guide images.
		if (showGuideView)
			initGuideView();
		//如果已经登录直接进入主页面
		if (AKApplication.isAppHadLogin()) {
			// Does nothing if the guide was just inflated and is visible; the guide's start button
			// leads to the main page later.
			goToMainPage();
		}
		// Registered after the first goToMainPage attempt; the onEventMainThread methods below
		// only receive events from this point on.
		EventBus.getDefault().register(this);
		AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.startTime, "from application init and launcher create over");
		// Returns at once when a login already exists or the guide is still shown.
		this.normalOperation();
		// Requests storage, microphone, camera and phone-state permissions in that order, each
		// only after the previous answer. A denial only shows a toast and the chain goes on; the
		// CheckEvent is posted after the storage answer whether or not it was granted.
		this.getIBaseActivity().getRxPermissions().request(Manifest.permission.READ_EXTERNAL_STORAGE).flatMap(granted -> {
			if (!granted)
				this.getIBaseActivity().showToast(R.string.no_storage_access_permission_feature_limit);
			EventBusUtils.sendEvent(new CheckEvent("grant storage permission in launcher"));
			return this.getIBaseActivity().getRxPermissions().request(Manifest.permission.RECORD_AUDIO);
		}).flatMap(granted -> {
			if (!granted)
				this.getIBaseActivity().showToast(R.string.no_mediao_record_access_permission_feature_limit);
			return this.getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA);
		}).flatMap(granted -> {
			if (!granted)
				this.getIBaseActivity().showToast(R.string.no_camera_access_permission_feature_limit);
			return this.getIBaseActivity().getRxPermissions().request(Manifest.permission.READ_PHONE_STATE);
		}).subscribe(granted -> {
			if (!granted)
				this.getIBaseActivity().showToast(R.string.no_phone_access_permission_feature_limit);
		});

	}

	@Override
	public void hideLoginAnimation() {
		//去掉登录动画效果
		loginProgressView.clearAnimation();
		// Hidden with GONE, so the spinner also gives up its space in the layout.
		loginProgressView.setVisibility(View.GONE);
	}

	@Override
	public void displayLoginAnimation() {
		loginProgressView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		//注册这个广播，接收到广播就隐藏登录动画。
		IntentFilter filter = new IntentFilter();
		// Matches the single action otherReceiver handles.
		filter.addAction("useing_not_true_app");
		this.registerReceiver(otherReceiver, filter);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Any FlagEvent is treated as local data having loaded and leads on to the main page.
	 */
	public void onEventMainThread(FlagEvent ev) {
		this.handleLocalDataLoaded(ev);
	}

	private void handleLocalDataLoaded(FlagEvent ev) {
		AppLogger.info(TAG, "handle load local data success");
		// Still subject to the guide-visible check inside goToMainPage.
		goToMainPage();
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Wrapped because unregisterReceiver throws if the receiver is not registered, for
			// example if onStart failed before registering it.
			unregisterReceiver(this.otherReceiver);
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.warn(TAG, "unregister receiver excp");
		}
	}

	private void registerMainReceiver() {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Constants.LOGIN_ERR_ACCOUNT_OR_PASS);
			filter.addAction(Constants.LOGIN_ERR_DUPLICATED);
			filter.addAction(Constants.LOGIN_ERR_DUPLICATED_WITH_LOCAL_DATA);
			filter.addAction(AKCoreService.imRightAction);
			// STOP_SERVICE_DONE is in the filter, but onReceive has no branch for it, so it is
			// only logged.
			filter.addAction(Constants.STOP_SERVICE_DONE);

			registerReceiver(mainReceiver, filter);
			receiverRegistered = true;
		}
	}

	private void unregisterMainReceiver() {
		if (receiverRegistered) {
			unregisterReceiver(mainReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Runs only when the logo is GONE; it scales from 0 to 1 over animDurationMillis and sets the
	 * logo VISIBLE when the X animator ends.
	 */
	private void showLogo() {//这个主要是动画方面的
		long duration = animDurationMillis;
		if (logoView.getVisibility() == View.GONE) {
			ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(logoView, "scaleX", new float[]{0.0f, 1.0f});
			ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(logoView, "scaleY", new float[]{0.0f, 1.0f});
			ArrayList<Animator> animators = new ArrayList<>(4);
			animators.add(scaleXAnimator);
			animators.add(scaleYAnimator);
			scaleXAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					logoView.setVisibility(View.VISIBLE);
				}
			});
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(duration).playTogether(animators);
			animatorSet.setInterpolator(new LinearOutSlowInInterpolator());
			animatorSet.start();
		}
	}

	/**
	 * Runs only when the logo is VISIBLE; it scales to 0 and sets it GONE when the X animator
	 * ends.
	 */
	private void hideLogo() {//这个主要是动画方面的
		long duration = animDurationMillis;
		if (logoView.getVisibility() == View.VISIBLE) {
			ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(logoView, "scaleX", new float[]{1.0f, 0.0f});
			ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(logoView, "scaleY", new float[]{1.0f, 0.0f});
			ArrayList<Animator> animators = new ArrayList<>(4);
			animators.add(scaleXAnimator);
			animators.add(scaleYAnimator);
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(duration).playTogether(animators);
			animatorSet.setInterpolator(new FastOutLinearInInterpolator());
			animatorSet.start();
			// Added right after start() on the main thread, before any frame has run, so the end
			// callback is still delivered.
			scaleXAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					logoView.setVisibility(View.GONE);
				}
			});
		}
	}


	/**
	 * 初始化引导页面
	 */
	private void initGuideView() {
		// The image list decides whether any guide is shown at all.
		guideImageIds = GuideResources.IMAGE_IDS;
		int guideSize = (guideImageIds == null ? 0 : guideImageIds.length);
		// Records the current version code as the old app version before the image check, so it is
		// stored even when no guide is shown.
		AppConfigManager.getInstance().setmOldAppVersion(AKApplication.getAppVersionCode());
		if (guideSize < 1) {//没有引导图就不允许显示引导页面
			showGuideView = false;
			AppLogger.warn(TAG, "there is nothing guide image do not show image");
			return;
		}
		guideViewStub = this.findViewById(R.id.app_guide);
		// A ViewStub can be inflated only once; this method is called only from onCreate.
		guideLayout = (AkeyRelativeRootLayout) guideViewStub.inflate();
		// Touch consumption is switched on while the guide covers the screen and off again when
		// the start button is tapped.
		guideLayout.consumeTouchEvent(true);
		bottomIndicatorView = findViewById(R.id.app_bottom_indicator);
		guidePager = findViewById(R.id.guide_pager);

		AppLogger.info(TAG, "we get installed apk path:" + this.getApplication().getPackageResourcePath());
		ArrayList<ImageView> images = new ArrayList<>(guideSize);
		for (int i = 0; i < guideSize; i++) {
			ImageView img = new ImageView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			img.setLayoutParams(layoutParams);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			// Each page is a full-size ImageView stretched with FIT_XY to fill the pager.
			img.setImageResource(guideImageIds[i]);
			images.add(img);
		}
		guideAdapter = new AppGuideViewPagerAdapter(images);
		guidePager.setAdapter(guideAdapter);
		guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
				AppLogger.info(TAG, "position:" + i + ",p-offset:" + v + ",offset-pixels:" + i1);
			}
			@Override
			public void onPageSelected(int position) {
				int pageSize = guideImageIds.length;
				// Builds the indicator from a one-based position and the total; selecting position
				// 2 of 5 images passes 3 and 5 to the format string.
				bottomIndicatorView.setText(getString(R.string.image_select_cursor, position + 1, pageSize));
				// Only the last page shows the start button; any other page hides it again when
				// the user swipes back.
				if (position == pageSize - 1) {
					Button button = findViewById(R.id.start_use_btn);
					button.setVisibility(View.VISIBLE);
					// The listener is set again on each visit to the last page, and the new one
					// replaces the old.
					button.setOnClickListener(v -> {
						guideLayout.consumeTouchEvent(false);
						// Slides the guide up by its own full height, which moves it off the top
						// of the screen.
						Animator slideUpAnimator = ObjectAnimator.ofFloat(guideLayout, "translationY", new float[]{0.0f, -guideLayout.getHeight()});
						slideUpAnimator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								// The guide must be GONE before goToMainPage is called, or that
								// method's visibility check would stop it.
								guideLayout.setVisibility(View.GONE);
								showGuideView = false;
								//主程序还没有启动，这个时候在这里判断
								if (!AKApplication.isAppHadLogin()) {
									normalOperation();
								} else
									goToMainPage();
							}
						});
						// The slide takes 500 ms; the login decision waits until it ends.
						slideUpAnimator.setDuration(500).start();
					});
				} else
					findViewById(R.id.start_use_btn).setVisibility(View.GONE);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	//初始化主要布局和事件监听
	private void initViews() {
		// Only one presenter is created, even if initViews runs again.
		if (loginPresenter == null)
			loginPresenter = new ManualLoginPresenter(this, this.getIBaseActivity());
		logoView = findViewById(R.id.i_app_logo);
		mainLayout = findViewById(R.id.main_layout);
		//监听屏幕软键盘打开状态的变化，键盘打开关闭这动画
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
		errorOperLayout = findViewById(R.id.error_oper_layout);
		chooseAccountView = findViewById(R.id.choose_account);
		errorMsgView = findViewById(R.id.error_msg_txt);
		leftButton = findViewById(R.id.left_btn);
		rightButton = findViewById(R.id.right_btn);
		signUpView = findViewById(R.id.sign_up_txt);
		signUpView.setOnClickListener(v -> {//没有选择服务器时先选择服务器
			// Signing up needs a chosen enterprise server; without one the user is sent to pick a
			// server first.
			if (OrganizationManager.getInstance().getCurrentEnterpriseInfo() == null) {
				AkeyChatUtils.startChooseEnterpriseActivity(this, "choose_server_before_signup");
			} else {
				Intent intent = new Intent();
				intent.setClass(context, SignUpActivity.class);
				startActivity(intent);
			}
		});
		accountEditText = findViewById(R.id.account_txt);
		//监听账户输入为手机号码还是普通用户名
		loginCategoryView = findViewById(R.id.tv_login_category);
		loginCategoryView.setOnClickListener(v -> {
			//用户点击之前的登录类型在 presenter里面管理。
			if (loginPresenter.getLoginCategory() == 1) {
				loginPresenter.selectLoginCategory(2);//修改登录的类型
				selectLoginCategory(2);
				String mCurLoginName = AppConfigManager.getInstance().getLoginKey();
				String userName = AppConfigManager.getInstance().getUsername();
				// If the saved login key equals the saved username, the field is cleared instead
				// of filled; for example, both "alice" leave it empty, while key "alice" with
				// username "bob" shows "alice".
				if (!TextUtils.isEmpty(mCurLoginName) && !TextUtils.isEmpty(userName) && userName.equals(mCurLoginName)) {
					accountEditText.setText(null);
				} else {
					accountEditText.setText(mCurLoginName);
				}
			} else {
				loginPresenter.selectLoginCategory(1);
				selectLoginCategory(1);
				// Phone mode fills the field with the phone number StringUtils2 derives from the
				// saved username.
				accountEditText.setText(StringUtils2.getCellphoneByName(AppConfigManager.getInstance().getUsername()));
			}
			// Moves the cursor to the end of the new text.
			accountEditText.setSelection(accountEditText.getText().length());
		});
		passwordEditText = findViewById(R.id.pwd_txt);
		passwordEditText.setOnKeyListener((v, keyCode, event) -> {
			// Only the key-down half of Enter starts a login, so one press does not try twice.
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				attemptLogin();
			}
			// Returning false lets the field handle the key normally as well.
			return false;
		});

		//显示or隐藏密码
		displayHideSwitch = findViewById(R.id.display_hide_switch);
		displayHideSwitch.setOnClickListener(v -> {
			String pwd = this.getPassword();
			// The exact input-type value is compared, so any other type falls to the else branch
			// and becomes a hidden password.
			if (passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {//监听的input类型
				passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				displayHideSwitch.setImageResource(R.drawable.pwd_display);
			} else {
				displayHideSwitch.setImageResource(R.drawable.pwd_hide);
				passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			// The cursor is put back at the end of the password after the input type changes.
			if (!TextUtils.isEmpty(pwd))
				passwordEditText.setSelection(pwd.length(), pwd.length());
		});
		loginButton = findViewById(R.id.login_btn);
		loginProgressView = findViewById(R.id.login_progress_img);
		forgetPasswordView = findViewById(R.id.forget_password_txt);
		countryCodeView = findViewById(R.id.country_code_txt);
		enterpriseNameView = findViewById(R.id.enterprise_name_tv);
		//选择国家，显示国家代码
		countryCodeView.setOnClickListener(v -> {
			AkeyChatUtils.startSelectCountry(this);
		});
		loginButton.setOnClickListener(v -> {
			attemptLogin();
		});
		forgetPasswordView.setOnClickListener(v -> {
			startActivity(new Intent(this, ResetPasswordActivity.class));
		});
		enterpriseNameView.setOnClickListener(v -> {//修改服务器地址
			AkeyChatUtils.startChooseEnterpriseActivity(this, null);
		});

		EnterpriseInfo e = AppConfigManager.getInstance().getmEnterpriseCfg().getCurrentEnterpriseInfo();
		// With no current enterprise, the field shows a prompt to choose a server.
		if (e != null) enterpriseNameView.setText(e.name);
		else enterpriseNameView.setText(getString(R.string.choose_server));
		// The saved category must be restored before loginKey is worked out below, because the
		// branch depends on it.
		loginPresenter.selectLoginCategory(AppConfigManager.getInstance().getLoginCategory());
		String countryCode = AppConfigManager.getInstance().getCountryCode();//显示上一次登陆的国家代码
		String userName = AppConfigManager.getInstance().getUsername();
		String loginKey = null;
		// The account field is only pre-filled when both a saved username and a saved country code
		// exist; otherwise it is set to null.
		if (userName != null && countryCode != null) {
			if (loginPresenter.getLoginCategory() == 1) {
				// For country code "86" the phone number comes straight from the username; for any
				// other code, "00" plus the code is removed first, so code "44" with username
				// "00447700" turns into "7700" before conversion.
				loginKey = "86".equals(AppConfigManager.getInstance().getCountryCode()) ? StringUtils2.getCellphoneByName(AppConfigManager.getInstance().getUsername()) : StringUtils2.getCellphoneByName(userName.replace("00" + countryCode, ""));
			} else
				loginKey = loginPresenter.getLoginKey();
			// Also shows the saved country beside the account field.
			setCountryCode(countryCode);
		}
		String password = AppConfigManager.getInstance().getPassword();

		accountEditText.setText(loginKey);
		if (!TextUtils.isEmpty(loginKey))
			accountEditText.setSelection(accountEditText.getText().length());
		passwordEditText.setText(password);
		if (!TextUtils.isEmpty(password))
			passwordEditText.setSelection(password.length(), password.length());
		// Picks the splash background by adding the saved image number to the id of img_bg_01.
		splashBgView.setBackgroundResource(R.drawable.img_bg_01 + AppConfigManager.getInstance().getImgNumber());
		// Zooms the background from 1.0 to 1.4 over 15 seconds after an 800 ms delay; goToMainPage
		// clears the animation.
		ObjectAnimator imageBgScaleXAnim = ObjectAnimator.ofFloat(splashBgView, "scaleX", new float[]{1.0f, 1.4f});
		ObjectAnimator imageBgScaleYAnim = ObjectAnimator.ofFloat(splashBgView, "scaleY", new float[]{1.0f, 1.4f});
		ArrayList<Animator> animators = new ArrayList<>(2);
		animators.add(imageBgScaleXAnim);
		animators.add(imageBgScaleYAnim);

		AnimatorSet set = new AnimatorSet();
		set.setDuration(15000).playTogether(animators);
		set.setInterpolator(new DecelerateInterpolator());
		set.setStartDelay(800L);
		set.start();
	}

	//忘记密码会跳到重置密码逻辑
	//注册会跳到注册逻辑
	//登录的时候必须保持账号和密码不是空的

	private void attemptLogin() {
		// The toast names the phone number or the account, depending on the current category.
		if (!loginPresenter.checkCellPhone()) {
			if (loginPresenter.getLoginCategory() == 1)
				this.getIBaseActivity().showToast(R.string.phone_should_not_be_null);
			else
				this.getIBaseActivity().showToast(R.string.account_name_should_not_be_null);//账户名不能为空
			return;
		}
		// A missing password is reported through an EventBus toast rather than the activity's own
		// toast.
		if (!loginPresenter.checkData()) {//验证空的逻辑只对密码验证
			EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.passwd_not_null)));
			return;
		}
		// false marks this as a manual login; refreshViewWhenStartLogin then keeps the form
		// visible but disabled.
		loginPresenter.startLogin(false);
	}


	//隐藏登陆界面
	@Override
	public void hideLoginView() {
		// The enterprise name is made INVISIBLE rather than GONE, so it keeps its place in the
		// layout.
		findViewById(R.id.divider2).setVisibility(View.GONE);
		findViewById(R.id.divider3).setVisibility(View.GONE);
		findViewById(R.id.divider4).setVisibility(View.GONE);
		enterpriseNameView.setVisibility(View.INVISIBLE);
		hideLoginExtras();
		countryCodeView.setVisibility(View.GONE);
		chooseAccountView.setVisibility(View.GONE);
		accountEditText.setVisibility(View.GONE);
		passwordEditText.setVisibility(View.GONE);
		displayHideSwitch.setVisibility(View.GONE);
		loginButton.setVisibility(View.GONE);
		forgetPasswordView.setVisibility(View.GONE);
		signUpView.setVisibility(View.GONE);
		loginCategoryView.setVisibility(View.GONE);
	}

	//显示登陆界面
	@Override
	public void displayLoginView() {
		// Without a physical network connection, the error view with exit and settings buttons is
		// shown instead of the form.
		if (!AkeyChatUtils.isNetWorkAvailableInPhysical()) {
			showErrorInternetView();
		} else {
			selectLoginCategory(loginPresenter.getLoginCategory());
			findViewById(R.id.divider3).setVisibility(View.VISIBLE);
			findViewById(R.id.divider4).setVisibility(View.VISIBLE);
			showLoginExtras();
			accountEditText.setVisibility(View.VISIBLE);
			chooseAccountView.setVisibility(View.GONE);
			passwordEditText.setVisibility(View.VISIBLE);
			displayHideSwitch.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			//服务器支持重置密码逻辑
			//正在登录时不显示重置密码
			if (AppConfigManager.isSupportSmsService() && !ConnectionManager.Companion.getInstance().isDoLogin()) {
				forgetPasswordView.setVisibility(View.VISIBLE);
			}
			if (AppConfigManager.isSupportRegisterUser()) {
				signUpView.setVisibility(View.VISIBLE);
			} else {
				signUpView.setVisibility(View.GONE);
			}

			AppLogger.info(TAG, "server isSupportRegisterUser:" + AppConfigManager.isSupportRegisterUser());
			loginCategoryView.setVisibility(View.VISIBLE);
			// The spinner is hidden because the form is ready for input.
			hideLoginAnimation();
		}
	}

	/**
	 * Returns true only when storage can be used. A null path shows the storage error view, too
	 * little space exits the app, and a changed path whose old location is now invalid asks the
	 * user what to do. A first run, the same path, or a changed path whose old location is still
	 * valid all pass.
	 */
	private boolean checkSdcard() {
		if (Constants.CURRENT_USER_NAME == null) {//sdcard状态有问题
			showSdcardErrorView();
			return false;
		} else {
			if (!FileUtils.checkSdcardCapability()) {//本地没有足够的sdcard容量
				this.getIBaseActivity().showToast(this.getString(R.string.sdcard_no_enough_space));
				exitApp();
				return false;
			}
			String savedPath = AppConfigManager.getInstance().getRootPath();
			if (savedPath == null) {//系统第一次使用
				AppLogger.debug(TAG ,"save sdcard path: " + Constants.CURRENT_USER_NAME);
				// The first run stores the current storage root as the saved path.
				AppConfigManager.getInstance().setRootPath(Constants.CURRENT_USER_NAME);
			} else {
				if (savedPath.equals(Constants.CURRENT_USER_NAME)) {//系统之前保存的sdcard路径和当前一样
					AppLogger.debug(TAG ,"sdcard path "+Constants.CURRENT_USER_NAME +" has been saved.");
				} else {//系统重设了sdcard路径
					AppLogger.debug(TAG ,"sdcard path "+Constants.CURRENT_USER_NAME +" has changed, the saved path is "+savedPath);
					if (FileUtils.checkPathValid(savedPath)) {// 当前的sdcard 路径可用但是app数据在以前的路径，系统不做任何动作
					} else {// 当前sdcard 路径 可用 原来sdcard 路径不可用，需要询问用户如何解决这个问题。
						showSdcardChangedView(Constants.CURRENT_USER_NAME);
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public void showErrorInternetView() {
		// The form is hidden first, so only the error message and its two buttons remain.
		hideLoginView();
		errorMsgView.setText(getResources().getString(R.string.have_not_accessiable_network));
		leftButton.setText(getResources().getString(R.string.exit));
		leftButton.setOnClickListener(v -> {
			exitApp();
		});
		rightButton.setText(getResources().getString(R.string.settings));
		rightButton.setOnClickListener(v -> {
			// The right button opens the system settings screen so the user can turn on a network.
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			startActivity(intent);
		});
		errorOperLayout.setVisibility(View.VISIBLE);
	}

	private void showSdcardErrorView() {
		errorMsgView.setText(getResources().getString(R.string.have_not_accessiable_sdcard));
		leftButton.setText(getResources().getString(R.string.exit));
		leftButton.setOnClickListener(v -> {
			exitApp();
		});
		rightButton.setText(getResources().getString(R.string.settings));
		rightButton.setOnClickListener(v -> {
			// Opens the system memory-card settings.
			Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
			startActivity(intent);
		});
		errorOperLayout.setVisibility(View.VISIBLE);
	}

	private void showSdcardChangedView(final String sdPath) {
		errorMsgView.setText(getResources().getString(R.string.original_sdcard_not_found_and_find_other));
		leftButton.setText(getResources().getString(R.string.exit));
		leftButton.setOnClickListener(v -> {
			exitApp();
		});
		rightButton.setText(getResources().getString(R.string.use_new_sdcard));
		rightButton.setOnClickListener(v -> {
			// Adopts the new path both in saved config and in Constants, then starts the login
			// flow again, whose storage check now passes.
			AppConfigManager.getInstance().setRootPath(sdPath);
			Constants.CURRENT_USER_NAME = sdPath;
			normalOperation();
		});
		errorOperLayout.setVisibility(View.VISIBLE);
	}

	//这个实际上是正常的登录操作了。要选择了环境了。
	public void normalOperation() {
		// Once a login exists, nothing here is needed.
		if (AKApplication.isAppHadLogin()) {
			AppLogger.warn(TAG, "is complete do not continue ");
			return;
		}
		//引导界面没有显示完，就不继续往下走，返回
		if (this.showGuideView && guideImageIds != null && guideImageIds.length > 0) {
			AppLogger.warn(TAG, "show guide view");
			return;
		}
		// Saves the login configuration before it is read back below.
		AppConfigManager.getInstance().saveLoginConfig();
		// Clears any error view an earlier attempt left on screen.
		errorOperLayout.setVisibility(View.GONE);
		String userName = AppConfigManager.getInstance().getUsername();
		String password = AppConfigManager.getInstance().getPassword();
		boolean isUserNameNull = TextUtils.isEmpty(userName);
		boolean isPasswordNull = TextUtils.isEmpty(password);
		// With no saved username or no saved password, the user must type credentials; the
		// environment check runs alongside.
		if (isUserNameNull || isPasswordNull) {
			AppLogger.info(TAG, "start splash, no user");
			displayLoginView();
			checkEnvironment();
		} else {
			hideLoginView();
			AppLogger.info(TAG, "start login automatically,userName is :" + userName);
			// If a connection is already logging in, only the spinner is shown, so no second login
			// starts.
			boolean isConnection = ConnectionManager.Companion.getInstance().isDoLogin();
			if (isConnection) {//正在登录，不重复登录、
				AppLogger.warn(TAG, "is login do not login again");
				displayLoginAnimation();
			} else {
				// Saved credentials are copied into the fields so the presenter can read them
				// through getTypedAccount and getPassword, then an automatic login starts.
				if (!AppConfigManager.getInstance().isPwdInvalid()) {
					accountEditText.setText(loginPresenter.getLoginKey());
					passwordEditText.setText(password);
					loginPresenter.startLogin(true);
				} else {
					// A password marked invalid is dropped and the user has to type it again.
					displayLoginView();
					this.clearPwd();
				}
			}
		}
	}

	private void checkEnvironment() {
		// Runs the environment detection on an IO thread and hands any result to the presenter on
		// the main thread.
		Observable.just("start-check").flatMap(e -> {
			LoginResult loginResult = AkeyChatUtils.getEnvironmentDetectResult(this);
			if (loginResult == null) {
				// A null result ends the stream with an error, so onNext never runs and the
				// presenter is not called.
				throw new RuntimeException("nothing to do");
			}
			return Observable.just(loginResult);
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
			.subscribe(new SafeObserver<LoginResult>() {
				@Override
				public void onNext(LoginResult value) {
					loginPresenter.handleLoginResult(value);
				}
			});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterMainReceiver();
		// removeOnGlobalLayoutListener exists from API 16; older devices use the deprecated
		// removeGlobalOnLayoutListener.
		if (Build.VERSION.SDK_INT >= 16) {//键盘打开关闭这动画
			mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
		} else {
			mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
		}
		// The presenter is released before the optional service stop and dialog cleanup.
		loginPresenter.destroy();
		if (stopServiceOnExit)
			AppContext.sendStopService(false, false, true);
		if (upgradeDialog != null)
			upgradeDialog.dismissAll();
		EventBus.getDefault().unregister(this);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppLogger.info("TAG", "key code back");
			// Back exits the whole app through exitApp instead of just closing this screen, and
			// the key counts as handled.
			exitApp();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled. The country choice needs no user, so a first-time
		// user (who has none yet) can pick the country; the other results need a current or own user.
		if (resultCode != RESULT_OK)
			return;
		// Request code 25 is the country picker; its "countryNumber" extra is both saved and
		// shown. Missing data changes nothing.
		if (requestCode == 25) {//选择国家
			if (data != null) {
				String countryCode = data.getStringExtra("countryNumber");
				AppConfigManager.getInstance().setCountryCode(countryCode);
				setCountryCode(countryCode);
			}
			return;
		}
		User user = null;
		if (this.currentUser != null) {
			// A clone is taken, so edits here do not touch the cached user objects.
			user = this.currentUser.clone();
		} else if (UserManager.getInstance().getUserMe() != null) {
			user = UserManager.getInstance().getUserMe().clone();
		}
		if (user == null)
			return;

		switch (requestCode) {
			default:
				break;
		}
	}


	//进入主页面
	private void goToMainPage() {
		// While the guide is visible, going to the main page is put off; the guide's start button
		// retries.
		if (this.guideLayout != null && this.guideLayout.getVisibility() == View.VISIBLE) {
			AppLogger.warn(TAG, "guide view is visible do not intent to main activity");
			return;
		}
		// Starts MainActivity first, then clears the form, spinner and background zoom behind it.
		startMainActivity();
		this.hideLoginView();
		hideLoginAnimation();
		//清除这个动画
		splashBgView.clearAnimation();
	}

	/**
	 * 退出程序
	 */
	private void exitApp() {
		((AKApplication) getApplication()).doPreparedWorkBeforeExit(2, null);
		// Runs after the application's exit preparation; the activity finishes before the
		// stop-service request is sent.
		this.finish();
		AppContext.sendStopService(false, false, true);
	}

	private void showLoginExtras() {
		// Shows the scan icon, enterprise name and first divider that hideLoginExtras makes
		// invisible.
		findViewById(R.id.iv_scan).setVisibility(View.VISIBLE);
		enterpriseNameView.setVisibility(View.VISIBLE);
		findViewById(R.id.divider1).setVisibility(View.VISIBLE);
	}

	public void clickScan(View v) {
		// Starts QR scanning with the purpose "scan_server".
		AkeyChatUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_server");
	}

	public void clickApplyAccount(View v) {
		// Opens the account application screen.
		startActivity(new Intent(this, AccountApplyActivity.class));
	}

	private void hideLoginExtras() {
		findViewById(R.id.iv_scan).setVisibility(View.INVISIBLE);
		enterpriseNameView.setVisibility(View.INVISIBLE);
		findViewById(R.id.divider1).setVisibility(View.INVISIBLE);
	}

	@Override
	public void refreshViewWhenStartLogin(boolean isAutoLogin) {
		// Automatic login hides the form entirely; manual login keeps it on screen but disabled.
		if (isAutoLogin){//如果是自动登录，把界面隐藏
			hideLoginView();
		}
		disableLoginView();
		getIBaseActivity().closeInput();
		// The spinner stays until a failure, a success or the other receiver hides it.
		displayLoginAnimation();
	}

	@Override
	public void refreshViewWhenLoginFailed(int requestCode) {
		//去掉登录动画效果
		hideLoginAnimation();
		// displayLoginView may show the network error view instead if there is no connection.
		displayLoginView();
		enableLoginView();
		getIBaseActivity().closeInput();
	}


	@Override
	public void refreshViewWhenLoginSuccess() {
		hideLoginView();
		// The logo and splash background are hidden too, so nothing of the launcher remains behind
		// the next screen.
		hideLogo();
		//去掉登录动画效果
		hideLoginAnimation();
		splashBgView.setVisibility(View.GONE);
	}


	@Override
	public String getCountryCode() {
		return AppConfigManager.getInstance().getCountryCode();
	}

	@Override
	public void setCountryCode(String countryCode) {
		// Shows the country name and its dial code; code "86" is shown as that country's name
		// followed by "(+86)".
		String normalCountryCode = AKApplication.getCountryName(countryCode);
		countryCodeView.setText(normalCountryCode + "(+" + countryCode + ")");
	}

	@Override
	public String getUsername() {
		// Builds the username sent for login from the typed account, the reverse of the conversion
		// in initViews.
		int loginType = loginPresenter.getLoginCategory();
		if (loginType == 1) {
			String countryCode = AppConfigManager.getInstance().getCountryCode();
			// For "86" the typed number is converted as is; for other codes "00" plus the code is
			// put in front, so code "44" and typed "7700" pass "00447700" to getNameByCellphone.
			return "86".equals(countryCode) ? StringUtils2.getNameByCellphone(getTypedAccount()) : StringUtils2.getNameByCellphone("00" + countryCode + getTypedAccount());
		} else if (loginType == 2) {
			return getTypedAccount();
		} else {
			AppLogger.warn(TAG, "unsupported  login type");
			// Any category other than 1 or 2 gives null.
			return null;
		}
	}

	@Override
	public String getTypedAccount() {
		// Trims the ends and removes every inner space, so " 138 0000 " becomes "1380000".
		return accountEditText.getText().toString().trim().replace(" ", "");
	}

	@Override
	public String getPassword() {
		// Only leading and trailing whitespace is trimmed; inner spaces are kept.
		return passwordEditText.getText().toString().trim();
	}

	@Override
	public String getCountryName() {
		return AKApplication.getCountryName(AppConfigManager.getInstance().getCountryCode());
	}


	//禁用登陆界面
	@Override
	public void disableLoginView() {
		enterpriseNameView.setEnabled(false);
		accountEditText.setEnabled(false);
		passwordEditText.setEnabled(false);
		chooseAccountView.setEnabled(false);
		loginButton.setEnabled(false);
		// The pressed-frame background marks the button as inactive while a login runs.
		loginButton.setBackgroundResource(R.drawable.login_button_frame_pressed);
		forgetPasswordView.setEnabled(false);
		signUpView.setEnabled(false);
		displayHideSwitch.setEnabled(false);
		loginCategoryView.setEnabled(false);
	}

	@Override
	public void enableLoginView() {
		enterpriseNameView.setEnabled(true);
		accountEditText.setEnabled(true);
		passwordEditText.setEnabled(true);
		chooseAccountView.setEnabled(true);
		loginButton.setEnabled(true);
		// Puts back the normal button background that disableLoginView replaced.
		loginButton.setBackgroundResource(R.drawable.login_button);
		forgetPasswordView.setEnabled(true);
		signUpView.setEnabled(true);
		displayHideSwitch.setEnabled(true);
		loginCategoryView.setEnabled(true);
	}

	//獲取指定選擇的服務器之後，立刻顯示選擇的伺服器名稱
	public void onEventMainThread(MentionEvent ev) {
		// After a server change, forget password and sign-up are shown only if the new server
		// supports them and no login is running, and hidden if it does not; while a login is
		// running a supported option keeps its current visibility.
		EnterpriseInfo e = ev.mention;
		if (e != null) {
			enterpriseNameView.setText(e.name);
			boolean supportSmsService = AppConfigManager.isSupportSmsService();
			if (supportSmsService && !ConnectionManager.Companion.getInstance().isDoLogin()) {
				forgetPasswordView.setVisibility(View.VISIBLE);//修改服务器地址之后，判断是否允许重置密码逻辑
			} else if (!supportSmsService)
				forgetPasswordView.setVisibility(View.GONE);
			boolean isSupport = AppConfigManager.isSupportRegisterUser();
			if (isSupport && !ConnectionManager.Companion.getInstance().isDoLogin()) {
				signUpView.setVisibility(View.VISIBLE);//修改服务器之后看看注册界面是否显示
			} else if (!isSupport) {
				signUpView.setVisibility(View.GONE);
			}
		}
	}

	public void onEventMainThread(UpgradeEvent upgradeEvent) {
		AppLogger.info(TAG, "recv new app envent:");
		String t = upgradeEvent.trigger;
		// Manually triggered upgrade checks are left to other screens.
		if (UpgradeEvent.manualType.equals(t)) {
			AppLogger.warn(TAG, "do not handle this event in here");
			return;
		}
		// The helper is created on the first upgrade event and dismissed in onDestroy.
		if (this.upgradeDialog == null) {
			upgradeDialog = new UpgradeDialogHelper(this.getIBaseActivity());
		}
		// The upgrade info is stored for any non-manual trigger, but the dialog opens only for
		// automatic checks.
		upgradeDialog.setmCheckBean(upgradeEvent.upgradeInfo);
		if (!UpgradeEvent.autoType.equals(upgradeEvent.trigger)) {
			AppLogger.warn(TAG, "only handle auto check event");
			return;
		}
		// Any progress dialog is closed before the upgrade dialog opens.
		this.getIBaseActivity().dismissPGDialog();
		this.upgradeDialog.init(false);
	}


	//这个提醒下载的内容进度监听
	public void onEventMainThread(DownloadProgressEvent e) {
		// Progress is dropped until an upgrade dialog exists.
		if (upgradeDialog != null)
			upgradeDialog.handleDownloadProgressEvent(e);
	}

	//显示登录结果对话框
	@Override
	public void showLoginResultDialog(String content) {
		// Dismissing the dialog or pressing OK both start a SecurityExitThread, so this result
		// always leads to exit.
		if (alertDialog == null) {
			alertDialog = new AKAlertDialog(AKeyLauncherActivity.this);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setOnDismissListener(dialog -> {
				new SecurityExitThread(AKeyLauncherActivity.this, 8, false, true, true).start();
			});
			alertDialog.setPositiveButton(getString(R.string.ensure), v -> {
				new SecurityExitThread(AKeyLauncherActivity.this, 8, false, true, true).start();
			});
		}
		alertDialog.setTitle(AKApplication.getAppName());
		alertDialog.setMessage(content);
		alertDialog.show();
	}

	@Override
	public void showUpgradeHintDialog(String content) {
		// Here OK opens the about screen to check the version, while dismissing or choosing exit
		// starts the exit thread.
		if (alertDialog == null) {
			alertDialog = new AKAlertDialog(AKeyLauncherActivity.this);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setOnDismissListener(dialog -> {
				new SecurityExitThread(AKeyLauncherActivity.this, 8, false, true, true).start();
			});
			alertDialog.setPositiveButton(getString(R.string.ensure), v -> {
				Intent intent = new Intent(this, AboutAPPActivity.class);
				intent.putExtra("purpose", "check_app_ver");
				startActivity(intent);
			});
			alertDialog.setNegativeButton(getString(R.string.exit), v -> {
				new SecurityExitThread(AKeyLauncherActivity.this, 8, false, true, true).start();
			});
		}
		alertDialog.setTitle(AKApplication.getAppName());
		alertDialog.setMessage(content);
		alertDialog.show();

	}

	@Override
	public void dismissLoginResultDialog() {
		// Safe to call before any dialog exists.
		if (alertDialog != null)
			alertDialog.dismiss();
	}

	public void onEventMainThread(IntEvent ev) {
		// Only value 1 is handled; it starts an automatic login.
		if (ev.value == 1) {
			loginPresenter.startLogin(true);
		}
	}

	public void onEventMainThread(LoginResult loginResult) {
		// Login results posted on EventBus go to the presenter, just as environment-check results
		// do.
		loginPresenter.handleLoginResult(loginResult);
	}

	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		AppLogger.warn(TAG, "check our purpose:" + launchIntent);
		// MainActivity takes over the purpose intent's action when one exists.
		if (launchIntent != null)
			intent.setAction(launchIntent.getAction());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The purpose intent is also passed whole under the same extra key this activity read it
		// from.
		intent.putExtra("enter_main_activity_purpose_key", launchIntent);
		startActivity(intent);
		// Turns off the transition so the switch from splash to main page has no animation.
		overridePendingTransition(0, 0);//不要启动动画
	}

	//更新进入主页面时携带的意图
	public void onEventMainThread(IntentHolder ev) {
		// Only holders aimed exactly at this class replace the purpose intent; holders for other
		// screens are ignored.
		if (ev.targetClass == this.getClass())
			this.launchIntent = ev.intent;
	}

	@Override
	public void clearPwd() {
		// Skips the call when the password field has not been found yet.
		if (passwordEditText != null) {
			passwordEditText.setText(null);
		}
	}

	@Override
	public void selectLoginCategory(int category) {
		// One watcher is reused for the account field; it is told the category before the field is
		// set up.
		if (loginTypeWatcher == null)
			loginTypeWatcher = new PhoneNumberTextChangeListener(accountEditText);
		loginTypeWatcher.setMLoginType(category);
		if (1 == category) {//显示国家代码、展现出手机号码登录的图标
			loginCategoryView.setText(R.string.login_with_id);
			accountEditText.setHint(R.string.input_username);
			// Removing before adding keeps the watcher from being attached twice when phone mode
			// is chosen again.
			accountEditText.removeTextChangedListener(loginTypeWatcher);
			accountEditText.addTextChangedListener(loginTypeWatcher);
			countryCodeView.setVisibility(View.VISIBLE);
			findViewById(R.id.divider2).setVisibility(View.VISIBLE);
		} else {//隐藏图标
			loginCategoryView.setText(R.string.login_with_phone);
			// Account mode sets a plain text input type, a 20-em width and no phone watcher, and
			// hides the country code.
			accountEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			accountEditText.setEms(20);
			accountEditText.removeTextChangedListener(loginTypeWatcher);
			accountEditText.setHint(R.string.pls_input_id);
			countryCodeView.setVisibility(View.GONE);
			findViewById(R.id.divider2).setVisibility(View.GONE);
		}
	}

	@Override
	public void showNetworkUnavailable() {
		// Uses the same exit-or-settings error view as the missing-network case.
		showErrorInternetView();
	}

	@Override
	public void showToast(String content) {
		getIBaseActivity().showToast(content);
	}

	@Override
	public boolean isLoginSuccessViewVisible() {
		//目前没有在登录页面显示登录成功的界面
		return false;
	}


}
