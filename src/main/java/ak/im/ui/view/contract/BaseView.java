/*
 * Base view contract that exposes getIDNO and a toast display method for subinterfaces.
 */
package ak.im.ui.view.contract;

public interface BaseView {
    String getIDNO();

    void showToastView(String hint);
}
