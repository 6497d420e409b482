/*
 * Signed in as alice, drives three edits through the UI and, after each, polls server-side data
 * until it reflects the edit. The edits are bob's remark name in the private alias list, a new
 * label in the public profile, and bob in alice's focus list for one group. Each poll retries 50
 * times with 100 ms settles, roughly 5 s.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.asim.protobuf.Akeychat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ak.im.ui.activity.settings.PrivacySettingActivityTest;
import ak.im.ui.activity.settings.SecuritySettingActivityTest;
import app.R;
import app.im.module.GroupUser;
import host.AppHost;
import host.HostDebug;

/** A contact's remark name, my labels and a group member on my special-attention list, set on their screens, are what the server's syncs hand back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class RemarkAndLabelsTest {
    @Test
    public void remarkAndLabelsComeBackFromTheServer() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        // The contact's screen is opened directly, with the contact's JID under "aim_user".
        host.current().startActivity(new Intent(host.current(), UserInfoActivity.class).putExtra("aim_user", "bob@localhost"));
        assertTrue(host.waitFor(UserInfoActivity.class, 5000));
        host.settle(1000);
        host.click(R.id.nickname_remark_txt);
        assertTrue(host.waitFor(UserInfoModActivity.class, 5000));
        host.type(R.id.nicknameremark_input, "Bobby");
        host.click(R.id.nicknameremark_cfm_btn);
        assertTrue(host.waitFor(UserInfoActivity.class, 5000));
        // Starts empty, so the loop runs until an alias entry for bob appears; if several match in
        // one pass, the last one wins.
        String alias = "";
        for (int i = 0; i < 50 && alias.isEmpty(); i++) {
            host.settle(100);
            // Alias entries are keyed by the bare user id "bob", not by the JID. serverPrivate is
            // called again on each pass.
            for (Akeychat.UserPrivateWithString a : PrivacySettingActivityTest.serverPrivate().getWithProperties().getAliasList()) {
                if ("bob".equals(a.getWithId())) alias = a.getValue();
            }
        }
        assertEquals("Bobby", alias);

        host.current().startActivity(new Intent(host.current(), ProfileActivity.class));
        assertTrue(host.waitFor(ProfileActivity.class, 5000));
        host.click(R.id.layout_label);
        assertTrue(host.waitFor(LabelActivity.class, 5000));
        host.click(R.id.btn_add_label);
        assertTrue(host.waitFor(LabelEditActivity.class, 5000));
        host.type(R.id.input_txt, "Night shift");
        host.click(R.id.input_cfm_btn);
        // Passes as soon as the label text contains the new name, so labels already there do not
        // matter; the full label text also serves as the failure message.
        for (int i = 0; i < 50 && !SecuritySettingActivityTest.serverPublic().getLabel().contains("Night shift"); i++) host.settle(100);
        assertTrue(SecuritySettingActivityTest.serverPublic().getLabel(), SecuritySettingActivityTest.serverPublic().getLabel().contains("Night shift"));

        // bob, a member of the group team, goes on my special-attention list there
        host.current().startActivity(new Intent(host.current(), GroupInfoActivity.class).putExtra("aim_group", "alice_1765600000000@conference.localhost"));
        assertTrue(host.waitFor(GroupInfoActivity.class, 5000));
        host.click(R.id.group_member_count);
        assertTrue(host.waitFor(UserListActivity.class, 5000));
        host.settle(1000);
        ListView members = host.current().findViewById(R.id.contacts_list);
        // getView with a null convertView builds a fresh row for every adapter position, so
        // members off screen are reached too. The member comes from the name view's tag, keyed by
        // the hash code of "aim_user"; a row whose member is bob is long-pressed.
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            View row = members.getAdapter().getView(i, null, members);
            View name = row.findViewById(R.id.contact_name_txt);
            Object member = name == null ? null : name.getTag("aim_user".hashCode());
            if (member instanceof GroupUser && "bob".equals(((GroupUser) member).getUser().getName())) row.performLongClick();
        }
        // The long-press leaves an alert dialog; its item whose text equals the add_attention_list
        // string is clicked by its position.
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (host.current().getString(R.string.add_attention_list).equals(String.valueOf(menu.getAdapter().getItem(i)))) menu.performItemClick(null, i, i);
        }
        String focus = "";
        for (int i = 0; i < 50 && !focus.contains("bob"); i++) {
            host.settle(100);
            for (Akeychat.UserPrivateWithString f : PrivacySettingActivityTest.serverPrivate().getWithProperties().getFocusListList()) {
                // Focus entries are keyed by the group's local part, not its conference JID; the
                // entry's value must come to contain "bob".
                if ("alice_1765600000000".equals(f.getWithId())) focus = f.getValue();
            }
        }
        assertTrue(focus, focus.contains("bob"));
    }
}
