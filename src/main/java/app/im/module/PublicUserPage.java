package app.im.module;

import java.util.List;

/**
 * One page of the public user directory and the total number of users it holds.
 * UserManager.queryPublicUser stores the page's users in publicUsers, while its readers read
 * users.
 */
public class PublicUserPage {

    public long totalCount;
    public List<User> users;
    public List<User> publicUsers;
}
