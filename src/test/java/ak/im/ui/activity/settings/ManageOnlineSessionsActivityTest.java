/*
 * Checks the desktop-session manager for a signed-in user. A row of the side menu's device list
 * opens it, and it shows the sessions labelled by the resource_windows and resource_OSX strings.
 * Tapping the first row and confirming removes the first session, both on screen and from the
 * sessions the manager queries. The side menu then drops it too, and the sign-out-all button
 * empties the list and brings the queried total to zero. The button helper searches a view tree by
 * text, and the other tests in this package use it for their dialogs.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.im.ui.activity.MainActivity;
import app.R;
import app.im.sdk.manager.OnlineSessionsManager;
import host.AppHost;
import host.HostDebug;

/** The signed-in desktop sessions are listed, and signing one out, then all, removes them on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ManageOnlineSessionsActivityTest {
    /**
     * Depth-first search for the first Button whose text equals the given text. The view itself is
     * checked before its children, in child order, and null is returned when nothing matches, so a
     * caller that clicks the result needs the button to exist.
     */
    static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void desktopSessionsAreListedAndSignedOut() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        host.openSideMenu(); // it lists the desktop sessions; a row opens their manager
        AppHost.tap(((ListView) host.current().findViewById(R.id.lv_online_device)).getChildAt(0), 0);
        assertTrue(host.waitFor(ManageOnlineSessionsActivity.class, 5000));
        host.settle(2000);
        String windows = host.current().getString(R.string.resource_windows) + host.current().getString(R.string.logged_in);
        String mac = host.current().getString(R.string.resource_OSX) + host.current().getString(R.string.logged_in);
        assertTrue(host.texts().contains(windows));
        assertTrue(host.texts().contains(mac));

        ListView list = host.current().findViewById(R.id.desktop_session_listview);
        AppHost.tap(list.getChildAt(0), 1000);
        host.settle(300);
        AppHost.tap(button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(R.string.confirm)), 0);
        host.settle(3000);
        assertFalse(host.texts().contains(windows));
        assertTrue(host.texts().contains(mac));
        // The manager's own query must agree with the screen: one session left after the sign-out.
        assertEquals(1, OnlineSessionsManager.getInstance().queryOnlineDesktopSessions().getmOnlineSessions().size());
        // A second sign-out of an id that is already gone returns null; the assertion message
        // treats d-office as the session just signed out.
        assertNull("a session signed out already cannot be signed out again", OnlineSessionsManager.getInstance().deleteDesktopSessions("d-office"));

        AppHost.tap(host.current().findViewById(R.id.title_back_tv), 0); // back on the main screen, its side menu still open
        assertTrue(host.waitFor(MainActivity.class, 5000));
        // The side menu refreshes asynchronously, so this polls at most 50 times at 100 ms before
        // asserting.
        for (int i = 0; i < 50 && host.texts().contains(windows); i++) host.settle(100);
        assertFalse("the side menu drops the session signed out", host.texts().contains(windows));
        assertTrue(host.texts().contains(mac));
        AppHost.tap(((ListView) host.current().findViewById(R.id.lv_online_device)).getChildAt(0), 0);
        assertTrue(host.waitFor(ManageOnlineSessionsActivity.class, 5000));
        host.settle(2000);

        host.click(R.id.del_all_desktop_session);
        host.settle(3000);
        assertFalse(host.texts().contains(mac));
        // The total count, not just the list on screen, must reach zero after the sign-out-all.
        assertEquals(0, OnlineSessionsManager.getInstance().queryOnlineDesktopSessions().getmTotalCount());
    }
}
