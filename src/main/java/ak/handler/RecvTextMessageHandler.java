/*
 * Parses an incoming chat stanza into a ChatMessage. Unless its chat type is unstable, it updates
 * unread counts and pulls any follow-up content. It then reports the parsed message to the
 * listener.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.chat.utils.AppLogger;

import org.jivesoftware.smack.packet.Message;

public class RecvTextMessageHandler implements Job {
    private final Message message;
    private final ReceiveResultListener listener;

    public RecvTextMessageHandler(Message message, ReceiveResultListener mListener) {
        this.message = message;
        this.listener = mListener;
    }

    @Override
    public void execute() {
        AppLogger.d("RecvTextMsgHandler", "Handler execute");
        ChatMessage msg = MessageManager.parseSingleChatMessage(message,true);
        // A failed parse returns without calling the listener, so the listener only hears about
        // messages that parsed.
        if(null==msg){
            AppLogger.i("RecvTextMsgHandler", "recv a message but some err happened");
            return;
        }
        String cmd = msg.getChatType();
        if (!"unstable".equals(cmd)) {
            SessionManager.getInstance().updateSessionUnreadCountByDefault(msg);
            MessageManager.pullChatMessageIfNecessary(msg, cmd);
        }
        // listener is called without a null check, so a non-null listener must be supplied.
        listener.onRecvResult(msg);
    }

}
