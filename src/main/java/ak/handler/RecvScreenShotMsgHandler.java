/*
 * Parses a single-chat screen-shot packet and triggers a single-chat message pull if needed. It
 * then passes the message to the listener and leaves unread counts alone.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.chat.utils.AppLogger;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

public class RecvScreenShotMsgHandler implements Job {
    private final Context c;
    private final Message packet;
    private final ReceiveResultListener listener;

    public RecvScreenShotMsgHandler(Message packet, Context c, ReceiveResultListener listener) {
        this.packet = packet;
        this.c = c;
        this.listener = listener;
    }

    @Override
    public void execute() {
        String logTag = "RecvScreenShotMsgHandler";
        AppLogger.d(logTag, "Handler execute");

        ChatMessage m = MessageManager.parseSingleScreenShotMessage(packet);
        // A failed parse ends here without notifying the listener.
        if (m == null) {
            AppLogger.w(logTag, "message is null");
            return;
        }

        MessageManager.pullChatMessageIfNecessary(m, "single");

        listener.onRecvResult(m);
    }
}
