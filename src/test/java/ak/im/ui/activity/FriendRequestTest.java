package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.Notice;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import host.AppHost;
import host.Peer;
import host.StandinServer;

/** J39: a friend request that the server forwards becomes a notice with its note; accepting it makes both friends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class FriendRequestTest {

    @Test
    public void incomingRequestIsAcceptedFromItsNotice() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        try (Peer dave = new Peer("u13800000004", "dave-pass")) {
            dave.send("<presence to='alice@localhost' type='subscribe'><status>hi from dave</status></presence>");
            List<Notice> notices = null;
            for (int i = 0; i < 100 && (notices == null || notices.isEmpty()); i++) {
                host.settle(100);
                notices = NoticeManager.getInstance().getNoticeByWith("u13800000004@localhost");
            }
            assertTrue(notices.get(0).getContent(), "hi from dave".equals(notices.get(0).getContent()));
            host.current().startActivity(new Intent(host.current(), NoticeDetailActivity.class).putExtra("intent_notice_id", notices.get(0).getId()));
            assertTrue(host.waitFor(NoticeDetailActivity.class, 5000));
            host.click(R.id.btn_accept);
            host.settle(3000);
            dave.await("newsubscribe");
            for (int i = 0; i < 100 && !UserManager.getInstance().isMyFriend("u13800000004"); i++) host.settle(100);
            assertTrue(UserManager.getInstance().isMyFriend("u13800000004"));
            host.settle(22000); // past the three 5 s waits for the server's receipt of the answer
            String log = StandinServer.log();
            assertEquals(log, 1, log.split("alice signed in", -1).length - 1);
        }
    }
}
