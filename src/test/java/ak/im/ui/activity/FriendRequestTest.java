/*
 * Two peers send subscribe presences to alice. The test follows them through the notice session,
 * the notice centre's group and friend selector and the detail screen, rejecting carol's request
 * and accepting dave's. Loops of settle(100) wait for asynchronous arrivals. Each loop is bounded,
 * so a view that never shows ends in a failed assertion or a null dereference rather than a hang.
 * row finds a session row by the ChatHisBean tagged on its name view, and choose drives the
 * selector's popup. The last check is that alice signed in exactly once over the whole test.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.ChatHisBean;
import app.im.module.Notice;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import host.AppHost;
import host.ChatScreenTest;
import host.Peer;
import host.StandinServer;

/**
 * A friend request that the server forwards becomes a notice with its note; accepting it makes both friends.
 * Another, opened from the notice session, opens its requester's profile from her avatar and name; rejected, it leaves neither
 * button, and its row tells the answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class FriendRequestTest {

    @Test
    public void incomingRequestIsAcceptedFromItsNotice() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        // Try-with-resources closes both peers even when an assertion fails. dave's account name
        // u13800000004 is the one later passed to getNoticeByWith and isMyFriend.
        try (Peer dave = new Peer("u13800000004", "dave-pass"); Peer carol = new Peer("carol", "carol-pass")) {
            dave.send("<presence to='alice@localhost' type='subscribe'><status>hi from dave</status></presence>");
            carol.send("<presence to='alice@localhost' type='subscribe'><status>hi from carol</status></presence>");
            View session = null;
            // Up to 100 rounds of 100 ms, about ten seconds, for the notice session row. If it
            // never shows, session stays null and the performClick below throws.
            for (int i = 0; i < 100 && session == null; i++) {
                host.settle(100);
                session = row(host.current().getWindow().getDecorView(), "notice_service");
            }
            session.performClick();
            assertTrue(host.waitFor(NoticeClassifyListActivity.class, 5000));
            TextView note = null;
            for (int i = 0; i < 50 && note == null; i++) {
                host.settle(100);
                note = ChatScreenTest.find(host.current().getWindow().getDecorView(), "hi from carol");
            }
            // Each title view must be shown, have a non-zero height and end within the top 200
            // pixels, measured in screen coordinates from getLocationOnScreen.
            for (int id : new int[] {R.id.title_back_btn, R.id.tv_middle, R.id.iv_other_op}) { // the title row stands above the list
                View v = host.current().findViewById(id);
                int[] at = new int[2];
                v.getLocationOnScreen(at);
                assertTrue(v + " at " + at[1], v.isShown() && v.getHeight() > 0 && at[1] + v.getHeight() <= 200);
            }
            choose(host, R.id.tv_group); // the selector's groups hold no request, its friends both
            assertEquals(host.current().getString(R.string.notice_group), ((TextView) host.current().findViewById(R.id.tv_middle)).getText().toString());
            // Waits while carol's note is still listed after the switch to groups; the assertion
            // below fails if it never goes.
            for (int i = 0; i < 50 && host.texts().contains("hi from carol"); i++) host.settle(100);
            assertFalse(host.texts().toString(), host.texts().contains("hi from carol"));
            choose(host, R.id.tv_friend);
            // The assignment inside the loop condition keeps the last lookup in note, so the click
            // below uses the view found after switching to friends.
            for (int i = 0; i < 50 && (note = ChatScreenTest.find(host.current().getWindow().getDecorView(), "hi from carol")) == null; i++) host.settle(100);
            ((View) note.getParent()).performClick();
            assertTrue(host.waitFor(NoticeDetailActivity.class, 5000));
            AppHost.tap(host.current().findViewById(R.id.ll_main), 0); // her avatar and name open her profile
            assertTrue(host.waitFor(UserInfoActivity.class, 5000));
            host.current().finish();
            assertTrue(host.waitFor(NoticeDetailActivity.class, 5000));
            host.click(R.id.btn_reject);
            String rejected = host.current().getString(R.string.you_have_rejected_the_request);
            for (int i = 0; i < 100 && !host.texts().contains(rejected); i++) host.settle(100);
            assertTrue(host.texts().toString(), host.texts().contains(rejected));
            // After the reject, neither answer button may still be shown.
            assertFalse(host.current().findViewById(R.id.btn_accept).isShown() || host.current().findViewById(R.id.btn_reject).isShown());
            host.current().onBackPressed();
            assertTrue(host.waitFor(NoticeClassifyListActivity.class, 5000));
            for (int i = 0; i < 50 && !host.texts().contains(rejected); i++) host.settle(100);
            assertTrue(host.texts().toString(), host.texts().contains(rejected));

            List<Notice> notices = null;
            // dave's notice is fetched by JID from NoticeManager rather than through the UI; the
            // loop retries while the result is null or empty.
            for (int i = 0; i < 100 && (notices == null || notices.isEmpty()); i++) {
                host.settle(100);
                notices = NoticeManager.getInstance().getNoticeByWith("u13800000004@localhost");
            }
            // The note sent as the presence's status is expected back as the stored notice's
            // content.
            assertTrue(notices.get(0).getContent(), "hi from dave".equals(notices.get(0).getContent()));
            host.current().startActivity(new Intent(host.current(), NoticeDetailActivity.class).putExtra("intent_notice_id", notices.get(0).getId()));
            assertTrue(host.waitFor(NoticeDetailActivity.class, 5000));
            host.click(R.id.btn_accept);
            host.settle(3000);
            // dave's connection must receive a stanza containing "newsubscribe" once alice
            // accepts.
            dave.await("newsubscribe");
            for (int i = 0; i < 100 && !UserManager.getInstance().isMyFriend("u13800000004"); i++) host.settle(100);
            assertTrue(UserManager.getInstance().isMyFriend("u13800000004"));
            host.settle(22000); // past the three 5 s waits for the server's receipt of the answer
            String log = StandinServer.log();
            // A split limit of -1 keeps trailing empty pieces, so pieces minus one counts the
            // occurrences even at the log's end: one occurrence gives two pieces, and 2 - 1 = 1.
            assertEquals(log, 1, log.split("alice signed in", -1).length - 1);
        }
    }

    /** Taps the notice centre's selector and the given choice in the list of choices it opens. */
    private static void choose(AppHost host, int choice) throws Exception {
        // tv_middle serves as both the title text and the selector's trigger.
        AppHost.tap(host.current().findViewById(R.id.tv_middle), 0);
        host.settle(300);
        // The popup is read as the application's latest popup window, so no reference held by the
        // activity is needed.
        android.widget.PopupWindow choices = org.robolectric.Shadows.shadowOf(host.current().getApplication()).getLatestPopupWindow();
        assertTrue("the selector's choices show", choices != null && choices.isShowing());
        AppHost.tap(choices.getContentView().findViewById(choice), 0);
        host.settle(300);
    }

    /** The session list's row (the list's child) whose name view is tagged with the session with jid. */
    private static View row(View v, String jid) {
        // A match is the contact name view whose ChatHisBean tag has a with value equal to jid.
        if (v.getId() == R.id.contact_name_txt && v.getTag() instanceof ChatHisBean && jid.equals(((ChatHisBean) v.getTag()).getWith())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = row(((ViewGroup) v).getChildAt(i), jid);
            // The search is depth-first. When the match returns through the RecyclerView, that
            // view's direct child holding the match is returned instead of the name view, so the
            // caller clicks the whole row. Above that level, the found row is passed up unchanged.
            if (f != null) return v instanceof RecyclerView ? ((ViewGroup) v).getChildAt(i) : f;
        }
        // Returns null when nothing in the subtree matches.
        return null;
    }
}
