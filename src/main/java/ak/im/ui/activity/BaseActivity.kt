/*
 * Base activity that forwards its create, start, stop and destroy steps to an IBaseActivity
 * delegate and logs each lifecycle callback with the current time. When the launching intent
 * carries a true "start_mode_key" extra and the app is not in debug mode, the window is marked
 * secure so its content cannot be captured. On resume, the delegate refreshes the title and status
 * bar unless a subclass sets doNotRefreshTitle.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.chat.utils.AppLogger
import app.chat.utils.TimeUtils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * base activity of this project.
 */
open class BaseActivity: AppCompatActivity(),BaseActivityHost {

    companion object{
        init {
            // allow vector drawables from resources before Lollipop
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
            }
    }
    protected var context:Context?=null
    /**
     * Built during construction with this activity, so every lifecycle callback below reaches the
     * same delegate instance.
     */
    private var delegateIBaseActivity:IBaseActivity = BaseActivityImpl(this)
    /**
     * activity的根view
     */
    private lateinit var mRootView:ViewGroup
    /**
     * 该参数是当设置成true的时候，当activity resumed的时候不会去刷新标题栏
     */
    protected var doNotRefreshTitle:Boolean =false
    private var tag:String =toString()
    /**
     * Set only when FLAG_SECURE is added in onCreate.
     */
    private var isSecurityWindow = false
    override fun getIBaseActivity(): IBaseActivity = this.delegateIBaseActivity
    
    override fun onCreate(savedInstanceState: Bundle?) {
        val window=window
        super.onCreate(savedInstanceState)
        val intent=intent
        // A missing extra counts as false, so only an explicit true in a non-debug build enables
        // the secure window.
        if(intent!=null&&intent.getBooleanExtra("start_mode_key",false)
            &&!AKApplication.isAppDebug()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            isSecurityWindow = true
        }
        context=this
        // Runs after context is assigned, so the delegate sees a non-null context from here on.
        getIBaseActivity().create()
        AppLogger.d(tag,"onCreate on ${TimeUtils.getCurDateStr()!!}")
    }
    override fun onStart() {
        super.onStart()
        AppLogger.d(tag, "onStart on ${TimeUtils.getCurDateStr()!!}")
        // The decor view is set up on every start, before the delegate's start step.
        delegateIBaseActivity.initDecorView()
        delegateIBaseActivity.start()
    }

    override fun onResume() {
        super.onResume()
        if(!doNotRefreshTitle)
            getIBaseActivity().refreshTitleAndStatusBar()
        AppLogger.d(toString(), "onResume on ${TimeUtils.getCurDateStr()!!}")
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Only this overload assigns mRootView, so it stays uninitialized if a subclass uses
        // another setContentView variant.
        mRootView=findViewById<View>(android.R.id.content) as ViewGroup
    }
    override fun onPause() {
        super.onPause()
        AppLogger.d(toString(), "onPause on ${TimeUtils.getCurDateStr()!!}")

    }

    override fun onStop() {
        super.onStop()
        AppLogger.d(toString(), "onStop on ${TimeUtils.getCurDateStr()!!}")
        delegateIBaseActivity.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.d(toString(), "onDestroy on ${TimeUtils.getCurDateStr()!!}")
        delegateIBaseActivity.destroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppLogger.i(tag,"on activity result--$localClassName")
        // Every returned result clears the app lock flag before the default result handling runs.
        AKApplication.setIsNeedShowAppLock(false)
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * Throws NullPointerException when no view has the given id.
     */
    fun <T: View > Activity.find(id: Int): T = findViewById<T>(id)!!
}
