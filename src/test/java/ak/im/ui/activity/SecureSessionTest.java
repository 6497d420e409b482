package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import app.im.module.User;
import app.im.sdk.manager.UnStableManager;
import host.AppHost;
import host.ChatPeer;
import host.ChatScreenTest;
import host.GroupMembersTest;
import host.HostDebug;
import host.NewGroupPeer;
import host.Peer;
import host.StandinServer;

/**
 * A temporary secure session started from a contact's profile (the seed alone gives bob the public key it needs) rings the contact (the invite reaches their stream) and
 * shows the calling screen; once the contact (bob's own app, {@link Bob}) accepts, each side's session screen shows both their texts and a leave button that asks
 * to end it, after which neither side is left on a calling screen; only one such session may be open, so inviting another contact is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class SecureSessionTest {
    private static final String LOG = "target/secure-peer.log";

    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // bob's stream needs it before alice signs in
    }

    @Test
    public void inviteRingsTheContactAndAcceptOpensTheSession() throws Exception {
        AppHost host;
        new File(Bob.ACCEPT).delete();
        Process bob = AppHost.secondApp(Bob.class.getName(), LOG);
        try (Peer peer = new Peer("bob", "bob-pass")) {
            // bob's bound key, as seeded, carries the public key that a secure session needs
            host = AppHost.signedIn("alice", "alice-pass");
            NewGroupPeer.await(host, bob, LOG, Bob.READY);
            app.im.sdk.manager.AKeyManager.getInstance().setSecMode("running_switch_on"); // as a chat in security mode
            host.current().startActivity(new Intent(host.current(), UserInfoActivity.class).putExtra("aim_user", "bob@localhost"));
            assertTrue(host.waitFor(UserInfoActivity.class, 5000));
            host.settle(2000);
            host.click(R.id.btn_unstable);
            host.settle(1000);
            String id = UnStableManager.getIntance().getmActiveUnstableChatID();
            String invite = peer.await("launch_unstablechat_in") + peer.await("</message>");
            assertTrue(invite, invite.contains("alice@localhost") && invite.contains(id));
            assertTrue(host.waitFor(UnStableInCallScreen.class, 5000));
            assertFalse("alice is offered Accept on her own invite", host.current().findViewById(R.id.accept_btn).isShown());
            assertEquals("bob@localhost", UnStableManager.getIntance().getmActiveUnstableChatJID());
            assertTrue(new File(Bob.ACCEPT).createNewFile()); // now bob taps accept on his ringing screen
            assertTrue(host.waitFor(NewUnStableChatActivity.class, 60000)); // its list between the header and the input row, leave in the header
            View list = host.current().findViewById(R.id.chat_list), close = host.current().findViewById(R.id.chat_close);
            int[] at = new int[2], closeAt = new int[2];
            list.getLocationInWindow(at);
            close.getLocationInWindow(closeAt);
            assertTrue(list.isShown() && list.getHeight() > 0 && close.isShown() && closeAt[1] + close.getHeight() <= at[1]);
            assertFalse(host.current().findViewById(R.id.ll_add_operation).isShown());
            ChatPeer.send(host, Bob.QUESTION);
            assertNotNull("alice's text is not in her list", Bob.waitShown(host, Bob.QUESTION));
            assertNotNull("bob's answer is not in alice's list", Bob.waitShown(host, Bob.ANSWER));
            User carol = new User();
            carol.setName("carol");
            carol.setJID("carol@localhost");
            UnStableManager.getIntance().createUnstableChat(carol, host.current(), null);
            assertEquals("bob@localhost", UnStableManager.getIntance().getmActiveUnstableChatJID());
            close.performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(R.string.ensure)).performClick();
            assertTrue("alice is not back on bob's profile (an in-call screen is left?)", host.waitFor(UserInfoActivity.class, 10000));
            assertTrue(bob.waitFor(60, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see " + LOG, 0, bob.exitValue());
        } finally {
            bob.destroy();
        }
    }

    /** Bob's side, his own app in a second process: accepts alice's invite on his calling screen and answers her text in the session. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public static class Bob {
        static final String READY = "bob is signed in", ACCEPT = "target/secure-peer.accept", QUESTION = "Only we see this?", ANSWER = "Only we two.";

        @Test
        public void bobAcceptsAndAnswers() throws Exception {
            AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
            System.out.println(READY);
            assertTrue("alice's invite did not ring", host.waitFor(UnStableInCallScreen.class, 180000));
            for (long end = System.currentTimeMillis() + 20000; !new File(ACCEPT).exists() && System.currentTimeMillis() < end; ) host.settle(100);
            AppHost.tap(host.current().findViewById(R.id.accept_btn), 0); // at its place, once alice has seen her calling screen
            assertTrue(host.waitFor(NewUnStableChatActivity.class, 30000));
            assertNotNull("alice's text is not in bob's list", waitShown(host, QUESTION));
            ChatPeer.send(host, ANSWER);
            assertNotNull("bob's answer is not in his list", waitShown(host, ANSWER));
            assertTrue("once alice leaves, bob is not back on his main screen (an in-call screen is left?)", host.waitFor(MainActivity.class, 60000));
        }

        /** Waits until the session's list shows the text on screen. */
        static View waitShown(AppHost host, String text) throws Exception {
            View shown = null;
            for (long end = System.currentTimeMillis() + 60000; shown == null && System.currentTimeMillis() < end; host.settle(300)) {
                shown = ChatScreenTest.find(host.current().findViewById(R.id.chat_list), text);
            }
            return shown;
        }
    }
}
