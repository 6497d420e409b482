/*
 * Order screen contract: three purchase actions, empty and waiting indicators, refresh completion,
 * and setting one or many AsimOrder entries.
 */
package ak.im.ui.view.contract;

import app.im.module.AsimOrder;

import java.util.List;

public interface OrderView {

    void buyCode();
    void buyVip();
    void chargeVip();
    void showEmptyView(boolean show);

    void refreshComplete();
    void showWaittingView(boolean show);
    void setOrders(List<AsimOrder> orders);
    void setOrder(AsimOrder order);
}
