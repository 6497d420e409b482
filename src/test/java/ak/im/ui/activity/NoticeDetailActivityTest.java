/*
 * Signs the host into alice's group, then has bob and carol each quit and ask to join again
 * through raw iq calls, so each request reaches the owner as a notice. answer opens a notice by
 * its id, taps accept or reject, waits for the stored status and closes the screen; each peer's
 * next message shows the server told that requester. A last request has its notice deleted while
 * its detail screen is open, and accepting it there must leave the screen in place.
 */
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

/** J32b: the owner answers join requests from their notices; the server adds an accepted requester, and tells each requester. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class NoticeDetailActivityTest {

    @Test
    public void ownerAcceptsOneJoinRequestAndRejectsAnother() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        try (Peer bob = new Peer("bob", "bob-pass"); Peer carol = new Peer("carol", "carol-pass")) {
            for (Peer p : new Peer[]{bob, carol}) {
                // Quitting first makes the sub a fresh join request; its reason text is what the
                // notice screen shows later.
                assertEquals("success", p.iq("set", "mucroom#quit", "{\"mucroom\":\"alice_1765600000000\"}"));
                assertEquals("success", p.iq("set", "mucroom#sub", "{\"mucroomname\":\"alice_1765600000000\",\"reason\":\"back again\"}"));
            }
            // The status strings are what the notice store holds once a request is answered, and
            // answer waits for them.
            answer(host, "bob", R.id.btn_accept, "allow_join_group_2");
            answer(host, "carol", R.id.btn_reject, "reject_join_group_2");
            // await blocks until the peer sees a message end tag; the reply must carry
            // mucroom_reply and the matching answer.
            String reply = bob.await("</message>");
            assertTrue(reply, reply.contains("mucroom_reply") && reply.contains("allow"));
            reply = carol.await("</message>");
            assertTrue(reply, reply.contains("mucroom_reply") && reply.contains("reject"));

            assertEquals("success", bob.iq("set", "mucroom#quit", "{\"mucroom\":\"alice_1765600000000\"}")); // a request whose notice goes while it is open
            assertEquals("success", bob.iq("set", "mucroom#sub", "{\"mucroomname\":\"alice_1765600000000\",\"reason\":\"once more\"}"));
            String id = null;
            // Polls the notice store up to 100 times, 100 ms apart (about 10 s), for bob's waiting
            // request; unlike answer, a null id is not asserted here.
            for (int i = 0; i < 100 && id == null; i++, host.settle(100)) {
                id = NoticeManager.getInstance().getNoticeIdByCondition("alice_1765600000000@conference.localhost", "group_request_notify_2", "bob", "wait_handle");
            }
            host.current().startActivity(new Intent(host.current(), NoticeDetailActivity.class).putExtra("intent_notice_id", id));
            assertTrue(host.waitFor(NoticeDetailActivity.class, 5000));
            // Deleting the group's notices and broadcasting REFRESH_NOTICE lets the open screen
            // learn its notice is gone before the taps.
            NoticeManager.getInstance().delNoticeByWith("alice_1765600000000@conference.localhost"); // as when the group goes
            host.current().sendBroadcast(new Intent(app.Constants.REFRESH_NOTICE));
            host.settle(500);
            host.click(R.id.ll_main); // the header, then accept: the screen stays
            host.click(R.id.btn_accept);
            host.settle(500);
            assertTrue(host.current() instanceof NoticeDetailActivity);
        }
    }

    /** Opens the requester's notice once it has come, taps the button and waits for the notice's new status. */
    private static void answer(AppHost host, String requester, int button, String status) throws Exception {
        String id = null;
        // The same poll of about 10 s, but the id is asserted non-null before the screen opens.
        for (int i = 0; i < 100 && id == null; i++) {
            host.settle(100);
            id = NoticeManager.getInstance().getNoticeIdByCondition("alice_1765600000000@conference.localhost", "group_request_notify_2", requester, "wait_handle");
        }
        assertNotNull(id);
        host.current().startActivity(new Intent(host.current(), NoticeDetailActivity.class).putExtra("intent_notice_id", id));
        assertTrue(host.waitFor(NoticeDetailActivity.class, 5000));
        // The reason sent with the join request must show on the detail screen.
        assertTrue(host.texts().toString(), host.texts().toString().contains("back again"));
        host.click(button);
        // Waits up to about 10 s for the stored status to change from wait_handle to the expected
        // one.
        for (int i = 0; i < 100 && !status.equals(NoticeManager.getInstance().getNoticeById(id).getStatus()); i++) host.settle(100);
        assertEquals(status, NoticeManager.getInstance().getNoticeById(id).getStatus());
        host.current().finish();
        host.settle(1500); // a second tap within a second is taken for a double tap
    }
}
