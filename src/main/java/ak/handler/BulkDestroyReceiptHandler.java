/*
 * Builds and sends one bulk destroy-receipt control message for one conversation. The constructor
 * reads the peer JID from the head of the ID list and works out the destination: in mode 0 it is
 * the peer itself, and otherwise it is the peer's remotedestroy address. execute then drops that
 * head entry and picks the message type and body from mode, singleSessionJid and receiptFlag. It
 * sends the message over the current XMPP connection, or hands it to MessageReliabilityWorker when
 * there is no connection.
 */
package ak.handler;

import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.TimeUtils;
import app.chat.utils.AppLogger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;


/**
 * 成批销毁回执消息的处理类，列表第一项为会话对方的 JID，其余为消息 ID
 */
public class BulkDestroyReceiptHandler implements Job {
    /**
     * Destination of the receipt. It stays null when messageIds is null and mode is not 0, and
     * execute returns in that case before reading it.
     */
    EntityBareJid remoteJid;
    private ArrayList<String> messageIds;
    private final String receivedTime;
    private final String sessionId;
    private final String withJid;
    /**
     * Read only when mode is not 0. An empty string selects the variants that carry the received
     * time; any other value is sent as the message.prop.to property.
     */
    private String singleSessionJid = "";
    /**
     * 0 addresses the peer directly with a plain bulk receipt. Any other value addresses the
     * peer's remotedestroy service and lets singleSessionJid and receiptFlag choose the variant.
     */
    private int mode;
    private int receiptFlag;
    /**
     * Used unchanged as the body of not_really_bulk_destroy_receipts messages; it comes from the
     * constructor's flag argument.
     */
    private String notDestroyBody = "";
    private final String tag = this.getClass().getName();

    public BulkDestroyReceiptHandler(ArrayList<String> messageIds,
                                     String sessionId, int receiptFlag, int destroyMode, String singleSessionJid, String flag, String receivedTime) {
        super();
        this.messageIds = messageIds;
        this.sessionId = sessionId;
        this.mode = destroyMode;
        this.singleSessionJid = singleSessionJid;
        this.receiptFlag = receiptFlag;
        this.notDestroyBody = flag;
        this.receivedTime = receivedTime;
        if (messageIds != null) {
            // The first entry is the peer JID, so it is read here, before execute removes it from
            // the list.
            withJid = messageIds.get(0);
        } else {
            withJid = "";
        }
        if (0 == mode) {
            remoteJid = UserManager.getEntityJid(withJid);
        } else if (messageIds != null) {
            String[] strings = withJid.split("@");
            String tempTo = strings[0] + "@" + "remotedestroy."
                    + strings[1];
            remoteJid = UserManager.getEntityJid(tempTo);
        }
    }

    @Override
    public void execute() {
        AppLogger.d(tag, "Handler execute");
        if (messageIds == null) {
            AppLogger.i(tag, "be destroied id list is null so return directly.list is null");
            return;
        }
        // Removes the peer JID from the stored list, leaving only message IDs. The list is the one
        // handed to the constructor, so the caller's list changes too.
        messageIds.remove(0);
        // One send time is taken here and shared by whichever branch builds the message.
        String sendTime = TimeUtils.getCurDateStr();
        // The connection is looked up at send time; a null result is handled after the message is
        // built.
        XMPPConnection mConnection = ConnectionManager.Companion.getInstance().getConnection();
        JSONObject bulkJson = new JSONObject();
        JSONArray bukckList = new JSONArray();
        // The two branches differ. With ids left, receiptFlag chooses between a real and a
        // not-really receipt. With no ids left, receiptFlag is ignored. In both a null connection
        // queues the message.
        if (messageIds.size() != 0) {
            try {
                // This branch sets the chat type explicitly, while the empty-list branch below
                // builds its message without a type.
                Message message = new Message(remoteJid,
                        Message.Type.chat);
                MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(message, "message.prop.time", sendTime);
                MessageManager.addProperty(message, "message.prop.with", withJid);
                if (0 == mode) {
                    MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "bulk_remote_destroy_receipts");
                    bukckList.clear();
                    bulkJson.clear();
                    // The body becomes {"destroy_msgs_id_list_key":[...]} holding the remaining
                    // IDs.
                    bukckList.addAll(messageIds);
                    bulkJson
                            .put("destroy_msgs_id_list_key",
                                    bukckList);
                    message.setBody(bulkJson.toString());
                } else {
                    if (singleSessionJid.equals("")) {
                        if (receiptFlag == 0) {

                            MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "bulk_remote_destroy_receipts");
                            // The received time is attached only to the variants sent when
                            // singleSessionJid is empty.
                            MessageManager.addProperty(message, "message.prop.received", receivedTime);

                            AppLogger.i(tag, "##destroy");
                            bukckList.clear();
                            bulkJson.clear();
                            bukckList.addAll(messageIds);
                            bulkJson.put("destroy_msgs_id_list_key", bukckList);
                            message.setBody(bulkJson.toString());
                        } else {
                            MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "not_really_bulk_destroy_receipts");
                            MessageManager.addProperty(message, "message.prop.received", receivedTime);

                            message.setBody(notDestroyBody);
                            AppLogger.i(tag, "##not destroy");
                        }
                    } else {
                        MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "bulk_remote_destroy_receipts");
                        // Names the single session the receipt belongs to; this variant carries no
                        // received time.
                        MessageManager.addProperty(message, "message.prop.to", singleSessionJid);

                        bukckList.clear();
                        bulkJson.clear();
                        bukckList.addAll(messageIds);
                        bulkJson.put("destroy_msgs_id_list_key", bukckList);
                        AppLogger.i(tag, "bulk destroy single session receipt with:" + withJid + ",message list:" + bulkJson.toJSONString());
                        message.setBody(bulkJson.toString());
                    }
                }
                // A missing connection queues the message for a later retry.
                if (null == mConnection) {
                    AppLogger.d(tag, "message read recepits mchat is null so return directly.");
                    MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
                    return;
                }
                mConnection.sendStanza(message);
                AppLogger.i(tag, "send bulk destroy receipt message::");
            } catch (Exception e) {
                // Restores the thread's interrupt flag so the interruption stays visible. Any
                // failure is printed, and the message is neither sent nor queued.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                e.printStackTrace();
            }
        } else {
            try {
                // Reached only when the list held just the peer JID, so every ID array built below
                // is empty.
                Message message = new Message();
                message.setTo(remoteJid);
                MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(message, "message.prop.time", sendTime);
                MessageManager.addProperty(message, "message.prop.with", withJid);

                if (0 == mode) {
                    // Mode 0 still sends a receipt, with an empty ID array as its body.
                    MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "bulk_remote_destroy_receipts");
                    bukckList.clear();
                    bulkJson.clear();
                    bukckList.addAll(messageIds);
                    bulkJson
                            .put("destroy_msgs_id_list_key",
                                    bukckList);
                    AppLogger.i(tag, "bulk destroy single session receipt with:" + withJid + ",message list:" + bulkJson.toJSONString());
                    message.setBody(bulkJson.toString());
                } else {
                    if (singleSessionJid.equals("")) {
                        // With no IDs and no single session, a not-really receipt is sent whatever
                        // receiptFlag holds.
                        MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "not_really_bulk_destroy_receipts");
                        MessageManager.addProperty(message, "message.prop.received", receivedTime);

                        message.setBody(notDestroyBody);
                        AppLogger.i(tag, "##not destroy");
                    } else {
                        MessageManager.addProperty(message, "message.prop.to", singleSessionJid);
                        MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "bulk_remote_destroy_receipts");

                        bukckList.clear();
                        bulkJson.clear();
                        bukckList.addAll(messageIds);
                        bulkJson.put("destroy_msgs_id_list_key", bukckList);
                        AppLogger.i(tag, "jid bulk destroy single session receipt with:" + withJid + ",message list:" + bulkJson.toJSONString());
                        message.setBody(bulkJson.toString());
                    }
                }
                // As in the branch above, a missing connection queues the message for a later
                // retry.
                if (null == mConnection) {
                    AppLogger.d(tag, "message read recepits mchat is null so return directly.");
                    MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
                    return;
                }
                mConnection.sendStanza(message);
                AppLogger.i(tag, "send bulk destroy receipt message::" + message.getStanzaId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
