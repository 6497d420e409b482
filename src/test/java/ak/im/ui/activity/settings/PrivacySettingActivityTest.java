/*
 * Signs alice in and opens the privacy settings. It checks that each of eight switches is named by
 * its own row, then taps the phone-search and read-receipt switches off. It checks that both are
 * off in AppConfigManager and in the private sync response. serverPrivate and label are also used
 * by SecuritySettingActivityTest, so a change to either affects both tests.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.asim.protobuf.Akeychat;

import app.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.SyncManager;
import host.AppHost;
import host.HostDebug;

/** Privacy switches, each named in its row, are turned off here (found by phone, read receipts) and on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class PrivacySettingActivityTest {
    /** My private settings as the server holds them. */
    public static Akeychat.UserPrivateSyncResponse serverPrivate() {
        // Asks the sync for a single entry, key 2 at 0L, and reads only the private part of the
        // response. Each call is a fresh server round trip, so every assertion sees the server's
        // current state.
        SparseArray<Long> mine = new SparseArray<>();
        mine.put(2, 0L);
        return SyncManager.getSingleton().getSyncInfoResponse(mine).getmAllSyncResponse().getUserPrivateSyncResponse();
    }

    /** The text that names the switch: its row's first view, shown level with the switch and left of it. */
    public static String label(View toggle) {
        // The row's first child is taken as the label. A row whose first child is not a TextView
        // fails here with a ClassCastException.
        TextView label = (TextView) ((ViewGroup) toggle.getParent()).getChildAt(0);
        int[] at = new int[2], sw = new int[2];
        label.getLocationInWindow(at);
        toggle.getLocationInWindow(sw);
        // Takes the switch's vertical middle. For a switch at y=100 that is 40 high, the middle is
        // 120, and a label spanning 105..135 passes.
        int middle = sw[1] + toggle.getHeight() / 2;
        // The label must not be the switch itself and must be shown. Its right edge must be at or
        // left of the switch's left edge: a label at x=16, 200 wide, ends at 216, which passes for
        // a switch at x=280.
        assertTrue("a label level with the switch", label != toggle && label.isShown() && at[1] <= middle && middle <= at[1] + label.getHeight() && at[0] + label.getWidth() <= sw[0]);
        return label.getText().toString();
    }

    @Test
    public void switchesTurnedOffHereAreOffOnTheServer() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        host.current().startActivity(new Intent(host.current(), PrivacySettingActivity.class));
        assertTrue(host.waitFor(PrivacySettingActivity.class, 5000));
        // Both switches must start on at the server, so false values afterwards can only come from
        // the taps.
        assertTrue(serverPrivate().getPhonesearch());
        assertTrue(serverPrivate().getSendRecvReadReceipts());

        int[][] named = {{R.id.common_msg_recepits_toggle_btn, R.string.read_receipts}, {R.id.read_burn_msg_recepits_toggle_btn, R.string.destroy_receipts},
                {R.id.show_recepits_toggle_btn, R.string.show_receipts}, {R.id.show_phone_switch_btn, R.string.show_phone_number},
                {R.id.search_asim_btn_me, R.string.search_me_by_id}, {R.id.search_phone_btn_me, R.string.search_me_by_phone},
                {R.id.signalchat_screenshot_toggle_btn, R.string.screenshot_alerts}, {R.id.public_switch_toggle_btn, R.string.public_profile}};
        // Each pair is a view id and the string its row's label must show.
        for (int[] n : named) assertEquals(host.current().getString(n[1]), label(host.current().findViewById(n[0])));
        AppHost.tap(host.current().findViewById(R.id.search_phone_btn_me), 0);
        AppHost.tap(host.current().findViewById(R.id.common_msg_recepits_toggle_btn), 0);
        // Gives the toggles time to save locally and reach the server before anything is read
        // back.
        host.settle(3000);
        assertFalse(AppConfigManager.getInstance().getSearchPhoneNum());
        assertFalse(AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
        assertFalse(serverPrivate().getPhonesearch());
        assertFalse(serverPrivate().getSendRecvReadReceipts());
        // Search by id was not tapped and stays on, so only the two tapped switches changed.
        assertTrue(serverPrivate().getAkeyidsearch());
    }
}
