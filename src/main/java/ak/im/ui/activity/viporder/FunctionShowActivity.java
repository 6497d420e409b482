/*
 * Shows the details of one VIP feature passed in as the serializable "function" extra: a title,
 * name, image, a note comparing ordinary and VIP allowances, and an introduction. Users who are
 * not VIP also get a button that opens BuyVipActivity to activate a membership. All setup runs
 * inside a try/catch in onCreate, so any exception during initViews, such as a missing extra, is
 * logged and the screen finishes. The name and introduction text are looked up by the function's
 * id, and only ids 0 to 7 have text.
 */
package ak.im.ui.activity.viporder;

import app.R;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.VipModelManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.SwipeBackActivity;
import app.chat.utils.AppLogger;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import app.chat.utils.AkeyChatUtils;

public class FunctionShowActivity extends SwipeBackActivity {
    private TextView titleView = null;
    private TextView nameView = null;
    private ImageView functionImage = null;
    private TextView privilegeNoteView = null;
    private TextView introduceView = null;
    private VipModelManager.Functions function;

    private Button openVipButton = null;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception thrown in initViews lands in this catch, which logs it and finishes
        // instead of showing a half-built screen.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_function_show);
            initViews();
        } catch (Exception e) {
            AppLogger.warn("FunctionShowActivity", "FunctionShowActivity onCreate");
            e.printStackTrace();
            finish();
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, function is null and the getId call below throws, which
            // ends the screen through the catch in onCreate.
            function = (VipModelManager.Functions) intent.getSerializableExtra("function");
            AppLogger.info("FunctionShowActivity", "function option:" + function.getId());
        }

        titleView = (TextView) findViewById(R.id.title_back_tv);
        titleView.setText(function.getName());
        titleView.setOnClickListener(v -> {
            finish();
        });

        nameView = (TextView) findViewById(R.id.function_name);
        nameView.setText(getFunctionName(function.getId()));

        functionImage = (ImageView) findViewById(R.id.function_img);
        functionImage.setImageResource(function.getImageid());

        privilegeNoteView = (TextView) findViewById(R.id.privilege_note);
        // The note is filled with the ordinary and VIP values, then the first and last
        // parenthesised parts are coloured red. For example, "Ordinary (5), VIP (50)" colours
        // "(5)" and "(50)". With only one pair, both spans cover that same pair.
        String noteText = String.format(getString(R.string.privilege_note_txt), function.getOrdinary(), function.getVip());
        SpannableStringBuilder style = new SpannableStringBuilder(noteText);
        ForegroundColorSpan ordinarySpan = new ForegroundColorSpan(context.getResources().getColor(R.color.red));
        ForegroundColorSpan vipSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.red));
        // The end index adds 1 so the closing parenthesis is included in the coloured range. A
        // note with no parenthesis makes indexOf return -1, setSpan then throws, and onCreate's
        // catch finishes the screen.
        style.setSpan(ordinarySpan, noteText.indexOf("("), noteText.indexOf(")") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(vipSpan, noteText.lastIndexOf("("), noteText.lastIndexOf(")") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        privilegeNoteView.setText(style);

        introduceView = (TextView) findViewById(R.id.function_introduce);
        introduceView.setText(getFunctionIntroduce(function.getId()));

        openVipButton = (Button) findViewById(R.id.open_to_be_vip_btn);
        user = UserManager.getInstance().getUserMe();
        // VIP users already have the feature, so the button is hidden and has no click action.
        if (Akeychat.MemberLevel.VIP == user.getmMemberLevel()) {
            openVipButton.setVisibility(View.GONE);
        } else {
            openVipButton.setVisibility(View.VISIBLE);
            openVipButton.setOnClickListener(v -> {
                // Uses the same purpose string BuyVipActivity checks for activation, and finishes
                // this screen so it is not kept behind the purchase.
                AkeyChatUtils.startBuyVipActivity(this, "activate_vip_member");
                finish();
            });
        }
    }

    /**
     * Returns null for any id outside 0 to 7; TextView.setText shows null as empty text.
     */
    private String getFunctionName(int id) {
        switch (id) {
            case 0:
                return getString(R.string.func_show_name_0);
            case 1:
                return getString(R.string.func_show_name_1);
            case 2:
                return getString(R.string.func_show_name_2);
            case 3:
                return getString(R.string.func_show_name_3);
            case 4:
                return getString(R.string.func_show_name_4);
            case 5:
                return getString(R.string.func_show_name_5);
            case 6:
                return getString(R.string.func_show_name_6);
            case 7:
                return getString(R.string.func_show_name_7);
            default:
                return null;
        }
    }

    /**
     * Same id mapping as getFunctionName, over the introduction strings; ids outside 0 to 7 give
     * null.
     */
    private String getFunctionIntroduce(int id) {
        switch (id) {
            case 0:
                return getString(R.string.function_introduce_0);
            case 1:
                return getString(R.string.function_introduce_1);
            case 2:
                return getString(R.string.function_introduce_2);
            case 3:
                return getString(R.string.function_introduce_3);
            case 4:
                return getString(R.string.function_introduce_4);
            case 5:
                return getString(R.string.function_introduce_5);
            case 6:
                return getString(R.string.function_introduce_6);
            case 7:
                return getString(R.string.function_introduce_7);
            default:
                return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so the title bar follows the current security mode.
        updateTitleBarStyle();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Same colour choice as the other VIP screens: the secure or non-secure head colour and title
     * selector, based on AKeyManager.isSecurity().
     */
    private void updateTitleBarStyle() {
        View head = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

}
