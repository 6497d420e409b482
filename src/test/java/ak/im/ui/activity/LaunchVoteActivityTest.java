/*
 * Drives one signed-in host through launching a group vote from the chat's panel and uses bob's
 * Peer, a second client, to read the published vote and to cast a vote as a protobuf iq. The host
 * then closes the vote, checks the count and the voter list, and finds the vote's bubble in the
 * group chat. Every step acts on host.current(), so each waitFor must confirm the expected screen
 * before its views are read or tapped.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.ChatHisBean;
import host.AppHost;
import host.ChatScreenTest;
import host.Peer;

/** A vote launched in a group is published to its members, a member's vote is counted, its originator closes it and opens its voters, and her group chat shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class LaunchVoteActivityTest {

    @Test
    public void launchedVoteIsPublishedAnsweredAndClosed() throws Exception {
        // Later steps name the room alice_1765600000000 directly, so they depend on the group this
        // shared sign-in leaves the host in.
        AppHost host = JoinGroupTest.signedIn();
        // Bob's Peer is opened before the vote is launched, and the try block closes it when the
        // test ends, even after a failed assertion.
        try (Peer bob = new Peer("bob", "bob-pass")) {
            LaunchReviewActivityTest.openFromPanel(host, R.string.group_vote, GroupVoteActivity.class); // Team's chat, its "+" panel's vote cell
            AppHost.tap(host.current().findViewById(R.id.tv_launch_vote), 0);
            assertTrue(host.waitFor(LaunchVoteActivity.class, 5000));
            assertEquals(host.current().getString(R.string.only_myself), ((TextView) host.current().findViewById(R.id.tv_share_to)).getText().toString()); // before any pick, the share-to line names the starting choice
            host.type(R.id.et_vote_subject, "Lunch place");
            AppHost.tap(host.current().findViewById(R.id.tv_share_to), 0); // who sees it: a tap on the share-to line, then on the Public row
            assertTrue(host.waitFor(VoteReviewShareToActivity.class, 5000));
            AppHost.tap(host.current().findViewById(R.id.rl_public), 0);
            // Picking Public returns to the form, which must then show the new choice in place of
            // the starting one.
            assertTrue(host.waitFor(LaunchVoteActivity.class, 5000));
            assertEquals(host.current().getString(R.string.all_public), ((TextView) host.current().findViewById(R.id.tv_share_to)).getText().toString());
            // The first two children are filled directly; the third is clicked before it takes
            // text, and the cast shows it is an EditText as well.
            android.view.ViewGroup options = host.current().findViewById(R.id.vote_options_view);
            ((EditText) options.getChildAt(0)).setText("Pizza");
            ((EditText) options.getChildAt(1)).setText("Noodles");
            options.getChildAt(2).performClick(); ((EditText) options.getChildAt(2)).setText("Salad\nwith egg"); // a third option, of two lines
            // The read permission is granted on the application before the pick, so the chosen
            // file can be read once it is returned.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // The attachment is a real file in the cache dir, so the Uri handed back below points
            // at readable content; its name is checked on the vote screen later.
            File menu = new File(host.current().getCacheDir(), "menu.txt");
            Files.write(menu.toPath(), "Pizza 8, noodles 6, salad 5".getBytes());
            host.click(R.id.tv_attachment_pick); // and one attachment, from the file picker
            host.settle(300);
            // The form is kept in a local so the picker's result goes to the activity that started
            // the picker.
            Activity launch = host.current();
            // No picker runs under Robolectric: the test takes the intent the form started for a
            // result and answers it with RESULT_OK and the file's Uri as data.
            shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(menu)));
            // Polls at most 200 times, 100 ms apart (about 20 s), for the upload-complete text; on
            // timeout the loop just ends and the launch still goes ahead.
            for (int i = 0; i < 200 && !host.texts().contains(launch.getString(R.string.upload_complete)); i++) host.settle(100);
            host.click(R.id.tv_launch_vote);
            assertTrue(host.waitFor(VoteInfoActivity.class, 10000));
            host.settle(2000);
            assertEquals("Lunch place", ((TextView) host.current().findViewById(R.id.tv_vote_subject)).getText().toString());
            assertTrue(host.texts().toString(), host.texts().contains("menu.txt"));
            RecyclerView voteOptions = host.current().findViewById(R.id.rv_vote_op_list);
            // canScrollVertically(1) being false means the option list has nothing further below
            // inside itself, so no option is hidden behind an inner scroll.
            assertTrue("the options are cut", !voteOptions.canScrollVertically(1));
            ScrollView column = host.current().findViewById(R.id.vote_info_layout);
            column.scrollTo(0, column.getChildAt(0).getHeight()); // scrolled to its end, the vote's column shows the third option whole
            host.settle(300);
            TextView third = voteOptions.getChildAt(2).findViewById(R.id.tv_vote_type_des);
            assertEquals("Salad\nwith egg", third.getText().toString());
            Rect shown = new Rect();
            // getGlobalVisibleRect returns false when nothing of the view shows; a visible height
            // equal to the full height means no edge is clipped.
            assertTrue(shown.toString(), third.getGlobalVisibleRect(shown) && shown.height() == third.getHeight());
            // The vote id comes from the intent that opened the info screen; the default -1
            // appears only when that extra is missing.
            long id = host.current().getIntent().getLongExtra("vote_id", -1);

            // Waits until bob receives text containing >muc_vote<; the from check ties it to the
            // group's conference address, with alice as the occupant.
            String published = bob.await(">muc_vote<");
            assertTrue(published, published.contains("from='alice_1765600000000@conference.localhost/alice'"));
            // Bob's vote names the vote id and the room and chooses option index 1; its bytes are
            // sent base64-encoded as the payload of a mucvote#vote set iq.
            Akeychat.MucVoteRequest vote = Akeychat.MucVoteRequest.newBuilder().setMucVoteId(id).setMucroomname("alice_1765600000000")
                    .setMyVotedResult(Akeychat.UserMucVoteResult.newBuilder().addOptionIndex(1)).build();
            bob.iq("set", "mucvote#vote", Base64.getEncoder().encodeToString(vote.toByteArray()));

            host.click(R.id.iv_more_op);
            host.settle(500);
            // The more button opens a popup window, so its close button is reached through
            // Robolectric's latest popup rather than the activity's views.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_close_vote).performClick();
            // Waits up to 100 × 100 ms for the vote button to stop being visible; the assertion
            // after it requires GONE, not INVISIBLE.
            for (int i = 0; i < 100 && host.current().findViewById(R.id.btn_vote).getVisibility() == View.VISIBLE; i++) host.settle(100);
            assertEquals("closed", View.GONE, host.current().findViewById(R.id.btn_vote).getVisibility());
            // One ticket is counted: bob's vote, cast before the close.
            assertEquals(host.current().getString(R.string.vote_total_x, 1),
                    ((TextView) host.current().findViewById(R.id.tv_total_ticket)).getText().toString());
            View voters = host.current().findViewById(R.id.gv_voted_member); // the voters' strip, tapped, opens their list
            // With immediate set to true, the request scrolls the info column so the whole strip
            // is on screen before it is tapped.
            voters.requestRectangleOnScreen(new Rect(0, 0, voters.getWidth(), voters.getHeight()), true);
            host.settle(300);
            AppHost.tap(voters, 0);
            assertTrue(host.waitFor(VoteDetailActivity.class, 5000));
            assertEquals(host.current().getString(R.string.vote_total_count_x, 1),
                    ((TextView) host.current().findViewById(R.id.tv_vote_op_count)).getText().toString());
            // The delta of 1 allows one pixel of rounding between the measured text width and the
            // laid-out width.
            assertEquals(((TextView) host.current().findViewById(R.id.tv_nick)).getPaint().measureText("Lab - Bob"), host.current().findViewById(R.id.tv_nick).getWidth(), 1); // the voter's name is as wide as its text, not cut to the avatar's width

            // back on the main screen, the team's session row opens alice's group chat, which shows her vote
            for (int i = 0; i < 6 && !(host.current() instanceof MainActivity); i++, host.settle(500)) host.current().onBackPressed();
            // Each visible session row carries its ChatHisBean as the name view's tag; only the
            // row whose with value is the group's address is clicked, and if none matches, the
            // waitFor below fails.
            RecyclerView sessions = host.current().findViewById(R.id.recycler_view);
            for (int i = 0; i < sessions.getChildCount(); i++) {
                View row = sessions.getChildAt(i);
                if ("alice_1765600000000@conference.localhost".equals(((ChatHisBean) row.findViewById(R.id.contact_name_txt).getTag()).getWith())) row.performClick();
            }
            assertTrue(host.waitFor(GroupChatActivity.class, 10000));
            host.settle(2000);
            // The subject must appear among the chat's texts before the bubble is looked up by
            // that same text.
            assertTrue(host.texts().toString(), host.texts().contains("Lunch place"));
            AppHost.tap(ChatScreenTest.find(host.current().getWindow().getDecorView(), "Lunch place"), 0); // the vote's bubble, tapped at its subject, opens the vote
            assertTrue(host.waitFor(VoteInfoActivity.class, 5000));
        }
    }
}
