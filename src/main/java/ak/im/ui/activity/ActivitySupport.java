/*
 * Abstract base class for the app's activities. It forwards lifecycle steps to a BaseActivityImpl
 * delegate reached through getIBaseActivity: create in onCreate, initDecorView then start in
 * onStart, a title and status-bar refresh in onResume unless doNotRefreshTitle is set, then stop
 * and destroy. It logs each step with a timestamp. In non-debug builds it marks the window secure
 * when the intent carries start_mode_key set to true.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.chat.utils.AppLogger;
import app.chat.utils.ScreenUtils;
import app.chat.utils.TimeUtils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class ActivitySupport extends AppCompatActivity implements BaseActivityHost
{
    private static final String TAG = "ActivitySupport";
    protected boolean isOnPaused = false;
    protected Context context = null;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    protected boolean doNotRefreshTitle;
    protected ViewGroup mCurrentActivityView;
    protected boolean mIsSecurityWindow =false;
    protected boolean mAbnormalStart =false;
    /**
     * Read once when the activity object is built and not updated afterwards.
     */
    protected int mScreenWidth = ScreenUtils.screenWidth();

    protected  IBaseActivity mDelegateIBaseActivity;

    {
        // An instance initializer runs before any constructor body, so the delegate exists before
        // onCreate and before any subclass code.
        mDelegateIBaseActivity = new BaseActivityImpl(this);
    }
    @Override
    public IBaseActivity getIBaseActivity(){
        return mDelegateIBaseActivity;
    }
    /**
     * Runs once when the class loads. It turns on vector drawables from resources only below API
     * 21.
     */
    static
    {
        if (Build.VERSION.SDK_INT < 21)
        {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window is fetched before super.onCreate, but flags are added only after it. Either
        // way they are set before subclasses call setContentView.
        Window w = getWindow();
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent or a missing extra counts as false. In debug builds the window is never
        // made secure, and mIsSecurityWindow stays false.
        if (intent!=null&&intent.getBooleanExtra("start_mode_key",false))
        {
            if(!AKApplication.isAppDebug())
            {
                // FLAG_SECURE stops the window content from appearing in screenshots or on
                // non-secure displays.
                w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                mIsSecurityWindow=true;
            }
        }
        context = this;
        // Subclasses that call super.onCreate first reach this before their own view setup.
        getIBaseActivity().create();
        AppLogger.d(toString(), "onCreate on " + TimeUtils.getCurDateStr());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AppLogger.d(toString(), "onStart on " + TimeUtils.getCurDateStr());
        // The decor view is initialised before the delegate's start on every onStart, not only the
        // first one.
        mDelegateIBaseActivity.initDecorView();
        mDelegateIBaseActivity.start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Subclasses can set doNotRefreshTitle before super.onResume to keep their own title
        // styling.
        if (!doNotRefreshTitle)
            getIBaseActivity().refreshTitleAndStatusBar();
        AppLogger.d(toString(), "onResume on " + TimeUtils.getCurDateStr());
    }


    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Points at the content frame that holds the inflated layout. Only this int overload of
        // setContentView updates it.
        mCurrentActivityView = (ViewGroup) findViewById(android.R.id.content);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppLogger.d(toString(), "onPause on " + TimeUtils.getCurDateStr());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AppLogger.d(toString(), "onStop on " + TimeUtils.getCurDateStr());
        mDelegateIBaseActivity.stop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppLogger.d(toString(), "onDestroy on " + TimeUtils.getCurDateStr());
        mDelegateIBaseActivity.destroy();
    }

    public void hideProgress()
    {
        mDelegateIBaseActivity.dismissPGDialog();
    }


    protected long getRightTime()
    {
        // Assumes the application object is an AKApplication; any other type would fail the cast.
        return ((AKApplication) getApplication()).getRightTime();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
    {
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AppLogger.i("ActivitySupport","on activity result--"+getLocalClassName());
        // Every result clears the application's app-lock flag before normal handling. Subclasses
        // that override without calling super skip this.
        AKApplication.setIsNeedShowAppLock(false);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fades the whole window from fully transparent to opaque over 500 ms. Subclasses decide when
     * to call it.
     */
    public void startCreateAnimation()
    {
        //给窗口设置透明度动画
        ObjectAnimator animator = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 0, 1);
        animator.setDuration(500);
        animator.start();
    }
}
