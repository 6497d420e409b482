/*
 * Signs alice in, opens the address book's public group page, taps bob's group and sends a join
 * request with a note. bob's peer then approves the request through an IQ. GroupManager is polled
 * until alice is a member. signedIn is also used by FriendRequestTest and LaunchReviewActivityTest
 * as their starting state.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.Group;
import app.im.sdk.manager.GroupManager;
import host.AppHost;
import host.HostDebug;
import host.Peer;

/** J32b: a public group is found in the address book, a join request reaches its owner, and the owner's approval lets the user in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class JoinGroupTest {
    /** Alice signed in to the stand-in server, on the main screen. */
    static AppHost signedIn() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        // The fixed settle lets the work after sign-in run before callers act on the main screen.
        host.settle(3000);
        return host;
    }

    @Test
    public void publicGroupIsFoundAndTheOwnerLetsTheRequesterIn() throws Exception {
        AppHost host = signedIn();
        try (Peer bob = new Peer("bob", "bob-pass")) {
            host.current().startActivity(new Intent(host.current(), AddressBookActivity.class));
            assertTrue(host.waitFor(AddressBookActivity.class, 5000));
            ((android.support.v4.view.ViewPager) host.current().findViewById(R.id.viewpager_layout)).setCurrentItem(1, false);
            host.settle(3000);
            // The fragment is read by reflection from the private field publicGroupFragment, so
            // renaming that field breaks this test.
            java.lang.reflect.Field f = AddressBookActivity.class.getDeclaredField("publicGroupFragment");
            f.setAccessible(true);
            ListView list = ((android.support.v4.app.Fragment) f.get(host.current())).getView().findViewById(R.id.address_book_listview);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Each row keeps its group in a tag keyed by the hash code of VIEW_TAG_KEY. Rows
                // without a Group tag, or with another group's name, are skipped.
                Object g = list.getChildAt(i).getTag(app.im.ui.view.PublicGroupListAdapter.VIEW_TAG_KEY.hashCode());
                if (!(g instanceof Group) || !"bob_1765610000000".equals(((Group) g).getSimpleName())) continue;
                assertFalse("the club, with no AKey ID, shows an empty ID line beside its hidden block", list.getChildAt(i).findViewById(R.id.public_group_asimid).isShown());
                // Only rows already laid out are scanned. If the group's row is not among them,
                // nothing is clicked and the waitFor below fails.
                list.performItemClick(list.getChildAt(i), i, i);
            }
            assertTrue(host.waitFor(GroupPreviewActivity.class, 5000));
            host.click(R.id.request_join_group_btn);
            assertTrue(host.waitFor(TipsInputActivity.class, 5000));
            host.type(R.id.add_user_tips_txt, "let me in");
            host.click(R.id.add_user_cfm_btn);
            host.settle(2000);
            // bob's peer receives the request as a message, which must carry the mucroom_request
            // marker and alice's note.
            String request = bob.await("</message>");
            assertTrue(request, request.contains("mucroom_request") && request.contains("let me in"));

            // The reply names the group, the requester and "allow"; the peer's iq call must return
            // "success".
            assertEquals("success", bob.iq("set", "mucroom#reply", "[{\"mucroomname\":\"bob_1765610000000\",\"requester\":\"alice\",\"reply\":\"allow\"}]"));
            // Polls for up to about ten seconds for alice to appear as a member under the group's
            // conference JID.
            for (int i = 0; i < 100 && !GroupManager.getInstance().isMemberInGroupByName("alice", "bob_1765610000000@conference.localhost"); i++) host.settle(100);
            assertTrue(GroupManager.getInstance().isMemberInGroupByName("alice", "bob_1765610000000@conference.localhost"));
        }
    }
}
