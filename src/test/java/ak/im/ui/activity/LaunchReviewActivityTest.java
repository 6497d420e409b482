package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import app.chat.utils.FileUtils;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.ChatUtilGridViewTest;
import host.AppHost;
import host.GroupMembersTest;
import host.NewGroupPeer;
import host.StandinServer;

/** A review launched from a group chat's panel with two score items and an attachment is kept by the server; a member's own app ({@link Bob}) answers it by taps and typing; its originator closes it, exports the scores and deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class LaunchReviewActivityTest {
    private static final String LOG = "target/review-peer.log";

    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // before bob's process, which would start one of its own
    }

    @Test
    public void launchedReviewIsShownFromTheServerAndAnswersCount() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        openReviews(host);
        AppHost.tap(host.current().findViewById(R.id.tv_launch_review), 0);
        assertTrue(host.waitFor(LaunchReviewActivity.class, 5000));
        host.type(R.id.et_review_subject, "Quarter review");
        AppHost.tap(host.current().findViewById(R.id.iv_add_index), 0); // two score items: Speed and Care, each 1-5
        ViewGroup items = host.current().findViewById(R.id.rl_index);
        for (int i = 0; i < 2; i++) {
            ((EditText) items.getChildAt(i).findViewById(R.id.tv_index)).setText(i == 0 ? "Speed" : "Care");
            ((EditText) items.getChildAt(i).findViewById(R.id.tv_min)).setText("1");
            ((EditText) items.getChildAt(i).findViewById(R.id.tv_max)).setText("5");
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File notes = new File(host.current().getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "Speed counts most".getBytes());
        AppHost.tap(host.current().findViewById(R.id.tv_attachment_pick), 0); // and one attachment, from the file picker
        host.settle(300);
        Activity launch = host.current();
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        for (int i = 0; i < 200 && !host.texts().contains(launch.getString(R.string.upload_complete)); i++) host.settle(100);
        AppHost.tap(host.current().findViewById(R.id.tv_launch_review), 0);
        assertTrue(host.waitFor(ReviewInfoActivity.class, 10000));
        host.settle(2000);
        assertEquals("Quarter review", ((TextView) host.current().findViewById(R.id.tv_review_subject)).getText().toString());
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("notes.txt", "Score range 1-5"))); // its attachment, its score item's range as set
        // loaded, the review's column shows and holds the review's views; scrolled to its end, its last one shows whole
        NestedScrollView column = host.current().findViewById(R.id.review_info_layout);
        View status = host.current().findViewById(R.id.tv_review_running_status);
        assertTrue("the review's column is empty", column.isShown() && column.getChildCount() == 1 && status.getParent() == column.getChildAt(0));
        assertTrue(host.current().findViewById(R.id.rv_index).isShown());
        assertFalse("its starter is offered the members' entry to the group's reviews", host.current().findViewById(R.id.tv_1).isShown());
        assertEquals(R.id.main_head, ((View) host.current().findViewById(R.id.iv_more_op).getParent()).getId()); // the more button sits in the head its menu drops over
        assertFalse("a bottom line shows before any failed load", host.current().findViewById(R.id.ll_bottom_layout).isShown());
        column.scrollTo(0, column.getChildAt(0).getHeight());
        host.settle(300);
        Rect shown = new Rect();
        assertTrue(shown.toString(), status.getGlobalVisibleRect(shown) && shown.height() == status.getHeight() && status.getHeight() > 0);
        long id = host.current().getIntent().getLongExtra("review_id", -1);
        // no one has answered yet: the reviewed members' row hides with its block, the unreviewed one shows inside its own
        View unreviewed = host.current().findViewById(R.id.gv_un_reviewed_member);
        assertFalse("a reviewed row stands beside its hidden block", host.current().findViewById(R.id.gv_reviewed_member).isShown());
        assertTrue(unreviewed.isShown());
        assertEquals(R.id.ll_unreview_view, ((View) unreviewed.getParent()).getId());
        host.click(R.id.ll_unreview_view);
        assertTrue(host.waitFor(ReviewDetailActivity.class, 5000));

        Process bob = AppHost.secondApp(Bob.class.getName(), LOG); // bob's own app answers: 4 for Speed, 3 for Care
        try {
            NewGroupPeer.await(host, bob, LOG, Bob.DONE);
            assertTrue(bob.waitFor(60, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see " + LOG, 0, bob.exitValue());
        } finally {
            bob.destroy();
        }
        AppHost.tap(host.current().findViewById(R.id.title_back_btn), 0); // back on the review, its originator closes it: bob's answer shows
        assertTrue(host.waitFor(ReviewInfoActivity.class, 5000));
        menu(host, R.id.btn_close_vote);
        String reviewed = host.current().getString(R.string.had_review_x_x, "1");
        for (int i = 0; i < 100 && !host.texts().contains(reviewed); i++) host.settle(100);
        assertTrue(host.texts().toString(), host.texts().contains(reviewed));
        assertEquals(Akeychat.TaskStatus.Closed, GroupManager.getInstance().queryMucReviewInfo("alice_1765600000000", id).blockingFirst().getMucReviewInfo().getStatus());
        menu(host, R.id.btn_export_csv); // she exports the results, bob's scores, as a CSV file to pass on; then deletes the review
        assertTrue(host.waitFor(RecentChatListActivity.class, 5000));
        File csv = new File(FileUtils.getFilePathByWith(GroupManager.getInstance().getGroupBySimpleName("alice_1765600000000").getName()), "Review Quarter review.csv");
        String results = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        assertTrue(results, results.contains("Quarter review,Lab - Bob,4,3,"));
        host.current().onBackPressed();
        assertTrue(host.waitFor(ReviewInfoActivity.class, 5000));
        menu(host, R.id.btn_do);
        assertTrue(host.waitFor(GroupReviewActivity.class, 10000));
        assertEquals(0, GroupManager.getInstance().queryMucReviewList("alice_1765600000000").blockingFirst().getMucReviewListCount());
    }

    /** Taps the review's more button, then the item of its menu. */
    private static void menu(AppHost host, int item) throws Exception {
        AppHost.tap(host.current().findViewById(R.id.iv_more_op), 0);
        host.settle(500);
        AppHost.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item), 0);
    }

    /** From the main screen, as a member does: the search's group hit opens "Team"'s chat, whose "+" panel's review cell opens its reviews. */
    static void openReviews(AppHost host) throws Exception {
        openFromPanel(host, R.string.group_review, GroupReviewActivity.class);
    }

    /** The same path to the "+" panel's cell labelled {@code cell}, which opens {@code screen}. */
    static void openFromPanel(AppHost host, int cell, Class<? extends Activity> screen) throws Exception {
        AppHost.tap(host.current().findViewById(R.id.title_search), 0); // the main screen's search: the group's subject finds its row, which opens its chat
        assertTrue(host.waitFor(SearchActivity.class, 5000));
        MessageSearchTest.search(host, "Team");
        boolean tapped = MessageSearchTest.tapHit(host, 3, R.id.view); // a group hit
        assertTrue("no group hit", tapped);
        assertTrue(host.waitFor(GroupChatActivity.class, 10000));
        host.settle(1000);
        AppHost.tap(host.current().findViewById(R.id.chat_add_more_btn), 0);
        host.settle(300);
        View cellView = ChatUtilGridViewTest.item(host.current().findViewById(R.id.ll_add_operation), host.current().getString(cell));
        assertNotNull("the panel offers no " + host.current().getString(cell), cellView);
        AppHost.tap(cellView, 0);
        assertTrue(host.waitFor(screen, 5000));
    }

    /** Bob's side, his own app in a second process: opens alice's review from the group's list, taps each score field, types his score and submits. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
    public static class Bob {
        static final String DONE = "bob has answered";

        @Test
        public void bobAnswersByTapsAndTyping() throws Exception {
            AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
            host.settle(3000);
            openReviews(host);
            RecyclerView reviews = host.current().findViewById(R.id.recycler_view);
            for (int i = 0; i < 100 && reviews.getChildCount() == 0; i++) host.settle(100);
            TextView subject = reviews.getChildAt(0).findViewById(R.id.tv_review_subject);
            assertEquals(subject.getPaint().measureText("Quarter review"), subject.getWidth(), 1); // the row's subject is as wide as its text, not cut to its images' width
            AppHost.tap(reviews.getChildAt(0).findViewById(R.id.tv_check_review_status), 0);
            assertTrue(host.waitFor(ReviewInfoActivity.class, 10000));
            RecyclerView index = host.current().findViewById(R.id.rv_index);
            for (int i = 0; i < 100 && index.getChildCount() < 2; i++) host.settle(100);
            assertEquals(host.current().getString(R.string.group_review), ((TextView) host.current().findViewById(R.id.tv_1)).getText().toString());
            for (int i = 0; i < 2; i++) { // the keyboard types into the field that the tap focused
                TextView score = index.getChildAt(i).findViewById(R.id.tv_3);
                GroupMembersTest.tap(host, score, 0);
                assertTrue("the tap put no cursor in score field " + i, score.isFocused() && score.onCheckIsTextEditor());
                score.setText(i == 0 ? "4" : "3");
            }
            GroupMembersTest.tap(host, host.current().findViewById(R.id.btn_review), 0);
            AppHost.tap(GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(R.string.ensure)), 0);
            host.waitForToast(host.current().getString(R.string.review_success));
            System.out.println(DONE);
        }
    }
}
