/*
 * Lets the user look up apply records by phone number and ID number and lists the results.
 * onCreate creates an ApplyInfoPresenterImpl with this activity as its IdQueryView. When both the
 * phone_key and id_key extras are non-empty, it starts a query at once; otherwise the query button
 * starts one with the trimmed field text. The presenter reports back through the view callbacks:
 * showing and dismissing a progress dialog, a success that fills the list, or a failure that hides
 * it.
 */
package ak.im.ui.activity;

import ak.presenter.ApplyInfoView;
import app.R;
import app.im.module.ApplyInfo;
import app.im.module.DigitsInputFilter;
import ak.im.ui.activity.viporder.ApplyInfoPresenterImpl;
import ak.im.ui.view.contract.IdQueryView;
import app.im.ui.view.ApplyInfoAdapter;
import app.im.ui.view.DividerItemDecoration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class QueryApplyActivity extends SwipeBackActivity implements IdQueryView {
    private static String TAG = "QueryApplyActivity";
    private TextView backBtn = null;
    private EditText phoneEdit = null;
    private EditText idEdit = null;
    private Button queryBtn = null;
    private RecyclerView recyclerView;
    private ApplyInfoAdapter adapter;
    private ApplyInfoView presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_apply);
        presenter = new ApplyInfoPresenterImpl(this);
        Intent i = getIntent();
        String phone = i.getStringExtra("phone_key");
        String id = i.getStringExtra("id_key");
        boolean phoneEmpty = TextUtils.isEmpty(phone);
        boolean idEmpty = TextUtils.isEmpty(id);
        // The query runs automatically only when both extras are present; with either one missing,
        // the user must fill the form and press the query button.
        if (!phoneEmpty && !idEmpty) {
            presenter.queryApplyInfo(phone, id);
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_CANCELED to the caller with an empty intent and finishes directly,
        // without the superclass back handling.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        presenter.destroy();
        // Dismisses any progress dialog still showing so it does not outlive the activity.
        dismissQueryDialog();
        super.onDestroy();

    }
    @Override
    public void initView() {
        backBtn = (TextView) findViewById(R.id.title_back_btn);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        idEdit = (EditText) findViewById(R.id.et_id_no);
        // The ID field accepts only what DigitsInputFilter lets through, and at most 18
        // characters.
        idEdit.setFilters(new InputFilter[]{new DigitsInputFilter(),new InputFilter.LengthFilter(18)});
        queryBtn = (Button) findViewById(R.id.btn_query);
        queryBtn.setOnClickListener(v -> presenter.queryApplyInfo(getPhone(), getID()));
        recyclerView = (RecyclerView) findViewById(R.id.rv_apply_info);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        backBtn.setOnClickListener(v -> finish());
        Intent i = getIntent();
        String phone = i.getStringExtra("phone_key");
        String id = i.getStringExtra("id_key");
        boolean phoneEmpty = TextUtils.isEmpty(phone);
        boolean idEmpty = TextUtils.isEmpty(id);
        // Pre-fills each field from the same extras onCreate uses and puts the cursor at the end
        // of the text.
        if (!phoneEmpty) {
            phoneEdit.setText(phone);
            phoneEdit.setSelection(phone.length());
        }
        if (!idEmpty) {
            idEdit.setText(id);
            idEdit.setSelection(id.length());
        }
    }

    @Override
    public void refreshUIAfterQuerySuccess(ArrayList<ApplyInfo> infos) {
        // The first success builds the adapter and layout manager, shows the list, hides the input
        // form and closes the soft keyboard. Later successes only swap the data in the existing
        // adapter, so the form stays hidden.
        if (adapter == null ) {
            adapter = new ApplyInfoAdapter(QueryApplyActivity.this,infos);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            hideOperationView();
            getIBaseActivity().closeInput();
        } else {
            adapter.refresh(infos);
        }
    }

    @Override
    public void refreshUIAfterQueryFailed() {
        // Only the list is hidden; the input form keeps whatever visibility it had.
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showQueryDialog() {
        getIBaseActivity().showPGDialog(getString(R.string.querying_pls_wait));
    }

    @Override
    public void dismissQueryDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void hideOperationView() {
        idEdit.setVisibility(View.GONE);
        queryBtn.setVisibility(View.GONE);
        phoneEdit.setVisibility(View.GONE);
    }

    @Override
    public void displayOperationView() {
        idEdit.setVisibility(View.VISIBLE);
        queryBtn.setVisibility(View.VISIBLE);
        phoneEdit.setVisibility(View.VISIBLE);
    }

    @Override
    public String getPhone() {
        // Values are trimmed, so a field holding only spaces yields an empty string.
        return phoneEdit.getText().toString().trim();
    }

    @Override
    public String getID() {
        return idEdit.getText().toString().trim();
    }
}
