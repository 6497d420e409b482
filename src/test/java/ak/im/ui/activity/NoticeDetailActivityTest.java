package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.sdk.manager.NoticeManager;
import host.AppHost;
import host.Peer;

/** J32b: the owner approves a join request from its notice; the server adds the requester and tells them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class NoticeDetailActivityTest {

    @Test
    public void ownerAcceptsJoinRequest() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        try (Peer bob = new Peer("bob", "bob-pass")) {
            assertEquals("success", bob.iq("set", "mucroom#quit", "{\"mucroom\":\"team\"}"));
            assertEquals("success", bob.iq("set", "mucroom#sub", "{\"mucroomname\":\"team\",\"reason\":\"back again\"}"));
            String id = null;
            for (int i = 0; i < 100 && id == null; i++) {
                host.settle(100);
                id = NoticeManager.getInstance().getNoticeIdByCondition("team@conference.localhost", "group_request_notify_2", "bob", "wait_handle");
            }
            assertNotNull(id);
            host.current().startActivity(new Intent(host.current(), NoticeDetailActivity.class).putExtra("intent_notice_id", id));
            assertTrue(host.waitFor(NoticeDetailActivity.class, 5000));
            assertTrue(host.texts().toString(), host.texts().toString().contains("back again"));
            host.click(R.id.btn_accept);
            host.settle(2000);
            String reply = bob.await("</message>");
            assertTrue(reply, reply.contains("mucroom_reply") && reply.contains("allow"));
            assertEquals("allow_join_group_2", NoticeManager.getInstance().getNoticeById(id).getStatus());
        }
    }
}
