/*
 * Provides the shared base for the lock screens. onCreate reads the mode-change and
 * back-permission extras from the launching intent, then runs the parent setup, then registers
 * with EventBus, posts a SendHolder carrying this activity and creates the fragment navigator.
 * Subclasses supply matchesLockMode and call normalClose, which clears the application-wide locked
 * flag and finishes. Back presses go through only while canBack is true. wrapWithFrontContent
 * stacks an empty container with id lock_front_content over the inflated layout so that fragments
 * can be shown on top of it.
 */
package ak.im.ui.activity.lock;

import ak.application.AKApplication;
import ak.event.SendHolder;
import app.R;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;

public abstract class BaseLockActivity extends ak.im.ui.activity.ActivitySupport implements LockHost {
    /**
     * Set true when the activity finishes on purpose or was opened from outside; while it is
     * false, onPause logs the screen going to the background.
     */
    protected boolean closingNormally = false;//是否正常关闭
    //Activity是否能够返回
    protected boolean canBack = false;
    //新的锁屏模式
    private int newMode = -1;
    /**
     * @param canBack the canBack to set
     */
    @Override
    public void setCanBack(boolean canBack) {
        this.canBack = canBack;
    }

    /**
     * @return the canBack
     */
    @Override
    public boolean isCanBack() {
        return canBack;
    }

    public void setNormalClose(boolean b){
        this.closingNormally = b;
    }

    /**
     * 抽象方法，判断模式
     *  子类必须实现
     */
    protected abstract boolean matchesLockMode();

    /**
     * 新的锁屏模式，-1表示没有
     */
    public int getNewMode(){
        return newMode;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so newMode, canBack and closingNormally are already set when
        // the parent setup runs.
        initFromIntent();
        super.onCreate(savedInstanceState);
        registerLockEvents();
    }
    /**
     * 从intent中获取数据并且判断是否为新的模式
     */
    private void initFromIntent(){
        newMode = getIntent().getIntExtra("app_lock_activity_modify_new_mode", -1);
        canBack = getIntent().getBooleanExtra("app_lock_activity_is_can_back",false);
        // Either extra marks a screen opened from outside, for example for a mode change with
        // newMode 3, so leaving it counts as a normal close.
        if(newMode!=-1||canBack)
        {	//从外部进入的锁屏界面，需要手动关闭的
            AppLogger.i("BaseLockActivity","not unlock activity!");
            closingNormally = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        registerLockEvents();
    }

    private void registerLockEvents() {
        try {
            // This runs again on every new intent; the catch absorbs the exception EventBus throws
            // when this instance is already registered.
            EventBus.getDefault().register(this);
        } catch (Exception e) {}
        EventBusUtils.sendEvent(new SendHolder(this));
        // The navigator is created once and kept across later new intents.
        if(frameNavigator==null)
            frameNavigator = new FragmentNavigator(getSupportFragmentManager());
    }


    @Override
    protected void onPause() {
        if(!closingNormally){
            AppLogger.i("BaseLockActivity","setRunBackground onPause");
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if(canBack)
            super.onBackPressed();
    }

    /**
     * FrameLayout用于在锁屏时显示前台界面
     */
    protected View wrapWithFrontContent(int resId) {
        // rootView is added first and the empty front container second, so the container draws
        // above the lock layout.
        FrameLayout layout = new FrameLayout(context);
        View rootView = LayoutInflater.from(context).inflate(resId, null);
        View layoutView = new FrameLayout(context);
        layoutView.setId(R.id.lock_front_content);
        layout.addView(rootView);
        layout.addView(layoutView);
        return layout;
    }

    protected FragmentNavigator frameNavigator;

    public void normalClose() {
        closingNormally = true;
        // Clears the application-wide locked flag that PatternLockActivity sets to true.
        AKApplication.appLocked = false;
        finish();
    }
}
