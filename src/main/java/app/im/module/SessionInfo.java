package app.im.module;

/**
 * A chat session as SessionManager keeps it: id, peer (with), chat type, the first and last message sequence numbers known on the server, the last one stored locally, and whether its messages are being synchronised.
 */
public class SessionInfo {

    private String sessionId;
    private String with;
    private String chatType;
    private long firstMessageSeqNo;
    private long lastMessageSeqNo;
    private long localLastMessageSeq;
    private boolean msgSyc;

    public SessionInfo(String sessionId, String with, String chatType) {
        this.sessionId = sessionId;
        this.with = with;
        this.chatType = chatType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getWith() {
        return with;
    }

    public String getChatType() {
        return chatType;
    }

    public long getFirstMessageSeqNo() {
        return firstMessageSeqNo;
    }

    public void setFirstMessageSeqNo(long firstMessageSeqNo) {
        this.firstMessageSeqNo = firstMessageSeqNo;
    }

    public long getLastMessageSeqNo() {
        return lastMessageSeqNo;
    }

    public void setLastMessageSeqNo(long lastMessageSeqNo) {
        this.lastMessageSeqNo = lastMessageSeqNo;
    }

    public long getLocalLastMessageSeq() {
        return localLastMessageSeq;
    }

    public void setLocalLastMessageSeq(long localLastMessageSeq) {
        this.localLastMessageSeq = localLastMessageSeq;
    }

    public boolean isMsgSyc() {
        return msgSyc;
    }

    public void setMsgSyc(boolean msgSyc) {
        this.msgSyc = msgSyc;
    }
}
