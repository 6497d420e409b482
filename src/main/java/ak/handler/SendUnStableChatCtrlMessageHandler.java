/*
 * Sends one control stanza for an unstable chat and turns its outcome into call-state side effects
 * and a broadcast. The control type is read from the stanza's sys.msgtype property at
 * construction. execute sends the stanza, then notifyCallState maps the type and the result to a
 * callstate string, updates UnStableManager state such as ringing and the active chat id, and
 * broadcasts an UnStableCallInfo built from the recipient and the stanza body.
 */
package ak.handler;

import app.AppContext;
import app.Constants;
import app.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

import android.content.Intent;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;


public class SendUnStableChatCtrlMessageHandler implements Job {
    private final Message message;
    private final XMPPConnection connection;
    private final String msgType;

    public SendUnStableChatCtrlMessageHandler(Message msg) {
        message = msg;
        connection = ConnectionManager.Companion.getInstance().getConnection();
        msgType = MessageManager.getStringProperty(msg, "message.prop.sys.msgtype");
    }

    @Override
    public void execute() {
        AppLogger.d("SendUnStableChatCtrlMsgHandler", "Handler execute");
        boolean success = false;
        // If the stanza, connection or type is missing, execute returns with no state change and
        // no broadcast.
        if (message == null || connection == null || msgType == null) {
            AppLogger.w("SendUnStableChatCtrlMsgHandler", "some var is null,con:" + connection + ",ctr:"
                    + msgType + ",msg:" + message);
            return;
        }
        try {
            if ("unstablechat_heart".equals(msgType)) {
                AppLogger.i("SendUnStableChatCtrlMsgHandler", "heart msg need receipt");
                // Before a heartbeat is sent, the received flag is reset and the timeout check is
                // started; the stanza id then becomes the body.
                UnStableManager.getIntance().setRecvHeart(false);
                UnStableManager.getIntance().startmOutHeartCheck();
                message.setPacketID(message.getBody());
            }
            connection.sendStanza(message);
            // success only means sendStanza returned without throwing.
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The stanza's recipient is what gets passed on as the peer in the broadcast.
        String strFrom = UserManager.getStrJid(message.getTo());
        notifyCallState(strFrom, message.getBody(), success);
    }

    private void notifyCallState(String from, String unstablechatId, boolean success) {
        Intent intent = new Intent(Constants.UNSTABLE_CHAT_CALL_STATE);
        String callState = null;

        // Each known type maps to an ok or err state. Types with no mapping, config included,
        // leave callState null and are still broadcast with a null state.
        if (msgType.equals("launch_unstablechat_in")) {
            callState = success ? "callstate_sendinvite_ok" : "callstate_sendinvite_err";
        } else if (msgType.equals("launch_unstablechat_ring")) {
            callState = success ? "callstate_sendring_ok" : "callstate_sendring_err";
            if (success) {
                UnStableManager.getIntance().startRing(from);
            }
        } else if (msgType.equals("launch_unstablechat_accept")) {
            callState = success ? "callstate_sendaccept_ok" : "callstate_sendaccept_err";
            // Accept stops the ring whether or not the send worked.
            UnStableManager.getIntance().stopRing();
        } else if (msgType.equals("launch_unstablechat_busy")) {
            callState = success ? "callstate_sendbusy_ok" : "callstate_sendbusy_err";
        } else if (msgType.equals("launch_unstablechat_cancle")) {
            callState = success ? "callstate_sendcancle_ok" : "callstate_sendcancle_err";
            UnStableManager.getIntance().setmActiveUnstableChatID(null);
        } else if (msgType.equals("launch_unstablechat_refuse")) {
            callState = success ? "callstate_sendrefuse_ok" : "callstate_sendrefuse_err";
        } else if (msgType.equals("destroy_unstatblechat_in")) {
            // Destroy clears the unstable messages, their notifications, the last-active time and
            // the active chat id, on success or failure alike.
            callState = success ? "callstate_senddestroy_ok" : "callstate_senddestroy_err";
            UnStableManager.getIntance().deleteAllUnstableMessage();
            NoticeManager.getInstance().clearUnstableMessageNotify();
            UnStableManager.getIntance().setmLastActiveMsgTime(0L);
            UnStableManager.getIntance().setmActiveUnstableChatID(null);
        } else if (msgType.equals("unstablechat_heart")) {
            callState = success ? "callstate_sendheart_ok" : "callstate_sendheart_err";
        } else if (msgType.equals("launch_unstablechat_config")) {

        }

        // These failures, and any cancel, end the pending call: the active chat id is cleared and
        // ringing stops.
        if ("callstate_sendinvite_err".equals(callState) || "callstate_sendring_err".equals(callState)
                || "callstate_sendaccept_err".equals(callState) || "callstate_sendcancle_ok".equals(callState)
                || "callstate_sendcancle_err".equals(callState)) {
            AppLogger.i("SendUnStableChatCtrlMsgHandler", "cancle unstable call:" + callState);
            UnStableManager.getIntance().setmActiveUnstableChatID(null);
            UnStableManager.getIntance().stopRing();
        }

        // busy, heartbeat and ring states are not broadcast
        if ("callstate_sendbusy_ok".equals(callState) || "callstate_sendbusy_err".equals(callState)
                || "callstate_sendheart_err".equals(callState) || "callstate_sendheart_ok".equals(callState)
                || "callstate_sendring_ok".equals(callState) || "callstate_sendring_err".equals(callState)) {
            return;
        }
        // The broadcast carries the stanza body as the unstable chat id.
        intent.putExtra(UnStableChatStatusReceiver.callStateKey, new UnStableCallInfo(from, callState, unstablechatId));
        AppContext.get().sendBroadcast(intent);
    }
}
