/*
 * Runs alice's app in this JVM, bob's app as a second process that reports its steps in a log
 * file, and a raw Peer as bob's other device. The test sends a message, checks that bob's device
 * and the server's history hold it, destroys it through multi-select, then waits for the destroy
 * stanza, its removal from history and its removal from alice's chat and store. Finally it sends a
 * second message and injects a bulk destroy receipt by hand. destroyByMultiSelect drives the UI,
 * find searches the view tree, and history asks the server for a chat's message ids.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.asim.protobuf.Akeychat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ak.im.ui.activity.MainActivity;
import app.im.module.ChatMessage;
import app.im.module.OperationContent;
import app.im.sdk.manager.MessageManager;

/**
 * Alice remote-destroys a message she sent to bob (multi-select, Destroy), through the stand-in server's remote-destroy service: bob's
 * app (in a second process, {@link DestroyPeer}) and his other device (a plain XMPP peer) get the destroy, the
 * message leaves the chat's history on the server, and the destroy receipt of bob's app takes it out of alice's chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class RemoteDestroyTest {
    static final String TEXT = "This will be wiped";
    /**
     * The address typed into the sign-in screen, set once per class.
     */
    private static String enterprise;

    @BeforeClass
    public static void startServer() throws Exception {
        enterprise = StandinServer.ensureRunning();
    }

    @Test
    public void aliceDestroysHerMessageOnBobsDevice() throws Exception {
        // Bob's app writes to this log, which NewGroupPeer.await polls for his step markers.
        Process peer = AppHost.secondApp("host.DestroyPeer", "target/destroy-peer.log");
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.signIn(enterprise, "alice", "alice-pass");
        assertTrue(host.waitFor(MainActivity.class, 90000));
        NewGroupPeer.await(host, peer, "target/destroy-peer.log", DestroyPeer.READY); // else the message reaches only bob's other device
        // The peer's socket is closed at the end of the block; finally also ends bob's process
        // when an assertion fails.
        try (Peer bob = new Peer("bob", "bob-pass")) {
            ChatPeer.openChat(host, "bob@localhost");
            ChatPeer.send(host, TEXT);
            ChatMessage sent = ChatPeer.waitShown(host, TEXT, "send_message", "success", 60000);
            assertNotNull("the message was not delivered", sent);
            String id = sent.getUniqueId();
            // Bob's other device seeing the unique id proves that the server delivered the
            // message.
            bob.await(id);
            assertTrue("kept in the chat's history", history(bob, "bob_alice").contains(id));
            NewGroupPeer.await(host, peer, "target/destroy-peer.log", DestroyPeer.ARRIVED);

            destroyByMultiSelect(host, id);
            String command = "";
            // Reads one message stanza at a time until one carries the remote_destroy marker;
            // earlier ones are consumed and skipped, and each await fails after 20 s without a new
            // message.
            while (!command.contains(">remote_destroy<")) {
                host.settle(200);
                command = bob.await("</message>");
            }
            // The stanza itself is the failure text, so a mismatch shows what arrived.
            assertTrue(command, command.contains(id));
            assertFalse("still in the chat's history", history(bob, "bob_alice").contains(id));

            // Polls for up to 60 s while the sent text is still shown in alice's chat.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                    && ChatPeer.find(ChatPeer.shown(host), TEXT, "send_message") != null; ) {
                host.settle(300);
            }
            assertNull("still in alice's chat", ChatPeer.find(ChatPeer.shown(host), TEXT, "send_message"));
            assertNull("still stored on alice's device", MessageManager.getInstance().getOneMessageByUniqueId(id));
            // Bob's process must exit within 60 s, and exit code 0 means his own assertions
            // passed.
            assertTrue(peer.waitFor(60, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see target/destroy-peer.log", 0, peer.exitValue());

            // a bulk destroy receipt that also lists the message already gone still takes out the next one (DeleteMessagesHandler)
            ChatPeer.send(host, TEXT + " too");
            String next = ChatPeer.waitShown(host, TEXT + " too", "send_message", "success", 60000).getUniqueId();
            bob.await(next);
            // A control stanza built by hand as from bob's device, listing the already-removed id
            // and the new one; its properties mark it as a bulk_remote_destroy_receipts control
            // message.
            bob.send("<message type='chat' id='r" + System.nanoTime() + "' to='alice@localhost'><body>{\"destroy_msgs_id_list_key\":[\"" + id + "\",\"" + next
                    + "\"]}</body><properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'>"
                    + "<property><name>message.prop.type</name><value type='string'>message.prop.type.ctrl</value></property>"
                    + "<property><name>message.prop.ctrl.msgtype</name><value type='string'>bulk_remote_destroy_receipts</value></property>"
                    + "</properties></message>");
            // Waits up to 30 s for the second message to leave alice's store.
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                    && MessageManager.getInstance().getOneMessageByUniqueId(next) != null; ) host.settle(300);
            assertNull("the receipt left the next message stored", MessageManager.getInstance().getOneMessageByUniqueId(next));
        } finally {
            peer.destroy();
        }
    }

    /** Long-presses the message in the open chat, picks "multi-select" in its menu, and taps the bar's Destroy and confirms. */
    static void destroyByMultiSelect(AppHost host, String id) throws Exception {
        // Message views carry their ChatMessage as the tag; the long-clickable one with the
        // matching unique id is pressed.
        find(host.current().getWindow().getDecorView(), v -> v.getTag() instanceof ChatMessage && v.isLongClickable()
                && id.equals(((ChatMessage) v.getTag()).getUniqueId())).performLongClick();
        host.settle(1000);
        // The long-press menu is the latest dialog, and its list items are OperationContent
        // entries.
        ListView menu = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((OperationContent) menu.getAdapter().getItem(i)).getmOpType() == 14) {
                // The item's view, its position and the position as id are passed, as a real tap
                // would pass them.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        host.settle(500);
        // Checked before the tap, because a click on a disabled view would do nothing and the
        // failure would only show later.
        assertTrue("the server's copy gave no sequence number, so multi-select can't destroy it",
                host.current().findViewById(app.R.id.tv_multi_other_op).isEnabled());
        host.click(app.R.id.tv_multi_other_op);
        // The confirm button is found in the new dialog by its text.
        GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(app.R.string.ensure)).performClick();
    }

    private static View find(View v, java.util.function.Predicate<View> wanted) {
        // Depth first: the loop runs only while v itself does not match and is a group, so v wins
        // over its children, and earlier children win over later ones.
        for (int i = 0; !wanted.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), wanted);
            if (f != null) return f;
        }
        // Null when nothing in the subtree matches.
        return wanted.test(v) ? v : null;
    }

    /** The ids of the messages of a chat of the peer's that the server's history holds. */
    static List<String> history(Peer peer, String session) throws Exception {
        // Asks for up to 100 messages from sequence number 1 onward, encoded as the base64 request
        // iq expects.
        String req = Base64.getEncoder().encodeToString(Akeychat.ChatSessionMessageGetRequest.newBuilder()
                .setSessionId(session).setMessageSeqNo(1).setLen(100).build().toByteArray());
        List<String> ids = new ArrayList<>();
        // The MIME decoder tolerates line breaks in the base64 reply.
        for (Akeychat.IMMessage m : Akeychat.ChatSessionMessageGetResponse.parseFrom(Base64.getMimeDecoder()
                .decode(peer.iq("get", "sessionmessage", req))).getMsgsList()) {
            // Each entry's content is a message stanza; its id comes from the first tag's id
            // attribute, or null if none matches.
            ids.add(Peer.text(m.getContent(), "^<message [^>]*?\\bid='([^']*)'"));
        }
        return ids;
    }
}
