package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.asim.protobuf.Akeychat;

import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.im.module.User;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import host.AppHost;
import host.HostDebug;
import host.Peer;
import host.StandinServer;

/**
 * J27: a temporary secure session started from a chat rings the contact (the invite reaches their stream) and
 * shows the calling screen; only one such session may be open, so inviting another contact is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class SecureSessionTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // bob's stream needs it before alice signs in
    }

    @Test
    public void inviteRingsTheContactAndShowsTheCallingScreen() throws Exception {
        AppHost host;
        try (Peer peer = new Peer("bob", "bob-pass")) {
            // bob has bound a key and published its public key, which a secure session needs
            peer.iq("set", "userpublicinfo", Base64.getEncoder().encodeToString(
                    Akeychat.UserPublicSetRequest.newBuilder().setPublicKey("bob-public-key").build().toByteArray()));
            host = ChatFileTest.openChatWithBob();
            ChatActivity chat = (ChatActivity) host.current();
            for (int i = 0; i < 50 && chat.coreService == null; i++) host.settle(100);
            UnStableManager.getIntance().createUnstableChat(UserManager.getInstance().getUserInfoByName("bob"), chat, chat.coreService);
            String id = UnStableManager.getIntance().getmActiveUnstableChatID();
            String invite = peer.await("launch_unstablechat_in") + peer.await("</message>");
            assertTrue(invite, invite.contains("alice@localhost") && invite.contains(id));
        }
        assertTrue(host.waitFor(UnStableInCallScreen.class, 5000));
        assertEquals("bob@localhost", UnStableManager.getIntance().getmActiveUnstableChatJID());

        User carol = new User();
        carol.setName("carol");
        carol.setJID("carol@localhost");
        UnStableManager.getIntance().createUnstableChat(carol, host.current(), null);
        assertEquals("bob@localhost", UnStableManager.getIntance().getmActiveUnstableChatJID());
    }
}
