package app.im.sdk.manager;

import ak.database.DataBaseHelper;

/** The local state that a sign-in leaves (ConnectionListener's database set-up and local load), without the server. */
public final class SignedIn {
    private SignedIn() {
    }

    public static void as(String username) {
        AppConfigManager.getInstance().setUsername(username);
        DataBaseHelper db = DataBaseHelper.getDataBaseHelper();
        UserManager.getInstance().initDbhelper(db);
        GroupManager.getInstance().initDbHelper(db);
        NoticeManager.getInstance().init(db);
        AppConfigManager.getInstance().initDBHelper(db);
        PrivateInfoManager.getInstance().initDbhelper(db);
        AppConfigManager.getInstance().loadPrivacyConfig();
        AppConfigManager.getInstance().loadSecurityConfig();
    }
}
