package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.sdk.manager.UserManager;
import host.AppHost;
import host.Peer;

/** The contacts tab lists friends and groups; a long-press on a friend opens his menu; a friend deleted from their profile is no friend on either side, and stays a stranger while in a group with me. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class ContactOrgArchFragmentTest {

    @Test
    public void contactsTabListsFriendsAndDeletingOneReachesThem() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        AppHost.tap(host.current().findViewById(R.id.tab_contacts_layout), 0);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the pages' slide plays out
        host.settle(2000);
        ContactOrgArchFragment tab = null;
        for (Object f : ((android.support.v4.app.FragmentActivity) host.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactOrgArchFragment) tab = (ContactOrgArchFragment) f;
        }
        assertEquals("alice_1765600000000", tab.ownedSection.items.get(0).getSimpleName());
        assertTrue(tab.contactsSection.getTitle(), tab.contactsSection.getTitle().endsWith("(2)")); // bob and the assistant (customer service)

        android.widget.ExpandableListView list = host.current().findViewById(R.id.contacts_list);
        int header = list.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForGroup(2)); // the contacts section
        if (!list.isGroupExpanded(2)) list.performItemClick(list.getChildAt(header - list.getFirstVisiblePosition()), header, list.getItemIdAtPosition(header));
        host.settle(500);
        android.widget.ListView tree = null; // the section's organisation tree, whose department rows open by a tap
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i) instanceof android.widget.ListView) tree = (android.widget.ListView) list.getChildAt(i);
        android.view.View bobRow = rowOf(tree, "bob");
        for (int p = 0; bobRow == null && p < tree.getChildCount(); p++) {
            if (tree.getChildAt(p).findViewById(R.id.contact_name_txt) != null) continue;
            tree.performItemClick(tree.getChildAt(p), p, tree.getItemIdAtPosition(p));
            host.settle(300);
            bobRow = rowOf(tree, "bob");
        }
        assertTrue("bob's row is on the screen", bobRow != null && bobRow.isShown());
        assertTrue("bob's row is one line: " + bobRow.getHeight(), bobRow.getHeight() < 150);
        AppHost.tap(bobRow, 1000); // a long press (a list's row waits out the tap's 115 ms, then 500 ms): his menu opens without a crash
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing() && menu.findViewById(R.id.del_btn).isShown());
        menu.dismiss();
        AppHost.tap(bobRow, 0); // a tap on his row opens his profile
        assertTrue(host.waitFor(UserInfoActivity.class, 5000));
        assertEquals("bob@localhost", host.current().getIntent().getStringExtra("aim_user"));
        host.current().finish();
        assertTrue(host.waitFor(MainActivity.class, 5000));
        for (int g = 1; g >= 0; g--) if (!list.isGroupExpanded(g)) AppHost.tap(list.getChildAt(list.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForGroup(g)) - list.getFirstVisiblePosition()), 0); // the groups open too, so the list runs past its head's height
        host.settle(500);
        // the pinned section title: hidden at rest with the list's top row in place, over the list's top once it is dragged up
        android.widget.TextView pinned = host.current().findViewById(R.id.group_category_name);
        assertTrue("a section title stands beside the list at rest", !pinned.isShown());
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 360, 900, 0));
        for (int y = 880; y >= 300; y -= 20) list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 900 - y, android.view.MotionEvent.ACTION_MOVE, 360, y, 0));
        host.settle(300);
        int[] at = new int[2], top = new int[2];
        pinned.getLocationOnScreen(at);
        list.getLocationOnScreen(top);
        assertTrue(pinned.getText() + " at " + at[1], pinned.isShown() && pinned.length() > 0 && at[1] <= top[1] && at[1] + pinned.getHeight() > top[1]);
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 700, android.view.MotionEvent.ACTION_UP, 360, 300, 0));

        try (Peer bob = new Peer("bob", "bob-pass")) {
            host.current().startActivity(new android.content.Intent(host.current(), UserInfoActivity.class).putExtra("aim_user", "bob@localhost"));
            assertTrue(host.waitFor(UserInfoActivity.class, 5000));
            host.click(R.id.rmv_user_btn);
            android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            clickText(confirm.getWindow().getDecorView(), host.current().getString(R.string.yes));
            host.settle(2000);
            String news = bob.await("</presence>");
            assertTrue(news, news.contains("newsubscribe"));
            assertTrue(!UserManager.getInstance().isMyFriend("bob"));
            assertTrue("kept as a stranger: he is in a group with me", UserManager.getInstance().getOneStrangerByName("bob", false) != null);
            bob.send("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq>");
            assertTrue(!bob.await("id='roster'").contains("alice@") && !bob.await("</iq>").contains("alice@"));
        }
    }

    /** The tree's row whose name view holds the user. */
    private static android.view.View rowOf(android.widget.ListView tree, String user) {
        for (int i = 0; i < tree.getChildCount(); i++) {
            android.view.View name = tree.getChildAt(i).findViewById(R.id.contact_name_txt);
            if (name != null && name.getTag() instanceof app.im.module.User && user.equals(((app.im.module.User) name.getTag()).getName())) return tree.getChildAt(i);
        }
        return null;
    }

    private static void clickText(android.view.View v, String text) {
        if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText())) v.performClick();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) clickText(((android.view.ViewGroup) v).getChildAt(i), text);
        }
    }
}
