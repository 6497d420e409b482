package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import host.AppHost;
import host.HostDebug;
import host.Peer;

/** J11: a conversation deleted from the conversation list leaves the server's history too, so a new sign-in gets it no more. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class DeleteConversationTest {
    @Test
    public void deletedConversationIsGoneAfterANewSignIn() throws Exception {
        AppHost host = ChatFileTest.openChatWithBob();
        host.settle(1000);
        host.type(R.id.chat_content, "soon gone");
        host.click(R.id.chat_normal_sendbtn);
        ChatFileTest.waitForStatus(host, null, "success");
        host.current().finish();
        assertTrue(host.waitFor(MainActivity.class, 5000));
        RecyclerView list = host.current().findViewById(R.id.recycler_view);
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) host.settle(100);
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.del_btn).performClick();
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() > 0; i++) host.settle(100);
        assertEquals(0, list.getAdapter().getItemCount());

        try (Peer again = new Peer("alice", "alice-pass")) { // a new sign-in: the server lists no session with bob
            Akeychat.ChangedMessageSyncResponse sessions = Akeychat.ChangedMessageSyncResponse.parseFrom(
                    Base64.getDecoder().decode(again.iq("get", "changedmessagesync", "").trim()));
            assertFalse(sessions.toString(), sessions.toString().contains("alice_bob"));
        }
    }
}
