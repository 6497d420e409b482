/*
 * Runs Alipay payment and authorization for buying activation codes or a VIP membership.
 * startAliPay asks VipModelManager to create a license order, passes the returned Alipay order
 * string to the SDK's PayTask on the io scheduler, and reports success or failure back on the main
 * thread through the handleAliPay methods. startAliAuthenticate follows the same pattern with
 * AuthTask and the handleAliAuth methods. The view given to the constructor also serves as the
 * Context that both SDK tasks are built from.
 */
package ak.f.presenter;

import app.R;
import app.im.module.AliAuthResult;
import app.im.module.AliPayOrder;
import app.im.sdk.manager.VipModelManager;
import ak.im.ui.activity.ActiveActivity;
import ak.im.ui.view.contract.PayView;
import app.chat.utils.AppLogger;
import ak.presenter.PaymentView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ak.rx.SafeObserver;

import java.util.Map;

public class PayPresenterImpl extends BasePresenter implements PaymentView {
    private String TAG = "IPayPresenterImpl";
    private PayView view;
    private Context context;
    private String authInfo;

    public PayPresenterImpl(PayView view) {
        this.view = view;
        // The view is cast to Context here and to Activity inside the SDK calls, so it must be a
        // Context to construct this presenter and an Activity for payment and authorization to
        // run.
        this.context = (Context) view;
    }

    @Override
    public void startAliPay(Akeychat.OrderType orderType, Akeychat.PayType payType, final long amount) {
        // The order is created synchronously on the calling thread, before any Rx work starts; a
        // null response only logs a warning and returns without notifying the view.
        Akeychat.LicenseOrderCreateResponse ordersResult = VipModelManager.getInstance().requestGenerateOrder(orderType, payType, amount);
        if (ordersResult == null) {
            AppLogger.w(TAG, "request alipay failed");
            return;
        }
        // The Alipay order string from the server's create response is what PayTask receives.
        final String orderInfo = ordersResult.getAlipayInfo().getOrderStr();
        Observable.create(emitter -> {
            // This SDK call runs on the io thread because of subscribeOn, and its result map is
            // emitted once and handled on the main thread.
            final Map<String, String> result = new PayTask((Activity) context).payV2(orderInfo, true);
            AppLogger.i(TAG, result.toString());
            emitter.onNext(result);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Object>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        AppLogger.w(TAG, "pay failed");
                    }

                    @Override
                    public void onNext(Object result) {
                        @SuppressWarnings("unchecked")
                        AliPayOrder aliPayOrder = new AliPayOrder((Map<String, String>) result);
                        aliPayOrder.getResult();

                        // Any status other than "9000", including null, goes to
                        // handleAliPayFailed.
                        String resultStatus = aliPayOrder.getResultStatus();
                        // 判断resultStatus 为“9000”则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            handleAliPaySuccess(aliPayOrder);
                        } else {
                            handleAliPayFailed(aliPayOrder);
                        }
                    }
                });
    }

    @Override
    public void intentToActivateUI() {
        Intent intent = new Intent(context, ActiveActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void startAliAuthenticate() {
        Observable.create(emitter -> {
            Map<String, String> result = new AuthTask((Activity) context).authV2(authInfo, true);
            // the result carries the auth code, so its content is not logged
            AppLogger.i(TAG, "auth result received");
            emitter.onNext(result);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Object>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        AppLogger.w(TAG, "authenticate failed");
                    }

                    @Override
                    public void onNext(Object result) {
                        @SuppressWarnings("unchecked")
                        AliAuthResult authResult = new AliAuthResult((Map<String, String>) result, true);
                        String resultStatus = authResult.getResultStatus();

                        // judge whether resultStatus is "9000" and value of result_code is "200", means auth success
                        if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                            handleAliAuthSuccess(authResult);
                        } else {
                            handleAliAuthFailed(authResult);
                        }
                    }
                });
    }

    @Override
    public void buyActivationCode(long amount) {
        // Fixes the order type to ACTIVATION_CODE and the payment to Alipay, while the amount
        // passes through unchanged to requestGenerateOrder.
        startAliPay(Akeychat.OrderType.ACTIVATION_CODE, Akeychat.PayType.ALIPAY, amount);
    }

    @Override
    public void buyVipMember() {
        // The VIP purchase always requests a ONE_YEAR_VIP order with a fixed amount of 1.
        startAliPay(Akeychat.OrderType.ONE_YEAR_VIP, Akeychat.PayType.ALIPAY, 1L);
    }

    @Override
    public void handleAliAuthSuccess(AliAuthResult authResult) {
        view.showToast(context.getString(R.string.auth_success) + "\n" + String.format("authCode:%s", authResult.getAuthCode()));
    }

    @Override
    public void handleAliAuthFailed(AliAuthResult authResult) {
        view.showToast(context.getString(R.string.auth_failed) + "\n" + String.format("authCode:%s", authResult.getAuthCode()));
    }

    @Override
    public void handleAliPaySuccess(AliPayOrder aliPayOrder) {
        // On success the toast is shown before the view is told to refresh.
        view.showToast(context.getString(R.string.pay_success));
        view.refreshUIAfterPaySucccess();
    }

    @Override
    public void handleAliPayFailed(AliPayOrder aliPayOrder) {
        view.showToast(context.getString(R.string.pay_failed));
        view.refreshUIAfterPayFailed();
    }
}
