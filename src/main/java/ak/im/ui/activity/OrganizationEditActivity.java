/*
 * Lets the user set their organization, department and duty, and hands the result back as a
 * MessageTypeEvent with status typeTwo. The "purpose" extra decides what the confirm button does.
 * For signup, the values are written to the "simple_data" preferences. For "set_department", they
 * are sent to the server first, and only a non-null reply leads to the event. The organization
 * itself is picked in OrganizationSelectActivity, whose typeOne event arrives in onEventMainThread
 * and overwrites orgId and both text fields. The EventBus registration made in initViews is undone
 * in onDestroy, and the receiver registered in onResume is unregistered in onPause.
 */
package ak.im.ui.activity;

import ak.event.MessageTypeEvent;
import app.Constants;
import app.R;
import ak.im.listener.SoftKeyboardListener;
import app.im.module.AKStrException;
import app.im.module.Department;
import app.im.module.IQException;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.OrganizationManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import ak.rx.SafeObserver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import com.jakewharton.rxbinding2.view.RxView;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OrganizationEditActivity extends SwipeBackActivity {
    private TextView backBtn = null;
    private Button confirmBtn = null;
    private TextView selectOrgTxt = null;
    private EditText departmentEdit = null;
    private EditText dutyEdit = null;
    /**
     * Hidden by hideHint whenever either field is touched or edited, and when the soft keyboard
     * closes; nothing in this class makes it visible again.
     */
    TextView tvJctHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView, otherwise Android throws,
        // so it comes before super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_edit_layout);
        initViews();
    }

    @SuppressLint({"CheckResult", "ClickableViewAccessibility"})
    protected void initViews() {
        backBtn = findViewById(R.id.title_back_btn);
        selectOrgTxt = findViewById(R.id.select_organization_txt);
        // Loaded before any click handler can run, because the signup branch of the confirm
        // handler writes to these preferences.
        sharedPreferences = getSharedPreferences("simple_data", MODE_PRIVATE);
        Intent data = getIntent();
        if (data != null) {
            purpose = data.getStringExtra("purpose");
        }

        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardOpen() {

            }

            @Override
            public void softKeyboardClose() {
                tvJctHint.setVisibility(View.GONE);
            }
        });
        tvJctHint = findViewById(R.id.tv_jct_hint);


        departmentEdit = findViewById(R.id.department_txt);
        // Returning false leaves the touch unconsumed, so the EditText still takes focus and
        // places its cursor; the listener only records which field was touched (1 here, 2 for
        // duty) and hides the hint.
        departmentEdit.setOnTouchListener((v, event) -> {
            focusedField = 1;
            hideHint();
            return false;
        });
        // All three callbacks hide the hint, so any change, including the setText calls made
        // further down in this method, clears it.
        departmentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hideHint();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hideHint();
            }

            @Override
            public void afterTextChanged(Editable s) {
                hideHint();
            }
        });

        dutyEdit = findViewById(R.id.duty_txt);
        dutyEdit.setOnTouchListener((view, motionEvent) -> {
            focusedField = 2;
            hideHint();
            return false;
        });
        dutyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hideHint();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hideHint();
            }

            @Override
            public void afterTextChanged(Editable s) {
                hideHint();
            }
        });

        // Only for set_department are the organization and department prefilled from the loaded
        // user; orgId becomes the user's department id turned into text by string concatenation.
        if (!TextUtils.isEmpty(purpose) && "set_department".equals(purpose)) {
            User me = UserManager.getInstance().getUserMe();
            if (me != null) {
                orgName = me.getmOrgName();
                department = me.getmGroup();
                orgId = me.getmDepartment() + "";
                selectOrgTxt.setText(orgName);
                if (!TextUtils.isEmpty(department)) {
                    departmentEdit.setText(department);
                    departmentEdit.setSelection(department.length());
                }
            }
        } else {
            if (!TextUtils.isEmpty(orgName))
                selectOrgTxt.setText(orgName);
        }

        // Duty is filled in from the current user, when one is loaded, whatever the purpose.
        User userMe = UserManager.getInstance().getUserMe();
        if (userMe != null) {
            String save_duty = userMe.getDuty();
            dutyEdit.setText(save_duty);
        }

        // The picker is started without asking for a result; the chosen organization comes back as
        // an event to onEventMainThread instead.
        selectOrgTxt.setOnClickListener(view -> {
            Intent intent = new Intent(OrganizationEditActivity.this, OrganizationSelectActivity.class);
            startActivity(intent);
        });

        if (!TextUtils.isEmpty(department)) {
            departmentEdit.setText(department);
            departmentEdit.setSelection(department.length());
        }
        confirmBtn = findViewById(R.id.input_cfm_btn);
        // Back from the title bar reports RESULT_CANCELED with an empty intent, the same as the
        // system back key in onBackPressed.
        backBtn.setOnClickListener(view -> {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        });

        // throttleFirst lets the first click through and drops the rest for one second: taps at 0
        // ms and 600 ms confirm once, and a further tap at 1200 ms confirms again.
        RxView.clicks(confirmBtn).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(o -> {
            String orgTxt = selectOrgTxt.getText().toString();
            String depTxt = departmentEdit.getText().toString().trim();
            String dutyTxt = dutyEdit.getText().toString().trim();
            // Both texts are trimmed before the 48-character limit is checked. A 50-character
            // department shows the size message formatted with 50 and saves nothing, while exactly
            // 48 characters pass.
            if (!TextUtils.isEmpty(depTxt) && depTxt.length() > 48) {
                showToast(String.format(getString(R.string.org_txt_size_nothing), depTxt.length()));
                return;
            }
            if (!TextUtils.isEmpty(dutyTxt) && dutyTxt.length() > 48) {
                showToast(String.format(getString(R.string.duty_txt_size_nothing), dutyTxt.length()));
                return;
            }
            // Only these two purposes save anything; with any other purpose, a confirm that passes
            // the length checks does nothing.
            if ("select_department_for_signup".equals(purpose)) {
                // Each put uses its own editor and apply call and stores the organization name,
                // its id and the department; the duty is not written to preferences.
                sharedPreferences.edit().putString("simple_data_app_org_key", orgTxt).apply();
                sharedPreferences.edit().putString("simple_data_app_org_id_key", orgId).apply();
                sharedPreferences.edit().putString("simple_data_department_key", depTxt).apply();
                sendOrgResult(orgTxt, depTxt, dutyTxt);
            } else if ("set_department".equals(purpose)) {
                // With no organization id there is nothing to send, so the screen closes as
                // cancelled; past this point orgId must hold a number for parseLong.
                if (StringUtils2.isEmptyString(orgId)) {
                    Intent resultIntent = new Intent();
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                // user property keys: department id, group, duty
                Map<Integer, Object> infoMap = new HashMap<>();
                infoMap.put(20, Long.parseLong(orgId));
                infoMap.put(21, depTxt);
                infoMap.put(22, dutyTxt);
                // The progress dialog stays up until onComplete or onError dismisses it; onDestroy
                // also dismisses it.
                getIBaseActivity().showPGDialog(getString(R.string.updating_org_info));
                // The update runs on the io scheduler, and its callbacks run on the main thread
                // because they touch views and dialogs.
                UserManager.getInstance().updateUserPublicInfoWithRX(infoMap).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.UserPublicSetResponse>() {
                    @Override
                    public void onNext(Akeychat.UserPublicSetResponse userPublicSetResponse) {
                        // Only a non-null response publishes the edited values and closes the
                        // screen; a null one leaves the form open.
                        if (userPublicSetResponse != null) {
                            sendOrgResult(orgTxt, depTxt, dutyTxt);
                        }
                    }

                    @Override
                    public void onError(Throwable
                                                e) {
                        if (e != null)
                            e.printStackTrace();
                        // IQException goes to the shared handler, and AKStrException shows its
                        // description as a toast; any other error is only printed and logged.
                        if (e instanceof IQException)
                            AkeyChatUtils.handleIQException((IQException) e);
                        else if (e instanceof AKStrException)
                            getIBaseActivity().showToast(((AKStrException) e).des);
                        AppLogger.w("OrganizationEditActivity", "update org info failed");
                        getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onComplete() {
                        getIBaseActivity().dismissPGDialog();
                    }
                });
            }

        });
        // Lets onEventMainThread receive the organization chosen in OrganizationSelectActivity;
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);

        // The organization picker is made visible only when the server returns at least one
        // department; an empty list or an error leaves the visibility set by the layout.
        OrganizationManager.getInstance().queryOrganizationFromServer().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<ArrayList<Department>>() {
            @Override
            public void onNext(ArrayList<Department> departments) {
                if (departments != null && departments.size() > 0) {
                    selectOrgTxt.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void hideHint() {
        tvJctHint.setVisibility(View.GONE);
    }

    /**
     * Wraps the organization name, orgId and department in a Department and sends it with the duty
     * as status typeTwo, which this activity's own onEventMainThread rejects because it accepts
     * only typeOne. It then closes the screen.
     */
    private void sendOrgResult(String orgTxt, String depTxt, String dutyTxt) {
        Department department = new Department();
        department.departmentName = orgTxt;
        department.departmentId = orgId;
        department.groupName = depTxt;
        MessageTypeEvent event = new MessageTypeEvent(department, dutyTxt);
        event.status = MessageTypeEvent.typeTwo;
        EventBusUtils.sendEvent(event);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on every resume and unregistering on every pause keeps the pair balanced;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter oFilter = new IntentFilter();
        oFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        registerReceiver(actionReceiver, oFilter);
        updateTitleBackground();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(actionReceiver);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if (Constants.AUKEY_STATUS_UPDATE.equals(broadcastAction))
                updateTitleBackground();
        }
    };

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }

    /**
     * Picks the secure or non-secure title colours from AKeyManager.isSecurity(); runs on each
     * resume and whenever an AUKEY_STATUS_UPDATE broadcast arrives.
     */
    private void updateTitleBackground() {
        View titleLayout = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Accepts only typeOne events that carry a Department, as sent by
     * OrganizationSelectActivity.handleOrgChoose. The chosen id replaces orgId, and the department
     * field is overwritten with that entry's group name.
     */
    public void onEventMainThread(MessageTypeEvent event) {
        if (event.info == null) {
            AppLogger.w("OrganizationEditActivity", "illegal org bean");
            return;
        }
        if (event.status != MessageTypeEvent.typeOne) {
            AppLogger.w("OrganizationEditActivity", "not my event");
            return;
        }
        orgId = event.info.departmentId;
        selectOrgTxt.setText(event.info.getmDepartmentDisplayName());
        departmentEdit.setText(event.info.groupName);
    }

    private SharedPreferences sharedPreferences;
    private String purpose;
    private String orgName;
    private String department;
    private String orgId;
    int focusedField = 0;
}
