/*
 * Parses an incoming group text packet and raises the session unread count. It triggers a group
 * message pull if needed and then reports the message to the listener.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.chat.utils.AppLogger;

import org.jivesoftware.smack.packet.Message;

public class RecvGroupTextMsgHandler implements Job {
    private final Message packet;
    private final ReceiveResultListener listener;

    public RecvGroupTextMsgHandler(Message packet, ReceiveResultListener listener) {
        this.packet = packet;
        this.listener = listener;
    }

    @Override
    public void execute() {
        String logTag = "RecvGroupTextMsgHandler";
        AppLogger.d(logTag, "Handler execute");

        ChatMessage msg = MessageManager.parseGroupChatMessage(packet, true);
        // A null parse drops the packet and the listener is not called.
        if (msg == null) {
            AppLogger.w(logTag, " get null message ,ignore you may lose this msg");
            return;
        }

        SessionManager.getInstance().updateSessionUnreadCountByDefault(msg);
        MessageManager.pullChatMessageIfNecessary(msg, "group");

        listener.onRecvResult(msg);
    }
}
