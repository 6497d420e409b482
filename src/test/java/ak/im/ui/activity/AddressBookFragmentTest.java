/*
 * Opens the address book in create_group mode, picks carol by clicking her row, checks the layout
 * of the picked-users strip and of the rows, and confirms. This leads to the new group's chat. The
 * group's server-side members are then read by signing in as carol through Peer and sending an
 * allinfosync IQ. Its payload is a Base64-encoded protobuf AllSyncRequest asking only for group
 * rooms. The decoded response's room whose name begins the group JID must list exactly alice and
 * carol.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.User;
import host.AppHost;
import host.Peer;

/** Colleagues picked in the enterprise address book become the members of a new group on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class AddressBookFragmentTest {

    @Test
    public void peoplePickedInTheAddressBookMakeAGroup() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        host.current().startActivity(new Intent(host.current(), AddressBookActivity.class).putExtra("purpose", "create_group"));
        assertTrue(host.waitFor(AddressBookActivity.class, 5000));
        host.settle(3000);
        ListView list = host.current().findViewById(R.id.address_book_listview);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // The adapter also holds rows that are not users, and these are skipped.
            if (!(row instanceof User)) continue;
            shown.add(((User) row).getName());
            if ("carol".equals(((User) row).getName())) {
                // getView builds a fresh row view for the click, so the click works even if
                // carol's row is not laid out on screen; the position is passed again as the row
                // id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.settle(700);
            }
        }
        assertTrue(shown.toString(), shown.contains("carol"));
        assertFalse("a picker with no group page shows the group tab", host.current().findViewById(R.id.tab_public_group_tv).isShown());
        // At the xhdpi density the scale is 2, so a 48 dp chip gives a strip 96 px high.
        int strip = host.current().findViewById(R.id.selected_user_list).getHeight(); // the picked users' strip is a chip's 48 dp, the list has the rest
        assertTrue("strip " + strip + " px, list " + list.getHeight() + " px", strip == 96 && list.getHeight() > host.current().getWindow().getDecorView().getHeight() / 2);
        int rows = 0; // a row's AKey ID line hides with the block the adapter hides
        for (int i = 0; i < list.getChildCount(); i++) {
            View akeyId = list.getChildAt(i).findViewById(R.id.address_book_akeyid_txt);
            if (akeyId == null) continue;
            rows++;
            assertFalse("a row's AKey ID line stands beside its hidden block", akeyId.isShown());
            // 150 px is 75 dp at this density, an upper bound on a row's height.
            assertTrue("a row of " + list.getChildAt(i).getHeight() + " px", list.getChildAt(i).getHeight() < 150);
        }
        assertTrue("no user row on the screen", rows > 0);
        host.click(R.id.confirm_btn);
        assertTrue(host.waitFor(GroupChatActivity.class, 30000));
        String group = host.current().getIntent().getStringExtra("aim_group");

        try (Peer carol = new Peer("carol", "carol-pass")) {
            // Only the group-room part of the sync request is set, so the response carries the
            // rooms and their members.
            Akeychat.AllSyncRequest ask = Akeychat.AllSyncRequest.newBuilder()
                    .setMucroomsSyncRequest(Akeychat.MucRoomsSyncRequest.newBuilder()).build();
            List<String> members = new ArrayList<>();
            // The reply arrives as Base64 text; the MIME decoder also accepts line breaks in it.
            for (Akeychat.MucRoomInfo r : Akeychat.AllSyncResponse.parseFrom(Base64.getMimeDecoder().decode(carol.iq("get", "allinfosync",
                    Base64.getEncoder().encodeToString(ask.toByteArray())))).getMucRoomSyncResponse().getAddMucRoomsList()) {
                // The group JID is the room name followed by "@" and the domain, so the prefix
                // picks this room.
                if (group.startsWith(r.getMucroommname() + "@")) {
                    for (Akeychat.MucMemberInfo m : r.getMemberinfolistList()) members.add(m.getUsername());
                }
            }
            // A TreeSet sorts the names and drops duplicates, so the order the server lists them
            // in does not matter.
            assertEquals("[alice, carol]", new java.util.TreeSet<>(members).toString());
        }
    }
}
