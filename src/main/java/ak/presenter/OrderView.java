/*
 * Declares listing orders, showing or repeating one by its order-flow string, and destroy.
 */
package ak.presenter;

public interface OrderView {
    void loadOrders();

    void loadOrderDetails(String orderFlow);

    void buyAgain(String orderFlow);

    void destroy();
}
