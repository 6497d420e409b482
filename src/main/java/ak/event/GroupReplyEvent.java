package ak.event;

/**
 * The answer of a group to a join request.
 */
public class GroupReplyEvent {
    public String groupSimpleName;
    public String requester;
    public String reply;

    public GroupReplyEvent(String groupSimpleName, String requester, String reply) {
        this.groupSimpleName = groupSimpleName;
        this.requester = requester;
        this.reply = reply;
    }
}
