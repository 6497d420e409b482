/*
 * Saves a stranger user to the local database, or updates it, through UserManager. A null user is
 * logged and skipped, and the returned result is only logged.
 */
package ak.handler;

import app.im.module.User;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;

public class StrangerSaveHandler implements Job {

    private final User user;
    public StrangerSaveHandler(User user){
        this.user = user;
    }
    @Override
    public void execute() {
        if (user == null) {
            AppLogger.i("StrangerSaveHandler","user is null ");
            return;
        }
        long result = UserManager.getInstance().addOneStrangerOrUpdateInDB(user);
        AppLogger.i("StrangerSaveHandler", "save or update stranger user result:" + result + ",uname:" + user.getName());
    }


}
