/*
 * Drives the sign-in screen to sign-up against StandinServer and checks three outcomes in one run.
 * A number the server already knows gets the "user exists" toast. A new number gets a code, and a
 * code chosen to differ from it is refused while SignUpActivity stays open. The real code, read
 * back from the server, then signs up and lands in MainActivity, with the account name "u" +
 * number and the typed nickname stored.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/**
 * A new account is signed up by SMS code from the sign-in screen (the server offers sign-up) and signs in at
 * once. A number that has an account gets no code, and a wrong code is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class SignUpActivityTest {
    /**
     * Set once per class in startServer and handed to chooseServer in the test.
     */
    private static String enterprise;

    @BeforeClass
    public static void startServer() throws Exception {
        enterprise = StandinServer.ensureRunning();
    }

    @Test
    public void newAccountSignsUpBySmsCode() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.chooseServer(enterprise);
        host.click(R.id.sign_up_txt);
        assertTrue(host.waitFor(SignUpActivity.class, 5000));
        host.type(R.id.nickname_edit, "Erin");
        host.type(R.id.account_txt, "13800000004");
        host.click(R.id.get_sms_code_txt);
        host.waitForToast("user exists");

        host.type(R.id.account_txt, "13800000005");
        host.click(R.id.get_sms_code_txt);
        TextView getCode = host.current().findViewById(R.id.get_sms_code_txt);
        // The button's text turning into digits followed by "s" (a countdown) marks the code as
        // sent. The loop waits at most 100 × 100 ms and does not fail on its own when that runs
        // out.
        for (int i = 0; i < 100 && !getCode.getText().toString().matches("\\d+s"); i++) host.settle(100); // the code is on its way
        // The server's code is looked up by purpose and by account name, which is "u" + number.
        String code = StandinServer.smsCode("register", "u13800000005");
        host.type(R.id.pwd_edit, "erin-pass1");
        // The wrong code must differ from the real one: "000000", unless that is the real code, in
        // which case "111111".
        host.type(R.id.verify_code_edit_text, "000000".equals(code) ? "111111" : "000000");
        host.click(R.id.sign_up_btn);
        host.waitForToast("wrong sms code");
        assertTrue(host.current() instanceof SignUpActivity);

        // The screen stayed open, so the real code goes into the same field and the same button is
        // pressed again.
        host.type(R.id.verify_code_edit_text, code);
        host.click(R.id.sign_up_btn);
        assertTrue(host.waitFor(MainActivity.class, 60000));
        assertEquals("u13800000005", AppConfigManager.getInstance().getUsername());
        assertEquals("Erin", UserManager.getInstance().getUserMe().getNickName());
    }
}
