package ak.im.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.im.ui.activity.viporder.MemberCenterTest;
import app.R;
import host.AppHost;
import host.HostDebug;

/**
 * From the purchase screen's "activate with a code", a code that the server does not hold is refused with the
 * server's text; the progress dialog is gone and the screen stays (the member level stays ordinary).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ActiveActivityTest {
    @Test
    public void anActivationCodeIsRefused() throws Exception {
        AppHost host = MemberCenterTest.toPurchase();
        MemberCenterTest.popup(host, R.id.activation_code_active_btn).performClick();
        assertTrue(host.waitFor(ActiveActivity.class, 10000));
        host.type(R.id.activation_code_input_view, "ABCD-1234");
        host.click(R.id.ensure_active_btn);
        host.waitForToast("Invalid activation code");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.current() instanceof ActiveActivity);
    }
}
