/*
 * Wraps a Smack stanza together with delivery metadata (sequence number, message id, timestamp and
 * type). Only the stanza is set by the constructor; callers fill in the metadata through the
 * setters afterwards.
 */
package app.im.module;

import org.jivesoftware.smack.packet.Stanza;

public class MessageEnvelope {
    /**
     * Public, so it can be read or written directly as well as through getmSeqNO and setmSeqNO.
     */
    public long seqNo;
    private String messageId;
    private String timestamp;
    private String messageType;
    Stanza stanza ;
    public MessageEnvelope(Stanza stanza) {
        this.stanza = stanza;
    }

    public long getmSeqNO() {
        return seqNo;
    }

    public void setmSeqNO(long seqNo) {
        this.seqNo = seqNo;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessageID() {
        return messageId;
    }

    public void setMessageID(String messageId) {
        this.messageId = messageId;
    }

    public  String getMessageType(){
        return messageType;
    }

    public void setMessageType(String messageType){
        this.messageType = messageType;
    }
}
