package app.im.module;

import java.util.List;

/**
 * One page of the public user directory and the total number of users it holds.
 */
public class PublicUserPage {

    public long totalCount;
    public List<User> users;
}
