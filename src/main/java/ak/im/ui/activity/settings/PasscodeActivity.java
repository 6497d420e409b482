/*
 * Collects a passcode of four to six entries through an on-screen keypad whose ten button labels
 * come from StringUtils2.randomArr. Each key press writes that button's label into the next of six
 * EditText boxes, and inputIndex tracks the position. Filling the sixth box submits automatically,
 * and the confirm button submits whatever has been entered, at most once every two seconds.
 * Without an "open_passcode" extra, the passcode goes back to the caller as the "passcode" extra
 * with RESULT_OK. With the value "open", it starts DoublePasscodeActivity under request code 41
 * and relays or rejects that screen's answer in onActivityResult. A static instanceCount makes any
 * second instance created while one is alive finish at once.
 */
package ak.im.ui.activity.settings;

import app.R;
import ak.im.ui.activity.OldActivity;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;

import android.app.Activity;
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
 * This activity is used for asking
 * passcode from the user.
 */
public class PasscodeActivity extends OldActivity implements View.OnClickListener{

    /**
     * Shared by all instances. It goes up in onCreate and down in onDestroy, so it counts
     * instances that have been created but not yet destroyed.
     */
    private static int instanceCount = 0;

    private Context self;
    private List<String> randomNumbers;
    /**
     * A null value means the passcode is returned straight to the caller, and "open" means a
     * second entry is requested. Any other value makes submitPasscode do nothing after the length
     * check.
     */
    private String openPasscode = null;
    private TextView errorText;
    /**
     * The order of these ids fixes which box each keypad press fills. Position 0 is filled first.
     */
    private static int [] editTextIds = {R.id.edittext1, R.id.edittext2,
            R.id.edittext3, R.id.edittext4, R.id.edittext5, R.id.edittext6};
    private EditText []passcodeInputs;

    private Button num0Btn;
    private Button num1Btn;
    private Button num2Btn;
    private Button num3Btn;
    private Button num4Btn;
    private Button num5Btn;
    private Button num6Btn;
    private Button num7Btn;
    private Button num8Btn;
    private Button num9Btn;

    private Intent intent;

    /**
     * The time of the last accepted confirm press. Starting at 0 lets the first press through.
     */
    private long lastConfirmTime = 0L;
    private String hintText = null;
    /**
     * The index of the last filled box, running from -1 (nothing entered) to 5 (all six filled).
     */
    private int inputIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        self = this;
        intent = getIntent();

        randomNumbers = StringUtils2.randomArr();

        if(intent != null) {
            // A missing extra yields 256. Only the value 1 picks the alternative hint.
            int verifyType = intent.getIntExtra("verify_type_key", 256);
            if(verifyType == 1){
                hintText = getString(R.string.please_input_passcode_2);
            }

            if(intent.getStringExtra("open_passcode")!= null) {
                openPasscode = intent.getStringExtra("open_passcode");
            }
        }

        // Falls back to the default hint when there is no intent, the verify type is not 1, or the
        // chosen string is empty.
        if(hintText == null || "".equals(hintText))
            hintText = getString(R.string.please_input_passcode);

        setContentView(R.layout.passcode_input);
        // Only one instance asks for the passcode at a time
        instanceCount++;
        // The duplicate returns before any view is wired. Its onDestroy still decrements the
        // counter, which cancels its own increment and leaves the first instance counted.
        if(instanceCount > 1){
            this.finish();
            return;
        }
        TextView hintTextView = (TextView)findViewById(R.id.text2);
        hintTextView.setText(hintText);

        Button button = (Button) findViewById(R.id.confirm);
        button.setOnClickListener(this);

        errorText = (TextView)findViewById(R.id.text_error);

        findViewById(R.id.backnum).setOnClickListener(this);

        // The array is sized for six boxes to match the six ids in editTextIds.
        passcodeInputs = new EditText[6];
        for(int i = 0; i < editTextIds.length; i++){
            // Get the edit text for passcode
            EditText edit = (EditText)findViewById(editTextIds[i]);
            passcodeInputs[i] = edit;
        }

        //Get reference to buttons
        num0Btn = (Button)findViewById(R.id.num0);
        num0Btn.setOnClickListener(this);
        num1Btn = (Button)findViewById(R.id.num1);
        num1Btn.setOnClickListener(this);
        num2Btn = (Button)findViewById(R.id.num2);
        num2Btn.setOnClickListener(this);
        num3Btn = (Button)findViewById(R.id.num3);
        num3Btn.setOnClickListener(this);
        num4Btn = (Button)findViewById(R.id.num4);
        num4Btn.setOnClickListener(this);
        num5Btn = (Button)findViewById(R.id.num5);
        num5Btn.setOnClickListener(this);
        num6Btn = (Button)findViewById(R.id.num6);
        num6Btn.setOnClickListener(this);
        num7Btn = (Button)findViewById(R.id.num7);
        num7Btn.setOnClickListener(this);
        num8Btn = (Button)findViewById(R.id.num8);
        num8Btn.setOnClickListener(this);
        num9Btn = (Button)findViewById(R.id.num9);
        num9Btn.setOnClickListener(this);

        // This must come after every button has been looked up, because it sets text on all ten of
        // them.
        refreshNumberButtons();
    }

    /**
     * List positions 0 to 9 become the labels of num0Btn to num9Btn, so the list must hold at
     * least ten entries, or get throws IndexOutOfBoundsException. Tapping num3Btn enters whatever
     * label sits at position 3, not necessarily "3".
     */
    private void refreshNumberButtons(){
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

    private void submitPasscode(){
        // Combine the values inputed by the user
        // to form the passcode
        String passcode = null;
        StringBuilder passcodeInput = new StringBuilder();

        // Boxes are read in order, and empty ones are skipped. For example, boxes "1", "2", "3"
        // with the rest empty give "123", which has length 3 and is rejected as too short below.
        for(int i = 0; i < 6; i++){
            if(!"".equals(passcodeInputs[i].getText().toString())) {
                passcodeInput.append(passcodeInputs[i].getText().toString());
            }
        }

        boolean twoPasscodeEnabled = "open".equals(openPasscode);

        passcode = passcodeInput.toString();


        // Four characters is the minimum, and six boxes set the usual maximum. A short passcode
        // shows a toast and keeps the screen open with the boxes untouched.
        if(passcode.length() < 4){
            // Alert a toast
            getIBaseActivity().showToast (getResources().getString(R.string.passcode_too_short));
            return;
        }

        // Single-entry mode: the passcode is returned under the "passcode" key and the activity
        // finishes.
        if(openPasscode == null){
            // Return the passcode to the caller
            Intent returnIntent = new Intent();
            returnIntent.putExtra("passcode", passcode);
            setResult(Activity.RESULT_OK, returnIntent);

            // Exit the activity
            this.finish();
        }
        else{
            // Only the exact value "open" starts the second entry. The entered passcode is passed
            // along so that DoublePasscodeActivity can compare against it.
            if(twoPasscodeEnabled) {

                Intent intent = new Intent(this,DoublePasscodeActivity.class);
                intent.putExtra("passcode",passcode);
                // Request code 41 must match the case 41 branches in onActivityResult.
                startActivityForResult(intent, 41);
            }
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if(id == R.id.confirm){
            // Prevent passcode be submitted to fast
            if(System.currentTimeMillis() - lastConfirmTime > 2000) {
                submitPasscode();
                lastConfirmTime = System.currentTimeMillis();
            }
        }
        else if(id == R.id.num0){
            // isPasscodeFull is true once inputIndex reaches 5, so a seventh press is ignored.
            // Every digit branch below follows this same guard, increment, write and auto-submit
            // pattern, differing only in which button's label it writes.
            if(isPasscodeFull())
                return;

            inputIndex++;
            if(inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(num0Btn.getText());

                // Auto submit
                if(inputIndex == 5){
                    // Auto-submit bypasses the two-second throttle and does not update
                    // lastConfirmTime. A submission that is rejected as too short leaves the boxes
                    // filled, so a later press returns early from the full check.
                    submitPasscode();
                }
            }
            else
                inputIndex = 5;
        }
        else if(id == R.id.num1){
            if(isPasscodeFull())
                return;

            inputIndex++;
            if(inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(num1Btn.getText());

                // Auto submit
                if(inputIndex == 5){
                    submitPasscode();
                }
            }
            else
                inputIndex = 5;
        }
        else if(id == R.id.num2){
            if(isPasscodeFull())
                return;

            inputIndex++;
            if(inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(num2Btn.getText());

                // Auto submit
                if(inputIndex == 5){
                    submitPasscode();
                }
            }
            else
                inputIndex = 5;
        }
        else if(id == R.id.num3){
            if(isPasscodeFull())
                return;

            inputIndex++;
            if(inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(num3Btn.getText());

                // Auto submit
                if(inputIndex == 5){
                    submitPasscode();
                }
            }
            else
                inputIndex = 5;
        }
        else if(id == R.id.num4){
            if(isPasscodeFull())
                return;

            inputIndex++;
            if(inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(num4Btn.getText());

                // Auto submit
                if(inputIndex == 5){
                    submitPasscode();
                }
            }
            else
                inputIndex = 5;
        }
        else if(id == R.id.num5){
            if(isPasscodeFull())
                return;

            inputIndex++;
            if(inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(num5Btn.getText());

                // Auto submit
                if(inputIndex == 5){
                    submitPasscode();
                }
            }
            else
                inputIndex = 5;
        }
        else if(id == R.id.num6){
            if(isPasscodeFull())
                return;

            inputIndex++;
            if(inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(num6Btn.getText());

                // Auto submit
                if(inputIndex == 5){
                    submitPasscode();
                }
            }
            else
                inputIndex = 5;
        }
        else if(id == R.id.num7){
            if(isPasscodeFull())
                return;

            inputIndex++;
            if(inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(num7Btn.getText());

                // Auto submit
                if(inputIndex == 5){
                    submitPasscode();
                }
            }
            else
                inputIndex = 5;
        }
        else if(id == R.id.num8){
            if(isPasscodeFull())
                return;

            inputIndex++;
            if(inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(num8Btn.getText());

                // Auto submit
                if(inputIndex == 5){
                    submitPasscode();
                }
            }
            else
                inputIndex = 5;
        }
        else if(id == R.id.num9){
            if(isPasscodeFull())
                return;

            inputIndex++;
            if(inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(num9Btn.getText());

                // Auto submit
                if(inputIndex == 5){
                    submitPasscode();
                }
            }
            else
                inputIndex = 5;
        }
        else if(id == R.id.backnum){
            // Delete one character in the passcode
            if(inputIndex >= 0) {
                // Backspace clears the box at the current index and then steps back. At -1 it does
                // nothing, so the index never drops below -1.
                passcodeInputs[inputIndex].setText("");
                inputIndex--;
            }
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // The caller receives RESULT_CANCELED with an empty intent, and the cancellation is
        // logged.
        setResult(Activity.RESULT_CANCELED, new Intent());
        AppLogger.i("PasscodeActivity",
                "passcode input cancel");
        this.finish();
    }

    @Override
    protected void onDestroy(){
        // This balances the increment in onCreate. It also runs for a duplicate instance that
        // finished early.
        instanceCount--;
        super.onDestroy();
    }

    private boolean isPasscodeFull(){
        // inputIndex + 1 is the number of filled boxes. For example, with inputIndex 5 this gives
        // 6 <= 6, so the passcode is full; with inputIndex 4 it gives 6 <= 5, so it is not.
        return passcodeInputs.length <= inputIndex + 1;
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // On success from the second entry, its "passcode" extra is relayed to this activity's
        // caller. If that extra is null, the screen stays open.
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode){
                case 41:
                    String twoPasscode = data.getStringExtra("passcode");
                    if(twoPasscode == null)
                        return;
                    Intent intent = new Intent();
                    intent.putExtra("passcode", twoPasscode);
                    setResult(Activity.RESULT_OK, intent);
                    this.finish();
                    break;
                default:
                    break;
            }
        }
        else if(resultCode == Activity.RESULT_FIRST_USER){
            switch(requestCode){
                case 41:
                    this.errorText.setText(getResources().getString(R.string.please_input_passcode_error));
                    this.errorText.setVisibility(View.VISIBLE);
                    for(int i = 0; i < 6; i++){
                        passcodeInputs[i].setText("");
                    }
                    // The index reset must go with clearing all six boxes, or later presses would
                    // write past the cleared positions.
                    inputIndex = -1;
                    // A fresh label order is drawn for the retry, and refreshNumberButtons pushes
                    // it onto the ten buttons.
                    randomNumbers = StringUtils2.randomArr();
                    refreshNumberButtons();
                    break;
                default:
                    break;
            }
        }
        else{
            // Any other result ends the passcode input
            finish();
        }
    }
}
