package ak.im.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.asim.protobuf.Akeychat;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.im.ui.activity.AddressBookActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.UserListActivity;
import app.R;
import app.im.module.User;
import host.AppHost;
import host.GroupMembersTest;
import host.HostDebug;
import host.NewGroupPeer;
import host.Peer;
import host.StandinServer;

/**
 * J29: a group made from contacts ("+", group chat, pick, confirm) exists on the server for its members, and comes to
 * bob's own app ({@link NewGroupPeer}, a second process); J32 on it: carol, invited from its info screen, joins it in
 * bob's app, and it leaves his app when alice dissolves it there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class CreateGroupTaskTest {
    private static final String LOG = "target/new-group-peer.log";

    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // before bob's process, which would start one of its own
    }

    @Test
    public void groupFromContactsIsCreatedOnTheServer() throws Exception {
        Process peer = AppHost.secondApp("host.NewGroupPeer", LOG);
        try {
            AppHost host = AppHost.signedIn("alice", "alice-pass");
            host.settle(3000);
            NewGroupPeer.await(host, peer, LOG, NewGroupPeer.READY);
            create(host, peer);
        } finally {
            peer.destroy();
        }
    }

    /** Alice makes the group with bob, invites carol into it, and dissolves it, each once bob's app has seen the step before. */
    private static void create(AppHost host, Process peer) throws Exception {
        host.click(R.id.more_btn);
        java.lang.reflect.Field popup = MainActivity.class.getDeclaredField("popupView");
        popup.setAccessible(true);
        ((View) popup.get(host.current())).findViewById(R.id.group_chat).performClick();
        assertTrue(host.waitFor(UserListActivity.class, 5000));
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList(host.current().getString(R.string.groupchat), host.current().getString(R.string.address_book))));
        ListView list = host.current().findViewById(R.id.contacts_list);
        assertTrue("the contacts list is " + list.getHeight() + " px high", list.getHeight() > host.current().getWindow().getDecorView().getHeight() / 2);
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
        NewGroupPeer.await(host, peer, LOG, NewGroupPeer.HELD);

        host.click(R.id.user_info);
        assertTrue(host.waitFor(GroupInfoActivity.class, 10000));
        host.settle(1000);
        GridView grid = host.current().findViewById(R.id.group_element_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View avatar = grid.getAdapter().getView(i, null, grid).findViewById(R.id.group_element_avatar_img);
            if (avatar.getTag("aim_user".hashCode()) instanceof String) avatar.performClick(); // the invite cell
        }
        assertTrue(host.waitFor(UserListActivity.class, 5000));
        host.settle(1000);
        host.click(R.id.go_to_other);
        assertTrue(host.waitFor(AddressBookActivity.class, 5000));
        host.settle(3000);
        ListView people = host.current().findViewById(R.id.address_book_listview);
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            Object row = people.getAdapter().getItem(i);
            if (row instanceof User && "carol".equals(((User) row).getName())) {
                people.performItemClick(people.getAdapter().getView(i, null, people), i, i);
                host.settle(700);
            }
        }
        host.click(R.id.confirm_btn);
        assertTrue(host.waitFor(GroupInfoActivity.class, 10000));
        NewGroupPeer.await(host, peer, LOG, NewGroupPeer.JOINED);

        host.click(R.id.exit_group_btn);
        host.settle(500);
        GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(R.string.no_dissove)).performClick();
        assertTrue(peer.waitFor(120, TimeUnit.SECONDS));
        assertEquals("bob's side failed, see " + LOG, 0, peer.exitValue());
    }
}
