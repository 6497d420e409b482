/*
 * Contract for an ID and phone query: the view supplies both inputs. It then receives either a
 * list of ApplyInfo results or a failure callback, along with dialog and operation-view toggles.
 */
package ak.im.ui.view.contract;

import app.im.module.ApplyInfo;

import java.util.ArrayList;

public interface IdQueryView {
    void refreshUIAfterQuerySuccess(ArrayList<ApplyInfo> arrayList);

    void refreshUIAfterQueryFailed();

    void dismissQueryDialog();

    void showQueryDialog();

    String getID();

    String getPhone();

    void showToast(String toast);

    void hideOperationView();

    void displayOperationView();

    void initView();
}
