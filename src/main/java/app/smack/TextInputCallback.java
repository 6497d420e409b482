/*
 * Carries a prompt and optional default text to a callback handler, which answers through setText.
 */
package app.smack;

import java.io.Serializable;

public class TextInputCallback implements Callback, Serializable {
    private static final long serialVersionUID = -8064222478852811804L;

    private String prompt;
    private String defaultText;
    private String text;

    /**
     * A null or empty prompt throws IllegalArgumentException, so every instance has a non-empty
     * prompt.
     */
    private void setPrompt(String prmpt) {
        if (prmpt == null || prmpt.length() == 0) {
            throw new IllegalArgumentException("auth.14");
        }
        prompt = prmpt;
    }

    /**
     * Called only from the two-argument constructor, so the default text is either null or
     * non-empty; text stays null until a handler sets it.
     */
    private void setDefaultText(String defText) {
        if (defText == null || defText.length() == 0) {
            throw new IllegalArgumentException("auth.15");
        }
        defaultText = defText;
    }

    public TextInputCallback(String prmpt) {
        setPrompt(prmpt);
    }

    public TextInputCallback(String prmpt, String defText) {
        setPrompt(prmpt);
        setDefaultText(defText);
    }

    public String getDefaultText() {
        return defaultText;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getText() {
        return text;
    }

    public void setText(String txt) {
        text = txt;
    }
}
