/*
 * A base activity that subclasses extend. It hands each lifecycle step to one BaseActivityImpl and
 * logs every transition with the current time. On create it can turn on FLAG_SECURE for the window
 * when the intent asks for start mode outside debug builds. It also sets the context field that
 * subclasses read.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.chat.utils.TimeUtils;
import app.chat.utils.AppLogger;
import app.view.AKAlertDialog;
import app.view.HintProgressDialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class OldActivity extends FragmentActivity implements BaseActivityHost {
	//是否启用screen密集模式
	protected boolean startModeEnabled = false;

	static {
		// Runs once when the class loads, and only below API 21, to allow vector drawables loaded
		// from resources.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		}
	}

	/**
	 * Set to this in onCreate; null until then.
	 */
	protected Context context = null;

	protected ViewGroup contentView;
	protected HintProgressDialog dialog = null;
	protected AKAlertDialog loadingDialog = null;
	/**
	 * Built at field setup with this host. getIBaseActivity returns this same instance, so create,
	 * start, stop and destroy all reach one object.
	 */
	protected BaseActivityImpl baseActivity = new BaseActivityImpl(this);

	@Override
	public IBaseActivity getIBaseActivity() {
		return baseActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Window window = getWindow();
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		// Needs all three: an intent, the "start_mode_key" extra set to true, and a non-debug
		// build. FLAG_SECURE then keeps the window out of screenshots and non-secure displays.
		if (it != null && it.getBooleanExtra("start_mode_key", false) && !AKApplication.isAppDebug()) {
			window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			startModeEnabled = true;
		}
		context = this;

		// Called after context is set and after super.onCreate.
		getIBaseActivity().create();
		AppLogger.d(this.toString(), "onCreate on " + TimeUtils.getCurDateStr());
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLogger.d(this.toString(), "onStart on " + TimeUtils.getCurDateStr());
		// The decor view is set up again on every start, before start() runs.
		baseActivity.initDecorView();
		baseActivity.start();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Holds the android.R.id.content container that wraps the inflated layout, refreshed on
		// each setContentView call.
		contentView = (ViewGroup) findViewById(android.R.id.content);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLogger.d(this.toString(), "onPause on " + TimeUtils.getCurDateStr());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppLogger.d(this.toString(), "onStop on " + TimeUtils.getCurDateStr());
		baseActivity.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLogger.d(this.toString(), "onDestroy on " + TimeUtils.getCurDateStr());
		if (dialog != null) {
			dialog = null;
		}
		// loadingDialog is dismissed before it is released, and baseActivity.destroy runs last,
		// after super.onDestroy.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		baseActivity.destroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.i("ActivitySupport", "on activity result--" + getLocalClassName());
		// The app-lock flag is cleared on every result, before it is passed to super.
		AKApplication.setIsNeedShowAppLock(false);
		super.onActivityResult(requestCode, resultCode, data);
	}

}
