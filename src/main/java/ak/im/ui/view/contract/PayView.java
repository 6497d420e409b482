/*
 * Payment result callbacks: a UI refresh on success, another on failure, and a toast.
 */
package ak.im.ui.view.contract;

public interface PayView {
    void refreshUIAfterPaySucccess();

    void refreshUIAfterPayFailed();

    void showToast(String toast);
}
