package ak.im.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import host.AppHost;

/** An IQ that the server answers with an error reaches the screen as its failure (IQException), not as a result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class IqErrorReplyTest {

    /** The server refuses the department that frank still holds (no longer in the tree); the screen says so, stays, and saves one picked from the tree. */
    @Test
    public void refusedSaveShowsTheServerErrorAndTheScreenStaysUsable() throws Exception {
        AppHost host = AppHost.signedIn("frank", "frank-pass");
        host.current().startActivity(new Intent(host.current(), OrganizationEditActivity.class).putExtra("purpose", "set_department"));
        assertTrue(host.waitFor(OrganizationEditActivity.class, 5000));
        Activity screen = host.current();
        host.settle(1000);
        host.click(R.id.input_cfm_btn);
        host.waitForToast(screen.getString(R.string.server_internal_error));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());

        host.click(R.id.select_organization_txt);
        assertTrue(host.waitFor(OrganizationSelectActivity.class, 5000));
        host.settle(2000);
        OrganizationEditActivityTest.pick(host, "Head office");
        OrganizationEditActivityTest.pick(host, "Lab");
        assertTrue(host.waitFor(OrganizationEditActivity.class, 5000));
        host.click(R.id.input_cfm_btn);
        host.settle(3000);
        assertTrue(screen.isFinishing());
    }
}
