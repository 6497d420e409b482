package app.smack;

/**
 * Outcome of a login attempt, posted on the event bus: a login code and the text to show.
 */
public class LoginResult {

    public int code;
    public String description;

    public LoginResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Codes that say the account or server name could not be resolved (choose the server again,
     * deleted user, discovery failed); their text is shown as a toast, not a dialog.
     */
    public static boolean isNamingError(int code) {
        return code == 301 || code == 904 || code == 911;
    }

    @Override
    public String toString() {
        return "LoginResult{" + code + "," + description + "}";
    }
}
