/*
 * Parses a group screen-shot control packet and triggers a group message pull if needed. It then
 * hands the result to the listener and does not touch unread counts.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.chat.utils.AppLogger;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

public class RecvGroupCtrlMsgHandler implements Job {
    private final Message packet;
    private final Context c;
    private final ReceiveResultListener listener;

    public RecvGroupCtrlMsgHandler(Message packet, Context c, ReceiveResultListener listener) {
        this.packet = packet;
        this.listener = listener;
        this.c = c;
    }

    @Override
    public void execute() {
        String logTag = "RecvGroupCtrlMsgHandler";
        AppLogger.d(logTag, "Handler execute");

        ChatMessage m = MessageManager.parseGroupScreenShotMessage(packet);
        // A failed parse ends here without notifying the listener.
        if (m == null) {
            AppLogger.w(logTag, "parse group screen shot messag failed");
            return;
        }
        MessageManager.pullChatMessageIfNecessary(m, "group");

        listener.onRecvResult(m);
    }
}
