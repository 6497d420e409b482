/*
 * Gives adapter-side code its MessageListAdapter along with context, toast and dialog access.
 */
package ak.im.ui.view.contract;

import app.im.ui.view.MessageListAdapter;

/**
 * adapter's view
 */
public interface MessageListView extends ContextView {

    MessageListAdapter getAdapter();
}
