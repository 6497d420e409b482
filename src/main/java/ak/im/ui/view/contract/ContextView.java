/*
 * Adds access to an Android Context on top of toast and progress-dialog callbacks.
 */
package ak.im.ui.view.contract;

import android.content.Context;

public interface ContextView extends ToastView, PgDialogView {
    Context getContext();
}
