package host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.im.module.Group;
import app.im.sdk.manager.GroupManager;

/**
 * Bob's side of ak.im.task.CreateGroupTaskTest, in a JVM of its own: alice's new group with him comes to his app (the
 * room's invite), carol, whom she invites later, joins it there (her join presence), and it goes when alice dissolves
 * it (the room's news of it). Says each step on its output. Run only by CreateGroupTaskTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class NewGroupPeer {
    public static final String READY = "bob is signed in";
    public static final String HELD = "bob holds alice's new group";
    public static final String JOINED = "bob sees carol in it";

    @Test
    public void bobSeesTheNewGroupComeGrowAndGo() throws Exception {
        AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
        System.out.println(READY);
        Group made = null;
        for (long end = System.currentTimeMillis() + 180000; made == null && System.currentTimeMillis() < end; host.settle(300)) {
            for (Group g : GroupManager.getInstance().getAllGroup()) if (g.getSimpleName().startsWith("alice_") && !"alice_1765600000000".equals(g.getSimpleName())) made = g; // not the seed's Team
        }
        assertNotNull("the new group did not come to bob's app", made);
        System.out.println(HELD);
        String name = made.getSimpleName();
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end
                && GroupManager.getInstance().getGroupBySimpleName(name).getMemberByName("carol") == null; ) host.settle(300);
        assertNotNull("carol did not join in bob's app", GroupManager.getInstance().getGroupBySimpleName(name).getMemberByName("carol"));
        System.out.println(JOINED);
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end
                && GroupManager.getInstance().getGroupBySimpleName(name) != null; ) host.settle(300);
        assertTrue("the dissolved group stayed in bob's app", GroupManager.getInstance().getGroupBySimpleName(name) == null);
    }

    /** Lets alice's app run until bob's app has said the step (or has ended). */
    public static void await(AppHost host, Process bob, String log, String step) throws Exception {
        for (long end = System.currentTimeMillis() + 240000; System.currentTimeMillis() < end && bob.isAlive()
                && !new String(Files.readAllBytes(Paths.get(log)), "UTF-8").contains(step); ) host.settle(500);
        assertTrue("bob's app did not say: " + step + ", see " + log, new String(Files.readAllBytes(Paths.get(log)), "UTF-8").contains(step));
    }
}
