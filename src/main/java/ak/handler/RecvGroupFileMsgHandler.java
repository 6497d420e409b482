/*
 * Parses an incoming group file packet, raises the session unread count, triggers a group message
 * pull if needed, then reports the message to the listener.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.chat.utils.AppLogger;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

public class RecvGroupFileMsgHandler implements Job {

    private final ReceiveResultListener listener;
    private final Message packet;

    /**
     * The context argument is accepted but not stored.
     */
    public RecvGroupFileMsgHandler(Context c, Message packet, ReceiveResultListener listener) {
        this.packet = packet;
        this.listener = listener;
    }

    @Override
    public void execute() {
        String logTag = "RecvGroupFileMsgHandler";
        AppLogger.d(logTag, "Handler execute");

        ChatMessage m = MessageManager.parseGroupChatMessage(packet, true);
        // A failed parse ends here without notifying the listener.
        if (m == null) {
            AppLogger.w(logTag, "parse message failed");
            return;
        }

        SessionManager.getInstance().updateSessionUnreadCountByDefault(m);
        MessageManager.pullChatMessageIfNecessary(m, "group");
        listener.onRecvResult(m);
    }

}
