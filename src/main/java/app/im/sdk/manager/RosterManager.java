package app.im.sdk.manager;

import org.jivesoftware.smack.roster.Roster;

/**
 * 花名册管理类: the XMPP roster of the current connection. It counts as initialised once Smack has
 * loaded the roster after sign-in; roster presence changes mean nothing before that.
 */
public class RosterManager {

    private static class SingletonHolder {
        static RosterManager instance = new RosterManager();
    }

    public static RosterManager getInstance() {
        return SingletonHolder.instance;
    }

    private RosterManager() {
    }

    public boolean isInit() {
        Roster roster = ConnectionManager.Companion.getInstance().getRoster();
        return roster != null && roster.isLoaded();
    }
}
