/*
 * Drives manual sign-in and reacts to its result. startLogin first requires a chosen enterprise
 * server, then (for password sign-in) stores account, password and login category in
 * AppConfigManager and posts an IntEvent on the event bus: 2 for password, 3 for SMS. With
 * category 2 the typed account is first resolved to a username through UserManager.queryUserName,
 * and the event is sent only if that lookup returns code 0. handleLoginResult overrides the base
 * mapping with more codes, showing a toast or dialog and then restoring the login view through
 * three bit flags; codes 502 and 914 call startLogin(true) again instead. loginCategory starts at
 * 1 and decides how the username and login key are stored and read back.
 */
package ak.f.presenter;

import ak.event.IntEvent;
import ak.presenter.PhoneLoginView;
import app.R;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.LoginView;
import app.chat.utils.StringUtils2;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;
import ak.rx.SafeObserver;
import ak.network.UserInfoApi.UserInfoResponse;
import app.smack.LoginResult;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class ManualLoginPresenter extends BaseLoginPresenter implements PhoneLoginView {
    private final String TAG = "IManualLoginPresenterImpl";
    /**
     * 1 means the account is stored directly as the username; 2 means the username is looked up
     * from the server; startLogin and getLoginKey branch on these two values.
     */
    private int loginCategory;

    private IBaseActivity activity;
    /**
     * The same object passed to the superclass, kept here with the LoginView type so its extra
     * methods can be called.
     */
    private LoginView view;

    /**
     * Bits 256, 16 and 1 select hiding the animation, displaying the login view and enabling it;
     * ALL_FLAGS is 273, and 913 clears 16, leaving 257, so the view is re-enabled but not
     * redisplayed.
     */
    private final int HIDE_ANIMATION_FLAG = 1 << 8;
    private final int DISPLAY_VIEW_FLAG = 1 << 4;
    private final int ENABLE_VIEW_FLAG = 1;
    private final int ALL_FLAGS = HIDE_ANIMATION_FLAG | DISPLAY_VIEW_FLAG | ENABLE_VIEW_FLAG;

    public ManualLoginPresenter(LoginView view, IBaseActivity activity) {
        super(view);
        loginCategory = 1;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public int getLoginCategory() {
        return loginCategory;
    }

    @Override
    public void selectLoginCategory(int loginCategory) {
        this.loginCategory = loginCategory;
        // The view is told of the change so its inputs can follow the selected category.
        view.selectLoginCategory(loginCategory);
    }

    @SuppressLint("CheckResult")
    @Override
    public void startLogin(final boolean isSMSLogin) {
        // Without a current enterprise server nothing is saved and no event is sent; the user only
        // gets a toast.
        if (AppConfigManager.getInstance().getmEnterpriseCfg().getCurrentEnterpriseInfo() == null) {
            String errorMsg = StringUtils2.getStrByResId(R.string.pls_choose_a_server);
            activity.showToast(errorMsg);
            return;
        }
        String account = null;
        String psw = null;
        // Password sign-in posts event 2, SMS sign-in event 3.
        int actionType = 2;
        int loginCategory = getLoginCategory();
        // On the SMS path account and password stay null and none of the stored settings are
        // changed.
        if (!isSMSLogin) {
            account = view.getUsername();
            psw = view.getPassword();
            AppConfigManager.getInstance().setLoginCategory(loginCategory);
            // Only category 1 stores the typed account as the username at once; category 2 stores
            // it later from the server reply.
            if (loginCategory == 1) {
                AppConfigManager.getInstance().setUsername(account);
            }
            AppConfigManager.getInstance().setLoginKey(account);
            AppConfigManager.getInstance().setPassword(psw);
            // Tags crash reports with the typed account.
            CrashReport.setUserId(account);
        } else {
            actionType = 3;
        }
        // The view enters its logging-in state before any background work starts.
        view.refreshViewWhenStartLogin(isSMSLogin);
        IntEvent actionEvent = new IntEvent(actionType);
        // Only password sign-in with category 2 needs the server lookup; every other case sends
        // the event directly below.
        if (loginCategory == 2 && !isSMSLogin) {
            UserManager.queryUserName(account, psw)
                    .map(response -> {
                        // Runs in map, so on the io thread, before the main-thread observer sees
                        // the reply; login key and category are persisted only when the code is 0.
                        if (response.returnCode == 0) {
                            AppConfigManager.getInstance().setUsername(response.userName);
                            AppConfigManager.getInstance().saveLoginKeyAndCategory();
                        }
                        return response;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<UserInfoResponse>() {
                        @Override
                        public void onNext(UserInfoResponse userInfoResponse) {
                            // A nonzero code stops sign-in: the stored password is cleared and the
                            // view is restored instead of sending the event.
                            if(userInfoResponse.returnCode != 0){
                                view.showToast(userInfoResponse.description);
                                AppConfigManager.getInstance().setPassword(null);
                                view.hideLoginAnimation();
                                view.enableLoginView();
                            }else{
                                EventBusUtils.sendEvent(actionEvent);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Network failures get their own messages: timeout and refused
                            // connection both give server unavailable, unknown host gives
                            // check-network, and anything unmatched gives unknown error.
                            e.printStackTrace();
                            view.hideLoginAnimation();
                            view.enableLoginView();
                            AppConfigManager.getInstance().setPassword(null);
                            int strRes = R.string.unknow_error;
                            if(e instanceof SocketTimeoutException){
                                strRes = R.string.discover_server_unavailable;
                            }else if(e instanceof ConnectException){
                                strRes = R.string.discover_server_unavailable;
                            }else if(e instanceof UnknownHostException){
                                strRes = R.string.please_check_your_network_configure;
                            }else if(e instanceof SSLHandshakeException){
                                String message = ((SSLHandshakeException) e).getMessage();
                                // An SSL handshake whose message contains "invalid date of" is
                                // reported as an invalid certificate date; any other handshake
                                // failure, or one with an empty message, as a generic handshake
                                // failure.
                                strRes = !TextUtils.isEmpty(message)&&message.contains("invalid date of") ? R.string.certificate_invalid_data: R.string.ssl_handshake_failed;
                            }
                            activity.showToast(strRes);
                        }
                    });
        } else {
            // A zero-delay timer on the io scheduler moves the save and the event send off the
            // calling thread.
            Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(tick -> {
                        if (!isSMSLogin)
                            AppConfigManager.getInstance().saveLoginKeyAndCategory();
                        EventBusUtils.sendEvent(actionEvent);
                    });
        }


    }

    @Override
    public String getLoginKey() {
        // Category 1 derives the key from the stored username through getCellphoneByName; any
        // other category returns the stored login key.
        if (getLoginCategory() == 1) {
            return StringUtils2.getCellphoneByName(AppConfigManager.getInstance().getUsername());
        }
        return AppConfigManager.getInstance().getLoginKey();
    }

    @Override
    public boolean handleLoginResult(LoginResult loginResult) {
        int statusCode = loginResult.code;
        String description = loginResult.description;
        // Stays 0 for 502, 914 and the 814 to 816 branch, so those leave the view as it is.
        int flags=0;
        if (401 == statusCode) {
            if (!TextUtils.isEmpty(description)) {
                view.showToast(description);
            }
            // 401 gives a toast instead of the base class dialog and also restores the view.
            flags = ALL_FLAGS;
        } else if (403 == statusCode) {
            if (!TextUtils.isEmpty(description)) view.showLoginResultDialog(description);
            else
                view.showLoginResultDialog(activity.getString(R.string.account_lock));
            flags = ALL_FLAGS;
        } else if (12 == statusCode) {
            if (!TextUtils.isEmpty(description)) view.showUpgradeHintDialog(description);
            else
                view.showUpgradeHintDialog(activity.getString(R.string.app_too_old));
            flags = ALL_FLAGS;
        } else if (902 == statusCode) {
            view.showLoginResultDialog(description);
            flags=ALL_FLAGS;
        } else if (900 == statusCode) {
            view.showLoginResultDialog(description);
            flags=ALL_FLAGS;
        } else if (903 == statusCode) {
            view.showLoginResultDialog(description);
            flags=ALL_FLAGS;
        } else if (483 == statusCode) {
            view.showLoginResultDialog(description);
            flags=ALL_FLAGS;
        } else if (905 == statusCode) {
            view.showLoginResultDialog(description);
            flags=ALL_FLAGS;
        } else if (904 == statusCode) {
            if (TextUtils.isEmpty(description))
                description = StringUtils2.getStrByResId(R.string.deleted_user);
            view.showLoginResultDialog(description);
            flags=ALL_FLAGS;
        } else if (901 == statusCode) {
            Intent intent = new Intent();
            intent.setClass(activity.getContext(), UserConflictActivity.class);
            intent.putExtra("reason", com.asim.protobuf.Akeychat.SessionEndReason.forNumber(statusCode));
            intent.putExtra("description", description);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getActivity().startActivity(intent);
            flags=ALL_FLAGS;
        } else if (441 == statusCode) {
            if (!TextUtils.isEmpty(description)) view.showToast(description);
            // 441 clears the password field in addition to the toast.
            view.clearPwd();
            flags=ALL_FLAGS;
        } else if (502 == statusCode) {
            // login is started again, so the view state is left as is
            view.showToast(description);
            // The SMS path reposts event 3 without saving any credentials again.
            startLogin(true);
        } else if (914 == statusCode) {
            view.showToast(description);
            startLogin(true);
        } else if (-1 == statusCode) {
            view.showToast(description);
            flags=ALL_FLAGS;
        } else if (911 == statusCode) {
            AppLogger.i(TAG, "discover server unavailable");
            flags=ALL_FLAGS;
            if (!TextUtils.isEmpty(description)) view.showToast(description);
            else
                view.showToast(StringUtils2.getStrByResId(R.string.bad_network_environment));
        } else if (913 == statusCode){
            // Shows the network-error view in place of a toast.
            view.showErrorInternetView();
            //弹框时，不恢复视图
            flags=ALL_FLAGS&(~DISPLAY_VIEW_FLAG);
        } else if (13 == statusCode) {
            AppLogger.i(TAG, "empty password");
            flags=ALL_FLAGS;
        } else if (301 == statusCode) {
            flags=ALL_FLAGS;
            view.showToast(description);
        } else if (405 == statusCode) {
            flags=ALL_FLAGS;
            view.showToast(description);
        } else if ((814 == statusCode) | (815 == statusCode) | (816 == statusCode)) {
            view.showLoginResultDialog(description);
            return true;
        } else {
            flags=ALL_FLAGS;
            // Unknown codes show a dialog only when the description is non-empty and not a naming
            // error; otherwise a toast, even an empty one.
            if(!TextUtils.isEmpty(description)&&!LoginResult.isNamingError(statusCode)) view.showLoginResultDialog(description);
            else view.showToast(description);
        }
        // Flags are applied in this order: hide animation, display view, enable view.
        if ((flags & HIDE_ANIMATION_FLAG) == HIDE_ANIMATION_FLAG)
            view.hideLoginAnimation();
        if ((flags & DISPLAY_VIEW_FLAG) == DISPLAY_VIEW_FLAG)
            view.displayLoginView();
        if ((flags & ENABLE_VIEW_FLAG) == ENABLE_VIEW_FLAG)
            view.enableLoginView();
        return true;
    }

    @Override
    public boolean checkCellPhone() {
        // Only emptiness of what the user typed is checked (getUsername is never empty for phone
        // sign-in, which adds "u"); spaces are removed from the typed account first.
        return !TextUtils.isEmpty(view.getTypedAccount());
    }

    @Override
    public boolean checkData() {
        // Only checks that a password was entered; its content is not validated.
        return !TextUtils.isEmpty(view.getPassword());
    }

}
