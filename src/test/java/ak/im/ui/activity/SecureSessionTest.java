package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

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
import host.HostDebug;
import host.Peer;
import host.StandinServer;

/**
 * J27: a temporary secure session started from a contact's profile (the seed alone gives bob the public key it needs) rings the contact (the invite reaches their stream) and
 * shows the calling screen; once the contact accepts, the session's screen shows its messages and a leave button that asks
 * to end it; only one such session may be open, so inviting another contact is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class SecureSessionTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // bob's stream needs it before alice signs in
    }

    @Test
    public void inviteRingsTheContactAndAcceptOpensTheSession() throws Exception {
        AppHost host;
        try (Peer peer = new Peer("bob", "bob-pass")) {
            // bob's bound key, as seeded, carries the public key that a secure session needs
            host = AppHost.signedIn("alice", "alice-pass");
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
            assertEquals("bob@localhost", UnStableManager.getIntance().getmActiveUnstableChatJID());
            peer.send(invite.replaceAll("(?s).*<message [^>]*>", "<message to='alice@localhost'>").replace("launch_unstablechat_in", "launch_unstablechat_accept"));
            for (int i = 0; i < 50 && !(host.current() instanceof NewUnStableChatActivity); i++) { // the calling screen closes 1 s after the accept
                host.settle(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            assertTrue(host.current() instanceof NewUnStableChatActivity); // its list between the header and the input row, leave in the header
            View list = host.current().findViewById(R.id.chat_list), close = host.current().findViewById(R.id.chat_close);
            int[] at = new int[2], closeAt = new int[2];
            list.getLocationInWindow(at);
            close.getLocationInWindow(closeAt);
            assertTrue(list.isShown() && list.getHeight() > 0 && close.isShown() && closeAt[1] + close.getHeight() <= at[1]);
            assertFalse(host.current().findViewById(R.id.ll_add_operation).isShown());
            close.performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }

        User carol = new User();
        carol.setName("carol");
        carol.setJID("carol@localhost");
        UnStableManager.getIntance().createUnstableChat(carol, host.current(), null);
        assertEquals("bob@localhost", UnStableManager.getIntance().getmActiveUnstableChatJID());
    }
}
