/*
 * Signs alice in, opens the member centre from the side menu and taps the first feature in its
 * grid. It then checks that the feature page opens and stays open, and that its privilege note
 * carries exactly two coloured spans.
 */
package ak.im.ui.activity.viporder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import host.AppHost;
import host.HostDebug;

/**
 * A feature tapped in the member centre (opened from the side menu) opens its page, which marks the member's
 * and the VIP's share of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class MemberCentreTest {
    @Test
    public void tappedFeatureShowsItsPrivileges() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        // Waits for the side menu so that its member-centre entry can be clicked.
        host.awaitSideMenu();
        host.settle(1000);
        host.click(R.id.tv_member_center);
        assertTrue(host.waitFor(MemberCenterActivity.class, 5000));
        GridView grid = host.current().findViewById(R.id.function_gridview);
        // Clicks the grid's first child at position 0 with id 0, which is the first feature.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(host.waitFor(FunctionShowActivity.class, 5000));
        host.settle(500);
        // The page must not have started finishing while it settled.
        assertFalse(host.current().isFinishing());
        Spanned note = (Spanned) ((TextView) host.current().findViewById(R.id.privilege_note)).getText();
        // The note must be a Spanned with exactly two ForegroundColorSpans, one for the member's
        // share and one for the VIP's share.
        assertEquals(2, note.getSpans(0, note.length(), ForegroundColorSpan.class).length);
    }
}
