package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.ArticleListActivity;
import ak.im.ui.activity.ChannelInfoActivity;
import ak.im.ui.activity.ChannelListActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.MessageSearchTest;
import ak.im.ui.activity.SearchActivity;
import app.R;
import app.im.module.ChatMessage;
import app.im.module.SearchResultModel;

/**
 * Alice finds the seeded channel by searching from the channel list, follows it from the result, and its
 * latest article reaches her in its chat, and it takes her message; its article history lists its articles; she unfollows it from its info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ChannelFollowTest {
    @Test
    public void channelFoundBySearchIsFollowedReadAndUnfollowed() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
        host.current().startActivity(new Intent(host.current(), ChannelListActivity.class));
        assertTrue(host.waitFor(ChannelListActivity.class, 10000));
        AppHost.tap(host.current().findViewById(R.id.iv_more), 0);
        assertTrue(host.waitFor(SearchActivity.class, 10000));
        MessageSearchTest.search(host, "Marathon"); // a word first, which finds no channel but the footer that asks the server
        boolean footer = false;
        for (int i = 0; i < 100 && !footer; i++, host.settle(100)) {
            ListView list = host.current().findViewById(R.id.search_result_list);
            for (int k = 0; k < list.getCount(); k++) footer |= ((SearchResultModel) list.getItemAtPosition(k)).getType() == 17;
        }
        assertTrue("the first word shows no footer", footer);
        assertTrue("the next word finds nothing", followFound(host, "Daily", ChannelInfoActivity.class));
        assertTrue(host.waitFor(ChatActivity.class, 20000));
        boolean read = false;
        for (int i = 0; i < 100 && !read; i++, host.settle(200)) {
            for (ChatMessage m : ChatPeer.shown(host)) read |= "articles".equals(m.getType()) && m.getContent() != null;
        }
        assertTrue("the channel's article is not in its chat", read);
        ChatPeer.send(host, "Is the canteen open today?"); // the channel takes it: the server's receipt marks it sent
        assertNotNull("the channel did not take the message", ChatPeer.waitShown(host, "Is the canteen open today?", "send_message", "success", 30000));

        host.current().startActivity(new Intent(host.current(), ChannelInfoActivity.class).putExtra("12CFF710F2357181", "news1"));
        assertTrue(host.waitFor(ChannelInfoActivity.class, 10000));
        host.click(R.id.tv_check_history);
        assertTrue(host.waitFor(ArticleListActivity.class, 10000));
        assertTrue(GroupRenamePeer.shows(host, "Canteen opens at eight", 10000));
        assertTrue(host.texts().contains("New parking rules"));
        assertEquals(host.current().findViewById(R.id.tv_back).getBottom(), host.current().findViewById(R.id.viewpager_layout).getTop()); // the article pages take the room below the back bar
        host.current().finish();
        assertTrue(host.waitFor(ChannelInfoActivity.class, 10000));
        host.click(R.id.ic_other);
        host.settle(500);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_unfollow).performClick();
        host.waitForToast(host.current().getString(R.string.unfollow_channel_success));
        host.current().finish(); // reopened, the unfollowed channel's info offers no stick switch
        host.settle(500);
        host.current().startActivity(new Intent(host.current(), ChannelInfoActivity.class).putExtra("12CFF710F2357181", "news1"));
        assertTrue(host.waitFor(ChannelInfoActivity.class, 10000));
        String follow = host.current().getString(R.string.follow_channel);
        for (int i = 0; i < 50 && !follow.contentEquals(((TextView) host.current().findViewById(R.id.btn_x)).getText()); i++) host.settle(100);
        assertEquals(follow, ((TextView) host.current().findViewById(R.id.btn_x)).getText().toString());
        assertFalse("the stick switch stands beside the row the unfollowed channel hides", host.current().findViewById(R.id.tb_stick_channel).isShown());
        AppHost.tap(host.current().findViewById(R.id.tv_channel_org_content), 0); // the organisation's line opens its page
        assertTrue(host.waitFor(ak.im.ui.activity.ChannelOrgIntroActivity.class, 10000));
    }

    /** On the search screen: types the text, asks the server too by a tap on the search's footer row, opens the first
     * server result's page by a tap on its name and, back, taps the result's follow button. */
    static boolean followFound(AppHost host, String text, Class<? extends Activity> page) throws Exception {
        if (!host.waitFor(SearchActivity.class, 10000)) return false;
        ListView shown = host.current().findViewById(R.id.search_result_list);
        Object earlier = shown.getCount() == 0 ? null : shown.getItemAtPosition(shown.getCount() - 1); // an earlier word's footer asks for that word
        MessageSearchTest.search(host, text);
        boolean asked = false, opened = false;
        for (int i = 0; i < 150; i++, host.settle(200)) {
            ListView list = host.current().findViewById(R.id.search_result_list);
            for (int k = 0; k < list.getChildCount(); k++) {
                View row = list.getChildAt(k), follow = row.findViewById(R.id.op_btn);
                if (follow != null && follow.hasOnClickListeners()) {
                    AppHost.tap(opened ? follow : row.findViewById(R.id.display_name_txt), 0);
                    if (opened) return true;
                    if (!host.waitFor(page, 10000)) return false;
                    host.current().finish();
                    opened = host.waitFor(SearchActivity.class, 10000);
                    break;
                }
                Object result = list.getItemAtPosition(list.getFirstVisiblePosition() + k);
                if (!asked && result != earlier && ((SearchResultModel) result).getType() == 17) {
                    AppHost.tap(row.findViewById(R.id.title), 0);
                    asked = true;
                }
            }
        }
        return false;
    }
}
