/*
 * Contract for a directory capacity screen: it shows name validation tips, refreshes the Directory
 * list, and displays a pair of Long values. ContextView adds context, toast and dialog access.
 */
package ak.im.ui.view.contract;

import app.im.module.Directory;

import java.util.ArrayList;
import java.util.Map;

public interface CapacityView extends ContextView {
    void refreshNameCheckTips(boolean valid,String tips);
    void refreshListView(ArrayList<Directory> directories);
    void refreshMiyunCapacity(Map.Entry<Long, Long> entry);
    @Deprecated
    void showLoading(boolean show);
}
