/*
 * Opens several entry screens directly with Robolectric and checks what each shows and which
 * intent it starts for the next step. A step run before each test sets a username and loads its
 * privacy config, so screens that read the current account find one. open() builds and sets up an
 * activity, then drains the main looper, and texts() gathers the text of every TextView in the
 * window. One test instead drives the full app through AppHost, from the side menu to a new
 * broadcast naming a contact and a group.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import host.AppHost;
import host.GroupMembersTest;
import host.HostDebug;

/** The entry screens of features that go on to the server: each opens as its caller opens it and hands on what the next step needs. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {

    /**
     * Runs before each test, so every screen sees the same signed-in account.
     */
    @Before
    public void signedIn() {
        AppConfigManager.getInstance().setUsername("tester");
        AppConfigManager.getInstance().loadPrivacyConfig();
    }

    /**
     * The intent may be null. setup() takes the activity through create, start and resume, and
     * five idle passes also run tasks that earlier tasks posted.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Gathers texts depth-first from the decor view, visible or not, in layout order.
     */
    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Visibility is not checked, so the list also holds the text of hidden or gone views.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** My labels; adding one opens the label editor for a new label. */
    @Test
    public void labelsAddOpensEditorForNewLabel() {
        // Opened with no intent, as the screen needs no extras.
        LabelActivity labels = open(LabelActivity.class, null);
        labels.findViewById(R.id.btn_add_label).performClick();
        Intent edit = shadowOf(labels).getNextStartedActivity();
        assertEquals(LabelEditActivity.class.getName(), edit.getComponent().getClassName());
        // An "index" of -1 marks a new label; the default of 0 means a missing extra fails this
        // check.
        assertEquals(-1, edit.getIntExtra("index", 0));
    }

    /** My profile shows me; editing the nickname opens the editor unless basic info is locked. */
    @Test
    public void profileNicknameEditIsGatedByServerSwitch() {
        // The nickname is set on the current user before the profile opens, so the profile reads
        // it at setup.
        UserManager.getInstance().getUserMe().setNickName("Tess");
        ProfileActivity profile = open(ProfileActivity.class, null);
        assertTrue(texts(profile).contains("Tess"));
        AppConfigManager.getInstance().setForbiddenModifyBasicInfo(true);
        profile.findViewById(R.id.layout_nickname).performClick();
        // While the server switch locks basic info, the click starts no activity.
        assertNull(shadowOf(profile).getNextStartedActivity());
        AppConfigManager.getInstance().setForbiddenModifyBasicInfo(false);
        profile.findViewById(R.id.layout_nickname).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(UserInfoModActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the current nickname to prefill.
        assertEquals("Tess", edit.getStringExtra("nickname"));
    }

    /** A new broadcast starts by choosing its receivers. */
    @Test
    public void newBroadcastPicksReceivers() {
        BroadcastMessageActivity broadcasts = open(BroadcastMessageActivity.class, null);
        View empty = broadcasts.findViewById(R.id.empty_area); // no broadcast yet: the list's room stands empty
        // Because texts() includes hidden views, this checks that no view holds "Empty area" at
        // all, while the empty area itself takes up space.
        assertTrue(empty.isShown() && empty.getHeight() > 0 && !texts(broadcasts).contains("Empty area"));
        broadcasts.findViewById(R.id.btn_new_broadcast).performClick();
        Intent pick = shadowOf(broadcasts).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("broadcast", pick.getStringExtra("purpose"));
        UserListActivity receivers = open(UserListActivity.class, pick);
        // This button switches to picking groups; the intent it starts opens GroupListActivity
        // next.
        receivers.findViewById(R.id.go_to_other).performClick(); // groups as receivers: the picked ones' strip is a chip's 48 dp
        GroupListActivity groups = open(GroupListActivity.class, shadowOf(receivers).getNextStartedActivity());
        // 48 dp is converted to pixels by the screen density; at a density of 2.0 that is 96 px.
        assertEquals(Math.round(48 * groups.getResources().getDisplayMetrics().density), groups.findViewById(R.id.selected_user_list).getHeight());
    }

    /** By taps: a broadcast to bob and the group Team names both on its screen (the app tells a group by the "_" of its name). */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public void broadcastToBobAndTeamNamesBoth() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        host.openSideMenu();
        GroupMembersTest.tap(host, host.current().findViewById(R.id.tv_broadcast_message), 0);
        assertTrue(host.waitFor(BroadcastMessageActivity.class, 5000));
        host.settle(1000);
        AppHost.tap(host.current().findViewById(R.id.btn_new_broadcast), 0);
        assertTrue(host.waitFor(UserListActivity.class, 5000));
        ListView contacts = host.current().findViewById(R.id.contacts_list);
        // The list is filled asynchronously, so this polls for up to 50 × 100 ms until a first row
        // appears.
        for (int i = 0; i < 50 && contacts.getChildCount() < 1; i++) host.settle(100); // the friends are sorted off the main thread
        for (int i = 0; i < contacts.getChildCount(); i++) {
            // getChildAt(i) is the i-th laid-out row, so its item is looked up at the first
            // visible position plus i.
            Object row = contacts.getItemAtPosition(contacts.getFirstVisiblePosition() + i);
            if (row instanceof User && "bob".equals(((User) row).getName())) AppHost.tap(contacts.getChildAt(i), 0);
        }
        host.settle(300);
        AppHost.tap(host.current().findViewById(R.id.go_to_other), 0);
        assertTrue(host.waitFor(GroupListActivity.class, 5000));
        View team = null;
        // The assignment in the condition keeps the last lookup; polling stops once a view with
        // the text "Team" is found.
        for (int i = 0; i < 50 && (team = GroupMembersTest.find(host.current().findViewById(R.id.groups_list), "Team")) == null; i++) host.settle(100);
        AppHost.tap(team, 0);
        host.settle(300);
        // Confirming hands both picked receivers on to the new broadcast screen.
        AppHost.tap(host.current().findViewById(R.id.confirm_btn), 0);
        assertTrue(host.waitFor(NewBroadcastActivity.class, 5000));
        String targets = ((TextView) host.current().findViewById(R.id.tv_broadcast_targets_content)).getText().toString();
        // The targets name the contact by the nickname "Bob", not the account name, along with the
        // group.
        assertTrue(targets, targets.contains("Bob") && targets.contains("Team"));
    }

    /** The downloads screen has its in-progress and finished tabs, labelled, both empty. */
    @Test
    public void downloadsShowBothTabsEmpty() {
        FileDownloadActivity downloads = open(FileDownloadActivity.class, null);
        List<String> shown = texts(downloads);
        // Each tab's empty placeholder text is shown, since nothing is downloading or downloaded.
        assertTrue(shown.toString(), shown.contains(downloads.getString(R.string.nothing_downloading_content))
                && shown.contains(downloads.getString(R.string.nothing_downloaded_content)));
        assertTrue(shown.toString(), shown.contains(downloads.getString(R.string.downloading)) && shown.contains(downloads.getString(R.string.file_downloaded)));
        // The button for more operations is gone on the in-progress tab.
        assertEquals("delete all records on the in-progress tab", View.GONE, downloads.findViewById(R.id.iv_more_op).getVisibility());
    }
}
