package ak.event;

/**
 * The attention mark of the message with seqNo in a group session changed; attention is true when the mark was cancelled.
 */
public class AttentionEvent {
    public String sessionName;
    public long seqNo;
    public boolean attention;

    public AttentionEvent(String sessionName, long seqNo, boolean attention) {
        this.sessionName = sessionName;
        this.seqNo = seqNo;
        this.attention = attention;
    }
}
