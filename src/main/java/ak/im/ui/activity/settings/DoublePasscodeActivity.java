/*
 * Second passcode entry screen. The user taps digits on a keypad whose labels come from
 * StringUtils2.randomArr, filling six boxes in order. The entry is submitted on the sixth digit or
 * from the confirm button, which is throttled to once per 2 seconds, and entries shorter than 4
 * characters are rejected. A match returns RESULT_OK with the passcode, a mismatch returns result
 * code 1, and back returns RESULT_CANCELED. A static counter keeps only one instance working, and
 * any extra instance finishes at once.
 */
package ak.im.ui.activity.settings;

import app.R;
import ak.im.ui.activity.OldActivity;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/**
 * 两次输入passcode的界面
 *
 */
public class DoublePasscodeActivity extends OldActivity implements View.OnClickListener
{

    /**
     * Element i is the label on button num i, and a tap enters the button's label, not a fixed
     * digit. The list must hold at least 10 entries.
     */
    private List<String> randomNumbers;

    /**
     * Shared by all instances. It is raised in onCreate and lowered in onDestroy, including for
     * instances that finish early.
     */
    private static int activityCount; //没有finish前的activity计数

    // 6个edittext控件
    private EditText[] passcodeEdits;
    // 当前输入EditText的index，初始为-1
    // 输入最后一个之后自动提交
    private int inputIndex = -1;

    // 6个EditText控件的ID
    private static int[] edittextIds = {
            R.id.edittext1, R.id.edittext2,
            R.id.edittext3, R.id.edittext4,
            R.id.edittext5, R.id.edittext6
    };

    /**
     * Only assigned in onCreate, where it is still null, so the hint always comes from the
     * please_input_passcode_double string.
     */
    private String passcodeHint = null;

    // 预期密码
    private String expectedPasscode = null;

    private Context activityContext = null;

    private Button num1Btn;
    private Button num2Btn;
    private Button num3Btn;
    private Button num4Btn;
    private Button num5Btn;
    private Button num6Btn;
    private Button num7Btn;
    private Button num8Btn;
    private Button num9Btn;
    private Button num0Btn;

    private Intent intent;

    private long lastConfirmTime;//上一次点击确认按钮的时间
    /**
     * Reads the expected passcode from the "passcode" extra. If that extra is absent, every entry
     * of at least 4 characters takes the mismatch path, because equals(null) is false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activityContext = this;
        intent = getIntent();
        randomNumbers = StringUtils2.randomArr();
        expectedPasscode = intent.getStringExtra("passcode");
        if (passcodeHint == null || "".equals(passcodeHint))
        {
            passcodeHint = getString(R.string.please_input_passcode_double);
        }

        setContentView(R.layout.passcode_input);

        // The counter is raised before the check, so a second live instance sees 2 and finishes.
        // Its onDestroy then returns the counter to 1, leaving the first instance counted.
        activityCount++;
        if (activityCount > 1)
        {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.text2)).setText(passcodeHint);

        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.backnum).setOnClickListener(this);
        // Sized to match the six ids in edittextIds. inputIndex points at the last filled box.
        passcodeEdits = new EditText[6];
        for (int i = 0; i < edittextIds.length; i++)
        {
            passcodeEdits[i] = (EditText) findViewById(edittextIds[i]);
        }

        num0Btn = (Button) findViewById(R.id.num0);
        num0Btn.setOnClickListener(this);

        num1Btn = (Button) findViewById(R.id.num1);
        num1Btn.setOnClickListener(this);

        num2Btn = (Button) findViewById(R.id.num2);
        num2Btn.setOnClickListener(this);

        num3Btn = (Button) findViewById(R.id.num3);
        num3Btn.setOnClickListener(this);

        num4Btn = (Button) findViewById(R.id.num4);
        num4Btn.setOnClickListener(this);

        num5Btn = (Button) findViewById(R.id.num5);
        num5Btn.setOnClickListener(this);

        num6Btn = (Button) findViewById(R.id.num6);
        num6Btn.setOnClickListener(this);

        num7Btn = (Button) findViewById(R.id.num7);
        num7Btn.setOnClickListener(this);

        num8Btn = (Button) findViewById(R.id.num8);
        num8Btn.setOnClickListener(this);

        num9Btn = (Button) findViewById(R.id.num9);
        num9Btn.setOnClickListener(this);

        // Runs after all ten buttons are bound, because each label is read from randomNumbers by
        // the button's index.
        showRandomNumbers();
    }

    private void showRandomNumbers()
    {
        num0Btn.setText(randomNumbers.get(0));
        num1Btn.setText(randomNumbers.get(1));
        num2Btn.setText(randomNumbers.get(2));
        num3Btn.setText(randomNumbers.get(3));
        num4Btn.setText(randomNumbers.get(4));
        num5Btn.setText(randomNumbers.get(5));
        num6Btn.setText(randomNumbers.get(6));
        num7Btn.setText(randomNumbers.get(7));
        num8Btn.setText(randomNumbers.get(8));
        num9Btn.setText(randomNumbers.get(9));
    }

    /**
     * Concatenates the non-empty boxes in order. For example, entering "1" and "2" gives "12",
     * which is under 4 characters, so a toast is shown and the screen stays open.
     */
    private void submitPasscode()
    {
        StringBuilder passcode = new StringBuilder();
        for (int i = 0; i < 6; i++)
        {
            if(!"".equals(passcodeEdits[i].getText().toString())){
                passcode.append(passcodeEdits[i].getText().toString());
            }
        }
        final String inputPasscode = passcode.toString();
        if (inputPasscode.length() < 4)
        {
            getIBaseActivity().showToast(getResources().getString(R.string.passcode_too_short));
            return;
        }
        if (!inputPasscode.equals(expectedPasscode))
        {
            // Result code 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
            // tell a mismatch apart from a cancel.
            setResult(1, new Intent());
            finish();
        }
        else
        {
            Intent intent = new Intent();

            intent.putExtra("passcode", inputPasscode);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * The ten digit branches differ only in which button's label they copy. Confirm and backnum
     * are handled separately.
     */
    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        if(viewId == R.id.confirm)
        {
            // 两秒内不重复提交
            if(System.currentTimeMillis() - lastConfirmTime > 2000)
            {
                // The time is recorded even when the submit is rejected as too short. A press at 0
                // ms submits, one at 1500 ms is ignored, and one at 2100 ms submits again.
                submitPasscode();
                lastConfirmTime = System.currentTimeMillis();
            }
            return;
        }
        if (viewId == R.id.num0)
        {
            // Stops input once all six boxes are filled.
            if(isInputFull())
            {
                return;
            }
            inputIndex++;
            if (inputIndex <= 5)
            {
                passcodeEdits[inputIndex].setText(num0Btn.getText());
                // The sixth digit submits at once, so confirm is not needed for a full entry.
                if(inputIndex == 5){
                    submitPasscode();
                    return;
                }
            }else{
                inputIndex = 5;
            }
        }
        else if (viewId == R.id.num1)
        {
            if(isInputFull())
            {
                return;
            }
            inputIndex++;
            if (inputIndex <= 5)
            {
                passcodeEdits[inputIndex].setText(num1Btn.getText());
                if(inputIndex == 5){
                    submitPasscode();
                    return;
                }
            }else{
                inputIndex = 5;
            }
        }
        else if (viewId == R.id.num2)
        {
            if(isInputFull())
            {
                return;
            }
            inputIndex++;
            if (inputIndex <= 5)
            {
                passcodeEdits[inputIndex].setText(num2Btn.getText());
                if(inputIndex == 5){
                    submitPasscode();
                    return;
                }
            }else{
                inputIndex = 5;
            }
        }
        else if (viewId == R.id.num3)
        {
            if(isInputFull())
            {
                return;
            }
            inputIndex++;
            if (inputIndex <= 5)
            {
                passcodeEdits[inputIndex].setText(num3Btn.getText());
                if(inputIndex == 5){
                    submitPasscode();
                    return;
                }
            }else{
                inputIndex = 5;
            }
        }
        else if (viewId == R.id.num4)
        {
            if(isInputFull())
            {
                return;
            }
            inputIndex++;
            if (inputIndex <= 5)
            {
                passcodeEdits[inputIndex].setText(num4Btn.getText());
                if(inputIndex == 5){
                    submitPasscode();
                    return;
                }
            }else{
                inputIndex = 5;
            }
        }
        else if (viewId == R.id.num5)
        {
            if(isInputFull())
            {
                return;
            }
            inputIndex++;
            if (inputIndex <= 5)
            {
                passcodeEdits[inputIndex].setText(num5Btn.getText());
                if(inputIndex == 5){
                    submitPasscode();
                    return;
                }
            }else{
                inputIndex = 5;
            }
        }
        else if (viewId == R.id.num6)
        {
            if(isInputFull())
            {
                return;
            }
            inputIndex++;
            if (inputIndex <= 5)
            {
                passcodeEdits[inputIndex].setText(num6Btn.getText());
                if(inputIndex == 5){
                    submitPasscode();
                    return;
                }
            }else{
                inputIndex = 5;
            }
        }
        else if (viewId == R.id.num7)
        {
            if(isInputFull())
            {
                return;
            }
            inputIndex++;
            if (inputIndex <= 5)
            {
                passcodeEdits[inputIndex].setText(num7Btn.getText());
                if(inputIndex == 5){
                    submitPasscode();
                    return;
                }
            }else{
                inputIndex = 5;
            }
        }
        else if (viewId == R.id.num8) {
            if(isInputFull())
            {
                return;
            }
            inputIndex++;
            if (inputIndex <= 5)
            {
                passcodeEdits[inputIndex].setText(num8Btn.getText());
                if(inputIndex == 5){
                    submitPasscode();
                    return;
                }
            }else{
                inputIndex = 5;
            }
        }
        else if (viewId == R.id.num9) {
            if(isInputFull())
            {
                return;
            }
            inputIndex++;
            if (inputIndex <= 5)
            {
                passcodeEdits[inputIndex].setText(num9Btn.getText());
                if(inputIndex == 5){
                    submitPasscode();
                    return;
                }
            }else{
                inputIndex = 5;
            }
        }else if(viewId == R.id.backnum)
        {
            // At -1 nothing has been entered. Otherwise the latest box is cleared and the index
            // steps back one.
            if(inputIndex < 0)
            {
                return;
            }
            passcodeEdits[inputIndex].setText("");
            inputIndex--;
        }
    }

    /**
     * Reports RESULT_CANCELED with an empty intent and logs the cancel.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        setResult(RESULT_CANCELED, new Intent());
        AppLogger.i("DoublePasscodeActivity", "passcode input cancel");
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the increment in onCreate so that a later launch can open normally.
        activityCount--;
        super.onDestroy();
    }

    /**
     * True once inputIndex reaches 5, meaning 5 + 1 >= 6 boxes.
     */
    private boolean isInputFull(){
        return passcodeEdits.length <= inputIndex+1;
    }
}
