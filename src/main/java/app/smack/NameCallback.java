/*
 * Carries a prompt and an optional default name to a callback handler, which answers by storing a
 * name; SASLAsimMechanism.handle fills it with the authentication id.
 */
package app.smack;

import java.io.Serializable;

public class NameCallback implements Callback, Serializable {

    private static final long serialVersionUID = 3770938795909392253L;

    private String prompt;

    private String defaultName;

    private String name;

    /**
     * A null or empty prompt is rejected with IllegalArgumentException, so every instance has a
     * non-empty prompt.
     */
    private void setPrompt(String prmpt) {
        if (prmpt == null || prmpt.length() == 0) {
            throw new IllegalArgumentException("auth.14");
        }
        prompt = prmpt;
    }

    /**
     * Only the two-argument constructor calls this, so a default name is either absent (null) or
     * non-empty.
     */
    private void setDefaultName(String defName) {
        if (defName == null || defName.length() == 0) {
            throw new IllegalArgumentException("auth.1E");
        }
        defaultName = defName;
    }

    public NameCallback(String prmpt) {
        setPrompt(prmpt);
    }

    public NameCallback(String prmpt, String defName) {
        setPrompt(prmpt);
        setDefaultName(defName);
    }

    public String getPrompt() {
        return prompt;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public void setName(String nm) {
        name = nm;
    }

    public String getName() {
        return name;
    }

}
