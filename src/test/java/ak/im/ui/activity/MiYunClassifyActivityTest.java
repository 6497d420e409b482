/*
 * Binds a software key for carol, puts the main screen into security mode and opens the cloud
 * folder screen. Each user action is then checked against the server's own list, read as id:name
 * strings. add and folder act on the current activity and dialogTitle on the latest dialog, so
 * each must run while the matching screen or dialog is showing. The steps must run in order: Trips
 * gets id 100 when it is created and keeps it through its rename to Travel.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.asim.protobuf.Akeychat;

import app.R;
import app.im.sdk.manager.MessageManager;
import host.AppHost;
import host.HostDebug;
import ak.im.ui.activity.settings.SecuritySettingActivityTest;
import ak.im.ui.activity.settings.SoftwareKeyBindingTest;
import app.im.sdk.manager.AKeyManager;

/** In security mode (a bound key), cloud folders are listed, created, refused under an empty name or one in use, renamed and deleted (long-press menu) on the server, and a tap opens one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class MiYunClassifyActivityTest {
    /**
     * Asks the server for its folders and formats each as id:name in the order returned, so
     * toString gives, for example, [0:Default, 1:Collection].
     */
    private static List<String> serverFolders() {
        List<String> names = new ArrayList<>();
        for (Akeychat.MiyunDirectory d : MessageManager.getInstance().queryClassifyFromServer()) names.add(d.getDirectoryId() + ":" + d.getName());
        return names;
    }

    /** Adds a folder as a user does: the add button, the name, the confirm button. */
    private static void add(AppHost host, String name) throws Exception {
        // nameEditText and nameConfirmButton are read by reflection from the current activity; if
        // either field is absent, getField throws here.
        host.click(R.id.add_miyun_classify);
        ((EditText) ReflectionHelpers.getField(host.current(), "nameEditText")).setText(name);
        ((Button) ReflectionHelpers.getField(host.current(), "nameConfirmButton")).performClick();
        // The 2 s settle lets the server round trip and the list refresh finish before the caller
        // checks.
        host.settle(2000);
    }

    /** The row of the folder with the given name, as the list shows it. */
    public static View folder(AppHost host, String name) {
        ListView list = host.current().findViewById(R.id.mi_yun_classify_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows that are currently laid out are searched, so a folder scrolled out of the
            // list counts as not listed; the row's item view is returned rather than its title.
            if (name.contentEquals(((TextView) row.findViewById(R.id.miyun_classify_item_title)).getText())) {
                return row.findViewById(R.id.miyun_classify_item_view);
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The open dialog's title, seen above its name field. */
    private static String dialogTitle() {
        // Compares the y positions of the title and the field in the window: a smaller y means the
        // title sits higher.
        int[] title = new int[2], field = new int[2];
        ShadowDialog.getLatestDialog().findViewById(R.id.miyun_add_title).getLocationInWindow(title);
        ShadowDialog.getLatestDialog().findViewById(R.id.miyun_add_name_et).getLocationInWindow(field);
        assertTrue("the title above the name", title[1] < field[1]);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.miyun_add_title)).getText().toString();
    }

    @Test
    public void foldersAreKeptOnTheServer() throws Exception {
        AppHost host = SecuritySettingActivityTest.openSecuritySettings("carol");
        SoftwareKeyBindingTest.bindSoftwareKey(host);
        host.current().finish();
        assertTrue(host.waitFor(MainActivity.class, 5000));
        // The toggle is clicked only when the mode is not already on; the assertion after it
        // requires security mode either way.
        if (!AKeyManager.isSecurity()) host.click(R.id.aukey_online_img); // the folders show in security mode only
        assertTrue(AKeyManager.isSecurity());
        host.current().startActivity(new Intent(host.current(), MiYunClassifyActivity.class));
        assertTrue(host.waitFor(MiYunClassifyActivity.class, 5000));
        host.settle(2000);
        // Collection is a folder the server starts with, id 1, as the later lists show.
        assertTrue(host.texts().contains("Collection"));

        AppHost.tap(host.current().findViewById(R.id.add_miyun_classify), 0);
        assertEquals("New cloud folder", dialogTitle());
        View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.miyun_add_name_btn);
        AppHost.tap(confirm, 0); // the untouched empty name is refused
        host.settle(2000);
        // The refused empty name leaves the server with only its two starting folders.
        assertEquals("[0:Default, 1:Collection]", serverFolders().toString());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.miyun_add_name_et)).setText("Trips");
        // The settle after setText lets the dialog react to the new text before the confirm tap.
        host.settle(1000);
        AppHost.tap(confirm, 0); // a typed one is taken
        host.settle(2000);
        assertTrue(host.texts().contains("Trips"));
        // The new folder gets id 100 on the server.
        assertEquals("[0:Default, 1:Collection, 100:Trips]", serverFolders().toString());
        AppHost.tap(host.current().findViewById(R.id.add_miyun_classify), 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.miyun_add_name_et)).setText("Collection"); // at once, as pasted
        // idleFor moves the main looper's clock on by a second, so delayed checks on the typed
        // name have run before the button is inspected.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // typing pauses
        host.settle(1000);
        assertTrue("a name in use is offered", !ShadowDialog.getLatestDialog().findViewById(R.id.miyun_add_name_btn).isEnabled());
        // add then presses confirm through the reflected button anyway; the "name used" toast and
        // the unchanged count of 3 show the server kept no duplicate.
        add(host, "Collection");
        assertEquals("name used", ShadowToast.getTextOfLatestToast());
        assertEquals(3, serverFolders().size());

        folder(host, "Trips").performLongClick(); // the folder's menu: rename
        // The long-press menu is a dialog; its modify entry opens the name dialog under the rename
        // title.
        ShadowDialog.getLatestDialog().findViewById(R.id.miyun_classify_long_click_modify).performClick();
        host.settle(500);
        assertEquals("Cloud classify modify", dialogTitle());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.miyun_add_name_et)).setText("Travel");
        ShadowDialog.getLatestDialog().findViewById(R.id.miyun_add_name_btn).performClick();
        host.settle(2000);
        // The rename keeps id 100 and changes only the name.
        assertEquals("[0:Default, 1:Collection, 100:Travel]", serverFolders().toString());
        folder(host, "Travel").performLongClick(); // and delete
        ShadowDialog.getLatestDialog().findViewById(R.id.miyun_classify_long_click_delete).performClick();
        host.settle(2000);
        assertEquals("[0:Default, 1:Collection]", serverFolders().toString());
        assertTrue(!host.texts().contains("Travel"));

        folder(host, "Collection").performClick(); // a tap opens the folder's messages
        // peekNextStartedActivity reads the started intent without removing it; its directory_id
        // extra is the folder's server id, 1 for Collection.
        Intent open = shadowOf(host.current()).peekNextStartedActivity();
        assertEquals(AttachManageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1L, open.getLongExtra("directory_id", -1));
        assertTrue(host.waitFor(AttachManageActivity.class, 5000));
        AppHost.tap(host.current().findViewById(R.id.miyun_classify_item_title), 0); // the folder's head, tapped at its name, closes the folder
        assertTrue(host.waitFor(MiYunClassifyActivity.class, 5000));
    }
}
