// Stand-in for the 3tee AVD video-conference SDK (outside service, not served): the room's users.
package cn.tee3.avd;

public class MUserManager {
    public interface Listener {
        void onUserJoinNotify(User user);
        void onUserLeaveNotify(User user);
        void onUserUpdateNotify(User user);
        void onUserStatusNotify(int status, String fromId);
        void onUserDataNotify(String key, String value);
    }

    public static MUserManager getUserManager(Room room) { return new MUserManager(); }

    public int setListener(Listener listener) { return 0; }
}
