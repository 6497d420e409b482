/*
 * Opens the security settings for bob and checks the app-lock row: it holds the current-mode text,
 * is labelled as app lock, shows "closed", and a tap on it opens a four-row modes dialog that
 * cancel dismisses. It then checks the row labels of three switches and flips the auto-close and
 * hide-switch options. It checks that the new values hold in AppConfigManager and in the private
 * sync response. openSecuritySettings and serverPublic are also used by the password, reset and
 * key-binding tests.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.asim.protobuf.Akeychat;

import app.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.SyncManager;
import app.im.ui.view.MoreOptionsDialog;
import host.AppHost;
import host.HostDebug;

/** The security-mode options (close automatically, hide the switch), each named in its row, are kept here and on the server; the app-lock row shows the current mode and a tap on it offers the modes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class SecuritySettingActivityTest {
    public static AppHost openSecuritySettings(String user) throws Exception {
        // Every user signs in with their name followed by "-pass", so "carol" signs in with
        // "carol-pass".
        AppHost host = AppHost.signedIn(user, user + "-pass");
        host.current().startActivity(new Intent(host.current(), SecuritySettingActivity.class));
        assertTrue(host.waitFor(SecuritySettingActivity.class, 5000));
        return host;
    }

    /** My public data as the server holds it. */
    public static Akeychat.UserPublicSyncResponse serverPublic() {
        SparseArray<Long> mine = new SparseArray<>();
        // Asks the sync for a single entry, key 1 at 0L, and returns only the public part of the
        // response.
        mine.put(1, 0L);
        return SyncManager.getSingleton().getSyncInfoResponse(mine).getmAllSyncResponse().getUserPublicSyncResponse();
    }

    @Test
    public void securityModeOptionsAreUploaded() throws Exception {
        AppHost host = openSecuritySettings("bob");
        TextView mode = host.current().findViewById(R.id.app_lock_mode_now_text); // the app-lock row shows the current mode
        // The mode text must sit directly in the app-lock row, which is what places it beside that
        // row's label.
        assertEquals(host.current().findViewById(R.id.app_lock_line), mode.getParent());
        assertEquals(host.current().getString(R.string.app_lock), PrivacySettingActivityTest.label(mode));
        assertEquals(host.current().getString(R.string.app_lock_close), mode.getText().toString());
        AppHost.tap(mode, 0); // a tap on it offers the modes
        Dialog modes = ShadowDialog.getLatestDialog();
        ListView rows = modes.findViewById(R.id.dialog_list);
        // The dialog must be a MoreOptionsDialog, still showing, with four rows; index 3 is the
        // last row.
        assertTrue(modes instanceof MoreOptionsDialog && modes.isShowing() && rows.getChildCount() == 4);
        AppHost.tap(rows.getChildAt(3), 0); // cancel
        assertFalse(modes.isShowing());
        // The expected values are the negation of the current settings, so the test holds
        // whichever state bob's options start in.
        boolean close = !AppConfigManager.getInstance().isSecurityAutoClose();
        boolean hide = !AppConfigManager.getInstance().isSecModeSwitchHide();
        int[][] named = {{R.id.abkey_scan_switch, R.string.abkey_scan}, {R.id.sec_mode_auto_close_bt, R.string.sec_mode_auto_close}, {R.id.sec_mode_switch_hide_tbn, R.string.sec_mode_switch_hide}};
        for (int[] n : named) assertEquals(host.current().getString(n[1]), PrivacySettingActivityTest.label(host.current().findViewById(n[0])));
        AppHost.tap(host.current().findViewById(R.id.sec_mode_auto_close_bt), 0);
        // Each tap is settled on its own, so the first upload can finish before the second toggle
        // is tapped.
        host.settle(2000);
        AppHost.tap(host.current().findViewById(R.id.sec_mode_switch_hide_tbn), 0);
        host.settle(2000);
        assertEquals(close, AppConfigManager.getInstance().isSecurityAutoClose());
        assertEquals(hide, AppConfigManager.getInstance().isSecModeSwitchHide());
        // Both options are read from the private sync response, not the public one.
        Akeychat.UserPrivateSyncResponse server = PrivacySettingActivityTest.serverPrivate();
        assertEquals(close, server.getSecurityModeAutoClose());
        assertEquals(hide, server.getSecModeSwitchHidden());
    }
}
