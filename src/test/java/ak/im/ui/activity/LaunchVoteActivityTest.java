package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.asim.protobuf.Akeychat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;

/** J34: a group vote is published only with a subject and distinct, filled-in options, and only in a group I am in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchVoteActivityTest {

    private static String submit(LaunchVoteActivity screen, String subject, String... options) {
        ((EditText) screen.findViewById(R.id.et_vote_subject)).setText(subject);
        ViewGroup rows = screen.findViewById(R.id.vote_options_view);
        for (int i = 0; i < options.length; i++) ((EditText) rows.getChildAt(i)).setText(options[i]);
        ShadowToast.reset();
        screen.findViewById(R.id.tv_launch_vote).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void voteNeedsSubjectAndDistinctOptions() {
        AppConfigManager.getInstance().setUsername("tester");
        Intent unknown = new Intent().putExtra("aim_group", "nogroup@conference.example.test");
        assertTrue(Robolectric.buildActivity(LaunchVoteActivity.class, unknown).setup().get().isFinishing());
        GroupManager.getInstance().syncGroupsListInfo(Akeychat.MucRoomSyncResponse.newBuilder().setVersioncode(2)
                .addAddMucRooms(Akeychat.MucRoomInfo.newBuilder().setMucroommname("vote1").setOwner("tester")
                        .addMemberinfolist(Akeychat.MucMemberInfo.newBuilder().setUsername("tester"))).build());
        Intent open = new Intent().putExtra("aim_group", "vote1@conference.example.test");
        LaunchVoteActivity screen = Robolectric.buildActivity(LaunchVoteActivity.class, open).setup().get();
        assertEquals(screen.getString(R.string.vote_sub_empty_hint), submit(screen, "  "));
        assertEquals(String.format(screen.getString(R.string.vote_sub_size_limit_hint), 1), submit(screen, "A"));
        assertEquals(String.format(screen.getString(R.string.vote_option_empty_hint), 2), submit(screen, "Lunch", "Pizza", ""));
        assertEquals(screen.getString(R.string.vote_option_repeat_hint), submit(screen, "Lunch", "Pizza", "Pizza"));
    }
}
