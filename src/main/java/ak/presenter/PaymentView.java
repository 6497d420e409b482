/*
 * Declares Alipay purchases. VIP membership and activation codes by amount lead to startAliPay
 * with protobuf order and pay types. Authentication starts separately, and auth and payment each
 * have success and failure handlers.
 */
package ak.presenter;

import app.im.module.AliAuthResult;
import app.im.module.AliPayOrder;

import com.asim.protobuf.Akeychat;

public interface PaymentView {

    void buyVipMember();

    void buyActivationCode(long amount);

    void startAliPay(Akeychat.OrderType orderType, Akeychat.PayType payType, long amount);

    void startAliAuthenticate();

    void handleAliAuthSuccess(AliAuthResult authResult);

    void handleAliAuthFailed(AliAuthResult authResult);

    void intentToActivateUI();

    void handleAliPaySuccess(AliPayOrder aliPayOrder);

    void handleAliPayFailed(AliPayOrder aliPayOrder);
}
