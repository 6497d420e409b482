package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.asim.protobuf.Akeychat;

import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.MainActivity;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;

/**
 * J19: alice remote-destroys a message she sent to bob, through the stand-in server's remote-destroy service: bob's
 * device (a plain XMPP peer) gets the destroy, the message leaves the chat's history on the server, and bob's
 * destroy receipt takes it out of alice's chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class RemoteDestroyTest {
    private static final String TEXT = "This will be wiped";
    private static String enterprise;

    @BeforeClass
    public static void startServer() throws Exception {
        enterprise = StandinServer.ensureRunning();
    }

    @Test
    public void aliceDestroysHerMessageOnBobsDevice() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.signIn(enterprise, "alice", "alice-pass");
        assertTrue(host.waitFor(MainActivity.class, 90000));
        try (Peer bob = new Peer("bob", "bob-pass")) {
            ChatPeer.openChat(host, "bob@localhost");
            ChatPeer.send(host, TEXT);
            ChatMessage sent = ChatPeer.waitShown(host, TEXT, "send_message", "success", 60000);
            assertNotNull("the message was not delivered", sent);
            String id = sent.getUniqueId();
            bob.await(id);
            assertTrue("kept in the chat's history", history(bob, "bob_alice").contains(id));

            Method destroy = BaseChatActivity.class.getDeclaredMethod("remoteDestroyMessage", ChatMessage.class);
            destroy.setAccessible(true);
            destroy.invoke(host.current(), sent);
            String command = "";
            while (!command.contains(">remote_destroy<")) {
                host.settle(200);
                command = bob.await("</message>");
            }
            assertTrue(command, command.contains(id));
            assertFalse("still in the chat's history", history(bob, "bob_alice").contains(id));

            String device = Peer.text(command, "from='alice@localhost/([^']*)'");
            bob.send("<message type='chat' id='r" + System.nanoTime() + "' to='alice@remotedestroy.localhost'><body>" + id
                    + "</body><properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'>"
                    + prop("message.prop.type", "message.prop.type.ctrl") + prop("message.prop.ctrl.msgtype", "remote_destroy_receipts")
                    + prop("message.prop.with", "alice@localhost") + prop("message.prop.to", device) + "</properties></message>");
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                    && ChatPeer.find(ChatPeer.shown(host), TEXT, "send_message") != null; ) {
                host.settle(300);
            }
            assertNull("still in alice's chat", ChatPeer.find(ChatPeer.shown(host), TEXT, "send_message"));
            assertNull("still stored on alice's device", MessageManager.getInstance().getOneMessageByUniqueId(id));
        }
    }

    /** The stanzas of a chat of the peer's that the server's history holds. */
    static String history(Peer peer, String session) throws Exception {
        String req = Base64.getEncoder().encodeToString(Akeychat.ChatSessionMessageGetRequest.newBuilder()
                .setSessionId(session).setMessageSeqNo(1).setLen(100).build().toByteArray());
        StringBuilder sb = new StringBuilder();
        for (Akeychat.IMMessage m : Akeychat.ChatSessionMessageGetResponse.parseFrom(Base64.getMimeDecoder()
                .decode(peer.iq("get", "sessionmessage", req))).getMsgsList()) {
            sb.append(m.getContent());
        }
        return sb.toString();
    }

    private static String prop(String name, String value) {
        return "<property><name>" + name + "</name><value type='string'>" + value + "</value></property>";
    }
}
