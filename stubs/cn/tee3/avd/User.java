// Stand-in for the 3tee AVD video-conference SDK (outside service, not served): a room user.
package cn.tee3.avd;

public class User {
    private final String userName;

    public User(String userId, String userName, String userData) { this.userName = userName; }

    public String getUserName() { return userName; }
}
