/*
 * Declares the set of operations that activity-like hosts expose to shared UI code, and
 * HasBaseActivity hands out an instance of it through getIBaseActivity(). The operations cover
 * lifecycle hooks and state checks, status-bar and window styling, runtime permissions through
 * RxPermissions and RxJava Observables, input-method control, and dialogs, toasts, snack bars and
 * popups. It also gives access to the underlying Activity, Context and main-thread Handler. It
 * holds no behaviour of its own, so what each call does depends entirely on the implementing
 * class.
 */
package ak.im.ui.activity;

import ak.im.listener.ResultCallback;
import ak.im.listener.SimpleCallback;
import ak.im.listener.SoftKeyboardListener;
import app.im.module.User;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

import java.io.File;

public interface IBaseActivity {
    void create();
    void start();
    void stop();
    void destroy();
    Window getWindow();

    void initDecorView();

    boolean isStoped();
    boolean isDestroyed();

    void showBindingAlertDialog(String message);

    void setStatusBarColor(@ColorInt int color);

    void setStatusBarInSecurityMode();

    void setStatusBarInPlainMode();

    /**
     * Takes permission names as varargs, so several can be requested in one call, and hands back
     * an RxJava Observable of Boolean results for the caller to subscribe to.
     */
    Observable<Boolean> requestPermission(String... permissions);

    RxPermissions getRxPermissions();

    String getString(int resId);

    void dismissAlertDialog();

    int getScreenHeight();

    void closeInput();

    /**
     * close the input method (by soft keyboard) by input view
     */
    void closeInput(View view);

    void forceCloseInput();

    boolean isDestroyOldVersion();

    void translucentStatusBar();

    int getStatusBarHeight();

    void translucentNavigatorBar();

    void useAKTextScale(float scale);

    void showFloatWindowLimitHint();

    void showNotificationLimitHint(String s);

    boolean ownFloatWindowPermission();

    boolean isAllowSendNotification();

    void gotoFloatingWindowSettings();

    boolean checkMediaFile(File voiceFile);

    void showPasscodeInputView(int popupId);

    /**
     * The popup handed in here is the one the other popup methods refer to: getPopupWindow,
     * getPopupView and dismissPopup.
     */
    void initPopup(final View view, PopupWindow popup);

    PopupWindow getPopupWindow();

    /**
     * Four overloads vary only in which of title, content, cancelability or a string resource id
     * are supplied; dismissPGDialog is the single matching close call.
     */
    void showPGDialog(String dialogContent);

    void showPGDialog(String title, String dialogContent);

    void showPGDialog(String title, String dialogContent, boolean cancelable);

    void showPGDialog(int resID);

    void dismissPGDialog();

    void showToast(String content);

    void showToast(int content);

    /**
     * These three getters expose the platform objects directly, so callers can reach Android APIs
     * that this interface does not wrap.
     */
    Activity getActivity();

    Context getContext();

    Handler getMainHandler();

    long getVerTime(String AKType);

    void openSecMode(ResultCallback resultCallback);

    void openOrCloseSecMode(ResultCallback resultCallback);

    void registerSecurityChangedListener(SimpleCallback simpleCallback);

    int getUserAKeyImage(User user);

    void refreshTitleAndStatusBar();

    void requestFullScreenFlag();

    void registerSoftKeyboardListener(SoftKeyboardListener softKeyboardListener);

    void showHintDialog(String content);

    void showAlertDialog(String message, View.OnClickListener onAlertDialogListener);

    void showAlertDialog(String title, String message, View.OnClickListener onAlertDialogListener);

    /**
     * Unlike the other two overloads, this one takes separate listeners for the confirm and cancel
     * actions.
     */
    void showAlertDialog(String message,
                                View.OnClickListener onConfirmClickListener,
                                View.OnClickListener onCancelClickListener);

    void showSnackBar(String body, String actionText, View.OnClickListener listener);

    void showSnackBar(String body);

    /**
     * get the displaying popup window's content
     * @return view of the displaying popup window, null if there is not a displaying one
     */
    @Nullable
    View getPopupView();

    /**
     * dismiss the popup window
     */
    void dismissPopup();

}
