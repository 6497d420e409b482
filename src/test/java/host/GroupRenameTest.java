package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.UserInfoModActivity;

/**
 * Alice, the owner, renames "Team" from its info screen (mucroom#updatenew); the new name shows in her app
 * and in bob's, a member's app in a second process ({@link GroupRenamePeer}), which hears of it from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class GroupRenameTest {
    static final String NAME = "Team renamed";

    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // before bob's process, which would start one of its own
    }

    @Test
    public void renamedGroupShowsItsNewNameInBothMembersApps() throws Exception {
        Process bob = AppHost.secondApp("host.GroupRenamePeer", "target/group-rename-peer.log");
        try {
            AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
            assertTrue(GroupRenamePeer.openInfo(host, "Team"));
            host.click(app.R.id.group_nick_text);
            assertTrue(host.waitFor(UserInfoModActivity.class, 10000));
            host.type(app.R.id.group_nickname_input, NAME);
            host.click(app.R.id.group_nickname_cfm_btn);
            assertTrue(host.waitFor(GroupInfoActivity.class, 10000));
            assertTrue("alice's app shows the new name", GroupRenamePeer.shows(host, NAME, 30000));
            assertTrue(bob.waitFor(240, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see target/group-rename-peer.log", 0, bob.exitValue());
        } finally {
            bob.destroy();
        }
    }
}
