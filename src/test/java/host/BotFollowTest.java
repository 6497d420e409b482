package host;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.BotInfoActivity;
import ak.im.ui.activity.BotListActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.WebViewActivity;
import app.R;

/** Alice finds the seeded bot by searching from the bot list and follows it; in its chat the bot answers her, and its menu opens its page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class BotFollowTest {
    @Test
    public void followedBotAnswersAndItsMenuPageOpens() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
        assertTrue("the bot did not answer", askBot(host, "Where is the canteen?"));
        host.click(R.id.aukey_online_img); // the chat's bot info: a followed bot's stick row holds its switch
        assertTrue(host.waitFor(BotInfoActivity.class, 10000));
        String enter = host.current().getString(R.string.enter_bot);
        for (int i = 0; i < 50 && !enter.contentEquals(((TextView) host.current().findViewById(R.id.btn_x)).getText()); i++) host.settle(100);
        View row = host.current().findViewById(R.id.rl_stick);
        assertTrue("the stick switch stands beside the row the screen hides", row.isShown() && row instanceof ViewGroup
                && ((ViewGroup) row).indexOfChild(host.current().findViewById(R.id.tb_stick_bot)) >= 0);
        host.current().finish();
        assertTrue(host.waitFor(ChatActivity.class, 10000));
        assertTrue(GroupRenamePeer.shows(host, "Guide", 5000));
        GroupMembersTest.find(host.current().getWindow().getDecorView(), "Guide").performClick();
        assertTrue(host.waitFor(WebViewActivity.class, 10000));
        assertTrue(host.current().getIntent().getStringExtra("ak-url-k").equals("https://help.example/guide"));
    }

    /** Follows the seeded bot from the bot list's search, asks it in its chat and waits for its answer there. */
    public static boolean askBot(AppHost host, String question) throws Exception {
        host.current().startActivity(new Intent(host.current(), BotListActivity.class));
        assertTrue(host.waitFor(BotListActivity.class, 10000));
        host.click(R.id.iv_more);
        assertTrue(ChannelFollowTest.followFound(host, "Help", BotInfoActivity.class));
        assertTrue(host.waitFor(ChatActivity.class, 20000));
        host.settle(1000);
        ChatPeer.send(host, question);
        return ChatPeer.waitShown(host, "Help Bot got your message: " + question, "recv_message", null, 30000) != null;
    }
}
