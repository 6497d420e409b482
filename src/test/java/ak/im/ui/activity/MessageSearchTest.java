package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.SearchResultModel;
import host.AppHost;
import host.ChatPeer;
import host.ChatScreenTest;
import host.HostDebug;

/** A message found by the search opens, by a tap on its name, its chat at the message, not at the newest ones below it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class MessageSearchTest {
    @Test
    public void searchHitOpensTheChatAtTheHit() throws Exception {
        AppHost host = ChatFileTest.openChatWithBob();
        host.settle(1000);
        String tall = new String(new char[30]).replace("\0", "a line\n") + "end";
        for (String text : new String[]{"the needle", tall + 1, tall + 2, tall + 3}) { // each later one fills the screen
            host.type(R.id.chat_content, text);
            host.click(R.id.chat_normal_sendbtn);
            assertNotNull(ChatPeer.waitShown(host, text, "send_message", "success", 60000));
        }
        host.current().finish();
        assertTrue(host.waitFor(MainActivity.class, 5000));
        host.click(R.id.title_search);
        assertTrue(host.waitFor(SearchActivity.class, 5000));
        View input = host.current().findViewById(R.id.global_search_input);
        int top = input.getTop(); // before any row shows
        search(host, "needle");
        boolean tapped = tapHit(host, 5, R.id.display_name_txt); // a message hit, by a tap on its name
        assertTrue("no message hit", tapped);
        assertEquals("the input moved as the rows showed", top, input.getTop());
        assertTrue("the input is not above the list", input.getBottom() <= host.current().findViewById(R.id.search_result_list).getTop());
        assertTrue(host.waitFor(ChatActivity.class, 10000));
        host.settle(2500); // the chat jumps 1.2 s after its first page
        assertNotNull("the hit is not on the screen", ChatScreenTest.find(host.current().findViewById(R.id.chat_list), "the needle"));
    }

    /** Types the word on the search screen once its input's first text (empty) has passed the screen's 70 ms throttle, as it
     * has before a finger types: delivered later, it would search the typed word a second time and rebuild the rows under a tap. */
    public static void search(AppHost host, String word) throws Exception {
        host.settle(500);
        host.type(R.id.global_search_input, word);
    }

    /** Taps the part of the first row, as laid out (not as the newest results will be), whose result is of the type; false
     * when none shows within 10 s. */
    static boolean tapHit(AppHost host, int type, int part) throws Exception {
        for (int i = 0; i < 100; i++, host.settle(100)) {
            ListView list = host.current().findViewById(R.id.search_result_list);
            for (int k = 0; k < list.getChildCount() && !list.isLayoutRequested(); k++) {
                View view = list.getChildAt(k).findViewById(R.id.view); // the row's part that stands for its result
                if (view != null && view.getTag() instanceof SearchResultModel && ((SearchResultModel) view.getTag()).getType() == type) {
                    AppHost.tap(list.getChildAt(k).findViewById(part), 0);
                    return true;
                }
            }
        }
        return false;
    }
}
