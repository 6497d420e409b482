/*
 * Parses an incoming single-chat file packet into a ChatMessage and passes it to the listener. If
 * parsing fails, it returns without calling the listener.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.chat.utils.AppLogger;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

public class RecvFileMsgHandler implements Job {
    private final Message packet;
    private final ReceiveResultListener listener;

    /**
     * The context argument is accepted but not stored.
     */
    public RecvFileMsgHandler(Context c, Message packet, ReceiveResultListener listener) {
        this.packet = packet;
        this.listener = listener;
    }

    @Override
    public void execute() {
        ChatMessage msg = MessageManager.parseSingleChatMessage(packet, true);
        if (msg == null) {
            AppLogger.w("RecvFileMsgHandler", "parse message failed");
            return;
        }

        String msgType = msg.getChatType();

        // Unstable chats skip unread counting and message pulling, but the listener still receives
        // the message.
        if (!"unstable".equals(msgType)) {
            SessionManager.getInstance().updateSessionUnreadCountByDefault(msg);
            MessageManager.pullChatMessageIfNecessary(msg, msgType);
        }

        listener.onRecvResult(msg);
    }
}
