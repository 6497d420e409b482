/*
 * Implements IBaseActivity on top of a wrapped Activity, giving host screens shared helpers for
 * toasts, dialogs, soft keyboard detection, status bar styling, permissions and the secure-mode
 * switch. The host must forward its lifecycle: create registers a receiver for
 * Constants.AUKEY_STATUS_UPDATE, start and stop toggle the stopped flag, and destroy marks the
 * instance destroyed, detaches the layout listener, hides the keyboard and unregisters that
 * receiver. Keyboard open and close events reach a registered SoftKeyboardListener only after
 * initDecorView has attached the global layout listener to the decor view. The alert dialog,
 * progress dialog, popup, permission helper and main handler sit in fields and are reused across
 * calls. Both the broadcast receiver and refreshTitleAndStatusBar invoke the single SimpleCallback
 * set through registerSecurityChangedListener.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.R
import app.Constants
import ak.im.listener.ResultCallback
import ak.im.listener.SimpleCallback
import ak.im.listener.SoftKeyboardListener
import app.im.module.User
import app.im.sdk.manager.AKeyManager
import app.im.sdk.manager.AppConfigManager
import app.im.sdk.manager.NoticeManager
import ak.im.task.DeactivateAkeyPasscodeTask
import ak.im.ui.activity.settings.PasscodeActivity
import ak.im.ui.activity.settings.SecuritySettingActivity
import app.chat.utils.AkeyChatUtils
import app.chat.utils.AppLogger
import app.chat.utils.DensityUtils
import app.chat.utils.ScreenUtils
import app.view.HintProgressDialog
import app.view.AKAlertDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Every window, resource and system-service call goes through mActivity, so one instance serves
 * exactly one activity.
 */
class BaseActivityImpl(private val mActivity: Activity):IBaseActivity {

    companion object {
        /**
         * Read once when the companion is initialised and shared by all instances;
         * getStatusBarHeight returns this cached value, while the layout listener reads the height
         * again on every pass.
         */
        private val mStatusBarHeight = ScreenUtils.getStatusBarHeight()
    }

    private var mTAG = "IBaseActivityImpl"
    private var isDestroyed = false
    private var isStoped = false
    /**
     * Shared by showHintDialog, which reuses whatever dialog is here, and by the showAlertDialog
     * overloads, which replace it; dismissAlertDialog acts on the last one stored.
     */
    private var mDialog: AKAlertDialog?=null
    /**
     * Called when the AUKEY_STATUS_UPDATE broadcast arrives and again at the end of
     * refreshTitleAndStatusBar, so a listener may hear both for one mode change.
     */
    protected var securityChangedListener:SimpleCallback?=null
    /**
     * Remembers the last reported keyboard state so the listener is told once per open or close,
     * not on every layout pass.
     */
    private var isKeyBoardOpen = false
    private var mSoftKeyboardListener: SoftKeyboardListener? = null
    private var mRxPermission:RxPermissions?=null
    private var mPopupView:View?=null
    private var mMorePopupWindow:PopupWindow?=null
    private var mProgressDialog: HintProgressDialog? = null
    /**
     * Set only by initDecorView; once it is non-null, the global layout listener is attached.
     * showSnackBar casts it to ViewGroup, so initDecorView must have run before a snackbar is
     * shown.
     */
    private var mDecorView: View? = null
    /**
     * Created lazily, either by getMainHandler on the main looper or by showSnackBar with the
     * current thread's looper.
     */
    private var mMainHandler: Handler? = null

    override fun getActivity(): Activity {
        return mActivity
    }

    override fun isDestroyed(): Boolean {
        return isDestroyed
    }

    override fun isStoped(): Boolean {
        return isStoped
    }

    override fun translucentStatusBar() {
        val window = mActivity.window
        if (Build.VERSION.SDK_INT >= 19){
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    override fun translucentNavigatorBar() {
        val window = mActivity.window
        if (Build.VERSION.SDK_INT >= 19){
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
    }

    override fun requestFullScreenFlag() {
        mActivity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun getScreenHeight(): Int {
        return ScreenUtils.screenHeight()
    }

    override fun getStatusBarHeight(): Int {
        return mStatusBarHeight
    }

    override fun registerSoftKeyboardListener(listener: SoftKeyboardListener) {
        this.mSoftKeyboardListener = listener
    }

    override fun showToast(resId: Int) {
        showToast(mActivity.getString(resId))
    }

    override fun showToast(hintContent:String) {
        if(!TextUtils.isEmpty(hintContent)){
            Toast.makeText(mActivity,hintContent, Toast.LENGTH_SHORT).show()
        }
    }

    override fun destroy() {
        isDestroyed = true
        // Removes the same listener instance that initDecorView added; if initDecorView never ran,
        // mDecorView is null and this step is skipped.
        mDecorView?.let { it.viewTreeObserver?.removeOnGlobalLayoutListener(mGlobalListener) }
        try{
            // Hiding the keyboard is best effort during teardown; an exception is printed so that
            // the receiver below is still unregistered.
            closeInput()
        }catch (e:Exception){e.printStackTrace()}

        // Pairs with the registration in create, which must have run on this instance first.
        getActivity().unregisterReceiver(mSecurityModeReceiver)
    }

    override fun start() {
        isStoped = false
    }

    override fun stop() {
        isStoped = true
        AKApplication.printMemoryInfo(getContext())
    }

    override fun create() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Constants.AUKEY_STATUS_UPDATE)
        // The receiver stays registered until destroy, so create and destroy must be called as a
        // pair.
        getActivity().registerReceiver(mSecurityModeReceiver,intentFilter)
    }

    private val mSecurityModeReceiver = object:BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // With no listener registered, the broadcast is ignored.
            if(securityChangedListener != null){
                securityChangedListener!!.callback()
            }
        }
    }

    /**
     * Infers keyboard visibility from how much of the window is covered. Example: root height
     * 2000, visible frame 1200, status bar 60 gives 2000-1200-60 = 740 covered, which exceeds 2000
     * shr 2 = 500, so the keyboard counts as open; with a 1940 visible frame the covered part is 0
     * and it counts as closed.
     */
    private val mGlobalListener = ViewTreeObserver.OnGlobalLayoutListener {
        //判断窗口可见区域大小
        val rect = Rect()
        getWindow().decorView.getWindowVisibleDisplayFrame(rect)
        //获取屏幕的高度
        var mScreenHeight = getWindow().decorView.rootView.height
        //获取状态栏高度
        val statusBarHeight = ScreenUtils.getStatusBarHeight()

        //计算窗口被遮挡部分的高度
        val mVisisbleHeight = mScreenHeight - rect.height() - statusBarHeight
        //判断是否显示键盘
        val isHasShownKeyBoard = mVisisbleHeight > (mScreenHeight shr 2)
        // Callbacks fire only on a state change, and only while a listener is registered; without
        // a listener isKeyBoardOpen is never updated.
        if(isHasShownKeyBoard){
            if(mSoftKeyboardListener != null && !isKeyBoardOpen){
                isKeyBoardOpen = true
                mSoftKeyboardListener!!.softKeyboardOpen()
            }
        }else{
            if(mSoftKeyboardListener != null && isKeyBoardOpen) {
               isKeyBoardOpen = false
                mSoftKeyboardListener!!.softKeyboardClose()
            }
        }
    }

    override fun closeInput() {
        // Does nothing when no view has focus, since there is no window token to pass.
        if(mActivity.currentFocus != null){
            closeInput(mActivity.currentFocus!!)
        }
    }

    override fun closeInput(view: View?) {
        // HIDE_NOT_ALWAYS hides the input method unless the user opened it explicitly; a null view
        // passes a null token.
        val manager = mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)
        (manager as InputMethodManager).hideSoftInputFromWindow(view?.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS )
    }

    override fun forceCloseInput() {
        val manager = mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocus = mActivity.currentFocus
        if (currentFocus != null) {
            manager.hideSoftInputFromWindow(currentFocus.windowToken,
                    InputMethodManager.RESULT_UNCHANGED_SHOWN)
        }
    }

    override fun dismissAlertDialog() {
        mDialog?.dismiss()
    }

    override fun getString(resId: Int): String {
        return mActivity.getString(resId)
    }

    override fun showHintDialog(content: String) {
        // Reuses any existing dialog, including one built by showAlertDialog, and overwrites its
        // tip and positive button before showing it again.
        mDialog = mDialog ?: AKAlertDialog(mActivity)//dialog为空,则创建一个dialog

        mDialog?.setTip(content)
        mDialog?.setPositiveButton(getString(R.string.ensure),
                object : View.OnClickListener {
            override fun onClick(v: View) {
                mDialog?.dismiss()
            }
        })
        mDialog?.show()
    }

    override fun getWindow(): Window {
        return mActivity.window
    }

    override fun getRxPermissions(): RxPermissions {
        // Created on first use and cached, so all permission requests share one RxPermissions
        // bound to this activity.
        mRxPermission = if(mRxPermission == null){
            RxPermissions(mActivity)
        }else{
            mRxPermission
        }
        return mRxPermission!!
    }

    override fun requestPermission(vararg permission: String): Observable<Boolean> {
        return getRxPermissions().request(*permission)
    }

    override fun dismissPopup() {
        mMorePopupWindow?.dismiss()
    }

    override fun dismissPGDialog() {
        // Safe to call when no progress dialog was ever created or it is already hidden.
        if(mProgressDialog != null && mProgressDialog!!.isShowing){
            mProgressDialog!!.dismiss()
        }
    }

    override fun showPGDialog(resId: Int) {
        showPGDialog(getString(resId))
    }

    override fun showPGDialog(message: String) {
        showPGDialog(null,message)
    }

    override fun showPGDialog(title: String?, message: String) {
        showPGDialog(title,message,false)
    }

    override fun showPGDialog(title:String?,message:String,canCancel:Boolean) {
        // The same HintProgressDialog is reused, so a title set by an earlier call stays when a
        // later call passes a null or empty title.
        mProgressDialog = if (mProgressDialog == null) HintProgressDialog(mActivity)
        else mProgressDialog

        if(!TextUtils.isEmpty(title)){
            mProgressDialog?.setTitle(title)
        }
        // An empty message returns before show: a title may have been updated, but no dialog
        // appears.
        if (TextUtils.isEmpty(message)) return
        mProgressDialog?.setHintText(message)
        mProgressDialog?.setCancelable(canCancel)
        mProgressDialog?.show()
    }

    override fun initDecorView() {
        // The null check keeps the listener from being attached twice when this is called more
        // than once.
        if (mDecorView == null){
            mDecorView = getWindow().decorView
            mDecorView?.viewTreeObserver?.addOnGlobalLayoutListener(mGlobalListener)
        }
    }

    override fun getContext(): Context {
        return this.mActivity
    }

    override fun getPopupView(): View? {
        return this.mPopupView
    }

    override fun getPopupWindow(): PopupWindow? {
        return this.mMorePopupWindow
    }

    override fun initPopup(pw: View, popupWindow: PopupWindow) {
        this.mPopupView = pw
        this.mMorePopupWindow = popupWindow
    }

    override fun showAlertDialog(content: String, ok: View.OnClickListener) {
        // This overload supplies a cancel handler that only dismisses, then delegates to the
        // two-listener version.
        showAlertDialog(content,ok,View.OnClickListener {
            dismissAlertDialog()
        })
    }

    override fun showAlertDialog(title: String, content: String, ok: View.OnClickListener) {
        // A dialog still showing is dismissed before a fresh one replaces it, so only the newest
        // dialog is tracked.
        if (mDialog != null) {
            dismissAlertDialog()
        }
        this.mDialog = AKAlertDialog(getContext())
        mDialog!!.setMessage(content).setTitle(title)
                .setCanceledOnTouchOutside(true)
                .setNegativeButton(getString(R.string.cancel)) { dismissAlertDialog()}
                .setPositiveButton(getString(R.string.ensure),ok)
                .show()
    }

    override fun showAlertDialog(content: String, ok: View.OnClickListener, cancel: View.OnClickListener) {
        if (mDialog != null) {
            dismissAlertDialog()
        }
        this.mDialog = AKAlertDialog(getContext())
        mDialog!!.setTip(content)
                .setCanceledOnTouchOutside(true)
                .setNegativeButton(getString(R.string.cancel),cancel)
                .setPositiveButton(getString(R.string.ensure),ok)
                .show()
    }

    override fun isDestroyOldVersion(): Boolean = false

    override fun openSecMode(listener: ResultCallback) {
        // With the passcode switch on, secure mode is not entered here: PasscodeActivity is
        // started for a result with request code 40, and the listener is not called.
        if(AKeyManager.getInstance().isPasscodeSwitchOn()){//如果激活口令开关已经打开
            showPasscodeInputView(40)
        }else{//直接开启密态模式
            AKeyManager.getInstance().setSecMode(getContext(), "running_switch_on")
            showToast(getString(R.string.sec_mode_running))
            listener.onResult(3)
        }
    }

    override fun openOrCloseSecMode(listener: ResultCallback) {
        // When already secure, DeactivateAkeyPasscodeTask handles leaving secure mode; otherwise
        // binding and key readiness are checked before entering it.
        if (AKeyManager.isSecurity()) {//密态，关闭
            // Read once before the task runs and captured by its callback; the result toast
            // appears only when plain mode is supported.
            val SUPPORT_PLAIN_MODE = AppConfigManager.getInstance().isSupportPlainMode
            DeactivateAkeyPasscodeTask(getContext(),object : ak.handler.ResultCallback {
                override fun onResult(result: Boolean) {
                    if (SUPPORT_PLAIN_MODE) {
                        if (result) {
                            showToast(R.string.sec_mode_stop)
                        } else {
                            showToast(R.string.sec_mode_stop_failed)
                        }
                    }
                }
            }, SUPPORT_PLAIN_MODE).exec()
        } else {//进入密态模式
            if (AKeyManager.getInstance().isBindAKey) {//已经绑定
                // A bound key with no working key yet only produces a wait toast and does not
                // enter secure mode.
                if (AKeyManager.getInstance().workingAKey == null) {
                    showToast(R.string.initializing_pls_wait)
                } else {
                    openSecMode(listener)
                }
            } else {
                // With no key bound, the user is offered a dialog that opens
                // SecuritySettingActivity.
                showBindingAlertDialog(getString(R.string.akey_binding_notify_2))
            }
        }
    }

    override fun showBindingAlertDialog(message: String) {
        showAlertDialog(message, object : View.OnClickListener {
            override fun onClick(v: View) {
                dismissAlertDialog()
                val intent = Intent()
                intent.setClass(getContext(), SecuritySettingActivity::class.java)
                getActivity().startActivity(intent)
            }
        }, object : View.OnClickListener{
            override fun onClick(v: View?) {
                dismissAlertDialog()
            }
        })
    }

    override fun ownFloatWindowPermission(): Boolean {
        // Below API 23, overlay permission is treated as granted; from 23 on,
        // Settings.canDrawOverlays decides.
        return if (Build.VERSION.SDK_INT >= 23) {//真机要求6.0请求授权
            if(Settings.canDrawOverlays(getActivity())) true
            else {
                false
            }
        }else{
            true
        }
    }

    override fun showFloatWindowLimitHint() {
        showAlertDialog(getString(R.string.permission_deny_float_window),View.OnClickListener {
            dismissAlertDialog()
            gotoFloatingWindowSettings()//进到设置界面,授权进行之后进行
        },View.OnClickListener {
            dismissAlertDialog()
        })
    }

    override fun gotoFloatingWindowSettings() {
        // Does nothing below API 23. When AKApplication.isFlyme() is true, an explicit vendor
        // component is launched with the package name as an extra; otherwise the standard
        // overlay-permission screen is opened for this package. Any exception from starting the
        // intent, such as a missing activity, is printed and swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                var intent = Intent()
                if (AKApplication.isFlyme()) {
                    intent.action = "com.meizu.safe.security.SHOW_APPSEC"
                    intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity")
                    intent.putExtra("packageName", this.getContext().packageName)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                } else {
                    //6.0才用动态申请权限
                    intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getContext().packageName))
                }
                getActivity().startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun showNotificationLimitHint(hint: String) {
        // An empty hint falls back to the stock notification message; confirming opens this app's
        // details page in system settings through a package URI.
        showAlertDialog(if(TextUtils.isEmpty(hint)) getString(R.string.permission_deny_notification) else hint,
        View.OnClickListener {
            dismissAlertDialog()
            val localIntent = Intent()
            localIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            localIntent.data = Uri.fromParts("package", getContext().packageName,null)
            getActivity().startActivity(localIntent)
        },View.OnClickListener {
            dismissAlertDialog()
        })
    }

    override fun registerSecurityChangedListener(l: SimpleCallback) {
        this.securityChangedListener = l
    }

    override fun isAllowSendNotification(): Boolean {
        return NoticeManager.getInstance().isAllowSendNotification
    }

    override fun setStatusBarInSecurityMode() {
        setStatusBarColor(R.color.sec_title_unpress)
    }

    override fun setStatusBarInPlainMode() {
        setStatusBarColor(R.color.unsec_title_unpress)
    }

    override fun refreshTitleAndStatusBar() {
        // Each view is looked up by id and may be absent from a given layout, hence the safe
        // calls; only views that exist are restyled.
        val titleLayout = getActivity().findViewById<View>(R.id.main_head)
        val backBtn = getActivity().findViewById<View>(R.id.title_back_btn)
        val backText = getActivity().findViewById<View>(R.id.tv_back)
        val titleMoreView = getActivity().findViewById<View>(R.id.iv_other_op)
        val unreadHint = getActivity().findViewById<View>(R.id.ic_other)
        if (AKeyManager.isSecurity()) {
            titleLayout?.setBackgroundColor(getActivity().resources.getColor(R.color.sec_title_unpress))
            backBtn?.setBackgroundResource(R.drawable.sec_title_selector)
            backText?.setBackgroundResource(R.drawable.sec_title_selector)
            titleMoreView?.setBackgroundResource(R.drawable.sec_title_selector)
            unreadHint?.setBackgroundResource(R.drawable.sec_title_selector)
            setStatusBarInSecurityMode()
        } else {
            titleLayout?.setBackgroundColor(getActivity().resources.getColor(R.color.unsec_title_unpress))
            backBtn?.setBackgroundResource(R.drawable.unsec_title_selector)
            backText?.setBackgroundResource(R.drawable.unsec_title_selector)
            titleMoreView?.setBackgroundResource(R.drawable.unsec_title_selector)
            unreadHint?.setBackgroundResource(R.drawable.unsec_title_selector)
            setStatusBarInPlainMode()
        }
        // Notifies the security listener after the restyle, so it sees the title bar already
        // matching the current mode.
        if(securityChangedListener != null){
            securityChangedListener!!.callback()
        }
    }

    override fun setStatusBarColor(resId:Int) {
        // 设置状态栏颜色(纯色),21才有该方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            val window = getWindow()
            //clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            //add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            //finally change the color
            //修改状态栏颜色
            window.statusBarColor = ContextCompat.getColor(getContext(),resId)
        }
    }

    override fun getMainHandler(): Handler {
        // Created once on the main looper and then returned on every call, so posted work always
        // runs on the UI thread.
        if (mMainHandler == null) {
            mMainHandler = Handler(Looper.getMainLooper())
        }
        return mMainHandler as Handler
    }

    override fun getUserAKeyImage(u: User): Int {
        return AkeyChatUtils.getUserAKeyImage(u)
    }


    override fun showPasscodeInputView(reqCode:Int) {
        val intent = Intent(getActivity(), PasscodeActivity::class.java)
        // The request code doubles as the mod_type extra, so PasscodeActivity and the result
        // handler see the same value.
        intent.putExtra("mod_type", reqCode)
        getActivity().startActivityForResult(intent, reqCode)
    }

    /**
     * Takes the number after the last dot. Example: "1.2.345dev" loses its suffix to give
     * "1.2.345", lastIndexOf(".") is 3, substring(4) is "345", so the result is 345.
     */
    override fun getVerTime(appVer:String):Long{
        var ret = appVer
        // Only a trailing "dev" is stripped; other suffixes remain and make the parse fail.
        if (ret.endsWith("dev")){//去掉dev后缀
            ret = ret.substring(0,ret.length - 3)
            AppLogger.i(mTAG, "substring dev appVer :$ret")
        }
        // With no dot, lastIndexOf returns -1 and startIndex becomes 0, so the whole string is
        // parsed, e.g. "17" yields 17.
        val dotIndex = ret.lastIndexOf(".")
        val startIndex = dotIndex + 1
        val endIndex = ret.length
        val subParam = ret.substring(startIndex, endIndex)
        // A non-numeric or empty tail, such as "1.2." or "1.2.3beta", is logged and yields 0.
        return try {
            Integer.parseInt(subParam).toLong()
        } catch (e: Throwable) {
            AppLogger.i(mTAG, "NumberFormatException ")
            0
        }
    }

    override fun checkMediaFile(file: File?): Boolean {
        // Returns true to signal a bad file after warning the user; File.length() is 0 for a
        // missing file too, so nonexistent, empty and null files all count as bad.
        return if (file == null || file.length() == 0L) {
            AppLogger.w(mTAG, "media file error!")
            showToast(getString(R.string.media_file_error))
            true
        } else {
            false
        }
    }

    override fun showSnackBar(hint:String){
        showSnackBar(hint,null,null)
    }

    override fun useAKTextScale(scaleFactor: Float) {
        //修改字体缩放比例
        val displayMetrics: DisplayMetrics
        // Setting scaledDensity equal to density makes sp sizes render like dp, so the system
        // font-size setting does not enlarge text; on older builds fontScale is also forced to
        // 1.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            val resources = getActivity().theme.resources
            displayMetrics = resources.displayMetrics
            displayMetrics.scaledDensity = displayMetrics.density
        }else {
            displayMetrics = getActivity().resources.displayMetrics
            displayMetrics.scaledDensity = displayMetrics.density
            val globalConfiguration = getActivity().resources.configuration
            //修改字体缩放比例
            globalConfiguration.fontScale = 1.0f
        }
    }

    override fun showSnackBar(hint: String, actionText: String?, listener: View.OnClickListener?) {
        //保证mActivity是AppCompatActivity,否则不展示
        if (getActivity() !is AppCompatActivity){
            AppLogger.w(mTAG, "illegal app do not show snack bar show toast")
            showToast(hint)
            return
        }
        // A temporary CoordinatorLayout is added to the decor view to host the snackbar. It is
        // removed by the runnable below once the snackbar has been dismissed.
        val layout = CoordinatorLayout(getContext())
        (mDecorView as ViewGroup).addView(layout)
        val snackbar = Snackbar.make(layout,hint,Snackbar.LENGTH_LONG)
        // The text view id comes from the support design library, not from app resources.
        val idTextSnackBar = android.support.design.R.id.snackbar_text
        snackbar.view.setBackgroundColor(getContext().resources.getColor(R.color.sec_title_unpress))
        val view = snackbar.view
        val innerView = view.findViewById<TextView>(idTextSnackBar)
        innerView.setTextColor(getContext().resources.getColor(R.color.white))
        // The decor view is a FrameLayout, so the added layout carries FrameLayout params; the
        // bottom margin lifts the snackbar 60dp above the window bottom.
        val layoutParams = layout.layoutParams as FrameLayout.LayoutParams
        layoutParams.bottomMargin = DensityUtils.dip2px(60f)
        // The action is added only when both a non-empty label and a listener are given.
        if (!TextUtils.isEmpty(actionText) && listener != null){
            snackbar.setAction(actionText,listener)
            snackbar.setActionTextColor(Color.RED)
        }
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // Removal is posted instead of done inside onDismissed, so the decor view is not
                // changed during the snackbar's own callback; it runs through mMainHandler, which
                // is set after show if it is still null.
                mMainHandler?.post(object :Runnable{
                    override fun run() {
                        (mDecorView as ViewGroup).removeView(layout)
                    }
                })
            }
        })
        snackbar.show()
        // A Handler built with no arguments binds to the calling thread's looper.
        mMainHandler = mMainHandler ?: Handler()
    }

}
