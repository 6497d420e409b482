/*
 * Toast display either by string text or by an int id.
 */
package ak.im.ui.view.contract;

public interface ToastView {
    void showToast(String hint);

    void showToast(int id);
}
