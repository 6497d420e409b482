/*
 * Shows departments level by level so the user can pick one, with an OrgSelectPresenterImpl doing
 * the queries and results arriving through the QueryResultView methods here. Tapping an entry with
 * children queries that entry's children. Tapping a leaf, or confirming a checked entry in the
 * ensure bar, goes to handleOrgChoose. A valid choice closes the screen and is published as a
 * MessageTypeEvent with status typeOne, which OrganizationEditActivity picks up.
 */
package ak.im.ui.activity;

import ak.event.MessageTypeEvent;
import app.R;
import app.im.module.Department;
import app.im.sdk.manager.AKeyManager;
import app.im.ui.view.OrganizationSelectAdapter;
import ak.im.ui.view.contract.QueryResultView;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import ak.presenter.OrgSelectView;
import ak.f.presenter.OrgSelectPresenterImpl;
import app.view.HintProgressDialog;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

public class OrganizationSelectActivity extends SwipeBackActivity implements QueryResultView {
    private RecyclerView recyclerView;
    private OrganizationSelectAdapter adapter;
    private HintProgressDialog queryDialog;
    private View ensureLayout;
    private View emptyView;
    private TextView selectedOrgTxt;
    private TextView backBtn;

    private OrgSelectView presenter;

    private String TAG = "OrganizationSelectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_select_layout);
        initViews();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.organization_recycler_view);
        ensureLayout = findViewById(R.id.select_ensure_layout);
        emptyView = findViewById(R.id.empty_view);
        selectedOrgTxt = findViewById(R.id.selected_org_txt);
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> presenter.handleBack());
        findViewById(R.id.back_root).setOnClickListener(v -> presenter.handleOrgBack());
        // Confirm does nothing until the adapter exists and reports a selected entry.
        findViewById(R.id.ensure_choose_org).setOnClickListener(v -> {
            if (adapter == null)
                return;
            Department organization = adapter.getSelectedOrg();
            if (organization == null)
                return;
            handleOrgChoose(organization);

        });
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        presenter = new OrgSelectPresenterImpl(this, this);
        // The first query passes null instead of a department; later queries pass the tapped
        // parent entry.
        presenter.queryOrgs(null);
        updateTitleBackground();
    }

    @Override
    protected void onDestroy() {
        presenter.destroy();
        super.onDestroy();
    }

    @Override
    public void showQueryDialog() {
        // The dialog is created on first use and reused for every later query.
        if (queryDialog == null)
            queryDialog = new HintProgressDialog(this);
        queryDialog.setHintText(getString(R.string.querying_pls_wait));
        queryDialog.show();
    }

    @Override
    public void dismissQueryDialog() {
        if (queryDialog != null && queryDialog.isShowing())
            queryDialog.dismiss();
    }

    @Override
    public void refreshViewAfterQuerySuccess(ArrayList<Department> orgs) {
        dismissQueryDialog();
        // A null list only closes the dialog; whatever list is already shown stays as it was.
        if (orgs == null) {
            AppLogger.w(TAG,"illegal list");
            return;
        }
        for (Department org : orgs) {
            AppLogger.i(TAG, "org name:" + org.getDisplayName() + ",priority:" + org.getmPriority());
        }
        // An empty result swaps the list for the empty view without touching the adapter, so a
        // later non-empty result reuses the existing adapter.
        if (orgs.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // The adapter and its two listeners are built from the first non-empty result; after that,
        // only its data is replaced and redrawn.
        if (adapter == null) {
            adapter = new OrganizationSelectAdapter(orgs, this, 0);
            adapter.setmItemClickListener(view -> {
                Object obj = view.getTag();
                if (obj instanceof Department) {
                    Department tmp = (Department) obj;
                    // An entry with children opens by querying them, so only a leaf can be chosen
                    // with a plain tap.
                    if (tmp.getChildIds().size() > 0)
                        presenter.queryOrgs(tmp);
                    else {
                        handleOrgChoose(tmp);

                    }
                }
            });
            adapter.setCheckBoxListener(view -> {
                Object obj = view.getTag();
                if (!(obj instanceof Department)) {
                    AppLogger.w(TAG, "o is not org ");
                    return;
                }
                Department newOrg = (Department) obj;
                // The adapter position is read from the tag stored under R.id.checkbox_img.
                // Tapping an unchecked entry at position 3 checks it and shows the ensure bar with
                // its name, and tapping it again unchecks it and hides the bar.
                int pos = (int) view.getTag(R.id.checkbox_img);
                boolean flag = !adapter.isSelected(pos);
                adapter.setSelected(pos, flag);
                if (flag) { // checked
                    displayEnsureView(newOrg);
                } else {
                    hideEnsureView();
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setData(orgs);
            adapter.notifyDataSetChanged();
        }
    }

    private void updateTitleBackground() {
        View titleLayout = findViewById(R.id.title_layout);
        View backView = findViewById(R.id.back_root);
        if (AKeyManager.isSecurity()) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backBtn.setBackgroundResource(R.drawable.sec_title_selector);
            backView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            backView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    public void refreshViewAfterQueryFailed() {
        dismissQueryDialog();
    }

    public void displayEnsureView(Department org) {
        ensureLayout.setVisibility(View.VISIBLE);
        selectedOrgTxt.setText(org.getmDepartmentDisplayName());
    }

    public void hideEnsureView() {
        ensureLayout.setVisibility(View.GONE);
    }

    /**
     * Null and virtual departments are refused with a toast, and the screen stays open. Otherwise
     * the activity finishes and then sends the event, which carries no duty;
     * OrganizationEditActivity accepts it only because its status is typeOne.
     */
    public void handleOrgChoose(Department organization) {
        if (organization == null) {
            showToast(getString(R.string.invalid_ip_org));
            return;
        }
        if (organization.isVirtual()) {
            showToast(getString(R.string.forbidden_choose_org));
            return;
        }
        finish();
        MessageTypeEvent typeEvent = new MessageTypeEvent(organization, null);
        typeEvent.status = MessageTypeEvent.typeOne;
        EventBusUtils.sendEvent(typeEvent);
    }

    @Override
    public void finishActivity() {
        finish();
    }
}
