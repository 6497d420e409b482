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
import android.view.View;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.R;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.ChatUtilGridViewTest;
import host.AppHost;
import host.Peer;

/** J35: a review launched from a group chat's panel with a score item and an attachment is kept by the server; a member's answer is counted in its results; its originator closes and deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class LaunchReviewActivityTest {

    @Test
    public void launchedReviewIsShownFromTheServerAndAnswersCount() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        AppHost.tap(host.current().findViewById(R.id.title_search), 0); // the main screen's search: the group's subject finds its row, which opens its chat
        assertTrue(host.waitFor(SearchActivity.class, 5000));
        MessageSearchTest.search(host, "Team");
        boolean tapped = MessageSearchTest.tapHit(host, 3, R.id.view); // a group hit
        assertTrue("no group hit", tapped);
        assertTrue(host.waitFor(GroupChatActivity.class, 10000));
        host.settle(1000);
        AppHost.tap(host.current().findViewById(R.id.chat_add_more_btn), 0); // the "+" opens the panel, whose review cell opens the group's reviews
        host.settle(300);
        View reviewCell = ChatUtilGridViewTest.item(host.current().findViewById(R.id.ll_add_operation), host.current().getString(R.string.group_review));
        assertNotNull("the panel offers no group review", reviewCell);
        AppHost.tap(reviewCell, 0);
        assertTrue(host.waitFor(GroupReviewActivity.class, 5000));
        AppHost.tap(host.current().findViewById(R.id.tv_launch_review), 0);
        assertTrue(host.waitFor(LaunchReviewActivity.class, 5000));
        host.type(R.id.et_review_subject, "Quarter review");
        host.type(R.id.tv_index, "Speed");
        host.type(R.id.tv_min, "1");
        host.type(R.id.tv_max, "5");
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

        try (Peer bob = new Peer("bob", "bob-pass")) {
            Akeychat.MucReviewRequest answer = Akeychat.MucReviewRequest.newBuilder().setMucReviewId(id).setMucroomname("alice_1765600000000")
                    .setMyReviewedResult(Akeychat.UserMucReviewResult.newBuilder().addMucReviewItemList(
                            Akeychat.MucReviewItem.newBuilder().setItemId(0).setName("Speed").setCurrentScore("4"))).build();
            bob.iq("set", "mucreview#review", Base64.getEncoder().encodeToString(answer.toByteArray()));
        }
        Akeychat.MucReviewInfo info = GroupManager.getInstance().queryMucReviewInfo("alice_1765600000000", id).blockingFirst().getMucReviewInfo();
        assertEquals("[Speed 1-5]", "[" + info.getMucReviewItemList(0).getName() + " " + info.getMucReviewItemList(0).getMaxScore() + "]");
        assertEquals(1, info.getResult().getTotalCount());
        assertEquals("4", info.getResult().getUserReviewResultList(0).getMucReviewItemList(0).getCurrentScore());

        AppHost.tap(host.current().findViewById(R.id.title_back_btn), 0); // back on the review, its originator closes it: bob's answer shows; then deletes it
        assertTrue(host.waitFor(ReviewInfoActivity.class, 5000));
        AppHost.tap(host.current().findViewById(R.id.iv_more_op), 0);
        host.settle(500);
        AppHost.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_close_vote), 0);
        String reviewed = host.current().getString(R.string.had_review_x_x, "1");
        for (int i = 0; i < 100 && !host.texts().contains(reviewed); i++) host.settle(100);
        assertTrue(host.texts().toString(), host.texts().contains(reviewed));
        assertEquals(Akeychat.TaskStatus.Closed, GroupManager.getInstance().queryMucReviewInfo("alice_1765600000000", id).blockingFirst().getMucReviewInfo().getStatus());
        AppHost.tap(host.current().findViewById(R.id.iv_more_op), 0);
        host.settle(500);
        AppHost.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_do), 0);
        assertTrue(host.waitFor(GroupReviewActivity.class, 10000));
        assertEquals(0, GroupManager.getInstance().queryMucReviewList("alice_1765600000000").blockingFirst().getMucReviewListCount());
    }
}
