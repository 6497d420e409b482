/*
 * File transfer list callbacks: attach a FileTransmissionAdapter, show toasts by text or by int
 * id, and show hint dialogs.
 */
package ak.im.ui.view.contract;

import app.im.ui.view.FileTransmissionAdapter;

public interface RecyclerHintView {
    void showToast(String toast);

    void inflateRecyclerView(FileTransmissionAdapter adapter);

    void showToast(int id);

    void showHintDialog(String initHint);
}
