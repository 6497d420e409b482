package host;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.GroupInfoActivity;

/** Bob's side of {@link GroupRenameTest}, in a JVM of its own: "Team"'s info screen comes to show its new name. Run only by GroupRenameTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class GroupRenamePeer {
    @Test
    public void bobSeesTheNewName() throws Exception {
        AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
        assertTrue(openInfo(host, null));
        assertTrue("bob's app shows the new name", shows(host, GroupRenameTest.NAME, 180000));
    }

    /** Opens team's info screen, as from its chat, once the group is there (with the given name unless null). */
    static boolean openInfo(AppHost host, String name) throws Exception {
        for (int i = 0; i < 300 && app.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName("alice_1765600000000") == null; i++) host.settle(100);
        host.current().startActivity(new Intent(host.current(), GroupInfoActivity.class).putExtra("aim_group", "alice_1765600000000@conference.localhost"));
        return host.waitFor(GroupInfoActivity.class, 10000) && (name == null || shows(host, name, 10000));
    }

    /** Waits until the screen shows the text. */
    static boolean shows(AppHost host, String text, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; host.settle(300)) {
            if (host.texts().contains(text)) return true;
        }
        return false;
    }
}
