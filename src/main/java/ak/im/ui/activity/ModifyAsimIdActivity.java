/*
 * Lets the user change their own ID string, or a group's, after input filtering, a length check
 * and a confirmation dialog. The intent extras choose the target: type 0 uses the signed-in user's
 * JID and type 1 a group key. The user path runs PublicInfoUpdateTask and returns the new ID
 * through its callback. The group path posts a TitledText on EventBus, which onEventAsync handles
 * on a background thread; it posts an AsimIdResultEvent back to onEventMainThread, which ends the
 * screen. EventBus registration lasts from initViews to onDestroy, and the title colours follow
 * the security mode, refreshed on resume and on a status broadcast.
 */
package ak.im.ui.activity;

import ak.event.AsimIdResultEvent;
import ak.event.TitledText;
import ak.handler.SendResultCallback;
import app.Constants;
import app.R;
import app.im.module.Group;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.PublicInfoUpdateTask;
import app.chat.utils.EditTextUtils;
import app.chat.utils.StringUtils2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

public class ModifyAsimIdActivity extends SwipeBackActivity {
    private static String TAG = "ModifyAsimIdActivity";
    private TextView titleBackButton = null;
    private TextView asimIdTitleView = null;
    private EditText asimIdEditText = null;
    private Button confirmButton = null;
    /**
     * Set when confirm passes validation; the group result handler reads it back for the result
     * intent, so it must hold the value before the TitledText is posted.
     */
    private String newAsimId = null;
    private String targetId = null;//update ak_id target's ID
    /**
     * Any value other than 0 or 1 leaves targetId null.
     */
    private int idType = 0;//update ak_id target type 0, owner user 1: group

    /**
     * Repaints the title bar when the key status broadcast arrives; it only hears broadcasts
     * between registration in onResume and unregistration in onStop.
     */
    private BroadcastReceiver modeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.AUKEY_STATUS_UPDATE.equals(action)) {
                applyTitleStyle();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, so it is called ahead of
        // super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_asimid_layout);
        initViews();
    }

    /**
     * 初始化界面的所有组件
     */
    private void initViews() {
        // The same activity both posts and receives the group events, so it must be registered
        // before the confirm path can post a TitledText.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        // With no intent, idType stays 0 and the user's own JID becomes the target.
        if (null != intent)
            idType = intent.getIntExtra("set_akey_id_type_key", 0);
        if (idType == 0) {
            targetId = UserManager.getInstance().getUserMe().getJID();
        } else if (idType == 1) {
            targetId = intent.getStringExtra("set_akey_id_group_key");
        }
        titleBackButton = (TextView) findViewById(R.id.title_back_me_btn);
        if (idType == 1)
            titleBackButton.setText(getString(R.string.groupchat));
        asimIdTitleView = (TextView) findViewById(R.id.title_asim_id_text);
        asimIdEditText = (EditText) findViewById(R.id.modify_asim_id_txt);
        confirmButton = (Button) findViewById(R.id.modify_asim_cfm_btn);
        // Leaves with RESULT_CANCELED and an empty intent, matching onBackPressed.
        titleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusedView = getCurrentFocus();
                // The keyboard is hidden before any check, so it closes even when validation stops
                // the click.
                if (focusedView != null) hideKeyboard(focusedView.getWindowToken());
                // EditTextUtils.isEmpty gets the field and its label string; the click ends here
                // when it reports the field empty.
                if (EditTextUtils.isEmpty(asimIdEditText,getResources().getString(R.string.asimid))) return;
                newAsimId = asimIdEditText.getText().toString();
                // Bounds are inclusive: a 3-character ID is rejected with a toast, while 4 to 20
                // characters go on to the dialog.
                if (!isValidLength(newAsimId)) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getResources().getString(R.string.set_asimId_tips));
                builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //show progress
                        if (idType == 1) {
                            //show group aim id setting progress
                            getIBaseActivity().showPGDialog(getString(R.string.setting_akey_id));
                            // Posted from the main thread; EventBus runs onEventAsync on a
                            // background thread, so the server call does not block the UI while
                            // the progress dialog shows.
                            EventBus.getDefault().post(new TitledText(targetId, newAsimId));
                        } else {
                            //owner setting
                            modifyAsimId(newAsimId);
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        (dialog, which) -> dialog.dismiss());
                builder.create().show();
            }
        });
        asimIdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Drops characters not in allowedChars. setText fires this watcher again, but the
                // second pass finds nothing to remove, so it does not loop. The cursor moves to
                // the end because setText resets it.
                String inputString = asimIdEditText.getText().toString();
                String after = StringUtils2.stringFilter(inputString.toString(), StringUtils2.allowedChars);
                if (!inputString.equals(after)) {
                    asimIdEditText.setText(after);
                    asimIdEditText.setSelection(after.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    private boolean isValidLength(String content) {
        // Only the length is checked here; the characters are already limited by the text watcher.
        if (content.length() < 4 || content.length() > 20) {
            showToast(getResources().getString(R.string.modify_asim_id_invaild));
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        registerReceiver(modeChangeReceiver, filter);
        // Repaints on every resume, which catches mode changes made while the receiver was
        // unregistered.
        applyTitleStyle();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(modeChangeReceiver);
    }

    private void applyTitleStyle() {
        View mainView = findViewById(R.id.main_head_modify);
        // Calling equals on the constant means a null mode falls to the unsecured style, as does
        // any other value.
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            mainView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
            asimIdTitleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
            asimIdTitleView.setBackgroundResource(R.drawable.unsec_title_unpress);
        }
    }

    /**
     * Updates the current user's AsimID
     *
     * @param newAsimId new AsimID
     */
    private void modifyAsimId(final String newAsimId) {
        // The task gets the target ID, the new ID and a callback; the screen stays open until the
        // callback's dialog closes it.
        new PublicInfoUpdateTask(targetId, newAsimId, context, new SendResultCallback() {
            @Override
            public void success() {
                // Both buttons return RESULT_OK with "modify_asim_id"; only the confirm button
                // also sets "share_asim_id" to true.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getResources().getString(R.string.asimid_modify_success_and_send));
                builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra("modify_asim_id", newAsimId);
                        intent.putExtra("share_asim_id", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //if modify successful finish current modify asimId activity
                        Intent intent = new Intent();
                        intent.putExtra("modify_asim_id", newAsimId);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                builder.create().show();
            }

            @Override
            public void fail(int errorCode) {
                // Code 0 and any code other than 400 or 500 show nothing; those two each show
                // their own toast. The screen stays open either way, so the user can edit and
                // confirm again.
                if (0 != errorCode) {
                    if (400 == errorCode)
                        Toast.makeText(context, getResources().getString(R.string.asimId_used), Toast.LENGTH_SHORT).show();
                    if (500 == errorCode) {
                        Toast.makeText(context, context.getResources().getString(R.string.search_asimid_exist), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).execute();
    }

    /**
     * Sets the group aim id in the background
     *
     * @param titledText event holding the group name and the aim id
     */
    public void onEventAsync(TitledText titledText) {
        // The title carries the group's simple name for the lookup, and the content carries the
        // new ID for the "akeyid" field.
        String gid = titledText.title;
        Group group = GroupManager.getInstance().getGroupBySimpleName(gid);
        String result = GroupManager.getInstance().updateGroupInfoToServer(group,
                new String[]{"akeyid"}, new String[]{titledText.content});
        // The server's result string goes back together with the ID and group name;
        // onEventMainThread receives it on the main thread.
        EventBus.getDefault().post(new AsimIdResultEvent(result, titledText.content, titledText.title));
    }

    /**
     * Group aim id setting result
     *
     * @param asimIdResultEvent result of the group aim id update
     */
    public void onEventMainThread(AsimIdResultEvent asimIdResultEvent) {
        String result = asimIdResultEvent.result;
        // On "success" the screen returns RESULT_OK with the new ID and finishes, and onDestroy
        // dismisses the progress dialog.
        // Other results dismiss it here and appear as a toast only when longer than four
        // characters, so null or short results show nothing.
        if ("success".equals(result)) {
            Intent intent = new Intent();
            // Uses the field rather than the event's content; both hold the same text because the
            // field was set before the event was posted.
            intent.putExtra("modify_asim_id", newAsimId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            getIBaseActivity().dismissPGDialog();
            if (result != null && result.length() > 4)
                showToast(asimIdResultEvent.result);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here covers the success path, which finishes without dismissing, and any
        // other way the screen closes while an update is pending.
        getIBaseActivity().dismissPGDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void hideKeyboard(IBinder windowToken) {
        // A null token, as when the focused view is not attached, makes this a no-op.
        if (windowToken != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
