/*
 * Drives the app-upgrade dialogs for one activity: a version-check progress dialog, a
 * release-notes dialog, a mobile-data warning and a download progress dialog. startCheckVersion
 * shows the check dialog and starts the check task. setmCheckBean must be called before init,
 * which closes the check dialog and shows the release notes. The download buttons first request
 * storage permission. They then either hand a valid local APK to UpgradeManager, download at once
 * on Wi-Fi, or show the no-Wi-Fi hint. Download callbacks post DownloadProgressEvents on the event
 * bus, and handleDownloadProgressEvent, when fed those events, matches them on downloadId.
 */
package app.im.ui.view;

import ak.event.DownloadProgressEvent;
import ak.event.ToastEvent;
import ak.handler.ReceiveCallback;
import app.R;
import app.im.sdk.manager.UpgradeManager;
import ak.im.ui.activity.IBaseActivity;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.TimeUtils;
import app.view.HintProgressDialog;
import app.view.AKAlertDialog;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

public class UpgradeDialogHelper{
	private IBaseActivity activity = null;
	private Context context = null;
	private AKAlertDialog noWifiDialog = null;
	private AKAlertDialog releaseNoteDialog = null;
	private boolean isForced = false;//表示是否是强制安装最新版本
	
	private UpgradeManager.UpgradeCheckBean checkBean;
	public void setmCheckBean(UpgradeManager.UpgradeCheckBean checkBean) {
		this.checkBean = checkBean;
	}

	/**
	 * Key of the current download. It is taken from TimeUtils.getRightTime() when a download
	 * starts and reset to -1 when one fails or finishes; startCheckVersion does nothing while it
	 * is not -1.
	 */
	private long downloadId = -1;

	
	public UpgradeDialogHelper(IBaseActivity activity){
		this.activity = activity;
		this.context = activity.getContext();
	}
	
	/**
	 * Reads checkBean, so setmCheckBean must have run first. A forced upgrade gives the negative
	 * button an empty label instead of the postpone text.
	 */
	public void init(boolean isForced){
		if (checkDialog!=null) {
			checkDialog.dismiss();
		}
		this.isForced = isForced;
		StringBuilder content = new StringBuilder();
		if (!TextUtils.isEmpty(checkBean.releaseNotes)) {
			content.append(checkBean.releaseNotes);
		}
		
		String negativeBtnText = context.getString(R.string.delay_install);
		
		if (this.isForced) {
			negativeBtnText = "";
		}
		
		releaseNoteDialog = new AKAlertDialog(context);
		releaseNoteDialog.setTitle(context.getString(R.string.find_new_version) + checkBean.version);
		releaseNoteDialog.setMessage(content.toString())
		                       .setPositiveButton(context.getString(R.string.download_and_install),new OnClickListener() {
			                       @Override
			                       public void onClick(View v) {
				                       // Nothing is checked or downloaded until write-storage
				                       // permission is granted; a denial goes to
				                       // handleStorageDenied.
				                       activity.getRxPermissions().request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(isGranted -> {
											if(isGranted){
												// Resets the cancel flag that the postpone button of
												// the no-Wi-Fi dialog sets.
												checkBean.cancelled = false;
												String localPath = UpgradeManager.getSingleton().getLocalApkFilePath(checkBean.version);
												// A local APK whose file matches checkBean.md5 is
												// handed to ensureUpgrade with no download.
												boolean isValidFile = FileUtils.checkFileValid(localPath, checkBean.md5);
												if(isValidFile) {//本地有有效的文件
													dismissReleaseNote();
													UpgradeManager.getSingleton().ensureUpgrade(checkBean, activity);
												} else if(AkeyChatUtils.isWifiNetwork()){	                                   
													dismissReleaseNote();
													// A new key for each download lets
													// handleDownloadProgressEvent ignore events from any
													// other download.
													downloadId = TimeUtils.getRightTime();
													UpgradeManager.getSingleton().startApkDownloadTask(checkBean, new ReceiveCallback(){
														// Holds the last total size reported by
														// onRecvProgress.
														long lastTotal;
														// Sending lastTotal as both lengths makes cur equal
														// max in handleDownloadProgressEvent, so a
														// successful end runs the completion path. For
														// example, a lastTotal of 2048 gives 2048 of 2048,
														// which is 100 percent.
														@Override
														public void onRecvResult(boolean success, String errorDetail) {

															//做强制刷新download_progress_layout使用
															EventBusUtils.sendEvent(DownloadProgressEvent.getDownloadProgressEvent(downloadId, lastTotal, lastTotal, success ? DownloadProgressEvent.progressStatus : DownloadProgressEvent.failStatus));

														}

														@Override
														public void receiveFileName(String fileName) {
															
														}

														@Override
														public boolean onRecvProgress(long recvBytes,
																long bytesToRecv, String strMimeType) {
															// While data is arriving, events carry
															// successStatus; only onRecvResult sends
															// progressStatus or failStatus.
															lastTotal = bytesToRecv;
															EventBusUtils.sendEvent(DownloadProgressEvent.getDownloadProgressEvent(downloadId, recvBytes, bytesToRecv, DownloadProgressEvent.successStatus)); 
															return true;
														}
													});
												}else{
													// Off Wi-Fi with no valid local file, the user is
													// asked before any download starts.
													showNoWifiNetworkHint(checkBean);
												}
											}else{
												AkeyChatUtils.handleStorageDenied(activity);
											}
										});
			                       
			                       }
		                       }).setNegativeButton(negativeBtnText,new OnClickListener() {
	                       @Override
	                       public void onClick(View v) {
	                    	   dismissNewAppHintDialog();
	                       }
                       }).show();
		
	}
	
    public void dismissReleaseNote(){
    	if (releaseNoteDialog!=null) {
    		releaseNoteDialog.dismiss();
		}
    }
	
    /**
     * 非WiFi网络时的下载提示
     */
	public void showNoWifiNetworkHint(UpgradeManager.UpgradeCheckBean upgradeCheckManager) {
		// The warning dialog is created once and then reused; the release-notes dialog is closed
		// before it shows.
		if(noWifiDialog == null)
			noWifiDialog = new AKAlertDialog(context);
		dismissNewAppHintDialog();

		String negativeBtnText = context.getString(R.string.delay_install);

		// Here the forced case comes from the passed bean's forceUpgrade flag, not from the
		// isForced field.
		if (upgradeCheckManager.forceUpgrade) {
			negativeBtnText = "";
		}
		
		noWifiDialog.setTip(context.getString(R.string.no_wifi_download_hint)).setPositiveButton(context.getString(R.string.download_and_install),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.getRxPermissions().request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(isGranted -> {
							if(isGranted){
								dismissNoWifiHintDialog();
								
								// Follows the same download path as the Wi-Fi branch in init,
								// using the bean passed to this method.
								downloadId = TimeUtils.getRightTime();
								UpgradeManager.getSingleton().startApkDownloadTask(upgradeCheckManager, new ReceiveCallback(){
									long lastTotal;
									@Override
									public void onRecvResult(boolean success, String errorDetail) {
										//做强制刷新download_progress_layout使用
										EventBusUtils.sendEvent(DownloadProgressEvent.getDownloadProgressEvent(downloadId, lastTotal, lastTotal, success ? DownloadProgressEvent.progressStatus : DownloadProgressEvent.failStatus));
									}

									@Override
									public void receiveFileName(String fileName) {
										
									}

									@Override
									public boolean onRecvProgress(long recvBytes,
											long bytesToRecv, String strMimeType) {
										lastTotal = bytesToRecv;

										EventBusUtils.sendEvent(DownloadProgressEvent.getDownloadProgressEvent(downloadId, recvBytes, bytesToRecv, DownloadProgressEvent.successStatus));
										return true;
									}
									
								});
							}else{
								AkeyChatUtils.handleStorageDenied(activity);
							}
						});
					}
				}).setNegativeButton(negativeBtnText,new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissNoWifiHintDialog();
						// Marks the field checkBean as cancelled, then asks UpgradeManager to
						// cancel it.
						checkBean.cancelled = true;
						UpgradeManager.getSingleton().cancelUpgrade(checkBean);
						
					}
				}).show();
	}
	
	/**
	 * 更新提示框
	 */
	public void dismissNewAppHintDialog() {
		// Closes the same release-notes dialog that dismissReleaseNote closes.
		if (releaseNoteDialog!=null) {
			releaseNoteDialog.dismiss();
		}
	}

	public void dismissNoWifiHintDialog() {
		if (noWifiDialog!=null) {
			noWifiDialog.dismiss();
		}
	}

	private AKAlertDialog progressDialog;//下载进度框
	private NumberProgressBar progressBar;//下载进度条
	private TextView progressTitleText;//进度条的title
	private View progressView;
	

	private String TAG = "APKDownload";
	public void handleDownloadProgressEvent(final DownloadProgressEvent event) {
		// Events from any other download, including ones arriving after downloadId was reset to
		// -1, are logged and dropped.
		if (event.downloadKey != downloadId) {
			AppLogger.w(TAG, "other download event:" + event);
			return;
		}
		// A failure is recognised by event.savePath equal to failStatus. It closes the progress
		// dialog, posts an error toast and frees downloadId so a new check can run.
		if(DownloadProgressEvent.failStatus.equals(event.savePath)){
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			EventBusUtils.sendEvent(ToastEvent.newToastEvent(context.getString(R.string.downloaderr)));
			
			AppLogger.w(TAG,"download failed");
			//下载失败
			downloadId = -1;
			return;
		}else{
			// The progress dialog is built once, on the first event, and then reused, so its title
			// keeps the checkBean version from that moment.
			if(progressDialog == null){
				progressDialog = new AKAlertDialog(context);
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				progressView= inflater.inflate(R.layout.download_progress_layout, null);
				progressBar = (NumberProgressBar) progressView.findViewById(R.id.number_progress_bar);
				progressTitleText = (TextView) progressView.findViewById(R.id.download_title);
				progressTitleText.setText(String.format(context.getString(R.string.some_new_ver_downloading),checkBean.version));
				progressDialog.setContentView(progressView).setCanceledOnTouchOutside(true).show();	
			}
		}
		
		long cur = event.currentLength;
		long max = event.totalLength;
		// Percent is computed from the two lengths; for example, 512 of 2048 bytes gives 25.0 and
		// a bar value of 25.
		float f = (cur*100.0f)/max;
	    
		if (progressBar!=null) {
			progressBar.setProgress((int)(f));
		}
		
		// Equal lengths mean the download is done, as in the final onRecvResult event. The key is
		// freed and ensureUpgrade runs after the dialog closes.
		if (cur == max) {
			downloadId = -1;
			AppLogger.i(TAG,"download over cancel dialog");
			if(progressDialog!=null){
				progressDialog.dismiss();
				
				UpgradeManager.getSingleton().ensureUpgrade(checkBean, this.activity);
			}
		}
	}
	
	//检查版本号时随时需要显示的一个框
	protected HintProgressDialog checkDialog = null;
	public void startCheckVersion(){
		// A running download blocks a new check.
		if (downloadId!=-1) {
			
			return;
		}
		
		if (checkDialog==null) {
			checkDialog = new HintProgressDialog(context);
		}
		checkDialog.setCancelable(true);
		checkDialog.setHintText(context.getString(R.string.checking_new_app_ver));
		checkDialog.show();

		// The check dialog is passed on to the check task, and init dismisses it when the release
		// notes open.
		UpgradeManager.getSingleton().startCheckUpgradeTask(true,checkDialog);
	}
	
	/**
	 * Closes the release-notes dialog and the no-Wi-Fi dialog; the check and progress dialogs are
	 * left as they are.
	 */
	public void dismissAll(){
		dismissReleaseNote();
		dismissNewAppHintDialog();
		dismissNoWifiHintDialog();
	}
}
