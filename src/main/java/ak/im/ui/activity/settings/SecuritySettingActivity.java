/*
 * Drives the security settings screen: it lists wired and Bluetooth key devices, holds switches
 * for the passcode, auto close, Bluetooth key scanning and hiding the mode switch, picks the app
 * lock mode, and binds or unbinds a security phone. onCreate builds the views once and registers
 * for EventBus events. onResume registers a broadcast receiver and redraws switches, device lists
 * and phone state, and onPause unregisters the receiver. Taps either upload config through
 * AppConfigManager, act through AKeyManager, or open a passcode screen whose result comes back
 * through onActivityResult, keyed by request code. Unbinding the phone runs as an event chain: a
 * posted SendSmsCodeEvent is handled off the main thread, and its SmsCodeResultEvent returns to
 * the main thread to open the unbind screen.
 */
package ak.im.ui.activity.settings;

import ak.event.ABKeyDisconnectEvent;
import ak.event.AKeyEvent;
import ak.event.CommandText;
import ak.event.LockModeUploadFailedEvent;
import ak.event.SecurityOptionStateEvent;
import ak.event.SecurityPhoneChangedEvent;
import app.R;
import app.Constants;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.UnbindAKeyTask;
import ak.im.ui.activity.PwdValidDateActivity;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.ui.view.AbKeyListAdapter;
import app.im.ui.view.KeyListAdapter;
import app.im.ui.view.LockModeAdapter;
import app.im.ui.view.LockModeAdapter.LockModeItem;
import app.im.ui.view.MoreOptionsDialog;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import ak.rx.SafeObserver;
import app.smack.UnbindSecurityPhoneHelper;
import app.view.AKSwitchBtn;
import app.view.AKAlertDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor") public class SecuritySettingActivity extends SwipeBackActivity {

	// request codes for the passcode and phone binding screens
	private static final int VERIFY_CODE_CLOSE_AKEY_PASSCODE = 40;
	private static final int VERIFY_CODE_OPEN_WORKING_AKEY_PASSCODE = 41;
	private static final int VERIFY_CODE_CLOSE_WORKING_AKEY_PASSCODE = 42;
	private static final int VERIFY_CODE_CURRENT_AKEY_PASSCODE = 43;
	private static final int VERIFY_BIND_SECURITY_PHONE = 44;

	private TextView titleBackBtn;
	private AKSwitchBtn passcodeSwitchBtn;
	private ListView deviceListView =null;
	private KeyListAdapter deviceAdapter = null;
	private List<AKey> akeyDevices=new ArrayList<AKey>();
	private Context activityContext;
	/**
	 * Read from the launching intent; when set, a successful binding from the device list also
	 * posts an AKeyEvent.
	 */
	private boolean recreateFlag;
	private TextView appLockModeText;
	private ProgressDialog progressDialog;
	private AKSwitchBtn secModeSwitchHideBtn;
	protected LinearLayout bindingPhoneLayout;
	private TextView phoneNumberText;
	private ImageView bindingPhoneImg;
	private TextView resetAKeyButton;
	/**
	 * Time in milliseconds of the last passcode open, close or unbind request started from
	 * onActivityResult; device list taps within 1500 ms of it are ignored. It starts at 0, so the
	 * first tap is never blocked by it.
	 */
	private long lastSwitchTime=0L;
	private View secModeAutoCloseLine;
	private AKSwitchBtn autoCloseSwitchBtn;
	private AKSwitchBtn abkeyScanSwitch;
	private ImageView abkeyScanProgress;
	private ListView abkeyListView=null;
	private AbKeyListAdapter abkeyAdapter=null;
	/**
	 * Only replaced from AKeyManager while scanning is on, so with scanning off it may hold an
	 * older list that refreshDeviceLists does not show.
	 */
	private List<ABKey> abkeyDevices=new ArrayList<ABKey>();
	private AKAlertDialog loadingDialog = null;
	private TextView akeyListTips;

	/**
	 * Registered in onResume and unregistered in onPause, so status broadcasts only redraw the
	 * lists while the screen is in the foreground; both key status actions lead to the same full
	 * refresh.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constants.AUKEY_STATUS_UPDATE.equals(action)) {
				refreshDeviceLists();
			} else if (Constants.ABKEY_STATUS_UPDATE.equals(action)) {
				refreshDeviceLists();
			}
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// A restored instance is closed at once instead of rebuilt; mAbnormalStart then tells
		// onDestroy to skip dismissing dialogs that were never created.
		if (savedInstanceState != null) {
			AppLogger.d("SecuritySettingActivity", "savedInstanceState!=null");
			mAbnormalStart = true;
			finish();
			return;
		}
		mAbnormalStart=false;
		setContentView(R.layout.security_settings);
		if (UserManager.getInstance().getUserMe() == null) {
			finish();
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The extra key is read with the spelling shown here; a launcher must use the same
			// spelling for the flag to be set.
			recreateFlag = intent.getBooleanExtra("recraete_flag", false);
		}
		AKeyManager.getInstance().checkDefaultASKey(true);
		initDefaults();
		EventBus.getDefault().register(this);
		initViews();
	}

	@Override protected void onResume() {
		super.onResume();

		AppLogger.i("SecuritySettingActivity","check-blue-tooth-shield-on resume");
		// Each return to the screen asks the manager to scan for Bluetooth keys before the
		// switches and lists are redrawn.
		AKeyManager.getInstance().autoScanABKey();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.AUKEY_STATUS_UPDATE);
		filter.addAction(Constants.ABKEY_STATUS_UPDATE);
		filter.addAction(Constants.SECURITY_SETTING_ACTIVITY_ACTION);
		registerReceiver(statusReceiver, filter);
		// This also restores a switch left toggled by a cancelled passcode screen, since
		// onActivityResult returns early on any result other than RESULT_OK and makes no refresh
		// of its own.
		refreshSwitches();
		refreshDeviceLists();
		refreshSecurityPhone();

	}

	@Override public void onPause() {
		super.onPause();
		unregisterReceiver(statusReceiver);
	}

	/**
	 * Sets each switch from the managers' stored state, so this method is the single place that
	 * brings the switches back in line after a failed or cancelled change.
	 */
	private void refreshSwitches() {
		this.passcodeSwitchBtn.setCheckedImmediatelyNoEvent(isPasscodeSwitchOn());
		boolean isShowSecMode = false;
		if (AKeyManager.getInstance().isBindAKey()) {
			isShowSecMode = true;
		} else {
			secModeAutoCloseLine.setVisibility(View.GONE);
		}
		// The auto close line ends visible only when an AKey is bound and plain mode is supported.
		// This second check can never make isShowSecMode true when the first did not, so its only
		// effect is to hide the line when an ABKey is also bound, before the plain mode check may
		// show it again.
		if (AKeyManager.getInstance().isBindAKey() && !AKeyManager.getInstance().isBindABKey()) {
			isShowSecMode = true;
		} else {
			secModeAutoCloseLine.setVisibility(View.GONE);
		}
		if(isShowSecMode&& AppConfigManager.getInstance().isSupportPlainMode()){
			secModeAutoCloseLine.setVisibility(View.VISIBLE);
		}
		autoCloseSwitchBtn.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isSecurityAutoClose());
		abkeyScanSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isScanABKey());
		refreshResetButton();
		appLockModeText.setText(getLockModeText());
		// Keeps the scan animation in step with a scan that may have started or stopped while the
		// screen was away.
		if(AppConfigManager.getInstance().isScanning()){
			startScanAnimation();
		}else{
			stopScanAnimation();
		}
	}


	/**
	 * The reset entry is clickable only when an AKey and a security phone are both bound and
	 * either the bound key type is akey.bt or the passcode is on. For example, a bound
	 * non-Bluetooth key with the passcode off gets light gray text and no clicks, while the same
	 * key with the passcode on gets gray text and clicks.
	 */
	private void refreshResetButton() {
		boolean setBgColor = AKeyManager.getInstance().isBindAKeyAndSecurityPhone();
		int textColor;
		boolean clickable = false;
		if (setBgColor) {
			User user = UserManager.getInstance().getUserMe();
			boolean isPasscodeOn = false;
			// A missing user counts as passcode off.
			if (user!=null){
				isPasscodeOn = user.getPasscodeSwitch();
			}
			if ("akey.bt".equals(AKeyManager.getInstance().getBindedAkeyType())) {
				textColor = getResources().getColor(R.color.gray);
				clickable = true;
			} else if (!isPasscodeOn) {
				AppLogger.w("SecuritySettingActivity", "bind akey is not blue tooth shield and has not set passcode");
				textColor = getResources().getColor(R.color.lightgray);
			} else {
				textColor = getResources().getColor(R.color.gray);
				clickable = true;
			}
		} else {
			textColor = getResources().getColor(R.color.lightgray);
		}
		resetAKeyButton.setClickable(clickable);
		resetAKeyButton.setTextColor(textColor);
	}

	/**
	 * The unbound branch only resets text and icon; any visibility set earlier on the number text
	 * is kept.
	 */
	private void refreshSecurityPhone() {
		User user = UserManager.getInstance().getUserMe();
		if (user != null && !TextUtils.isEmpty(user.getSecurityPhone())) {
			this.phoneNumberText.setVisibility(View.VISIBLE);
			this.phoneNumberText.setText(getString(R.string.gsm, user.getSecurityPhone()));
			bindingPhoneImg.setImageResource(R.drawable.ic_select_selected);
		} else {
			this.phoneNumberText.setText(R.string.not_bind);
			bindingPhoneImg.setImageResource(R.drawable.ic_select_unselect);
		}
	}



	private void refreshDeviceLists() {
		View mainHead=findViewById(R.id.main_head);
		// Title bar colors follow the key security mode: only running_switch_on gets the secure
		// colors, and any other value, null included, gets the unsecure ones.
		if("running_switch_on".equals(AKeyManager.getInstance().getSecMode())){
			mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
		}else{
			mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
		}
		// An empty list hides the device list and shows the offline tip; the adapter keeps its old
		// rows until the next non-empty refresh.
		akeyDevices = AKeyManager.getInstance().getAllAvailableAKeyDevices();
		if(akeyDevices.size() == 0){
			deviceListView.setVisibility(View.GONE);
			akeyListTips.setText(R.string.akey_offline_status);

		}else{
			deviceAdapter.refreshList(akeyDevices);
			deviceListView.setVisibility(View.VISIBLE);
			akeyListTips.setText(R.string.akey_online_status);
		}
		if(AppConfigManager.getInstance().isScanABKey()){
			abkeyDevices = AKeyManager.getInstance().getAllABKey();
		}
		// With scanning off, the Bluetooth list is cleared and hidden whatever abkeyDevices holds;
		// with scanning on, it shows only when the manager returned at least one key.
		if(!AppConfigManager.getInstance().isScanABKey()||abkeyDevices.size()==0){
			abkeyAdapter.clear(false);
			abkeyListView.setVisibility(View.GONE);
		}else{
			abkeyAdapter.refreshList(abkeyDevices);
			abkeyListView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPasscodeSwitchOn() {
		return AKeyManager.getInstance().isPasscodeSwitchOn();
	}

	private void initViews() {
		secModeAutoCloseLine = findViewById(R.id.sec_mode_auto_close_line);
		abkeyScanProgress=(ImageView)findViewById(R.id.abkey_scan_progress);
		activityContext = this;
		titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
		titleBackBtn.setOnClickListener(v -> finish());
		akeyListTips = (TextView) findViewById(R.id.akey_list_tips);

		passcodeSwitchBtn = (AKSwitchBtn) findViewById(R.id.sec_mode_passcode_btn);
		abkeyScanSwitch = (AKSwitchBtn) findViewById(R.id.abkey_scan_switch);

		autoCloseSwitchBtn = (AKSwitchBtn) findViewById(R.id.sec_mode_auto_close_bt);
		findViewById(R.id.tv_security).setSelected(true);

		secModeSwitchHideBtn = (AKSwitchBtn) findViewById(R.id.sec_mode_switch_hide_tbn);
		appLockModeText = (TextView) findViewById(R.id.app_lock_mode_now_text);

		View appLockLine = findViewById(R.id.app_lock_line);

		TextView pwdValidDateText = (TextView) findViewById(R.id.tv_pwd_valid_date);
		pwdValidDateText.setOnClickListener(v -> {
			Intent intent = new Intent();
			intent.setClass(context, PwdValidDateActivity.class);
			startActivity(intent);
		});

		this.resetAKeyButton = (TextView) findViewById(R.id.reset_akey_and_password);
		// The click rechecks the AKey binding, because the clickable state set by
		// refreshResetButton is only as fresh as the last refresh.
		resetAKeyButton.setOnClickListener(v -> {
			if (!AKeyManager.getInstance().isBindAKey()) return ;
			Intent intent = new Intent(context, ResetAKeyAndPasswordActivity.class);
			context.startActivity(intent);
		});

		appLockModeText.setText(getLockModeText());
		appLockLine.setOnClickListener(v -> showLockModeDialog());
		autoCloseSwitchBtn.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isSecurityAutoClose());
		// Applies the new value locally, uploads it under the securityModeAutoClose key, and on
		// success saves it. On failure it reloads the stored config and sets the switch back to
		// that value, so the switch matches the reloaded config.
		autoCloseSwitchBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
			AppConfigManager.getInstance().setSecurityAutoClose(autoCloseSwitchBtn.isChecked());
			AppConfigManager.getInstance().uploadSecurityConfig(result -> {
				if (result) AppConfigManager.getInstance().saveSecurityConfig();
				else {
					AppConfigManager.getInstance().loadSecurityConfig();
					showToast(getString(R.string.server_error_try_later));
					autoCloseSwitchBtn.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isSecurityAutoClose());
				}
			}, "securityModeAutoClose");
		});
		passcodeSwitchBtn.setCheckedImmediatelyNoEvent(isPasscodeSwitchOn());
		// Three guards each flip the switch back and stop: a detached key, a binding ID that is
		// empty or contains @, and a working key that is missing or whose name differs from the
		// binding ID. Only when all pass is a passcode screen opened with verify type 256, as
		// request 42 to turn off or 41 to turn on, chosen from the manager's state rather than
		// isChecked.
		passcodeSwitchBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if("detached".equals(AKeyManager.getInstance().getAKeyStatus())){
				showToast(getString(R.string.akey_detached));
				passcodeSwitchBtn.setCheckedImmediatelyNoEvent(!passcodeSwitchBtn.isChecked());
				return;
			}
			String bindingID = UserManager.getInstance().getUserMe().getBindingID();
			if (TextUtils.isEmpty(bindingID) || bindingID.contains("@")) {
				showToast(getString(R.string.no_binding_for_passcode));
				passcodeSwitchBtn.setCheckedImmediatelyNoEvent(!passcodeSwitchBtn.isChecked());
				return ;
			}
			AKey workingKey = AKeyManager.getInstance().getWorkingAKey();
			if (workingKey==null || !workingKey.getName().equals(UserManager.getInstance().getUserMe().getBindingID())) {
				String msg;
				if (workingKey==null) {
					msg = getString(R.string.no_online_for_passcode);
					AppLogger.w("SecuritySettingActivity", "working key is null");
				} else {
					msg = getString(R.string.none_of_your_akey_for_passcode);
					AppLogger.w("SecuritySettingActivity", "key:" + workingKey.getName() + "," + "binding id:" + UserManager.getInstance().getUserMe().getBindingID());
				}
				showToast(msg);
				passcodeSwitchBtn.setCheckedImmediatelyNoEvent(!passcodeSwitchBtn.isChecked());
				return ;
			}
			if(isPasscodeSwitchOn()){
				startPasscodeVerify(VERIFY_CODE_CLOSE_WORKING_AKEY_PASSCODE,256);
			}else{
				startPasscodeVerify(VERIFY_CODE_OPEN_WORKING_AKEY_PASSCODE,256);
			}
		});
		abkeyScanSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isScanABKey());
		// Turning scanning on is refused with a toast when the config lacks Bluetooth key support;
		// turning it off skips that guard and is always uploaded.
		abkeyScanSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked&&!AppConfigManager.getInstance().isSupportABKey()){
				showToast(getString(R.string.abkey_scan_switch_error));
				abkeyScanSwitch.setCheckedImmediatelyNoEvent(false);
				return ;
			}
			AppConfigManager.getInstance().setScanABKey(isChecked);
			AppConfigManager.getInstance().uploadSecurityConfig(result -> {
				// On success, on starts the Bluetooth worker and a scan; off stops the animation,
				// tears the worker down, closes the key and redraws. Either way the config is then
				// saved.
				if (result) {
					if(isChecked){
						ABKey.permissionSupport();
						AKeyManager.getInstance().initABKeyThreadAndHandler();
						abkeyListView.setVisibility(View.VISIBLE);
						AppLogger.i("SecuritySettingActivity","check-blue-tooth-shield-upload success");
						AKeyManager.getInstance().autoScanABKey();
					}else{
						stopScanAnimation();
						AKeyManager.getInstance().destroyABKeyThreadAndHandler();
						AKeyManager.getInstance().closeABKey();
						abkeyListView.setVisibility(View.GONE);
						refreshDeviceLists();
					}
					AppConfigManager.getInstance().saveSecurityConfig();
				}else{
					// On failure the stored config is reloaded and both switches and lists are
					// redrawn from it, which also resets this switch.
					AppConfigManager.getInstance().loadSecurityConfig();
					showToast(getString(R.string.server_error_try_later));
					refreshSwitches();
					refreshDeviceLists();
				}
			},"autoScanABKey");
		});

		TextView modifyPassword = (TextView) findViewById(R.id.tv_modify_pwd);
		modifyPassword.setOnClickListener(v -> {
			Intent intent = new Intent();
			intent.setClass(context, ModifyPasswordActivity.class);
			startActivity(intent);
		});

		bindingPhoneLayout = (LinearLayout) findViewById(R.id.binding_phone_layout);
		findViewById(R.id.binding_phonenumber).setSelected(true);
		// A bound phone leads to an unbind confirmation that first requests an SMS code. With no
		// bound phone, the binding screen opens instead, and its number comes back under request
		// 44.
		bindingPhoneLayout.setOnClickListener(v -> {
			if (!TextUtils.isEmpty(UserManager.getInstance().getUserMe().getSecurityPhone())) {
				View focusView = getCurrentFocus();
				if (focusView!=null) {
					hideSoftInput(focusView.getWindowToken());
				}
				getIBaseActivity().showAlertDialog(getString(R.string.set_unbind_security_phone_tips),
						view -> {
							getIBaseActivity().dismissAlertDialog();
							progressDialog = new ProgressDialog(context);
							progressDialog.setMessage(getString(R.string.get_smscode_for_securityPhone));
							progressDialog.setCancelable(false);
							progressDialog.show();
							// The SMS request runs in onEventAsync off the main thread. The
							// progress dialog cannot be cancelled and stays until
							// onEventMainThread(SmsCodeResultEvent) dismisses it.
							EventBus.getDefault().post(new SendSmsCodeEvent());
						}, view -> getIBaseActivity().dismissAlertDialog());
			} else {
				Intent intent = new Intent();
				intent.setClass(context, BindIngPhoneActivity.class);
				startActivityForResult(intent, VERIFY_BIND_SECURITY_PHONE);
			}
		});
		phoneNumberText = (TextView) findViewById(R.id.phonenumber_text);
		bindingPhoneImg = (ImageView) findViewById(R.id.binding_phone_img);

		// The adapter starts from getAllAKeyDevices, while later refreshes use
		// getAllAvailableAKeyDevices.
		akeyDevices = AKeyManager.getInstance().getAllAKeyDevices();
		deviceListView = (ListView) findViewById(R.id.device_list);
		deviceAdapter = new KeyListAdapter(context,akeyDevices);
		deviceListView.setAdapter(deviceAdapter);
		// Each row's key is read from the tag on its name view. Taps on keys that are not working
		// are dropped with a toast, and a Bluetooth key gets a hint to turn on scanning. A working
		// Bluetooth key opens its own settings screen by path; other keys branch on the status
		// from judgeAKeyBinding.
		deviceListView.setOnItemClickListener((parent, view, position, id) -> {
			View nameView = view.findViewById(R.id.device_name_txt);
			AKey key = (AKey) nameView.getTag();
			AppLogger.w("SecuritySettingActivity", "list view tag,key:" + key.getName());
			long curTime = System.currentTimeMillis();
			long period = curTime - lastSwitchTime;
			// For example, with lastSwitchTime at 10000, a tap at 11000 gives a period of 1000 and
			// is ignored, while one at 11600 gives 1600 and goes on.
			if (period < 1500) return ;
			if(!key.isWorking()){
				if("akey.bt".equals(key.getType())&&!AppConfigManager.getInstance().isScanABKey()){
					showToast(getString(R.string.abkey_hint_open_scan_switch));
					return;
				}
				showToast(getString(R.string.akey_no_office));
				return ;
			}
			if (key.getType()!=null && key.getType().equals("akey.bt")) {
				if(key.isWorking()){
					Intent intent=new Intent(this,ABKeySettingActivity.class);
					intent.putExtra("abkey_key",key.getPath());
					context.startActivity(intent);
				}

				return;
			}
			int status = AKeyManager.getInstance().judgeAKeyBinding(key);
			// Status 3 shows the binding dialog; afterwards the screen is redrawn, and a
			// successful binding also posts AKeyEvent when recreateFlag is set.
			if (status == 3) {
				AKeyManager.getInstance().showBindingAlertDialog(activityContext, key, result -> {
					refreshSwitches();
					refreshDeviceLists();
					if(result&&recreateFlag){
						EventBus.getDefault().post(new AKeyEvent());
					}
				});
			} else if (status == 1) {
				// The tapped key is the bound one: it is unbound, its passcode verified first when
				// the passcode is on (request code 40), else with the default passcode.
				if (isPasscodeSwitchOn()) {
					startPasscodeVerify(VERIFY_CODE_CLOSE_AKEY_PASSCODE, 256);
				} else {
					AKeyManager.getInstance().showUnbindingAlertDialog(activityContext, StringUtils2.getDefaultPasscode(),
							result -> {
								refreshSwitches();
								refreshDeviceLists();
							}, 256);
				}
			} else if (status == 2) {
				// Status 2: when the working key is Bluetooth or an ABKey is bound, the Bluetooth
				// unbind dialog is shown. Otherwise the key is unbound with verify type 1, through
				// request 43 if the passcode is on, or else with the default passcode.
				AKey workingAKey = AKeyManager.getInstance().getWorkingAKey();
				String bindedBtType=workingAKey==null?null:workingAKey.getType();
				if((bindedBtType!=null&&bindedBtType.equals("akey.bt"))||AKeyManager.getInstance().isBindABKey()){
					ABKey.showUnbindingAlertDialog(activityContext, null, null);
				}else{
					if(isPasscodeSwitchOn()){
						startPasscodeVerify(VERIFY_CODE_CURRENT_AKEY_PASSCODE,1);
					}else {
						AppLogger.d("SecuritySettingActivity", "unbind dialog in cast bind switch off else branch.");
						AKeyManager.getInstance().showUnbindingAlertDialog(activityContext, StringUtils2.getDefaultPasscode(),
								 result -> {
									refreshSwitches();
									refreshDeviceLists();
								}, 1);
					}
				}
			}
		});

		/* abkey list view */

		abkeyDevices = AKeyManager.getInstance().getAllABKey();
		abkeyListView = (ListView) findViewById(R.id.abkey_device_list);
		abkeyAdapter = new AbKeyListAdapter(context,abkeyDevices);
		abkeyListView.setAdapter(abkeyAdapter);
		// Any Bluetooth key row opens its settings screen by path, with none of the working or
		// timing checks of the main list; the tag is read as an AKey.
		abkeyListView.setOnItemClickListener((parent, view, position, id) -> {
			View nameView = view.findViewById(R.id.device_name_txt);
			AKey key = (AKey) nameView.getTag();
			Intent intent=new Intent(this,ABKeySettingActivity.class);
			intent.putExtra("abkey_key",key.getPath());
			context.startActivity(intent);
		});

		secModeSwitchHideBtn.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isSecModeSwitchHide());
		// Follows the auto close upload pattern under the secModeSwitchHidden key; a failure also
		// sends ABKeyDisconnectEvent before restoring the switch.
		secModeSwitchHideBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
			AppConfigManager.getInstance().setSecModeSwitchHide(isChecked);
			AppConfigManager.getInstance().uploadSecurityConfig(result -> {
				if (result) {
					AppConfigManager.getInstance().saveSecurityConfig();
				} else {
					AppConfigManager.getInstance().loadSecurityConfig();
					EventBusUtils.sendEvent(new ABKeyDisconnectEvent());
					showToast(getString(R.string.server_error_try_later));
					secModeSwitchHideBtn.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isSecModeSwitchHide());
				}
			}, "secModeSwitchHidden");
		});
		// Runs after all views are wired. refreshSwitches later shows the auto close line only
		// when plain mode is supported, so the hiding done here holds.
		hideUnsupportedViews();
	}

	/**
	 * Only option 1 is handled, and it updates the hide switch; other options are ignored.
	 */
	public void onEventMainThread(SecurityOptionStateEvent event) {
		if (event.getmOption() == 1) {
			secModeSwitchHideBtn.setCheckedImmediatelyNoEvent(event.ismOptionState());
		}
	}

	/**
	 * Plain mode off hides phone binding, auto close, the hide-switch line and the passcode row.
	 * No SMS service hides phone binding and the reset entry. The two checks are independent, so
	 * both may apply.
	 */
	private void hideUnsupportedViews() {
		if (!AppConfigManager.getInstance().isSupportPlainMode()) {
			findViewById(R.id.binding_phone_layout).setVisibility(View.GONE);
			secModeAutoCloseLine.setVisibility(View.GONE);
			findViewById(R.id.sec_mode_switch_hide_line).setVisibility(View.GONE);
			findViewById(R.id.passcode_layout).setVisibility(View.GONE);
		}
		if (!AppConfigManager.isSupportSmsService()) {
			findViewById(R.id.binding_phone_layout).setVisibility(View.GONE);
			this.resetAKeyButton.setVisibility(View.GONE);
		}
	}

	/**
	 * verifyType reaches the passcode screen as verify_type_key; only request 41 adds the
	 * open_passcode extra.
	 */
	private void startPasscodeVerify(int code ,int verifyType) {
		Intent intent = new Intent(this,PasscodeActivity.class);
		intent.putExtra("verify_type_key",verifyType);
		if(VERIFY_CODE_OPEN_WORKING_AKEY_PASSCODE==code){
			intent.putExtra("open_passcode","open");
		}
		startActivityForResult(intent,code);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		AppLogger.i("SecuritySettingActivity", "activity result req code " + requestCode + "," + " result code " + resultCode);
		// Any result other than RESULT_OK is ignored, so data is only read after a success. Each
		// branch reads the passcode extra, even the phone branch that uses another extra.
		if (resultCode != Activity.RESULT_OK) return;
		final String password = data.getStringExtra("passcode");
		switch (requestCode) {
		case VERIFY_CODE_CLOSE_AKEY_PASSCODE:
				// Request 40 checks the entered passcode against the bound key. Code 1 shows a
				// failure toast, 2 shows a connection failure and redraws, and 3 opens the unbind
				// dialog with the entered passcode and type 256. Other codes do nothing.
				AKeyManager.getInstance().verifySecurityCode(getIBaseActivity(),"akey.passcode.binding",password,code->{
					switch (code){
						case 1:
							showToast(getString(R.string.setup_passcode_failed));
							break;
						case 2:
							showToast(getString(R.string.varified_passcode_fail_failedconnection));
							refreshSwitches();
							refreshDeviceLists();
							break;
						case 3:
							AppLogger.d("SecuritySettingActivity", "unbind dialog in req verify pwd branch.");
							AKeyManager.getInstance().showUnbindingAlertDialog(activityContext, password,
									result -> {
										refreshSwitches();
										refreshDeviceLists();
									}, 256);
							break;
						default:
							break;
					}
				});
			break;
		case VERIFY_CODE_OPEN_WORKING_AKEY_PASSCODE:
			// Starts the 1500 ms window in which device list taps are ignored. The change runs on
			// the io scheduler and reports on the main thread. Success and error both redraw and
			// close the progress dialog, and only success shows the returned message.
			lastSwitchTime=System.currentTimeMillis();
			AKeyManager.getInstance().openOrClosePasscode(getIBaseActivity(),true,password)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SafeObserver<String>(){
						@Override public void onNext(String s) {
							refreshSwitches();
							refreshDeviceLists();
							getIBaseActivity().showToast(s);
							getIBaseActivity().dismissPGDialog();
						}

						@Override public void onError(Throwable e) {
							super.onError(e);
							refreshSwitches();
							refreshDeviceLists();
							getIBaseActivity().dismissPGDialog();
						}
					});
			break;
		case VERIFY_CODE_CLOSE_WORKING_AKEY_PASSCODE:
			// Same flow as request 41, but passes false to turn the passcode off.
			lastSwitchTime=System.currentTimeMillis();
			AKeyManager.getInstance().openOrClosePasscode(getIBaseActivity(),false,password)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SafeObserver<String>(){
						@Override public void onNext(String s) {
							refreshSwitches();
							refreshDeviceLists();
							getIBaseActivity().showToast(s);
							getIBaseActivity().dismissPGDialog();
						}

						@Override public void onError(Throwable e) {
							super.onError(e);
							refreshSwitches();
							refreshDeviceLists();
							getIBaseActivity().dismissPGDialog();
						}
					});
			break;
			case VERIFY_CODE_CURRENT_AKEY_PASSCODE:
				// Unbinds the current key with the entered passcode; both outcomes of the task
				// redraw the screen the same way.
				lastSwitchTime=System.currentTimeMillis();
				UnbindAKeyTask task = new UnbindAKeyTask(activityContext, aBoolean -> {
					if (aBoolean) {
						refreshSwitches();
						refreshDeviceLists();
					} else {
						refreshSwitches();
						refreshDeviceLists();
					}
				});
				task.exec(new String[]{password});
				break;
		case VERIFY_BIND_SECURITY_PHONE:
			// A null number leaves the user and the screen unchanged. Otherwise the number is
			// stored on the user and shown at once.
			final String phoneNumber = data.getStringExtra("SecurityPhone");
			if (phoneNumber != null) {
				User user = UserManager.getInstance().getUserMe();
				user.setSecurityPhone(phoneNumber);
				UserManager.getInstance().setUserMe(user);
				phoneNumberText.setVisibility(View.VISIBLE);
				this.phoneNumberText.setText(getString(R.string.gsm, phoneNumber));
				bindingPhoneImg.setImageResource(R.drawable.ic_select_selected);
			}
			break;
		default:
			break;
		}
	}

	@Override public void onDestroy() {
		// Dialogs are only dismissed after a normal start, since after the early finish in
		// onCreate they were never created.
		if(!mAbnormalStart){
			if (this.loadingDialog !=null) this.loadingDialog.dismiss();
			if (this.progressDialog!=null) this.progressDialog.dismiss();
		}

		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * The progress view's background must be an AnimationDrawable, because it is cast to one here
	 * and in stopScanAnimation.
	 */
	private void startScanAnimation(){
		abkeyScanProgress.setVisibility(View.VISIBLE);
		AnimationDrawable progressAnim = (AnimationDrawable) abkeyScanProgress.getBackground();
		progressAnim.start();
		AppLogger.e("SecuritySettingActivity", "startScanProgressAnimation");
	}
	private void stopScanAnimation(){
		AnimationDrawable progressAnim = (AnimationDrawable) abkeyScanProgress.getBackground();
		progressAnim.stop();
		abkeyScanProgress.setVisibility(View.GONE);
	}

	/**
	 * A null token, as when no view has focus, does nothing.
	 */
	private void hideSoftInput(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/* event */
	public void onEventAsync(SendSmsCodeEvent event) {

		// Runs on an EventBus background thread, so this request stays off the main thread. A null
		// result means failure, the string success means the code was sent, and any other string
		// is an error text later shown as a toast.
		String result = UnbindSecurityPhoneHelper.getSmsCodeForUnBindSecurityPhone();
		if (result == null) {
			AppLogger.d("SecuritySettingActivity", "get unbind security phone  sms code failed ...");
		} else if (result.equals("success")) {
			AppLogger.d("SecuritySettingActivity", "get unbind security phone  sms code success ");
		} else {
			AppLogger.d("SecuritySettingActivity", "error happen :" + result);
		}
		// The helper's request id travels with the result and is passed on to the unbind screen as
		// unbind_getsms_reqId.
		EventBusUtils.sendEvent(new SmsCodeResultEvent(result, UnbindSecurityPhoneHelper.getResult_reqId()));
	}

	/**
	 * Back on the main thread, this closes the progress dialog and then handles the three result
	 * kinds; only success moves on to the unbind screen.
	 */
	public void onEventMainThread(SmsCodeResultEvent event) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (event.getResult() == null) {
			getIBaseActivity().showToast(R.string.server_excp_sms_send_fail_retry_later);
		} else if ("success".equals(event.getResult())) {
			getIBaseActivity().showToast(R.string.sms_verification_code_send_success);
			Intent intent = new Intent();
			intent.setClass(context, UnBindIngPhoneActivity.class);
			intent.putExtra("unbind_getsms_reqId", event.getReqId());
			startActivity(intent);
		} else {
			Toast.makeText(context, event.getResult(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Carries no data; posting it only triggers onEventAsync.
	 */
	public class SendSmsCodeEvent {}
	// refresh Scan Progress Animation
	public void onEventMainThread(CommandText event) {
		// Three command texts are handled: scan start and stop drive the animation, and Bluetooth
		// closing also stops it and clears and hides the Bluetooth list. Other texts are ignored.
		String type=event.text;
		if("type_abkey_scan_start".equals(type)){
			startScanAnimation();
		}else if("type_abkey_scan_stop".equals(type)){
			stopScanAnimation();
		}else if("type_abkey_bluetooth_close".equals(type)){
			stopScanAnimation();
			abkeyListView.setVisibility(View.GONE);
			abkeyAdapter.clear(false);
		}
	}

	/**
	 * A phone change affects both the phone row and whether reset is clickable, so both are
	 * redrawn.
	 */
	public void onEventMainThread(SecurityPhoneChangedEvent event) {
		refreshSecurityPhone();
		refreshResetButton();
	}

	/**
	 * Rows are added as pattern, close and cancel, and then the ABKey item is inserted at index 0.
	 * Positions therefore run ABKey 0, pattern 1, close 2, cancel 3, and the click position
	 * indexes list directly.
	 */
	private void showLockModeDialog() {
		MoreOptionsDialog dialog = new   MoreOptionsDialog(this);
		List<LockModeItem> list = new ArrayList<>();
		String abKey= getString(R.string.app_lock_abk);
		String pattern=getString(R.string.app_lock_pattern);
		String closePwd=getString(R.string.app_lock_close);
		String close=getString(R.string.cancel);
		list.add(new LockModeItem(LockModeItem.MODE_PATTERN,pattern));
		list.add(new LockModeItem(LockModeItem.MODE_CLOSE,closePwd));
		list.add(new LockModeItem(LockModeItem.MODE_CANCEL,close));
		list.add(0,new LockModeItem(LockModeItem.MODE_ABKEY,abKey));

		LockModeAdapter adapter = new LockModeAdapter(list, this);
		dialog.setAdapter(adapter);
		dialog.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long l) -> {
			LockModeItem item = list.get(position);
			// ABKey mode needs a bound ABKey and scanning on; otherwise a toast explains and the
			// dialog closes with no change.
			if(item.mode==LockModeItem.MODE_ABKEY){
				if(!AKeyManager.getInstance().isBindABKey()){
					showToast(getString(R.string.abkey_lock_switch_error));
					dialog.dismiss();
					return ;
				}
				if(!AppConfigManager.getInstance().isScanABKey()){
					showToast(getString(R.string.abkey_hint_open_scan_switch));
					dialog.dismiss();
					return ;
				}
			}

			// Mode numbers match getLockModeText: ABKey 0, pattern 1, close 3. Cancel closes the
			// dialog without applying anything.
			int theMode = 3;//if MODE_CLOSE
			if (item.mode == LockModeItem.MODE_ABKEY)
				theMode = 0;
			else if (item.mode == LockModeItem.MODE_PATTERN) theMode = 1;
			else if (item.mode == LockModeItem.MODE_CANCEL) {
				dialog.dismiss();
				return;
			}
			applyLockMode(theMode);
			dialog.dismiss();
		});
		dialog.show();
	}

	/**
	 * Any mode other than 0 or 1, such as the 3 chosen for close, reads as closed.
	 */
	private String getLockModeText() {
		String result;
		int mode = AppConfigManager.getInstance().getLockMode();
		if (mode == 0) {
			result = getString(R.string.app_lock_abk);
		}else if(mode== 1){
			result=getString(R.string.app_lock_pattern);
		} else {
			result = getString(R.string.app_lock_close);
		}
		return result;
	}

	/**
	 * Only when startModifiedLock returns false does mode 0 open the ABKey lock switch and refresh
	 * the text, or mode 1 open pattern setup. Mode 3 does nothing further here.
	 */
	private void applyLockMode(int mode) {
		boolean isStart = AKeyManager.getInstance().startModifiedLock(mode, this);
		AppLogger.i("SecuritySettingActivity", "isStart " + isStart);
		switch (mode) {
			case 0:
				if (!isStart) {
					AppConfigManager.getInstance().openABKeyLockSwitch();
					this.appLockModeText.setText(getLockModeText());
				}
				break;
			case 1:
				if(!isStart){
					AKeyManager.startSetPatternActivity(this);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Resets the shown mode to the stored one after a failed upload.
	 */
	public void onEventMainThread(LockModeUploadFailedEvent event) {
		showToast(getString(R.string.server_error_try_later));
		appLockModeText.setText(getLockModeText());
	}


	/**
	 * Only built inside this activity, as its constructor is private; result follows the null,
	 * success or error-text rule of onEventAsync.
	 */
	public class SmsCodeResultEvent {
		private String result;
		private String reqId;

		private SmsCodeResultEvent(final String result, String reqId) {
			this.result = result;
			this.reqId = reqId;
		}

		public String getResult() {
			return result;
		}

		public String getReqId() {
			return reqId;
		}
	}


	private void initDefaults(){

	}
}
