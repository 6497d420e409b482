/*
 * Carries a prompt and an echo flag to a callback handler and holds the password the handler
 * supplies, keeping its own copy of the characters.
 */
package app.smack;

import java.io.Serializable;
import java.util.Arrays;

public class PasswordCallback implements Callback, Serializable {

    private static final long serialVersionUID = 2267422647454909926L;
    private String prompt;
    private char[] password;
    boolean echoOn;

    private void setPrompt(String prmpt) throws IllegalArgumentException {
        if (prmpt == null || prmpt.length() == 0) {
            throw new IllegalArgumentException("auth.14"); //$NON-NLS-1$
        }
        prompt = prmpt;
    }

    public PasswordCallback(String prmpt, boolean echo) {
        setPrompt(prmpt);
        echoOn = echo;
    }

    public String getPrompt() {
        return prompt;
    }

    public boolean isEchoOn() {
        return echoOn;
    }

    /**
     * Copies the array, so later changes to the caller's array, or wiping it, do not affect the
     * stored password; null clears the reference.
     */
    public void setPassword(char[] pass) {
        if (pass == null) {
            password = pass;
        } else {
            password = new char[pass.length];
            System.arraycopy(pass, 0, password, 0, password.length);
        }
    }

    /**
     * Returns a fresh copy on each call, so callers may wipe it without touching the stored value.
     */
    public char[] getPassword() {
        if (password != null) {
            char[] pass = new char[password.length];
            System.arraycopy(password, 0, pass, 0, pass.length);
            return pass;
        }
        return null;
    }

    /**
     * Overwrites the stored characters with zeros in place; the array keeps its length, so
     * getPassword then returns that many zero chars.
     */
    public void clearPassword() {
        if (password != null) {
            Arrays.fill(password, (char) 0);
        }
    }
}
