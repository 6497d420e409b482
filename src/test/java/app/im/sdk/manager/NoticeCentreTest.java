/*
 * Saves a friend-request notice through NoticeManager after SignedIn.as has set up the local
 * database, and checks that it counts under the friend category only. It then opens the classified
 * notice list, and the detail screen for the saved id, and looks for the requester's title among
 * their text views. Both screens load on the app's own threads, so texts() polls the main looper
 * until the awaited text appears.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.ui.activity.NoticeClassifyListActivity;
import ak.im.ui.activity.NoticeDetailActivity;
import app.im.module.Notice;

/** A friend request in the notice centre, listed under friends and opened in detail. */
@RunWith(RobolectricTestRunner.class)
public class NoticeCentreTest {

    /** The screen's texts once the given one shows, or after three seconds of the app's own threads working. */
    private static List<String> texts(Activity a, String awaited) throws InterruptedException {
        // Each pass sleeps, drains the main looper so posted UI updates land, then rebuilds the
        // list from scratch. At most 60 passes of 50 ms make the three seconds, and the last
        // snapshot is returned even if the text never came.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 60 && !out.contains(awaited); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            out.clear();
            collect(a.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Every TextView is taken whether shown or not, and each ViewGroup is walked depth first.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void friendRequestIsListedAndOpens() throws Exception {
        // Sets up the database-backed managers that saveNotice and getAllNotice need.
        SignedIn.as("tester");
        Notice request = new Notice();
        request.setWith("alice@example.test");
        request.setTitle("Alice");
        request.setContent("Hello, I am Alice");
        request.setType("acc_friend_notify");
        request.setStatus("add_request");
        request.setReadStatus("unread");
        request.setDispStatus("display");
        request.setTimestamp(System.currentTimeMillis());
        request.setTime(app.chat.utils.TimeUtils.getCurDateStr());
        // saveNotice returns the new row id; a positive id means the row was stored, and it is
        // later passed as a string extra.
        long id = NoticeManager.getInstance().saveNotice(request);
        assertTrue(id > 0);
        // The acc_friend_notify type puts the notice in the friend list and not in the group list.
        assertEquals(1, NoticeManager.getInstance().getAllNotice("friend").blockingFirst().size());
        assertEquals(0, NoticeManager.getInstance().getAllNotice("group").blockingFirst().size());

        assertTrue(texts(Robolectric.buildActivity(NoticeClassifyListActivity.class).setup().get(), "Alice").contains("Alice"));
        Intent open = new Intent().putExtra("intent_notice_id", String.valueOf(id));
        List<String> detail = texts(Robolectric.buildActivity(NoticeDetailActivity.class, open).setup().get(), "Alice");
        // The whole text list is the failure message, so a miss shows what was on screen.
        assertTrue(detail.toString(), detail.contains("Alice"));
    }
}
