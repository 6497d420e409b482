/*
 * Update flow view: supplies an IBaseActivity and receives a failure Throwable or a success
 * callback.
 */
package ak.im.ui.view.contract;

import ak.im.ui.activity.IBaseActivity;

public interface UpdateView {
    IBaseActivity getIBase();

    void handleUpdateFailed(Throwable throwable);

    void handleUpdateSuccess();
}
