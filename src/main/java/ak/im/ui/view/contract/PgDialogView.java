/*
 * Shows a titled progress dialog, optionally with a cancelable flag, and dismisses it.
 */
package ak.im.ui.view.contract;

public interface PgDialogView {
    void showPGDialog(String title,String message);
    void showPGDialog(String title,String message,boolean cancelable);

    void dismissPGDialog();
}
