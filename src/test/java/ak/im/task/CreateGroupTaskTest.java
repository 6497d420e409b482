package ak.im.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.asim.protobuf.Akeychat;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.UserListActivity;
import app.R;
import app.im.module.User;
import host.AppHost;
import host.HostDebug;
import host.Peer;

/** J29: a group made from contacts ("+", group chat, pick, confirm) exists on the server for its members. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class CreateGroupTaskTest {
    @Test
    public void groupFromContactsIsCreatedOnTheServer() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        host.settle(3000);
        host.click(R.id.more_btn);
        java.lang.reflect.Field popup = MainActivity.class.getDeclaredField("popupView");
        popup.setAccessible(true);
        ((View) popup.get(host.current())).findViewById(R.id.group_chat).performClick();
        assertTrue(host.waitFor(UserListActivity.class, 5000));
        ListView list = host.current().findViewById(R.id.contacts_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof User && "bob".equals(((User) row).getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        host.click(R.id.confirm_btn);
        assertTrue(host.waitFor(GroupChatActivity.class, 30000));
        String group = host.current().getIntent().getStringExtra("aim_group");
        assertTrue(group, group.startsWith("alice_") && group.endsWith("@conference.localhost"));

        try (Peer bob = new Peer("bob", "bob-pass")) {
            Akeychat.AllSyncRequest ask = Akeychat.AllSyncRequest.newBuilder()
                    .setMucroomsSyncRequest(Akeychat.MucRoomsSyncRequest.newBuilder()).build();
            Akeychat.MucRoomSyncResponse rooms = Akeychat.AllSyncResponse.parseFrom(Base64.getMimeDecoder().decode(
                    bob.iq("get", "allinfosync", Base64.getEncoder().encodeToString(ask.toByteArray())))).getMucRoomSyncResponse();
            Akeychat.MucRoomInfo made = null;
            for (Akeychat.MucRoomInfo r : rooms.getAddMucRoomsList()) {
                if (group.startsWith(r.getMucroommname() + "@")) made = r;
            }
            assertEquals("alice", made.getOwner());
            assertEquals(2, made.getMemberinfolistCount());
        }
    }
}
