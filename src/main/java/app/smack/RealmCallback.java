package app.smack;

/**
 * Asks for the realm; the default text is the realm the server offered, if any.
 */
public class RealmCallback extends TextInputCallback {

    private static final long serialVersionUID = -4342673378785456908L;

    public RealmCallback(String prompt) {
        super(prompt);
    }

    public RealmCallback(String prompt, String defaultRealm) {
        super(prompt, defaultRealm);
    }
}
