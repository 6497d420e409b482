package app.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.R;

/**
 * The option fields of a new vote: one text field per option (two to start with), and a last
 * row "+" that adds a field, up to MAX_OPTIONS. So getChildCount() is the option count plus one.
 */
public class VoteOptionView extends LinearLayout {

    public static final int MAX_OPTIONS = 20;
    private final TextView addRow;

    public VoteOptionView(Context context) {
        this(context, null);
    }

    public VoteOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        addRow = new TextView(context);
        addRow.setText("+");
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        addRow.setPadding(pad, pad, pad, pad);
        addRow.setOnClickListener(v -> addOption());
        addView(addRow);
        addOption();
        addOption();
    }

    private void addOption() {
        int count = getChildCount() - 1;
        if (count >= MAX_OPTIONS) {
            Toast.makeText(getContext(), getContext().getString(R.string.vote_op_too_much_x, MAX_OPTIONS),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        EditText option = new EditText(getContext());
        option.setHint(getContext().getString(R.string.vote_op_str_x, count + 1));
        option.setSingleLine(true);
        addView(option, count);
    }

    /** The options' texts, trimmed, in order (empty ones included). */
    public List<String> getCurrentOptions() {
        List<String> options = new ArrayList<>();
        for (int i = 0; i < getChildCount() - 1; i++) {
            options.add(((EditText) getChildAt(i)).getText().toString().trim());
        }
        return options;
    }
}
