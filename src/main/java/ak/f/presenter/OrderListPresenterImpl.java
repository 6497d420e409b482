/*
 * Loads a user's license orders, and the activation codes of one order, for an order screen, doing
 * each query off the main thread. loadOrders and loadOrderDetails each build an observer, run
 * queryOrders or queryOrderDetail inside Observable.create on the io scheduler, and deliver the
 * single emitted result to the view on the main thread. The two query helpers turn protobuf
 * records from VipModelManager into AsimOrder objects that carry string type codes. Each load
 * keeps its observer in a field so that destroy can dispose it, and a new load replaces that
 * field.
 */
package ak.f.presenter;

import app.AppContext;
import app.R;
import app.im.module.AsimOrder;
import app.im.sdk.manager.VipModelManager;
import ak.im.ui.view.contract.OrderView;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ak.rx.SafeObserver;

import java.util.ArrayList;
import java.util.List;

public class OrderListPresenterImpl implements ak.presenter.OrderView {
    /**
     * Holds the observer of the latest loadOrders call; it is replaced on each call and disposed
     * in destroy.
     */
    protected SafeObserver orderObserver;
    protected SafeObserver orderDetailObserver;
    private final String TAG = "IOrderListViewImpl";
    private OrderView view;

    public OrderListPresenterImpl(OrderView view) {
        this.view = view;
    }

    @Override
    public void loadOrders() {
        // The waiting view is shown here and hidden only in onComplete or onError, so both
        // terminal callbacks must keep hiding it.
        view.showWaittingView(true);

        orderObserver = new SafeObserver<List<AsimOrder>>() {

            @Override
            public void onComplete() {
                view.showWaittingView(false);
            }

            @Override
            public void onNext(List<AsimOrder> asimOrders) {
                // A null or empty list shows the empty view instead of the list; refreshComplete
                // runs in both cases, so the refresh indicator stops either way.
                if (asimOrders != null && asimOrders.size() > 0) {
                    view.showEmptyView(false);
                    view.setOrders(asimOrders);
                } else {
                    AppLogger.i(TAG, "no orders");
                    view.showEmptyView(true);
                }
                view.refreshComplete();
            }

            @Override
            public void onError(Throwable e) {
                view.showWaittingView(false);
            }
        };
        // subscribeOn puts the lambda on an io thread, while observeOn moves onNext and onComplete
        // to the main thread where the view is touched; the lambda emits exactly one list and then
        // completes.
        Observable.create(emitter -> {
            List<AsimOrder> orders = queryOrders();
            emitter.onNext(orders);
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(orderObserver);
    }

    @Override
    public void buyAgain(String orderType) {
        // The constant is on the left, so a null orderType falls through to buyVip like any other
        // value that is not "order_type_buy_code".
        if ("order_type_buy_code".equals(orderType)) {
            view.buyCode();
        } else {
            view.buyVip();
        }
    }

    private List<AsimOrder> queryOrders() {
        AppLogger.i(TAG, "start query order list");
        List<AsimOrder> data = new ArrayList<>();
        List<Akeychat.LicenseOrderInfo> queryOrderResult = VipModelManager.getInstance().queryOrder();
        // A null result from the manager is passed on as null rather than as an empty list.
        if (queryOrderResult == null) {
            AppLogger.e(TAG, "queryOrderResult is null");
            return null;
        }
        for (Akeychat.LicenseOrderInfo info : queryOrderResult) {
            AsimOrder order = new AsimOrder();
            order.setOrderID(info.getOrderId());
            if (Akeychat.PayType.ALIPAY.equals(info.getPayType()) || Akeychat.PayType.WEIXINPAY.equals(info.getPayType())) {
                order.setPayType("pay_type_cash");
            } else {
                order.setPayType("pay_type_code");
            }
            // Each of these branches also sets the pay type, and that is the value the order
            // keeps: ACTIVATION_CODE becomes buy_code with cash, ACTIVATION_USER becomes
            // charge_vip with code, and any other type becomes charge_vip with cash.
            if (Akeychat.OrderType.ACTIVATION_CODE.equals(info.getOrderType())) {
                order.setOrderType("order_type_buy_code");
                order.setPayType("pay_type_cash");
            } else if (Akeychat.OrderType.ACTIVATION_USER.equals(info.getOrderType())) {
                order.setOrderType("order_type_charge_vip");
                order.setPayType("pay_type_code");
            } else {
                order.setPayType("pay_type_cash");
                order.setOrderType("order_type_charge_vip");
            }
            order.setCount(info.getCount());
            order.setPayAmount(info.getTotalAmount());
            order.setFinishTime(info.getFinishTime());
            data.add(order);
        }
        return data;
    }

    @Override
    public void loadOrderDetails(String orderId) {
        view.showWaittingView(true);

        orderDetailObserver = new SafeObserver<Object>() {
            @Override
            public void onComplete() {
                view.showWaittingView(false);
            }

            @Override
            public void onNext(Object o) {
                if (o == null) {
                    AppLogger.w(TAG, "empty order");
                } else {
                    view.setOrder((AsimOrder) o);
                }
            }

            @Override
            public void onError(Throwable e) {
                view.showWaittingView(false);
            }
        };
        Observable.create(emitter -> {
            AsimOrder queryOrder = queryOrderDetail(orderId);
            emitter.onNext(queryOrder);
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(orderDetailObserver);
    }

    private AsimOrder queryOrderDetail(String orderId) {
        // An empty order id returns null without querying the manager.
        if (StringUtils2.isEmptyString(orderId)) {
            return null;
        }
        AppLogger.i(TAG, "start query order detail");

        List<Akeychat.ActivationCodeInfo> queryActivationCode = VipModelManager.getInstance().queryActivationCode(orderId);
        if (queryActivationCode == null) {
            return null;
        }
        List<String> myActiveCode = new ArrayList<>();
        long expTime = 0;
        // Each code is prefixed with the localized active_code2 label, and expTime keeps only the
        // last code's end time, so codes ending at 100 and then 200 give 200, and an empty list
        // leaves it at 0.
        for (Akeychat.ActivationCodeInfo info : queryActivationCode) {
            myActiveCode.add(AppContext.get().getResources().getString(R.string.active_code2) + info.getActivationCode());
            expTime = info.getCodeEndTime();
        }
        AsimOrder order = new AsimOrder();
        order.setOrderID(orderId);
        order.setActiveCodeDetails(myActiveCode);
        order.setExpTime(expTime);
        return order;
    }

    @Override
    public void destroy() {
        if (orderObserver != null) {
            orderObserver.dispose();
        }
        // Either observer is still null when its load was never started, which is why each one is
        // checked before it is disposed.
        if (orderDetailObserver != null) {
            orderDetailObserver.dispose();
        }
    }
}
