/*
 * Callbacks that open a preview for a chat message and refresh the UI after sending.
 */
package ak.im.ui.view.contract;

import app.im.module.ChatMessage;

public interface NoShotPreviewView extends ToastView, PgDialogView {
    void intentToNoShotPreview(ChatMessage chatMessage);

    void refreshUIAfterSendSuccess();
}
