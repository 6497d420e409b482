/*
 * An editing screen that shows one input panel chosen by the integer "mod_type" extra, fills it
 * from the launching intent, and hands the edited value back to the caller through setResult
 * before finishing. onCreate inflates the layout and calls initViews, which looks up the views,
 * wires the gender radio group and every confirm button, and then calls applyMode. applyMode must
 * run after the lookups because it writes into those views. Confirm handlers check their input
 * where a rule applies, put the value under the same extra key it arrived in, and reply RESULT_OK;
 * the title back button replies RESULT_CANCELED. While the screen is resumed, a receiver for the
 * status-update broadcast recolours the title bar.
 */
package ak.im.ui.activity;

import app.Constants;
import app.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.EditTextUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

public class UserInfoModActivity extends SwipeBackActivity {
    /**
     * Read from the "mod_type" extra in applyMode and read again by checkGroupAlias. 0 edits the
     * "remark" extra, 6 "group_name", 7 "group_description", 8 "nicknameremark", 25 "group_alias",
     * and any other value edits "nickname" together with "gender".
     */
    private int modType = 0;
    private LinearLayout nickLayout = null;
    private LinearLayout remarkLayout = null;
    private LinearLayout groupNickLayout = null;
    private LinearLayout groupDescripLayout = null;
    private LinearLayout nicknameRemarkLayout = null;
    private LinearLayout modInfoLayout = null;
    private EditText modInfoInput = null;
    private TextView titleBackBtn = null;
    private EditText nicknameInput = null;
    private EditText remarkInput = null;
    private EditText groupNicknameInput = null;
    private EditText groupDescripInput = null;
    private EditText nicknameRemarkInput = null;
    private RadioGroup genderRadioGroup = null;
    private RadioButton maleRadio = null;
    private RadioButton femaleRadio = null;
    /**
     * Holds the string form of Akeychat.Sex.Male or Female, set only by the radio group listener,
     * and is returned with the nickname. It stays empty until a radio button becomes checked.
     */
    private String gender = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_modify);
        initViews();
    }

    protected void initViews() {
        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        nickLayout = (LinearLayout) findViewById(R.id.mod_nick_layout);
        remarkLayout = (LinearLayout) findViewById(R.id.mod_remark_layout);
        groupNickLayout = (LinearLayout) findViewById(R.id.mod_group_nick_layout);
        groupDescripLayout = (LinearLayout) findViewById(R.id.mod_group_descrp_layout);
        nicknameRemarkLayout = (LinearLayout) findViewById(R.id.mod_nicknameremark_layout);
        modInfoLayout = (LinearLayout) findViewById(R.id.mod_info_layout);
        Button remarkCfmButton = (Button) findViewById(R.id.remark_cfm_btn);
        Button nickNameCfmButton = (Button) findViewById(R.id.nickname_cfm_btn);
        Button groupNickCfmButton = (Button) findViewById(R.id.group_nickname_cfm_btn);
        Button groupDescripCfmBtn = (Button)findViewById(R.id.group_descrip_cfm_btn);
        Button nicknameRemarkCfmButton = (Button) findViewById(R.id.nicknameremark_cfm_btn);
        Button modInfoCfmBtn = (Button) findViewById(R.id.mod_cfm_btn);
         nicknameInput = (EditText) findViewById(R.id.nickname_input);
         remarkInput = (EditText) findViewById(R.id.remark_input);
         groupNicknameInput = (EditText) findViewById(R.id.group_nickname_input);
         groupDescripInput = (EditText) findViewById(R.id.group_descrip_input);
         nicknameRemarkInput = (EditText) findViewById(R.id.nicknameremark_input);
         modInfoInput = (EditText) findViewById(R.id.mod_info_input);


        genderRadioGroup = (RadioGroup) findViewById(R.id.gender_radio_grp);
        maleRadio  = (RadioButton) findViewById(R.id.gender_radio_male);
        femaleRadio  = (RadioButton) findViewById(R.id.gender_radio_female);

        // Registered before applyMode runs, so the check() call made in nickname mode also fires
        // this listener and fills gender from the incoming value.
        genderRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if(checkedId == maleRadio.getId()) {
                gender = Akeychat.Sex.Male.toString();
            }else if(checkedId == femaleRadio.getId()) {
                gender = Akeychat.Sex.Female.toString();
            }
        });

        // The remark is returned as typed, with no length or emptiness check, so an empty remark
        // is accepted.
        remarkCfmButton.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("remark", remarkInput.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        nicknameRemarkCfmButton.setOnClickListener(view -> {
            if(checkNicknameRemark()) {
                Intent intent = new Intent();
                intent.putExtra("nicknameremark", nicknameRemarkInput.getText().toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // The group name is only accepted while ConnectionManager reports isEffective(); otherwise
        // a server-unavailable toast is shown and the screen stays open.
        groupNickCfmButton.setOnClickListener(view -> {
            if (ConnectionManager.Companion.getInstance().isEffective()) {
                if (checkGroupNickname()) {
                    Intent intent = new Intent();
                    intent.putExtra("group_name", groupNicknameInput.getText().toString());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }else
                getIBaseActivity().showToast(R.string.message_server_unavailable);
        });

        groupDescripCfmBtn.setOnClickListener(view -> {
            String desc = groupDescripInput.getText().toString();
                if (desc.length() > 30) {//规定群描述最长为30个字
                    // The toast text ends with the current length, so a 31-character description
                    // shows the message followed by 31, and no result is set.
                    String msg = getString(R.string.group_desc_too_long) + desc.length();
                    showToast(msg);
                    return;
                }
            Intent intent = new Intent();
            intent.putExtra("group_description", desc);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        // The nickname is returned together with the current gender string in one result intent.
        nickNameCfmButton.setOnClickListener(view -> {
            if(checkNickname()) {
                Intent intent = new Intent();
                intent.putExtra("nickname", nicknameInput.getText().toString());
                intent.putExtra("gender", gender);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // checkGroupAlias sets the result and finishes by itself when the alias is valid, so its
        // return value is not needed here.
        modInfoCfmBtn.setOnClickListener(view -> {
           checkGroupAlias();
        });

        applyMode();
    }

    /**
     * Each branch fills its input from the matching extra, places the caret at the end, sets the
     * title text and back behaviour, and leaves only its own panel visible.
     */
    private void applyMode() {
        Intent intent = getIntent();

        modType = intent.getIntExtra("mod_type", 0);

        if (modType == 0) {
            //修改备注
            String remark = intent.getStringExtra("remark");
            remarkInput.setText(remark);
            // Requires the "remark" extra to be present, since its length is read. The caret goes
            // to the end of the text, capped at 300, so a 12-character remark puts it at 12.
            int length = Math.min(300, remark.length());
            remarkInput.setSelection(length, length);

            titleBackBtn.setText(getResources().getString(R.string.my_info_title_remark));
            titleBackBtn.setOnClickListener(view -> {
                Intent it = new Intent();
                setResult(Activity.RESULT_CANCELED, it);
                finish();
            });

            remarkLayout.setVisibility(View.VISIBLE);
            nickLayout.setVisibility(View.GONE);
            groupNickLayout.setVisibility(View.GONE);
            groupDescripLayout.setVisibility(View.GONE);
            nicknameRemarkLayout.setVisibility(View.GONE);
        }else if (modType == 8) {

            String nickRemark = intent.getStringExtra("nicknameremark");

            nicknameRemarkInput.setText(nickRemark);
            // Like the other modes apart from 7 and 25, this branch reads the length of the extra
            // without a null check, so the caller must supply it.
            nicknameRemarkInput.setSelection(nickRemark.length(), nickRemark.length());
            titleBackBtn.setText(getResources().getString(R.string.remark));
            titleBackBtn.setOnClickListener(view -> {
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            });

            remarkLayout.setVisibility(View.GONE);
            nickLayout.setVisibility(View.GONE);
            groupNickLayout.setVisibility(View.GONE);
            groupDescripLayout.setVisibility(View.GONE);
            nicknameRemarkLayout.setVisibility(View.VISIBLE);

        }else if (modType == 6) {

            //修改群名片
            String groupNickName = intent.getStringExtra("group_name");

            groupNicknameInput.setText(groupNickName);
            groupNicknameInput.setSelection(groupNickName.length(), groupNickName.length());
            titleBackBtn.setText(getResources().getString(R.string.group_nick));
            // Back in this mode still returns the current text under "group_name", but marked
            // RESULT_CANCELED.
            titleBackBtn.setOnClickListener(view -> {
                Intent it = new Intent();
                it.putExtra("group_name", groupNicknameInput.getText().toString());
                setResult(Activity.RESULT_CANCELED, it);
                finish();
            });

            remarkLayout.setVisibility(View.GONE);
            nickLayout.setVisibility(View.GONE);
            groupNickLayout.setVisibility(View.VISIBLE);
            groupDescripLayout.setVisibility(View.GONE);
            nicknameRemarkLayout.setVisibility(View.GONE);

        }else if (modType == 7) {

            //修改群提示 群描述
            String groupDescrip = intent.getStringExtra("group_description");

            groupDescripInput.setText(groupDescrip);
            groupDescripInput.setMaxLines(8);
            // This mode tolerates a missing description: setText receives null and the caret move
            // is skipped.
            if(groupDescrip!=null)
              groupDescripInput.setSelection(groupDescrip.length(), groupDescrip.length());
            titleBackBtn.setText(getResources().getString(R.string.group_description));
            titleBackBtn.setOnClickListener(view -> {
                Intent it = new Intent();
                it.putExtra("group_description", groupDescripInput.getText().toString());
                setResult(Activity.RESULT_CANCELED, it);
                finish();
            });

            remarkLayout.setVisibility(View.GONE);
            nickLayout.setVisibility(View.GONE);
            groupNickLayout.setVisibility(View.GONE);
            groupDescripLayout.setVisibility(View.VISIBLE);
            nicknameRemarkLayout.setVisibility(View.GONE);

        }else if (modType == 25) {


            String groupAlias = intent.getStringExtra("group_alias");
            // Mode 25 uses the generic panel whose confirm button runs checkGroupAlias; the hint
            // is set whether or not an alias was passed.
            modInfoInput.setHint(getString(R.string.input_group_alias_hint));
            if (groupAlias != null) {
                modInfoInput.setText(groupAlias);
                modInfoInput.setSelection(groupAlias.length(), groupAlias.length());
            }
            titleBackBtn.setText(getString(R.string.set_group_nickname));
            titleBackBtn.setOnClickListener(view -> {
                Intent it = new Intent();
                setResult(Activity.RESULT_CANCELED, it);
                finish();
            });

            modInfoLayout.setVisibility(View.VISIBLE);
            groupDescripInput.setVisibility(View.GONE);
            remarkLayout.setVisibility(View.GONE);
            nickLayout.setVisibility(View.GONE);
            groupNickLayout.setVisibility(View.GONE);
            groupDescripLayout.setVisibility(View.GONE);
            nicknameRemarkLayout.setVisibility(View.GONE);
        }else {
            //修改昵称
            String nickName = intent.getStringExtra("nickname");
            // g must be non-null. Only the exact string "Female" selects the female button; any
            // other value, such as "Male" or "", selects male.
            String g = intent.getStringExtra("gender");

            titleBackBtn.setText(getResources().getString(R.string.my_info_title_nick));
            // Back returns the current nickname and gender as well, marked RESULT_CANCELED.
            titleBackBtn.setOnClickListener(view -> {
                Intent it = new Intent();
                it.putExtra("nickname", nicknameInput.getText().toString());
                it.putExtra("gender", gender);
                setResult(Activity.RESULT_CANCELED, it);
                finish();
            });

            nicknameInput.setText(nickName);
            nicknameInput.setSelection(nickName.length(), nickName.length());
            if(g.equals("Female"))//选择了女士
                genderRadioGroup.check(femaleRadio.getId());
            else
                genderRadioGroup.check(maleRadio.getId());
            remarkLayout.setVisibility(View.GONE);
            nickLayout.setVisibility(View.VISIBLE);
            groupNickLayout.setVisibility(View.GONE);
            groupDescripLayout.setVisibility(View.GONE);
            nicknameRemarkLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Passes when EditTextUtils.isEmpty reports the input as non-empty and the text has at most 15
     * characters. A 16-character nickname shows nickname_invalid and returns false, so the screen
     * stays open.
     */
    private boolean checkNickname() {
        boolean ret = !EditTextUtils.isEmpty(nicknameInput, getResources().getString(R.string.nickname));
        if(ret) {
            if(nicknameInput.getText().toString().length() > 15) {
                showToast(getResources().getString(R.string.nickname_invalid));
                return false;
            }
        }

        return ret;
    }

    /**
     * Acts only in mode 25 and otherwise returns true without doing anything. The length is
     * checked before trimming, so "  abc  " (7 characters) passes and returns "abc", while 16
     * characters that include spaces are rejected with group_alias_limit_hint.
     */
    private boolean checkGroupAlias() {
        boolean ret = true;
        String alias = modInfoInput.getText().toString();
        if (modType == 25) {
            int length = alias.length();
            if (length > 15) {
                showToast(getString(R.string.group_alias_limit_hint));
                ret = false;
            } else {
                Intent it = new Intent();
                it.putExtra("group_alias", alias.trim());
                setResult(Activity.RESULT_OK, it);
                finish();
            }
        }
        return ret;
    }

    /**
     * An empty nickname remark is accepted; only more than 15 characters is rejected.
     */
    private boolean checkNicknameRemark() {
        boolean ret = true;
        if(nicknameRemarkInput.getText().toString().length() > 15) {
            showToast(getResources().getString(R.string.remarknickname_invalid));
            ret = false;
        }

        return ret;
    }

    /**
     * Same rule as checkNickname, applied to the group name input: it must be non-empty per
     * EditTextUtils.isEmpty and at most 15 characters.
     */
    private boolean checkGroupNickname() {
        boolean ret = !EditTextUtils.isEmpty(groupNicknameInput, getResources().getString(R.string.group_nick));
        if(ret) {
            if(groupNicknameInput.getText().toString().length() > 15) {
                showToast(getResources().getString(R.string.group_nick_invalid));
                return false;
            }
        }

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so it is only active while
        // the screen is in the foreground. updateTheme is also called directly to pick up any
        // status change made while the screen was paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        registerReceiver(receiver, filter);
        updateTheme();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.AUKEY_STATUS_UPDATE.equals(action)) {
                updateTheme();
            }
        }
    };

    /**
     * The secure colours and selector are used when AKeyManager's getSecMode() equals
     * "running_switch_on"; any other value, null included, gives the non-secure look.
     */
    private void updateTheme() {
        View view = findViewById(R.id.main_head);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            view.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);

        } else {
            view.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getIBaseActivity().closeInput();
    }

}
