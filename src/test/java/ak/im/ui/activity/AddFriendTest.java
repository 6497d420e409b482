package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.sdk.manager.UserManager;
import host.AppHost;
import host.Peer;

/** A friend request with a note reaches the other user through the server, and their acceptance makes both friends; a link adds one at once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class AddFriendTest {
    @Test
    public void requestReachesTheOtherUserAndAcceptanceMakesFriends() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        try (Peer carol = new Peer("carol", "carol-pass")) {
            host.current().startActivity(new Intent(host.current(), UserInfoActivity.class).putExtra("aim_user", "carol@localhost"));
            assertTrue(host.waitFor(UserInfoActivity.class, 5000));
            host.settle(2000);
            host.click(R.id.adduser_btn);
            assertTrue(host.waitFor(TipsInputActivity.class, 5000));
            host.type(R.id.add_user_tips_txt, "from the lab");
            host.click(R.id.add_user_cfm_btn);
            host.settle(1000);
            String request = carol.await("</presence>");
            assertTrue(request, request.contains("type='subscribe'") && request.contains("from the lab"));

            carol.send("<presence to='alice@localhost' type='subscribed'/>");
            carol.await("newsubscribe");
            for (int i = 0; i < 100 && !UserManager.getInstance().isMyFriend("carol@localhost"); i++) host.settle(100);
            assertTrue(UserManager.getInstance().isMyFriend("carol@localhost"));
        }
        // a link with dave's number, opened from outside, makes him a friend and opens the chat with him the first time
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ak.im://splash/openwith?tophonenumber=13800000004"));
        host.current().startActivity(link.setComponent(link.resolveActivity(host.current().getPackageManager())));
        assertTrue(host.waitFor(ChatActivity.class, 20000));
        for (int i = 0; i < 50 && !host.texts().contains("Lab - Dave"); i++) host.settle(100);
        assertTrue(host.texts().toString(), host.texts().contains("Lab - Dave"));
        assertTrue(UserManager.getInstance().isMyFriend("u13800000004"));
    }
}
