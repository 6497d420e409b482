/*
 * Callbacks for a loading indicator, a tool view over chat messages with a groupAtMe flag, and
 * toasts.
 */
package ak.im.ui.view.contract;

import app.im.module.ChatMessage;

import java.util.List;

public interface ToolView {
    void showLoading(boolean show);

    void showToolView(boolean groupAtMe, List<ChatMessage> chatMessages);

    void showToast(String hint);
}
