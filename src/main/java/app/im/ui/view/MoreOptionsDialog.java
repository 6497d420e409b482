/*
 * Dialog wrapping a list view from its layout; callers supply a lock mode adapter and an item
 * click listener.
 */
package app.im.ui.view;

import app.R;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;

public class MoreOptionsDialog extends CommonDialog {
    private ListView listView;

    public MoreOptionsDialog(Context ctx) {
        super(ctx, R.layout.dialog_more_options);
        // The list view is looked up in the constructor, so both setters work as soon as the
        // dialog exists.
        initListView();
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.dialog_list);
    }

    public void setAdapter(LockModeAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
}
