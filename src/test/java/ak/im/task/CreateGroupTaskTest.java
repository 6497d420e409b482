/*
 * Drives alice's app through making a group from contacts while bob's app runs in a second process
 * that logs named milestones, and waits for each milestone before the next step. First dave's
 * friend request is accepted so the contact picker shows two letters, and its layout, headers and
 * side index are checked. After creation the room sync is queried as bob to confirm owner and
 * member count, carol is invited from the info screen, the member list is checked as read-only,
 * and the group is dissolved; bob's process must then exit with 0.
 */
package ak.im.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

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
import app.im.ui.view.SideBar;
import host.AppHost;
import host.GroupMembersTest;
import host.HostDebug;
import host.NewGroupPeer;
import host.Peer;
import host.StandinServer;

/**
 * A group made from contacts ("+", group chat, pick, confirm) exists on the server for its members, and comes to
 * bob's own app ({@link NewGroupPeer}, a second process); on it, carol, invited from its info screen, joins it in
 * bob's app, and it leaves his app when alice dissolves it there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class CreateGroupTaskTest {
    /**
     * Bob's process writes its output here; await reads its milestones from it and the failure
     * message points to it.
     */
    private static final String LOG = "target/new-group-peer.log";

    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // before bob's process, which would start one of its own
    }

    @Test
    public void groupFromContactsIsCreatedOnTheServer() throws Exception {
        // Started only after the server is running, so bob's process uses this server.
        Process peer = AppHost.secondApp("host.NewGroupPeer", LOG);
        try {
            AppHost host = AppHost.signedIn("alice", "alice-pass");
            host.settle(3000);
            // Bob's app must be signed in before the group is made so it receives it.
            NewGroupPeer.await(host, peer, LOG, NewGroupPeer.READY);
            create(host, peer);
        } finally {
            peer.destroy();
        }
    }

    /** Alice makes the group with bob, invites carol into it, and dissolves it, each once bob's app has seen the step before. */
    private static void create(AppHost host, Process peer) throws Exception {
        try (Peer dave = new Peer("u13800000004", "dave-pass")) { // a friend request makes dave a friend beside bob
            dave.send("<presence to='alice@localhost' type='subscribe'/>");
            java.util.List<app.im.module.Notice> asks = null;
            // Polls up to 10 s for the subscription notice; if none arrives, asks.get(0) fails.
            for (int i = 0; i < 100 && (asks == null || asks.isEmpty()); i++) {
                host.settle(100);
                asks = app.im.sdk.manager.NoticeManager.getInstance().getNoticeByWith("u13800000004@localhost");
            }
            // The notice detail is opened by the notice's id rather than through the notice list.
            host.current().startActivity(new android.content.Intent(host.current(), ak.im.ui.activity.NoticeDetailActivity.class).putExtra("intent_notice_id", asks.get(0).getId()));
            assertTrue(host.waitFor(ak.im.ui.activity.NoticeDetailActivity.class, 5000));
            host.click(R.id.btn_accept);
            // No assertion here: if dave never becomes a friend, the letter headers below do not
            // match.
            for (int i = 0; i < 100 && !app.im.sdk.manager.UserManager.getInstance().isMyFriend("u13800000004"); i++) host.settle(100);
            host.click(R.id.title_back_btn);
            assertTrue(host.waitFor(MainActivity.class, 5000));
        }
        host.click(R.id.more_btn);
        // The popup shown by the more button is a private field, read by reflection to click its
        // group chat entry.
        java.lang.reflect.Field popup = MainActivity.class.getDeclaredField("popupView");
        popup.setAccessible(true);
        ((View) popup.get(host.current())).findViewById(R.id.group_chat).performClick();
        assertTrue(host.waitFor(UserListActivity.class, 5000));
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList(host.current().getString(R.string.groupchat), host.current().getString(R.string.address_book))));
        ListView list = host.current().findViewById(R.id.contacts_list);
        // The list must take more than half the window's height.
        assertTrue("the contacts list is " + list.getHeight() + " px high", list.getHeight() > host.current().getWindow().getDecorView().getHeight() / 2);
        for (int i = 0; i < 50 && list.getChildCount() < 2; i++) host.settle(100); // the friends are sorted off the main thread
        java.util.List<String> headers = new java.util.ArrayList<>();
        User dave = null;
        for (int i = 0; i < list.getChildCount(); i++) { // each letter's first row: its header above the avatar, name and marks in one line
            View row = list.getChildAt(i);
            TextView letter = row.findViewById(R.id.alphabetic_txt);
            if (letter.isShown()) headers.add(letter.getText().toString());
            // Each row must be under twice the avatar's height, so avatar, name and marks share
            // one line.
            assertTrue("a contact's row is " + row.getHeight() + " px high", row.getHeight() < 2 * row.findViewById(R.id.contact_head_img).getHeight());
            // Child i is the row at the first visible position plus i in the adapter.
            User u = (User) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if ("u13800000004".equals(u.getName())) dave = u;
        }
        assertEquals("[B, D]", headers.toString()); // bob, and dave made a friend above
        SideBar index = host.current().findViewById(R.id.sidebar_view);
        // The centre of D's slot, where each slot is the index's height divided by the letter
        // count: with 20 px slots and D at index 3, y is 70.
        float y = (java.util.Arrays.asList(SideBar.letters).indexOf("D") + 0.5f) * index.getHeight() / SideBar.letters.length;
        // A down and an up at the same point act as one tap on that letter.
        index.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, y, 0));
        index.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, y, 0));
        host.settle(300);
        assertEquals("tapping D on the index goes to dave", dave, list.getSelectedItem());
        // The whole adapter is walked, not only visible rows, and only bob is clicked, so the
        // group holds alice and bob.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof User && "bob".equals(((User) row).getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        host.click(R.id.confirm_btn);
        assertTrue(host.waitFor(GroupChatActivity.class, 30000));
        String group = host.current().getIntent().getStringExtra("aim_group");
        // The group id begins with the owner's name and lies in the conference domain.
        assertTrue(group, group.startsWith("alice_") && group.endsWith("@conference.localhost"));

        try (Peer bob = new Peer("bob", "bob-pass")) {
            // Bob asks the server for a rooms-only sync; request and answer travel as Base64
            // protobuf in an iq.
            Akeychat.AllSyncRequest ask = Akeychat.AllSyncRequest.newBuilder()
                    .setMucroomsSyncRequest(Akeychat.MucRoomsSyncRequest.newBuilder()).build();
            Akeychat.MucRoomSyncResponse rooms = Akeychat.AllSyncResponse.parseFrom(Base64.getMimeDecoder().decode(
                    bob.iq("get", "allinfosync", Base64.getEncoder().encodeToString(ask.toByteArray())))).getMucRoomSyncResponse();
            Akeychat.MucRoomInfo made = null;
            for (Akeychat.MucRoomInfo r : rooms.getAddMucRoomsList()) {
                // A room matches when it is the local part of the group's JID; if none matches,
                // made stays null and the next line fails.
                if (group.startsWith(r.getMucroommname() + "@")) made = r;
            }
            assertEquals("alice", made.getOwner());
            // Two members: alice and bob.
            assertEquals(2, made.getMemberinfolistCount());
        }
        // Bob's app must hold the group before carol is invited.
        NewGroupPeer.await(host, peer, LOG, NewGroupPeer.HELD);

        host.click(R.id.user_info);
        assertTrue(host.waitFor(GroupInfoActivity.class, 10000));
        host.settle(1000);
        GridView grid = host.current().findViewById(R.id.group_element_grid);
        // Every adapter cell must have a laid-out view, so none is cut off.
        assertEquals("the members' grid shows each cell", grid.getAdapter().getCount(), grid.getChildCount());
        View invite = grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.group_element_avatar_img); // the invite cell, last
        // The cell's tag kind is checked before tapping so a wrong cell fails here, not later.
        assertTrue(invite.getTag("aim_user".hashCode()) instanceof String);
        GroupMembersTest.tap(host, invite, 0);
        assertTrue(host.waitFor(UserListActivity.class, 5000));
        host.settle(1000);
        // Carol is not a friend, so she is picked from the address book rather than the contacts
        // list.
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
        // Bob's app must show carol joined before the member list is opened.
        NewGroupPeer.await(host, peer, LOG, NewGroupPeer.JOINED);
        host.click(R.id.group_member_count); // the members' list is for reading: no confirm bar, no letter on a row without its header
        assertTrue(host.waitFor(UserListActivity.class, 5000));
        assertTrue("a confirm button on the members' list", !host.current().findViewById(R.id.confirm_btn).isShown());
        ListView members = host.current().findViewById(R.id.contacts_list);
        for (int i = 0; i < 50 && members.getChildCount() < 3; i++) host.settle(100);
        java.util.List<String> letters = new java.util.ArrayList<>();
        for (int i = 0; i < members.getChildCount(); i++) {
            TextView letter = members.getChildAt(i).findViewById(R.id.alphabetic_txt);
            if (letter.isShown()) letters.add(letter.getText().toString());
        }
        assertEquals("alice, then bob and carol of the Lab", java.util.Arrays.asList(host.current().getString(R.string.group_owner), "L"), letters);
        host.click(R.id.title_back_btn);
        assertTrue(host.waitFor(GroupInfoActivity.class, 5000));

        GroupMembersTest.tap(host, host.current().findViewById(R.id.exit_group_btn), 0);
        host.settle(500);
        // Confirming in the dialog dissolves the group; bob's process then sees it leave and ends.
        AppHost.tap(GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(R.string.no_dissove)), 0);
        // Up to 120 s; exit code 0 means bob's side saw every step.
        assertTrue(peer.waitFor(120, TimeUnit.SECONDS));
        assertEquals("bob's side failed, see " + LOG, 0, peer.exitValue());
    }
}
