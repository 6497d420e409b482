package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.sdk.manager.GroupManager;
import host.AppHost;
import host.Peer;

/** J35: a review launched in a group with a score item is kept by the server; a member's answer is counted in its results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class LaunchReviewActivityTest {

    @Test
    public void launchedReviewIsShownFromTheServerAndAnswersCount() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        host.current().startActivity(new Intent(host.current(), GroupReviewActivity.class).putExtra("aim_group", "alice_1765600000000@conference.localhost"));
        assertTrue(host.waitFor(GroupReviewActivity.class, 5000));
        host.click(R.id.tv_launch_review);
        assertTrue(host.waitFor(LaunchReviewActivity.class, 5000));
        host.type(R.id.et_review_subject, "Quarter review");
        host.type(R.id.tv_index, "Speed");
        host.type(R.id.tv_min, "1");
        host.type(R.id.tv_max, "5");
        host.click(R.id.tv_launch_review);
        assertTrue(host.waitFor(ReviewInfoActivity.class, 10000));
        host.settle(2000);
        assertEquals("Quarter review", ((TextView) host.current().findViewById(R.id.tv_review_subject)).getText().toString());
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
    }
}
