/*
 * Turns on the public-profile switch for the address book screen and tells the view how it went.
 * openPrivatePrivacySwitch runs the work on an io thread and delivers a single String result on
 * the main thread to the observer kept in subscriber. destroy and unSubscriber dispose that
 * observer, so a result arriving later no longer reaches the view. The local switch is set before
 * the server call and set back to false if the server does not answer success.
 */
package ak.f.presenter;

import app.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.view.contract.AddressBookActivityView;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import ak.presenter.ActivityPresenterHolder;
import ak.rx.SafeObserver;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AddressBookActivityPresenterImpl implements ActivityPresenterHolder {


    private AddressBookActivityView view;
    /**
     * Observer of the latest request; replaced on every openPrivatePrivacySwitch call and disposed
     * by unSubscriber.
     */
    private SafeObserver subscriber;

    public AddressBookActivityPresenterImpl(AddressBookActivityView v) {
        view = v;
    }

    @Override
    public void openPrivatePrivacySwitch(final String pro) {
        // Disposes any earlier pending request first, so only the newest result drives the view.
        unSubscriber();
        subscriber = new SafeObserver<String>() {

            @Override
            public void onError(Throwable e) {
                AppLogger.w("IAddressBookActivityPresenterImpl", "");
            }

            @Override
            public void onNext(String result) {
                // Three outcomes: "success" switches the view, an empty or null string shows the
                // generic open-failed message, and any other text is shown as the server's
                // message.
                if ("success".equals(result)) {
                    view.switchView();
                } else if (TextUtils.isEmpty(result)) {
                    view.showToastMessage(StringUtils2.getStrByResId(R.string.unknow_error_open_failed));
                } else {
                    view.showToastMessage(result);
                }
            }

            @Override
            public void onComplete() {

            }
        };
        Observable.create((ObservableOnSubscribe<String>) emitter -> {
            // Already public, so success is reported at once without calling the server.
            if (AppConfigManager.getInstance().getPublicSwitch()) {
                emitter.onNext("success");
                emitter.onComplete();
                return;
            }
            // Set before the blocking server call and reset to false below if the result is not
            // success.
            AppConfigManager.getInstance().setPublicSwitch(true);
            String result = UserManager.getInstance().setMyPropertiesToServer(pro);
            if ("success".equals(result)) {
                // The privacy switch is recorded under "public_switch" only after the server
                // accepted the change.
                PrivateInfoManager.getInstance().setPrivacySwitch(true, "public_switch");
            } else {
                AppConfigManager.getInstance().setPublicSwitch(false);
            }
            emitter.onNext(result);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    public void destroy() {
        view.dimissHintDialog();
        unSubscriber();
    }

    @Override
    public void unSubscriber() {
        if (subscriber != null && !subscriber.isDisposed()) {
            subscriber.dispose();
        }
    }
}
