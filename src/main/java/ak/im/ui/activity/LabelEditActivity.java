/*
 * Edits or adds one label of the current user. The "index" extra picks the entry whose text
 * prefills the input, and the confirm button sends that index with the typed text to
 * UserLabelPresenter, which shares the user's own label array. When there is no user or no label
 * array, the screen closes without setting up its views. A successful update also closes it.
 */
package ak.im.ui.activity;

import ak.f.presenter.UserLabelPresenter;
import ak.presenter.LabelUpdateView;
import ak.im.ui.view.contract.UpdateView;
import app.R;
import app.im.sdk.manager.UserManager;
import app.im.module.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

public class LabelEditActivity extends SwipeBackActivity implements UpdateView {
    private TextView backButton = null;
    private Button confirmButton = null;
    private EditText inputEdit = null;
    private JSONArray labels;
    private int index;
    private LabelUpdateView presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_edit_layout);
        initViews();
    }

    protected void initViews() {
        String label = null;
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when the extra is missing; with no intent at all the field keeps its
            // default of 0.
            index = intent.getIntExtra("index", -1);
        }
        User user = UserManager.getInstance().getUserMe();
        JSONArray labels = null;
        if (user != null)
            labels = user.getLabelArray();
        if (labels != null) {
            // A negative index or an empty array leaves label null, so the input starts blank.
            if (labels.size() > 0 && index >= 0)
                label = labels.getString(index);
            this.labels = labels;
            presenter = new UserLabelPresenter(this, this.labels);
            backButton = (TextView) findViewById(R.id.title_back_btn);
            inputEdit = (EditText) findViewById(R.id.input_txt);
            inputEdit.setText(label);
            // Places the cursor after any prefilled text.
            inputEdit.setSelection(inputEdit.getText().toString().length());
            confirmButton = (Button) findViewById(R.id.input_cfm_btn);
            backButton.setOnClickListener(v -> {
                    finish();
            });
            confirmButton.setOnClickListener(v -> {
                String newLabel = inputEdit.getText().toString();
                presenter.updateLabel(index, newLabel);
            });
        } else
            finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the soft keyboard once the screen is no longer visible.
        getIBaseActivity().closeInput();
    }

    @Override
    public void handleUpdateSuccess() {
        finish();
    }

    @Override
    public IBaseActivity getIBase() {
        return getIBaseActivity();
    }

    @Override
    public void handleUpdateFailed(Throwable e) {

    }
}
