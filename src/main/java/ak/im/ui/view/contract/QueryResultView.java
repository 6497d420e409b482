/*
 * Department query screen: success passes a Department list and failure has its own refresh. It
 * also has dialog and toast controls and can close the activity.
 */
package ak.im.ui.view.contract;

import app.im.module.Department;

import java.util.ArrayList;

public interface QueryResultView {
    void refreshViewAfterQuerySuccess(ArrayList<Department> departments);

    void refreshViewAfterQueryFailed();

    void dismissQueryDialog();

    void showQueryDialog();

    void finishActivity();

    void showToast(String toast);
}
