/*
 * Runs the security-phone flow for a signed-in user. On the security settings screen, tapping the
 * phone row and confirming the dialog opens the unbind screen, where the SMS code read from the
 * server clears the phone stored there. Tapping the same row again then opens the bind screen
 * instead. There a wrong code brings the "wrong sms code" toast and keeps the screen, and the
 * right code stores the new number on the server. The two steps depend on this order, because the
 * second tap reaches the bind screen only after the unbind.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.R;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/** The security phone is unbound and another one bound, each with the SMS code the server sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class BindIngPhoneActivityTest {
    @Test
    public void securityPhoneIsUnboundAndBoundWithSmsCodes() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        host.current().startActivity(new Intent(host.current(), SecuritySettingActivity.class));
        assertTrue(host.waitFor(SecuritySettingActivity.class, 5000));
        // The row must have a height and must end inside the decor view so that a tap can reach it
        // on the 640dp-high screen set by the Config qualifiers.
        View row = host.current().findViewById(R.id.binding_phone_layout); // the row that is tapped holds the phone's title and number
        int[] at = new int[2];
        row.getLocationInWindow(at);
        assertTrue("the security phone row lies at " + at[1] + " px, " + row.getHeight() + " px high",
                row.getHeight() > 0 && at[1] + row.getHeight() <= host.current().getWindow().getDecorView().getHeight());

        host.click(R.id.binding_phone_layout);
        ManageOnlineSessionsActivityTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                host.current().getString(R.string.ensure)).performClick();
        assertTrue(host.waitFor(UnBindIngPhoneActivity.class, 10000));
        host.type(R.id.unbinding_phone_input_txt, StandinServer.smsCode("cancelsecurityphone", "alice"));
        host.click(R.id.unbind_btn);
        assertTrue(host.waitFor(SecuritySettingActivity.class, 10000));
        assertEquals("", PrivacySettingActivityTest.serverPrivate().getSecurityphone());

        host.click(R.id.binding_phone_layout);
        assertTrue(host.waitFor(BindIngPhoneActivity.class, 5000));
        host.type(R.id.binding_phone_input_txt, "13912345678");
        host.click(R.id.get_bind_phone_btn);
        host.settle(2000);
        // Picks a code that surely differs from the one the server sent: 000000, unless that is
        // the real code, in which case 111111.
        host.type(R.id.binding_get_code_txt, "000000".equals(StandinServer.smsCode("securityphone", "alice")) ? "111111" : "000000");
        host.click(R.id.set_btn);
        host.settle(2000);
        assertEquals("wrong sms code", ShadowToast.getTextOfLatestToast());
        // A rejected code leaves the user on the bind screen, so the next try reuses the same
        // fields.
        assertTrue(host.current() instanceof BindIngPhoneActivity);
        host.type(R.id.binding_get_code_txt, StandinServer.smsCode("securityphone", "alice"));
        host.click(R.id.set_btn);
        assertTrue(host.waitFor(SecuritySettingActivity.class, 10000));
        assertEquals("13912345678", PrivacySettingActivityTest.serverPrivate().getSecurityphone());
    }
}
