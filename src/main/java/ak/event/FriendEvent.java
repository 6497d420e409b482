package ak.event;

import app.im.module.User;

/**
 * A friend was added: type 2 when this account approved the request, 1 when the other side
 * approved this account's. Subscribers of AddUserResultEvent receive it too.
 */
public class FriendEvent extends AddUserResultEvent {

    public FriendEvent(User user, int type) {
        super(user, type);
    }
}
