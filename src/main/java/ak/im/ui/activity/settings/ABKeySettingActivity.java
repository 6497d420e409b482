/*
 * Runs the Android settings screen for one ABKey, looked up in AKeyManager by the path passed in
 * the launching intent, showing its device info and offering bind or unbind, find, rename and
 * firmware update. Button taps post a delayed ABKEY_ACTION message to messageHandler, which
 * dispatches on the tapped view id. Bind and unbind flows leave to passcode or key-input screens
 * and continue in onActivityResult. A background UpdateBatteryThread polls the key every 20
 * seconds and refreshes the views on the UI thread. The abKeyRunning flag marks a user operation
 * in progress, so a disconnect finishes the screen only when no operation is running.
 */
package ak.im.ui.activity.settings;

import ak.event.ABKeyDisconnectEvent;
import ak.handler.ResultCallback;
import app.R;
import app.Constants;
import ak.im.access.Md5Utils;
import ak.im.blue.activity.ABKeyKeyInputActivity;
import ak.im.blue.activity.ABKeyUpdateHintActivity;
import ak.im.blue.intface.Task;
import ak.im.firmware.DownloadCompleteListener;
import ak.im.firmware.FirmwareDownloader;
import ak.im.firmware.FirmwareInfoThread;
import ak.im.firmware.FirmwareUpdateInfo;
import ak.im.firmware.FirmwareUpdateRequest;
import ak.im.firmware.FirmwareUpdateTask;
import ak.im.firmware.VersionRequestListener;
import ak.im.firmware.VersionResult;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.BaseABKey;
import app.im.module.DeviceInfo;
import app.im.module.FirmwareInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import ak.im.task.ABKeyConnectTask;
import ak.im.task.ABKeyLookupTask;
import ak.im.task.ActivateAkeyPasscodeTask;
import ak.im.task.UnbindAKeyTask;
import ak.im.ui.activity.ActivitySupport;
import app.im.ui.view.CommonDialog;
import app.im.ui.view.InputDialog;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.ThreadLockUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;


import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ABKeySettingActivity extends ActivitySupport{
	/**
	 * Broadcast action, suffixed with the process-specific PID constant; stateReceiver reloads the
	 * key and bind state when it arrives.
	 */
	public static final String ACTION_UPDATE_BINDED_INIT = "update_binded_init" + Constants.PID;
	public static final String UPDATE_BINDED_ACTION = ACTION_UPDATE_BINDED_INIT;

	/**
	 * Message what for a deferred button action; msg.obj carries the tapped view's id as an
	 * Integer.
	 */
	private static final int ABKEY_ACTION = 112;
	/**
	 * Message what sent by the rename thread when the device rejects a name; msg.obj carries the
	 * name to restore.
	 */
	private static final int ABKEY_SET_DEVICE_NAME_FAIL = 113;
	/**
	 * Each tap removes any pending ABKEY_ACTION before posting a new one, so several taps within
	 * one second collapse into the last one.
	 */
	private static final long ACTION_DELAY = 1000L;
	private static final int REQUEST_VERIFY_BIND_PASSCODE = 40;
	private static final int REQUEST_VERIFY_UNBIND_PASSCODE = 43;
	/**
	 * Result code for the key-input screen started when judgeAKeyBinding returns 3.
	 */
	private static final int REQUEST_BIND_AKEY = 78;
	/**
	 * Result code that the passcode task's code-3 path and the plain default bind path both use
	 * for the key-input screen; its OK result opens the unbinding dialog.
	 */
	private static final int REQUEST_UNBIND_AKEY = 80;
	/**
	 * The input dialog caps characters, while renameDevice checks encoded bytes against this same
	 * limit.
	 */
	private static final int MAX_DEVICE_NAME_LENGTH = 8;
	/**
	 * Type codes passed to handleDisconnect to choose the toast text and the broadcast action.
	 */
	private static final int TYPE_EXCEPTION = 0;
	private static final int TYPE_DISCONNECTED = 1;

	private TextView nameText;
	private TextView bindActionText;
	private TextView batteryLevelText;
	private TextView serialNumberText;
	private TextView macText;
	private TextView tfCapacityText;
	private TextView firmwareVersionText;
	private TextView bindStateText;
	private View bindButton;
	private View lookForButton;
	private View updateButton;
	private TextView backButton;
	/**
	 * Replaced by refreshAKey whenever the manager holds an instance for the same path.
	 */
	private ABKey mABKey;
	/**
	 * One listener is registered for disconnect, reconnection-exception and key events, both in
	 * bindListeners and after each successful connect.
	 */
	private ABKeyListener abKeyListener = new ABKeyListener();
	/**
	 * Null when polling is stopped; destroyBatteryThread clears it so the next start builds a
	 * fresh thread, because a Thread can only be started once.
	 */
	private UpdateBatteryThread mUpdateBatteryLevelThread;
	private ProgressDialog waitingDialog;
	private ProgressDialog firmwareProgressDialog;
	private FirmwareInfoThread firmwareCheckTask;
	private FirmwareUpdateRequest firmwareCheckRequest;
	/**
	 * True while a user-started operation runs; each flow's completion callback clears it.
	 */
	private boolean abKeyRunning = false;
	/**
	 * Set before registering so unregisterStateReceiver only unregisters after onCreate reached
	 * registration.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Tracked dialogs, keyed by hashCode, dismissed in onDestroy; set to null afterwards, so
	 * trackDialog then ignores new dialogs.
	 */
	private SparseArray<Dialog> dialogs;
	/**
	 * Kept so that showing a new unbinding dialog first dismisses one that is still open.
	 */
	private AlertDialog unbindDialog;
	private final VersionRequestListener versionRequestListener  = new
			MyVersionRequestListener();

	/**
	 * Receives the firmware check result, closes the waiting dialog and handles only the first
	 * result; a null first element is treated as code -1.
	 */
	private class MyVersionRequestListener implements VersionRequestListener{

		@Override
		public void onRequestComplete(List<VersionResult> results) {
			if(waitingDialog != null && waitingDialog.isShowing()){
				// Dismiss failures are swallowed so the result is still handled.
				try{
					waitingDialog.dismiss();
				}catch(Exception e){
					//ignore
				}

			}
			VersionResult result = results.get(0);
			handleVersionResult(result);
		}
	}

	/**
	 * Maps the check result code: -1 or missing info shows an error, 0 downloads the offered
	 * firmware, 1 and any unknown code say the firmware is current, 2 shows the supported-version
	 * message.
	 */
	private void handleVersionResult(VersionResult result){
		if(result == null){
			result = new VersionResult();
			result.setResult_code(-1);
			AppLogger.w("ABKeySettingActivity","handleRequestResults in results is null!");
		}

		switch(result.getResult_code()){
			case -1:
				showToastOnUiThread(getString(R.string.abkey_update_get_info_error));
				break;
			case 0:
				FirmwareUpdateInfo info = result.getInfo();
				if(info == null) {
					showToastOnUiThread(getString(R.string.abkey_update_get_info_error));
					return;
				}
				// The progress dialog is shown before the download starts and is dismissed in the
				// completion callback.
				showDownloadProgress();
				downloadFirmware(info);
				break;
			case 1:
				showToastOnUiThread(getString(R.string.abkey_update_is_new));
				break;
			case 2:
				showToastOnUiThread(getString(R.string.abkey_update_is_support_new));
				break;
			default:
				showToastResource(R.string.abkey_update_is_new);
		}
	}

	/**
	 * Downloads the firmware to a path built from the file name guessed from the URL, then
	 * verifies the MD5 and hands a FirmwareInfo, or null on any failure, to updateFirmware.
	 */
	private void downloadFirmware(final FirmwareUpdateInfo info ){
		String url = info.getUrl();
		String fileName = URLUtil.guessFileName(url,null,null);
		final String savePath = FileUtils.genFirmwareSavePath(fileName);
		FirmwareDownloader downloader = new FirmwareDownloader(url,savePath);
		downloader.setHandler(messageHandler);
		downloader.setOnDownloadCompleteListener(new DownloadCompleteListener() {
			@Override
			public void onDownloadComplete(final boolean complete) {
				final String md5 = info.getMd5();
				FirmwareInfo fwInfo = null;
				// Short-circuits, so the MD5 is checked only when the download reports completion.
				if(complete && verifyMd5(savePath,md5)) {
					FirmwareInfo downloaded = new FirmwareInfo();
					downloaded.setFilePath(savePath);
					downloaded.setVersion(info.getVersion());
					// fwInfo is assigned only if ABKey.getMD5 returns without an exception;
					// otherwise it stays null.
					try {
						ABKey.getMD5(downloaded);
						fwInfo = downloaded;
						fwInfo.setType("");
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					AppLogger.i("ABKeySettingActivity","md5 no ok！");
				}
				if(firmwareProgressDialog != null &&
						firmwareProgressDialog.isShowing()){
					firmwareProgressDialog.dismiss();
				}

				// A null argument here makes updateFirmware show the download-error toast.
				ABKeySettingActivity.this.updateFirmware(fwInfo);
			}
		});
		downloader.start();
	}

	/**
	 * Stops battery polling and the manager's ABKey thread and handler so the update task has the
	 * key to itself. On success it closes the key, opens the update hint screen and finishes; on
	 * failure it restarts polling only if still bound. The manager thread is re-initialised after
	 * either outcome.
	 */
	private void updateFirmware(FirmwareInfo info) {
		if(info == null){
			showToastResource(R.string.abkey_update_down_firmware_error);
		}else{

			ABKeySettingActivity.this.destroyBatteryThread();
			AKeyManager.getInstance().destroyABKeyThreadAndHandler();
			new FirmwareUpdateTask(ABKeySettingActivity.this,
					mABKey,new ResultCallback(){
				@Override
				public void onResult(boolean success) {
					if(success){
						AKeyManager.getInstance().closeABKey();
						ABKeyUpdateHintActivity.start(context);
						ABKeySettingActivity.this.finish();
					}else{
						// 固件升级失败
						destroyBatteryThread();
						ABKeySettingActivity.this.checkBindAndStartBatteryThread();
						showToastResource(R.string.abkey_update_error);
					}
					AKeyManager.getInstance().initABKeyThreadAndHandler();
				}
			}).exec(new FirmwareInfo[]{info});

		}
	}

	/**
	 * A null or non-ABKey lookup shows a toast and finishes the screen; onCreate then stops early,
	 * and each onDestroy helper tolerates the fields it would have set being unset.
	 */
	private boolean checkAKeyValid(AKey key){
		if(key == null || !(key instanceof ABKey)){
			showToastResource(R.string.akey_no_office);
			ABKeySettingActivity.this.finish();
			return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.abkey_settings);
		Bundle extras = getIntent().getExtras();
		// Path of the key in AKeyManager; an absent extra becomes an empty string, which fails the
		// lookup.
		String path = extras.getString("abkey_key", "");
		AKey key = AKeyManager.getInstance().getAKey(path);
		if(checkAKeyValid(key) == false){
			return;
		}
		mABKey = (ABKey) key;
		AppLogger.d("ABKeySettingActivity","ABKey path is " + path);
		// Marked running during setup; onResume clears the flag.
		setIsABKeyRuning(true);
		initViews();
		firmwareCheckRequest = new FirmwareUpdateRequest();

		// The checked module is fixed here; the current version is filled in at each check from
		// the device's hardware revision.
		firmwareCheckRequest.setModule("mcu");
		dialogs = new SparseArray<>();
		// The receiver and the listeners are in place before battery polling starts.
		registerStateReceiver();
		bindListeners();
		checkBindAndStartBatteryThread();
	}

	private void initViews() {
		nameText = (TextView) findViewById(R.id.abkey_name);
		backButton = (TextView) findViewById(R.id.title_back_btn);
		bindActionText = (TextView)findViewById(R.id.abkey_bind_name);
		batteryLevelText = (TextView)findViewById(R.id.abkey_batterylevel_name);
		serialNumberText = (TextView)findViewById(R.id.abkey_sn_name);
		macText = (TextView)findViewById(R.id.abkey_mac_tv);
		tfCapacityText = (TextView)findViewById(R.id.abkey_tf_capacity_name);
		firmwareVersionText = (TextView)findViewById(R.id.abkey_firmwareversion_name);
		bindStateText = (TextView)findViewById(R.id.abkey_isbind_name);
		bindButton = findViewById(R.id.abkey_bind);
		lookForButton = findViewById(R.id.abkey_lookfor);
		updateButton = findViewById(R.id.abkey_update);
		// Bind and unbind need a working connection but not an existing binding, unlike the other
		// actions, which require isBoundToThisKey.
		bindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!ConnectionManager.Companion.getInstance().isEffective()){
					getIBaseActivity().showToast(getString(R.string.net_err_op_failed));
					return;
				}
				messageHandler.removeMessages(ABKEY_ACTION);
				messageHandler.sendMessageDelayed(messageHandler
						.obtainMessage(ABKEY_ACTION, R.id.abkey_bind), ACTION_DELAY);
			}
		});
		lookForButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isBoundToThisKey()){
					messageHandler.removeMessages(ABKEY_ACTION);
					messageHandler.sendMessageDelayed(messageHandler.obtainMessage(
							ABKEY_ACTION, R.id.abkey_lookfor), ACTION_DELAY);
				}else{
					Toast.makeText(context, getString(R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
				}
			}
		});
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isBoundToThisKey()){
					messageHandler.removeMessages(ABKEY_ACTION);
					messageHandler.sendMessageDelayed(messageHandler.obtainMessage(
							ABKEY_ACTION, R.id.abkey_update), ACTION_DELAY);
				}else{
					Toast.makeText(context, getString(R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
				}

			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isBoundToThisKey()){
					messageHandler.removeMessages(ABKEY_ACTION);
					messageHandler.sendMessageDelayed(messageHandler.obtainMessage(
							ABKEY_ACTION, R.id.abkey_name), ACTION_DELAY);
				}else{
					//不可以改名字
					Toast.makeText(context, getString(R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Battery polling runs only while the manager reports this key as the bound one.
	 */
	private void checkBindAndStartBatteryThread(){
		if(isBoundToThisKey()){
			startBatteryThread();
		}
	}

	/**
	 * The type extra tells the passcode screen which check to run: 1 for unbinding, 256 for
	 * binding.
	 */
	private void startPasscodeActivity(int requsetCode, int type){
		Intent intent = new Intent(this,
				PasscodeActivity.class);
		intent.putExtra("verify_type_key", type);
		startActivityForResult(intent,requsetCode);
	}

	/**
	 * Pending handler messages are dropped first so no delayed action runs against a destroyed
	 * screen.
	 */
	@Override
	protected void onDestroy() {
		messageHandler.removeCallbacksAndMessages(null);
		clearBatteryLevel();
		destroyBatteryThread();
		unregisterStateReceiver();
		dismissDialogs();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshBindState();
		checkAKeyGone();
		setIsABKeyRuning(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.e("ABKeySettingActivity", "requestCode" + requestCode + "resultCode "+ resultCode);
		// The passcode extra is read for every request; a missing intent gives an empty string.
		final String passcode = data == null ? "" : data.getStringExtra("passcode");
		if(RESULT_OK == resultCode){
			switch (requestCode){
				case REQUEST_VERIFY_UNBIND_PASSCODE:
					AppLogger.i("ABKeySettingActivity", "verify passcode in result2: " + passcode);
					// Unbinds with the verified passcode and refreshes the screen whatever the
					// outcome.
					new UnbindAKeyTask(ABKeySettingActivity.this , new ResultCallback() {

						@Override
						public void onResult(boolean success) {
							refreshBindState();
							checkAKeyGone();
							setIsABKeyRuning(false);
						}
					}).exec(passcode);
					break;
				case REQUEST_VERIFY_BIND_PASSCODE:
					AppLogger.i("ABKeySettingActivity", "verify this verify passcode: " + passcode);
					// Result codes: 1 means setting the passcode failed, 2 a connection failure, 3
					// opens the key-input screen with the verified passcode. Other codes do
					// nothing beyond this.
					new ActivateAkeyPasscodeTask(context, "akey.passcode.binding",
							new ak.im.listener.ResultCallback() {
								@Override
								public void onResult(int resultcode) {
									// Checked first, so a key removed during the task only
									// finishes the screen.
									if(checkAKeyGone()){
										setIsABKeyRuning(false);
										return;
									}
									switch (resultcode) {
										case 1:
											getIBaseActivity().showToast(getResources().getString(
													R.string.setup_passcode_failed));
											break;
										case 2:
											getIBaseActivity().showToast(getResources().getString(
													R.string.varified_passcode_fail_failedconnection));
											break;
										case 3:
											ABKeyKeyInputActivity.startABKeyKeyInputActiviy(
													ABKeySettingActivity.this,
													REQUEST_UNBIND_AKEY, passcode, mABKey);
											break;
										default:
											break;
									}
								}
							}).exec(new String[]{passcode});

					break;
				case REQUEST_UNBIND_AKEY:
					AppLogger.d("ABKeySettingActivity", "unbind dialog in list else branch.");
					// Reached on the bind path as well; the manager's dialog receives the passcode
					// and mode 256.
					showUnbindDialog(passcode);
					break;
				case REQUEST_BIND_AKEY:
					AppLogger.d("ABKeySettingActivity", "not bind.");
					// On a declined or failed binding the key is disconnected so it is not left
					// connected while unbound.
					AKeyManager.getInstance().showBindingAlertDialog(
							this, mABKey, new ResultCallback() {
								@Override
								public void onResult(boolean success) {
									if(success){
										startBatteryThread();
										refreshBindState();
									}else{
										AppLogger.e("BluetoothBleService","ABKeySettingActivity disconnectABKey");
										mABKey.disconnectABKey(false);
									}
									checkAKeyGone();
									setIsABKeyRuning(false);
								}
							}
					);
					break;
				default:
					break;
			}
		}else{
			if(resultCode == RESULT_CANCELED){
				// A cancelled bind that left this key unbound disconnects it, as the
				// failed-binding branch above does.
				if(requestCode == REQUEST_BIND_AKEY &&
						!isBoundToThisKey()){//没有绑定成功
					AppLogger.e("BluetoothBleService","ABKeySettingActivitydisconnectABKey");
					mABKey.disconnectABKey(false);
				}
				checkAKeyGone();
				setIsABKeyRuning(false);
				AppLogger.i("ABKeySettingActivity", "no on key");
			}
			// Logged for every non-OK result, cancellations included.
			AppLogger.i("ABKeySettingActivity", "other the resultcode is " + resultCode);
		}
	}

	/**
	 * The NEW-state check keeps repeated calls from starting the same thread twice, which would
	 * throw IllegalThreadStateException.
	 */
	private void startBatteryThread(){
		if(mUpdateBatteryLevelThread == null){
			mUpdateBatteryLevelThread = new UpdateBatteryThread();
		}
		if(mUpdateBatteryLevelThread != null && Thread.State.NEW.equals(mUpdateBatteryLevelThread.getState())){
			mUpdateBatteryLevelThread.start();
		}
	}

	private void showBoundState() {
		bindActionText.setText(getString(R.string.akey_unbind));
		bindStateText.setText(getString(R.string.is_bind));
		refreshInfo();
	}

	private void showUnboundState(){
		bindActionText.setText(getString(R.string.akey_bind));
		bindStateText.setText(getString(R.string.not_bind));
		clearInfoViews();
	}

	/**
	 * Branches on judgeAKeyBinding: 3 opens the key-input bind screen; 2 starts unbinding; any
	 * other value, including 1 (bound to this key per isBoundToThisKey), needs an initialised key
	 * and then a passcode or key-input screen whose results lead to the unbinding dialog.
	 */
	private void handleBindClick() {
		//描述符，表明当前的状态是具体的绑定状态
		int state = AKeyManager.getInstance().judgeAKeyBinding(mABKey);
		// Set for the whole flow; every exit path, dialog callback or activity result clears it
		// again.
		setIsABKeyRuning(true);
		if(state  == 3){
			runWhenKeyReady(new Task() {
				@Override
				public void run() {
					ABKeyKeyInputActivity.startABKeyKeyInputActiviy(ABKeySettingActivity.this,
							REQUEST_BIND_AKEY, null, mABKey);
				}
			});
		}else if(state  == 2){
			AKey key = AKeyManager.getInstance().getWorkingAKey();
			String type = key == null ? null : key.getType();
			// A working key of type "akey.bt", or a bound ABKey, uses ABKey's own unbinding
			// dialog; otherwise a passcode check or the manager's dialog with the default
			// passcode.
			if("akey.bt".equals(type) ||
					AKeyManager.getInstance().isBindABKey()){
				ABKey.showUnbindingAlertDialog(ABKeySettingActivity.this,
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								checkAKeyGone();
								setIsABKeyRuning(false);
							}
						},new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								checkAKeyGone();
								setIsABKeyRuning(false);
							}
						});
			}else if(AKeyManager.getInstance().isPasscodeSwitchOn()){
				startPasscodeActivity(REQUEST_VERIFY_UNBIND_PASSCODE, 1);
			}else{
				//显示确认对话框
				AKeyManager.getInstance().showUnbindingAlertDialog(context,
						StringUtils2.getDefaultPasscode(), new ResultCallback() {
							@Override
							public void onResult(boolean confirmed) {
								refreshBindState();
								checkAKeyGone();
								setIsABKeyRuning(false);
							}
						}, 1);
			}
		}else{
			// An uninitialised key stops here with a hint toast and clears the running flag
			// itself.
			if(!checkInitialized()) {
				setIsABKeyRuning(false);
				return;
			}
			if(AKeyManager.getInstance().isPasscodeSwitchOn()){
				runWhenKeyReady(new Task() {
					@Override
					public void run() {
						startPasscodeActivity(REQUEST_VERIFY_BIND_PASSCODE, 256);
					}
				});
			}else{
				runWhenKeyReady(new Task() {
					@Override
					public void run() {
						ABKeyKeyInputActivity.startABKeyKeyInputActiviy(ABKeySettingActivity.this,
								REQUEST_UNBIND_AKEY, null, mABKey);
					}
				});
			}
		}
	}

	/**
	 * Both buttons dismiss, finish the screen if the key vanished, and clear the running flag;
	 * only the confirm button renames.
	 */
	private void showRenameDialog() {
		final InputDialog inputDialog = new InputDialog(this);
		inputDialog.setTitle(R.string.abkey_modifydevicename);
		inputDialog.setCanceledOnTouchOutside(false);
		inputDialog.setButtons(new int[]{R.string.cancel,
						R.string.ok},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						if (id == InputDialog.SECOND_BUTTON_ID) {
							inputDialog.dismiss();
							if(checkAKeyGone()) return;
							setIsABKeyRuning(false);
							String name = inputDialog.getInputText();
							renameDevice(name);
						} else if (id == InputDialog.FIRST_BUTTON_ID) {
							inputDialog.dismiss();
							if(checkAKeyGone()) return;
							setIsABKeyRuning(false);
						}
					}
				}
		);
		inputDialog.setMaxInputLength(MAX_DEVICE_NAME_LENGTH);
		inputDialog.setMaxInputLines(1);
		// Skipped while finishing, because showing a dialog on a finishing activity can fail.
		if(!isFinishing()) {
			trackDialog(inputDialog);
			inputDialog.show();
		}

	}

	/**
	 * Classifies the name: blank gives 3, at most 8 encoded bytes gives 1, longer gives 2. For
	 * example "abc" is 3 bytes and accepted, and nine one-byte letters are 9 bytes and rejected.
	 * An accepted name updates the view and the cached info first, then writes to the device on a
	 * background thread; a false or throwing write posts the old name back for restoring.
	 */
	private void renameDevice(final String name){
		if(name == null) return;
		int err = 0;
		if((err = name.trim().isEmpty() ? 3 :
				(name.getBytes().length <= MAX_DEVICE_NAME_LENGTH ? 1 : 2)) == 1) {
			// The old name is taken from the view, so a restore shows the displayed text.
			final String oldName = nameText.getText().toString();
			mABKey.getBleDeviceInfo().setSystemId(name);
			nameText.setText(name);
			new Thread() {
				@Override
				public void run() {
					boolean res = false;
					try {
						res = mABKey.setDivceName(name);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(!res){
						messageHandler.sendMessage(messageHandler.obtainMessage(
								ABKEY_SET_DEVICE_NAME_FAIL, oldName));
					}
				}
			}.start();
		}else if(err == 2){
			showRenameErrorDialog();
		}else if(err == 3){
			Toast.makeText(this,
					getResources().getString(R.string.abkey_modifydevicename_error_2),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void showRenameErrorDialog() {
		final CommonDialog dialog = new CommonDialog(this);
		dialog.setTitle(R.string.abkey_modifydevicename);
		dialog.setContent(R.string.abkey_modifydevicename_error_1);
		dialog.setButtons(new int[]{R.string.ok},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						if (id == InputDialog.FIRST_BUTTON_ID) {
							dialog.dismiss();
						}
					}
				}

		);
		trackDialog(dialog);
		dialog.show();
	}

	/**
	 * Only state 1 counts as bound to this key; every other state is treated as unbound.
	 */
	private boolean isBoundToThisKey(){
		int state = AKeyManager.getInstance().judgeAKeyBinding(mABKey);
		if(state == 1){
			AppLogger.e("ABKeySettingActivity","CASE_BINDED_AND_AKEY_SAME");
			return true;
		}
		AppLogger.e("ABKeySettingActivity", "no same!");
		return false;
	}

	private void clearInfoViews(){
		batteryLevelText.setText("");
		serialNumberText.setText("");
		macText.setText("");
		tfCapacityText.setText("");
		firmwareVersionText.setText("");
		nameText.setText("");
	}

	/**
	 * 刷新界面信息
	 */
	private void refreshInfo(){
		// Battery text changes only for counts 1 or 3; otherwise the previous text stays. A system
		// id of "ABKEY" is shown as the localised default name.
		DeviceInfo info = mABKey.getBleDeviceInfo();
		if(info == null){
			clearInfoViews();
			return;
		}
		int batteryCount = info.getBatteryLevelCount();
		String text;
		if(batteryCount == 1 ||
				batteryCount == 3){
			text = info.getBatteryLevel() + "%";
			batteryLevelText.setText(text);
		}
		text = info.getSerialNumber();
		serialNumberText.setText(text);
		text = mABKey.getPath();
		macText.setText(text);
		text = String.format(getString(R.string.capacity), info.getCapacity());
		tfCapacityText.setText(text);
		text = info.getFirmwareRevision();
		firmwareVersionText.setText(text);
		text = info.getSystemId();
		if("ABKEY".equals(text)){
			text = getString(R.string.abkey_default_name);
		}
		nameText.setText(text);
		AppLogger.i("ABKeySettingActivity","SoftwareRevision is:"
				+  info.getSoftwareRevision());
		AppLogger.i("ABKeySettingActivity","HardwareRevision is:"
				+  info.getHardwareRevision());
	}

	/**
	 * Synchronized on the activity so a caller on any thread sees the latest value.
	 */
	public synchronized boolean isABKeyRuning(){
		return abKeyRunning;
	}


	public synchronized void setIsABKeyRuning(boolean is){
		abKeyRunning = is;
	}

	/**
	 * If the manager no longer has the key, it returns without running the task or any callback.
	 * An already-initialised key runs the task at once; otherwise a connect task runs first,
	 * listeners are re-registered on success, and failure disconnects the key and clears the
	 * running flag.
	 */
	private void runWhenKeyReady(final Task task){
		AKey wk = AKeyManager.getInstance().getAKey(mABKey.getPath());
		if(wk == null){
			return;
		}
		if(mABKey.isBindingBeforeInit()){
			task.run();
		}else {
			new ABKeyConnectTask(this, mABKey, new ResultCallback() {
				@Override
				public void onResult(boolean success) {
					if (success) {
						mABKey.setOnABKeyDisconnectedListener(abKeyListener);
						mABKey.setOnReconnectionExceptionListener(abKeyListener);
						mABKey.setOnKeyListener(abKeyListener);
						task.run();
					} else {
						AppLogger.e("BluetoothBleService", "ABKeySettingActivity open error  disconnectABKey");
						mABKey.disconnectABKey(false);
						checkAKeyGone();
						setIsABKeyRuning(false);
					}
				}
			}).exec();
		}
	}

	/**
	 * The manager drops the key on disconnect, so a missing lookup finishes the screen; callers
	 * return early when this is true.
	 */
	private boolean checkAKeyGone(){
		AKey key = AKeyManager.getInstance().getAKey(mABKey.getPath());
		if(key == null){
			ABKeySettingActivity.this.finish();
			return true;
		}
		return false;
	}

	/**
	 * Posts to the UI thread, so callers running on worker threads, such as the firmware callbacks
	 * and the disconnect handler, can use it.
	 */
	private void showToastOnUiThread(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showToastResource(int textResource){
		Toast.makeText(context, textResource, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Routes both failure callbacks to handleDisconnect with their own type code.
	 */
	private class ABKeyListener extends BaseABKey.ABKeyListener {
		@Override
		public void onException() {
			handleDisconnect(TYPE_EXCEPTION);
		}

		@Override
		public void onDisconnected() {
			handleDisconnect(TYPE_DISCONNECTED);
		}
	}

	/**
	 * Blacklists and removes the key, then announces the change by two broadcasts and an EventBus
	 * event. If an operation is running, the screen stays; that operation's callback later sees
	 * the key gone through checkAKeyGone and finishes it.
	 */
	private void handleDisconnect(int type){
		AppLogger.e("ABKeySettingActivity","handleExceptionOrDisconnect type is " + type);
		AKeyManager.getInstance().addBlackList(mABKey.getPath());
		AKeyManager.getInstance().bindTypeIsABKeyCloseSecMode();
		AKeyManager.getInstance().delAKey(mABKey.getPath());
		sendBroadcast(new Intent(Constants.AUKEY_STATUS_UPDATE));
		String action = "";
		String msg = null;
		switch (type){
			case TYPE_EXCEPTION:
				msg = getString(R.string.abkey_reconnection_exception);
				action = ABKeyKeyInputActivity.actionAbkeyReconnectionException;
				break;
			case TYPE_DISCONNECTED:
				msg = getString(R.string.abkey_disconnected);
				action = ABKeyKeyInputActivity.actionStateDisconnect;
				break;
		}
		destroyBatteryThread();
		sendBroadcast(new Intent(action));
		EventBus.getDefault().post(new ABKeyDisconnectEvent());
		showToastOnUiThread(msg);
		if(!isABKeyRuning()){
			finish();
		}

	}

	/**
	 * True only once the key reports isBindingBeforeInit; otherwise it shows a hint toast and
	 * returns false.
	 */
	private boolean checkInitialized(){
		if(!mABKey.isBindingBeforeInit()){
			showToastOnUiThread(getResources().getString(
					R.string.abkey_initing_hint));
			return false;
		}
		return true;
	}


	private void destroyBatteryThread() {
		if(mUpdateBatteryLevelThread != null){
			mUpdateBatteryLevelThread.destroy();
			AppLogger.i("ABKeySettingActivity","destroyBatteryThread");
			mUpdateBatteryLevelThread = null;
		}
	}

	/**
	 * An unbound key also stops polling and blanks the info views; the title colours are reapplied
	 * either way.
	 */
	private void refreshBindState(){
		if(isBoundToThisKey()){
			showBoundState();
		}else{
			destroyBatteryThread();
			showUnboundState();
		}
		applyTitleStyle();
	}

	private void registerStateReceiver() {
		receiverRegistered = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE_BINDED_INIT);
		filter.addAction(Constants.ABKEY_BLUETOOTH_CLOSE);
		registerReceiver(stateReceiver,filter);
	}

	private void unregisterStateReceiver(){
		if(receiverRegistered) {
			unregisterReceiver(stateReceiver);
		}
	}

	/**
	 * Created during activity construction on the main thread, so messages run on the main looper.
	 * The downloader and check thread also receive it; what values other than the two below are
	 * ignored. Nothing runs once the activity is finishing.
	 */
	private final Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(isFinishing()){
				AppLogger.i("ABKeySettingActivity","isFinishing");
				return;
			}
			switch (msg.what){
				case ABKEY_ACTION:
					int action = (Integer) msg.obj;
					if(action == R.id.abkey_bind){
						handleBindClick();
					}else if(action == R.id.abkey_update){
						DeviceInfo info = mABKey.getBleDeviceInfo();
						// The firmware check needs an initialised key and device info, because the
						// current version comes from that info.
						if(checkInitialized() && info != null) {
							showWaitingDialog();
							startFirmwareCheck(info);
						}
					}else if(action == R.id.abkey_lookfor){
						if(checkInitialized()) {
							setIsABKeyRuning(true);
							new ABKeyLookupTask(context, mABKey, new ResultCallback() {
								@Override
								public void onResult(boolean success) {
									if(checkAKeyGone()) return;
									setIsABKeyRuning(false);
								}
							}).exec();
						}
					}else if(action == R.id.abkey_name){
						if(checkInitialized()) {
							setIsABKeyRuning(true);
							showRenameDialog();
						}
					}
					break;
				case ABKEY_SET_DEVICE_NAME_FAIL:
					String name = (String) msg.obj;
					// Restores both the cached system id and the view after a failed rename.
					mABKey.getBleDeviceInfo().setSystemId(name);
					nameText.setText(name);
					Toast.makeText(context,
							R.string.abkey_setname_failure, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Re-reads the key before the bind state so the refresh uses the manager's current
			// instance.
			if(ACTION_UPDATE_BINDED_INIT.equals(action)){
				AppLogger.i("ABKeySettingActivity","ACTION_UPDATE_BINDED_INIT");
				refreshAKey();
				refreshBindState();
			}else if(Constants.ABKEY_BLUETOOTH_CLOSE.equals(action)){
				ABKeySettingActivity.this.finish();
			}else{
				AppLogger.i("ABKeySettingActivity","rec other broadcast action :"+action);
			}
		}
	};

	/**
	 * Polls battery level: each pass re-reads the key and refreshes the views on the UI thread
	 * when the key is bound, initialised and connected and lookBatteryLevel succeeds, then waits
	 * up to 20 seconds or until notifyThread signals.
	 */
	private class UpdateBatteryThread extends Thread{
		private Lock lock = new ReentrantLock();
		private Condition condition = lock.newCondition();
		private boolean destroyed = false;

		public UpdateBatteryThread(){
			super("UpdateBatteryThread");
		}

		public void notifyThread(){
			ThreadLockUtil.notifyThread(lock,condition);
		}

		/**
		 * Sets the stop flag and interrupts the thread to break its wait; the sleep runs on the
		 * calling thread. A second interrupt 5 ms later reaches the thread if it was between
		 * checks when the first arrived.
		 */
		public void destroy(){
			destroyed = true;
			try {
				interrupt();
			}catch(Exception e){
				//Ignore
			}
			try {
				sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				interrupt();
			}catch(Exception e){
				//Ignore
			}
		}

		@Override
		public void run() {
			do {
				try {
					// re-read the key from the manager, it may have been replaced
					refreshAKey();
					// Short-circuits, so lookBatteryLevel is only called when the three cheaper
					// conditions hold.
					if (isBoundToThisKey() && mABKey.isBindingBeforeInit() && mABKey.isConnected() &&
							mABKey.lookBatteryLevel()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshInfo();
							}
						});
					}
				} catch (BaseABKey.NotAccessException e) {
					e.printStackTrace();
				}
				ThreadLockUtil.waitThread(lock, condition, 20000L);
			}while(!destroyed);
			AppLogger.i("ABKeySettingActivity","mUpdateBatteryLevelThread destroy");
		}
	}

	/**
	 * Cancelling this dialog stops the running version check.
	 */
	private void showWaitingDialog(){
		waitingDialog = new ProgressDialog(context);
		waitingDialog.setMessage("");
		waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelFirmwareCheck();
			}
		});
		trackDialog(waitingDialog);
		waitingDialog.show();
	}

	/**
	 * Not cancelable; only the download completion callback closes it.
	 */
	private void showDownloadProgress(){
		firmwareProgressDialog = new ProgressDialog(context);
		firmwareProgressDialog.setMessage(context.getString(
				R.string.abkey_update_downing_firmware));
		firmwareProgressDialog.setCancelable(false);
		firmwareProgressDialog.setCanceledOnTouchOutside(false);
		trackDialog(firmwareProgressDialog);
		firmwareProgressDialog.show();
	}

	private void startFirmwareCheck(DeviceInfo info){
		if(info == null){
			AppLogger.w("ABKeySettingActivity","BleDeviceInfo is  null");
			return;
		}else{
			AppLogger.w("ABKeySettingActivity","BleDeviceInfo is  null" + info.getHardwareRevision());
		}
		// The device's hardware revision is sent as the current version to compare against.
		firmwareCheckRequest.setCurrent_version(info.getHardwareRevision());
		firmwareCheckTask = new FirmwareInfoThread(firmwareCheckRequest);
		firmwareCheckTask.setHandler(messageHandler);
		firmwareCheckTask.setOnCompleteListener(versionRequestListener);
		firmwareCheckTask.start();
	}

	private void cancelFirmwareCheck(){
		if(firmwareCheckTask != null){
			firmwareCheckTask.destroy();
		}
	}

	/**
	 * Any IOException while reading the file counts as a mismatch.
	 */
	private boolean verifyMd5(String filePath, String md5) {
		try {
			return Md5Utils.checkMD5(md5, new File(filePath));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Swaps in the manager's instance for the same path; when the manager has none, the current
	 * instance is kept.
	 */
	private void refreshAKey() {
		ABKey weakKey = (ABKey) AKeyManager.getInstance().getAKey(mABKey.getPath());
		if(weakKey != null && weakKey instanceof ABKey){
			mABKey = weakKey;
		}
	}

	private void bindListeners(){
		mABKey.setOnABKeyDisconnectedListener(abKeyListener);
		mABKey.setOnReconnectionExceptionListener(abKeyListener);
		mABKey.setOnKeyListener(abKeyListener);
	}

	private void clearBatteryLevel(){
		// Tolerates a null mABKey, because onDestroy also runs after onCreate stopped early.
		DeviceInfo info = mABKey == null ? null : mABKey.getBleDeviceInfo();
		if(info != null){
			info.clearBatteryLevel();
		}
	}

	/**
	 * Dismisses an open unbinding dialog before creating another, so at most one is showing; a
	 * success refreshes the bind state.
	 */
	private synchronized void showUnbindDialog(String passcode) {
		if(unbindDialog != null && unbindDialog.isShowing()){
			unbindDialog.dismiss();
		}
		unbindDialog = AKeyManager.getInstance().showUnbindingAlertDialog(ABKeySettingActivity.this, passcode, new ResultCallback() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					refreshBindState();
				}
				checkAKeyGone();
				setIsABKeyRuning(false);
			}
		}, 256);
	}

	private void trackDialog(Dialog d){
		// Ignored after dismissDialogs has nulled the map.
		if(dialogs == null || d == null) return;
		dialogs.put(d.hashCode(),d);
	}

	private void dismissDialogs(){
		if(dialogs != null){
			int size = dialogs.size();
			for(int i = 0; i < size; i ++){
				Dialog dialog = dialogs.valueAt(i);
				if(dialog != null){
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}
			}
			// Nulling the map makes trackDialog ignore dialogs created after destruction.
			dialogs = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The title bar and back button colours follow the manager's security mode.
	 */
	private void applyTitleStyle(){
		View titleView = findViewById(R.id.main_head);
		if(AKeyManager.isSecurity()) {
			titleView.setBackgroundColor(getResources().getColor(
					R.color.sec_title_unpress));
			backButton.setBackgroundResource(R.drawable.sec_title_selector);
		}else{
			titleView.setBackgroundColor(getResources().getColor(
					R.color.unsec_title_unpress));
			backButton.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}
}
