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

/** J37: the contacts tab lists friends and groups; a friend deleted from their profile is no friend on either side, and stays a stranger while in a group with me. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class ContactOrgArchFragmentTest {

    @Test
    public void contactsTabListsFriendsAndDeletingOneReachesThem() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        host.click(R.id.tab_contacts_layout);
        host.settle(2000);
        ContactOrgArchFragment tab = null;
        for (Object f : ((android.support.v4.app.FragmentActivity) host.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactOrgArchFragment) tab = (ContactOrgArchFragment) f;
        }
        assertEquals("team", tab.ownedSection.items.get(0).getSimpleName());
        assertTrue(tab.contactsSection.getTitle(), tab.contactsSection.getTitle().endsWith("(2)")); // bob and the assistant (customer service)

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

    private static void clickText(android.view.View v, String text) {
        if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText())) v.performClick();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) clickText(((android.view.ViewGroup) v).getChildAt(i), text);
        }
    }
}
