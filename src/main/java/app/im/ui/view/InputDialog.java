/*
 * Adds a single EditText to a CommonDialog and exposes its text and its length and line limits.
 */
package app.im.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import app.R;

/**
 * A CommonDialog with a one-field text input (layout dialog_input).
 */
public class InputDialog extends CommonDialog {

    /**
     * The dialog's own button ids under other names, for telling its buttons apart in a click
     * listener.
     */
    public static final int FIRST_BUTTON_ID = BTN1_ID;
    public static final int SECOND_BUTTON_ID = BTN2_ID;

    private final EditText inputView;

    public InputDialog(Context context) {
        super(context, R.layout.dialog_input);
        inputView = (EditText) findViewById(R.id.dialog_input_text);
    }

    public String getInputText() {
        // Leading and trailing whitespace is dropped, so blank input gives an empty string.
        return inputView.getText().toString().trim();
    }

    public void setMaxInputLength(int length) {
        // Replaces any filters the field had.
        inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public void setMaxInputLines(int lines) {
        inputView.setMaxLines(lines);
        inputView.setSingleLine(lines == 1);
    }
}
