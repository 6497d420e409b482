/*
 * Login outcome callbacks: toasts, a result dialog, an upgrade hint dialog, and a visibility
 * check; LoginView extends this contract.
 */
package ak.im.ui.view.contract;

public interface LoginResultView {
    void showToast(String toast);

    void dismissLoginResultDialog();

    void showLoginResultDialog(String toast);

    boolean isLoginSuccessViewVisible();

    void showUpgradeHintDialog(String text);
}
