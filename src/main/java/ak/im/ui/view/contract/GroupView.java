/*
 * Lets the presenter fill and refresh the adapter, show a user total and load state, and toggle
 * the querying dialog.
 */
package ak.im.ui.view.contract;

import app.im.module.Group;

import java.util.List;

/**
 * 群列表界面
 */

public interface GroupView {

    void initAdapter(List<Group> groups);

    void notifyDataSetChanged();

    void setTotalUser(long userCount);

    void setLoadStatus(int state, String text);

    void showQueringDialog();

    void dismissQueringDialog();
}
