/*
 * Blocks the user behind a non-cancelable spinner while cipher messages are hidden and sessions
 * reset, then notifies the app and closes. onCreate reads the hide time and message id from the
 * intent, shows the dialog and starts a worker thread. The worker calls the message manager, then
 * the session manager, pads the run to at least 500 ms and sends code 71 to the handler. The
 * handler broadcasts the message id, posts a flags event, dismisses the dialog and finishes.
 */
package ak.im.ui.activity;

import ak.event.ChatMessageFlags;
import app.AppContext;
import app.R;
import app.Constants;
import app.chat.utils.AppLogger;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;


import de.greenrobot.event.EventBus;

public class CipherDestroyWaittingActivity extends Activity {
	protected ProgressDialog progressDialog = null;
	private String messageId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.error("CipherDestroyWaittingActivity", "on creat a");
		String hideTime = getIntent().getStringExtra(
				"hideAll_CipherMessages_time");
		messageId =  getIntent().getStringExtra("message_id");
		showResetProgressDialog();
		hideAllCipherMessages(hideTime);
	}

	/**
	 * The empty body swallows the back key, so the screen stays until the worker is done.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLogger.error("CipherDestroyWaittingActivity", "on destroy a");
		// Also dismissed here in case the activity is destroyed before the handler runs.
		dismissProgressDialog();
	}

	private ProgressDialog showProgressDialog(String title, String msg,
			int resId) {
		// Built once and reused; later calls only update title and message. The -1 from
		// showResetProgressDialog takes the default-theme constructor.
		if (progressDialog == null) {
			if (resId > 0) {
				progressDialog = new ProgressDialog(this, resId);
			} else {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置对话框是无标题的
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
		}
		if (!TextUtils.isEmpty(title))
			progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		progressDialog.show();
		return progressDialog;
	}

	private ProgressDialog showResetProgressDialog() {
		return showProgressDialog(getResources().getString(
				R.string.please_wait), getResources()
				.getString(R.string.reset_cipher), -1);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	public void hideAllCipherMessages(final String hideTime) {

		new Thread() {
			@Override
			public void run() {
				long time = System.currentTimeMillis();
				MessageManager.getInstance().hideAllCipherMessages(hideTime);
				SessionManager.getInstance().resetAll(hideTime);
				// keep the progress dialog visible for at least 500 ms
				long temp = System.currentTimeMillis() - time;
				// Example: work taking 120 ms sleeps 380 ms more; work over 500 ms adds no delay.
				if (temp < 500)
					try {
						Thread.sleep(500l - temp);
					} catch (Exception e) {
						e.printStackTrace();
					}

				messageHandler.sendEmptyMessage(71);
			}
		}.start();
	}

	/**
	 * Created as a field on the main thread, so code 71 is handled there, not on the worker.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 71) {
				Intent intent = new Intent(Constants.DELETE_ALL_CIPHER_MSG_ACTION);
				intent.putExtra("delete_all_cipher_msg_action", messageId);
				AppContext.get().sendBroadcast(intent);
				EventBus.getDefault().post( new ChatMessageFlags(null, true, false));
				dismissProgressDialog();
				finish();
			}
		}
	};
}
