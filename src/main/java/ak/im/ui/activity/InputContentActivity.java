/*
 * Shows one text box whose title, hint, prefill and confirm action depend on the "purpose" extra.
 * For "input_enterprise_ip" the box is prefilled from OrganizationManager; confirm stores the text
 * in the "enterprise_config" preferences and posts a MentionEvent, without setting a result. For
 * "input_remark" the box is prefilled from "input_content_key"; confirm returns the text under
 * that same key with RESULT_OK and rejects anything over 100 characters. The title view and the
 * back key both return RESULT_CANCELED.
 */
package ak.im.ui.activity;

import ak.event.MentionEvent;
import app.R;
import ak.im.listener.SoftKeyboardListener;
import app.im.sdk.manager.OrganizationManager;
import app.chat.utils.EventBusUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class InputContentActivity extends SwipeBackActivity {
    /**
     * Stays null when there is no intent or no extra; then neither branch matches, and confirm
     * does nothing.
     */
    private String purpose;

    //利用SharedPreferences存储输入的IP或域名
    private SharedPreferences configPrefs;

    private TextView titleText = null;
    private Button confirmButton = null;
    private EditText inputEdit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_content_layout);
        setupViews();
    }

    protected void setupViews() {
        Intent intent = getIntent();
        if (intent != null) {
            purpose = intent.getStringExtra("purpose");
        }
        // Opened for every purpose but written only in the enterprise-address branch.
        configPrefs = getSharedPreferences("enterprise_config", MODE_PRIVATE);

        titleText = (TextView) findViewById(R.id.title_back_btn);
        inputEdit = (EditText) findViewById(R.id.input_txt);
        confirmButton = (Button) findViewById(R.id.input_cfm_btn);

        // The title text view also acts as the back control.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                getIBaseActivity().closeInput();
                InputContentActivity.this.finish();
            }
        });

        if ("input_enterprise_ip".equals(purpose)) {
            titleText.setText(getString(R.string.set_enterprise_ip));
            inputEdit.setHint(getString(R.string.input_enterprise_ip_hint));
            String enterpriserInfo = OrganizationManager.getLocalEnterpriseIPAddress();
            if (!TextUtils.isEmpty(enterpriserInfo)) {
                inputEdit.setText(enterpriserInfo);
                inputEdit.setSelection(enterpriserInfo.length());
            }
        } else if ("input_remark".equals(purpose)) { // 提示用户输入备注信息
            titleText.setText(getString(R.string.apply_info_query));
            String remark = getIntent().getStringExtra("input_content_key");
            if (!TextUtils.isEmpty(remark)) {
                inputEdit.setText(remark);
                inputEdit.setSelection(remark.length());
            }
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("input_enterprise_ip".equals(purpose)) {
                    String enterpriserAddressNow = inputEdit.getText().toString();
                    // commit writes synchronously before the event is posted, so a receiver that
                    // reads the preference sees the new value. Empty text is saved as well.
                    configPrefs.edit().putString("enterpriser_info_key", enterpriserAddressNow).commit();
                    EventBusUtils.sendEvent(new MentionEvent(enterpriserAddressNow));
                    InputContentActivity.this.finish();
                } else if ("input_remark".equals(purpose)) { // 输入了备注过后,过来的处理过程
                    String remark = inputEdit.getText().toString();
                    // Empty remarks pass and are returned as an empty string. For a 101-character
                    // remark, the toast shows 101 and the screen stays open.
                    if (!TextUtils.isEmpty(remark)) {
                        int size = remark.length();
                        if (size > 100) {
                            InputContentActivity.this.showToast(String.format(InputContentActivity.this.getString(R.string.apply_info_remark_overflow_hint), size));
                            return;
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("input_content_key", remark);
                    setResult(RESULT_OK, intent);
                    getIBaseActivity().closeInput();
                    InputContentActivity.this.finish();
                }
            }
        });

        // Caps the box at 5 lines while the keyboard is open and 10 while it is closed, so it fits
        // the remaining space.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardOpen() {
                inputEdit.setMaxLines(5);
            }

            @Override
            public void softKeyboardClose() {
                inputEdit.setMaxLines(10);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        getIBaseActivity().closeInput();
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }
}
