package app.smack;

import java.io.Serializable;

/**
 * Offers the realms of a challenge that names more than one; the first stays selected unless the
 * handler picks another.
 */
public class RealmChoiceCallback implements Callback, Serializable {

    private static final long serialVersionUID = -8588141348846281332L;

    private final String prompt;
    private final String[] choices;
    private int selected;

    public RealmChoiceCallback(String prompt, String[] choices) {
        this.prompt = prompt;
        this.choices = choices;
    }

    public String getPrompt() {
        return prompt;
    }

    public String[] getChoices() {
        return choices;
    }

    public void setSelectedIndex(int selection) {
        this.selected = selection;
    }

    public int getSelectedIndex() {
        return selected;
    }
}
